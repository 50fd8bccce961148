/*
 * Activity that requests the dealer's news from a web service and lists each item's description,
 * comments and relative date. onCreate reads the "header" and "push_home" extras to decide whether
 * the header and home button show. It binds a FeedAdapter to the shared items list and, when a
 * network is available, sends a JSON request through WebServiceTask. The reply reaches onResponse
 * and then parseNews, which appends rows to items and refreshes the adapter. With no network, no
 * request is made and the list stays empty.
 */
package com.news;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.BaseActivity;
import com.home.Main;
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

/**
 * Display the list of news with date and description.
 */
public class NewsFeed extends BaseActivity implements
		WebServiceTask.ResponseListener, View.OnClickListener {

	private ListView listView;

	/**
	 * Backing list shared with the adapter. parseNews appends to it, so rows from an earlier
	 * response stay in the list.
	 */
	private ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
	private FeedAdapter adapter;

	private TextView titleView, noDataView;
	private RelativeLayout newsFeedView, mainHeader;
	private CrashHandler crashHandler;
	private Button homeButton;
	private boolean showHeader, pushHome;
	private Intent intent;

	@Override
	public void onResponse(String output) { // Web service response
		// Null and empty replies are dropped, and the list is left as it is.
		if (output != null && !TextUtils.isEmpty(output)) {
			parseNews(output); // News feed web service response
		}
	}

	public void parseNews(String output) {
		try {
			JSONObject jObject = new JSONObject(output);
			int resultCode = Integer.parseInt(jObject.getString("resultCode"));
			// Only resultCode 0 fills the list. Any other code leaves both the list and the
			// no-data view untouched.
			if (resultCode == 0) { // Result code from web service
				// getString returns the array's text, which is parsed back into a JSONArray.
				JSONArray array = new JSONArray(jObject.getString("news"));
				if (array.length() > 0) {
					// News feed data
					for (int i = 0; i < array.length(); i++) {
						HashMap<String, String> values = new HashMap<String, String>();
						jObject = new JSONObject(array.getString(i));
						values.put("desc", jObject.getString("desc"));
						values.put("comments", jObject.getString("comments"));
						// Starts as the current time. If the date text fails to parse, this value
						// stays, so the row reads as current.
						Date date = new Date();
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
						// Dates are read as Toronto local time, by this formatter only.
						sdf.setTimeZone(TimeZone
								.getTimeZone("America/Toronto"));
						try {
							date = sdf.parse(jObject.getString("date"));
						} catch (ParseException e) {
							e.printStackTrace();
						}
						// getRelativeTimeSpanString measures from now, so a date two hours old is
						// stored as text such as "2 hours ago". The text is fixed at parse time
						// and does not update later.
						values.put(
								"date",
								String.valueOf(DateUtils
										.getRelativeTimeSpanString(date
												.getTime())));
						items.add(values);
					}
				} else { // No data display message
					// The empty message is shown only for an empty array, and nothing in this
					// class hides it again.
					noDataView.setVisibility(TextView.VISIBLE);
				}
				// Setting the adapter again and then notifying it redraws the list with the
				// appended rows.
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.home) {
			// With pushHome, this activity finishes and starts Main. Otherwise it saves "search"
			// as true and returns RESULT_OK to the activity that started it for a result.
			if (pushHome) {
				DealershipApplication.trackEvent("button_click",
						getResources().getString(R.string.home_clicked));
				finish();
				startActivity(new Intent(NewsFeed.this, Main.class));
			} else {
				DealershipApplication.trackEvent("button_click",
						getResources().getString(R.string.home_clicked));
				DealershipApplication.saveBoolean("search", true);
				setResult(RESULT_OK);
				finish();
			}

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.news_feed);

		titleView = (TextView) findViewById(R.id.title);
		newsFeedView = (RelativeLayout) findViewById(R.id.news_feed_view);
		intent = getIntent();
		// Both extras default to false when absent. In that case the header is hidden and the home
		// button returns a result.
		if (intent.hasExtra("header")) {
			showHeader = intent.getBooleanExtra("header", false);
		}
		if (intent.hasExtra("push_home")) {
			pushHome = intent.getBooleanExtra("push_home", false);
		}
		mainHeader = (RelativeLayout) findViewById(R.id.mainheader);
		mainHeader.setBackgroundResource(R.drawable.top_bg_news);
		if (showHeader) {
			titleView.setVisibility(TextView.VISIBLE);
			mainHeader.setVisibility(RelativeLayout.VISIBLE);
			// The home button is looked up and wired only when the header shows, so onClick is
			// reached only in that case.
			homeButton = (Button) findViewById(R.id.home);
			homeButton.setOnClickListener(this);
			newsFeedView.setBackgroundResource(R.drawable.central_bg);
			homeButton.setVisibility(Button.VISIBLE);
			titleView.setText(getResources().getString(R.string.news));
		} else {
			mainHeader.setVisibility(RelativeLayout.GONE);
			titleView.setVisibility(TextView.GONE);
		}
		listView = (ListView) findViewById(R.id.newsFeedList);
		noDataView = (TextView) findViewById(R.id.noData);
		adapter = new FeedAdapter(NewsFeed.this, items, 3);
		listView.setAdapter(adapter);

		// Catch uncaught exceptions
		crashHandler = new CrashHandler(NewsFeed.this);
		// Replaces the process-wide default handler for every thread, not just for this activity.
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);
		if (DealershipApplication
				.isNetworkAvailable(getBaseContext())) {
			JSONObject reqJson = new JSONObject();
			try {
				// If either put throws, the exception is printed and the request is still sent
				// with whatever fields were added.
				reqJson.put("webservice",
						DealershipApplication.getNewsMethod);
				reqJson.put("dealerId",
						getResources().getString(R.string.dealer_id));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// This activity is the ResponseListener, so the reply is handled in onResponse.
			WebServiceTask task = new WebServiceTask(NewsFeed.this,
					NewsFeed.this);
			task.execute(new String[] { reqJson.toString() });
		}
	}
}
