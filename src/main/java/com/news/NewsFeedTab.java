/*
 * Fragment form of the news list: it fetches the dealer's news as JSON and shows each item's
 * description, comments and relative date in a ListView. onCreateView builds a fresh items list
 * and FeedAdapter and hides the header. If a network is available, it sends the request through
 * WebServiceTask with this fragment as listener. onResponse passes non-empty replies to parseNews,
 * which fills items and refreshes the list.
 */
package com.news;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.BaseFragment;
import com.support.CrashHandler;
import com.support.FeedAdapter;
import com.support.WebServiceTask;
import com.dorverex.DealershipApplication;
import com.dorverex.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFeedTab extends BaseFragment implements WebServiceTask.ResponseListener {

	private RelativeLayout newsFeedView, headerLayout;
	private ListView listView;
	private ArrayList<HashMap<String, String>> items;
	private FeedAdapter adapter;
	private TextView titleView, noDataView;
	private CrashHandler crashHandler;
	private Context context;

	/**
	 * Reads resultCode and, only for 0, turns each news entry into a map with desc, comments and
	 * date keys. A missing key throws JSONException, which stops parsing before the list is
	 * refreshed; rows already added are kept.
	 */
	public void parseNews(String output) {
		try {
			JSONObject jObject = new JSONObject(output);
			int resultCode = Integer.parseInt(jObject.getString("resultCode"));
			if (resultCode == 0) {
				JSONArray array = new JSONArray(jObject.getString("news"));
				if (array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						HashMap<String, String> values = new HashMap<String, String>();
						jObject = new JSONObject(array.getString(i));
						values.put("desc", jObject.getString("desc"));
						values.put("comments", jObject.getString("comments"));
						Date date = new Date();
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
						// Sets the JVM-wide default time zone to America/Toronto, so any later
						// formatting that uses the default anywhere in the process uses it too.
						// The formatter then takes that default.
						TimeZone.setDefault(TimeZone
								.getTimeZone("America/Toronto"));
						sdf.setTimeZone(TimeZone.getDefault());
						try {
							// On a parse failure, date keeps the current time set above.
							date = sdf.parse(jObject.getString("date"));
						} catch (ParseException e) {
							e.printStackTrace();
						}
						// The span is measured from now, so a date two hours old becomes text such
						// as "2 hours ago", fixed at parse time.
						values.put(
								"date",
								String.valueOf(DateUtils
										.getRelativeTimeSpanString(date
												.getTime())));
						items.add(values);
					}
				} else {
					noDataView.setVisibility(TextView.VISIBLE);
				}
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResponse(String output) {
		// Null and empty replies are dropped without touching the list.
		if (output != null && !TextUtils.isEmpty(output)) {
			parseNews(output);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.news_feed, container, false);
		context = getActivity();
		// A new list is made each time the view is created, so rows from an earlier view are not
		// carried over.
		items = new ArrayList<HashMap<String, String>>();
		titleView = (TextView) rootView.findViewById(R.id.title);
		newsFeedView = (RelativeLayout) rootView
				.findViewById(R.id.news_feed_view);
		headerLayout = (RelativeLayout) rootView.findViewById(R.id.header);
		headerLayout.setVisibility(RelativeLayout.GONE);
		newsFeedView.setBackgroundResource(R.drawable.central_bg);
		titleView.setText(getResources().getString(R.string.news));
		listView = (ListView) rootView.findViewById(R.id.newsFeedList);
		noDataView = (TextView) rootView.findViewById(R.id.noData);
		// FeedAdapter takes an Activity, so the context from getActivity() is cast.
		adapter = new FeedAdapter((Activity) context, items, 3);
		listView.setAdapter(adapter);

		// Catch uncaught exceptions
		crashHandler = new CrashHandler(context);
		// Replaces the default handler for every thread in the process.
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);
		if (DealershipApplication.isNetworkAvailable(context)) {
			JSONObject reqJson = new JSONObject();
			try {
				reqJson.put("webservice",
						DealershipApplication.getNewsMethod);
				reqJson.put("dealerId",
						getResources().getString(R.string.dealer_id));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// This fragment is passed as the listener, so the reply arrives in onResponse.
			WebServiceTask task = new WebServiceTask(context, this);
			task.execute(new String[] { reqJson.toString() });
		}
		return rootView;
	}
}
