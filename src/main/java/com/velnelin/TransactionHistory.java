/*
 * Lists the member's reward transactions from the JSON array text that PointView passes as
 * "transaction_details". Each object with Description, TranDate and PointsEarned becomes a
 * HistoryEntry with a reformatted date, shown through HistoryAdapter. Tapping a row opens
 * RewardDetails with that entry's points, date and description. Home returns RESULT_OK, which
 * makes PointView close as well, while back returns RESULT_CANCELED.
 */
package com.velnelin;

import android.content.Intent;
import java.text.ParseException;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.BaseActivity;
import com.dorverex.DealershipApplication;
import com.dorverex.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransactionHistory extends BaseActivity implements OnClickListener, OnItemClickListener {

	private RelativeLayout headerLayout;
	private Button backButton;
	private TextView titleView;
	private DealershipApplication app;
	private Intent intent;
	private Button homeButton;
	private JSONArray transactionArray;
	private JSONObject transaction;
	private ListView listView;
	private HistoryAdapter adapter;
	/**
	 * Holds only the kept entries, in array order, and backs both the adapter and onItemClick, so
	 * list positions index it directly.
	 */
	ArrayList<HistoryEntry> entries;
	private HistoryEntry entry;

	private void setupViews() {

		try {
			app = (DealershipApplication) getApplicationContext();
			headerLayout = (RelativeLayout) findViewById(R.id.mainheader);
			titleView = (TextView) findViewById(R.id.title);
			titleView.setText(getResources().getString(R.string.reward_transaction));
			backButton = (Button) findViewById(R.id.back);
			backButton.setVisibility(View.VISIBLE);
			backButton.setOnClickListener(this);
			homeButton = (Button) findViewById(R.id.home);
			homeButton.setVisibility(View.VISIBLE);
			homeButton.setOnClickListener(this);
			headerLayout.setBackgroundResource(R.drawable.top_bg_rewardpoints);
			listView = (ListView) findViewById(R.id.transactionList);
			intent = getIntent();
			app.applyFontToTextViews(titleView, backButton); // To apply custom font

			if (intent != null) {
				// A missing or malformed extra throws here and is only logged, leaving the list
				// without an adapter.
				transactionArray = new JSONArray(intent.getStringExtra("transaction_details"));
				loadEntries();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadEntries() {
		try {
			entries = new ArrayList<HistoryEntry>();
			Date date = new Date();

			// TranDate is expected as date and time joined by "T", which is swapped for a space to
			// match this pattern; output is day, three-letter English month and year joined by
			// dashes.
			SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
			SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
			int number_of_transactions = transactionArray.length();
			for (int i = 0; i < number_of_transactions; i++) {
				transaction = transactionArray.getJSONObject(i);
				// Objects missing any of the three keys are skipped, so entry positions can differ
				// from array indices.
				if (transaction.has("Description") && transaction.has("TranDate") && transaction.has("PointsEarned")) {
					entry = new HistoryEntry();
					entry.setDescription(transaction.getString("Description"));
					String transday = transaction.getString("TranDate");
					if (transday.contains("T")) {
						transday = transday.replace("T", " ");
					}
					try {
						// parse reads from the start and ignores trailing text such as fractional
						// seconds; on failure the entry keeps the raw text with its space.
						date = inputFormat.parse(transday);
						transday = outputFormat.format(date);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					entry.setDate(transday);
					// Points stay a string; HistoryAdapter and RewardDetails format them.
					entry.setPoints(transaction.getString("PointsEarned"));
					entries.add(entry);
				}

			}
			adapter = new HistoryAdapter(this, entries);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	@Override
	public void onClick(View v) {
		// Starts as RESULT_OK for home; back switches it to RESULT_CANCELED before sharing the
		// finish path.
		int resultCode = RESULT_OK;
		switch (v.getId()) {
		case R.id.back:
			resultCode = RESULT_CANCELED;
			// falls through
		case R.id.home:
			setResult(resultCode);
			finish();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trans_history);
		DealershipApplication.onScreenTracked(getResources().getString(R.string.transaction_history_screen));
		setupViews();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			Intent i = new Intent(this, RewardDetails.class);
			i.putExtra("points", entries.get(position).getPoints());
			i.putExtra("date", entries.get(position).getDate());

			i.putExtra("desc", entries.get(position).getDescription());
			startActivityForResult(i, 111);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
