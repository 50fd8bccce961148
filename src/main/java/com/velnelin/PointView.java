/*
 * Shows the member's reward summary from the JSON that RewardForm cached under "rewardjson" and
 * closes at once if none is cached. The history button posts dealership id, username, password and
 * decoded UID to the recent-transactions URL; onResponse then parses a JSON array and opens
 * TransactionHistory with request code 111, or shows a no-history toast. A RESULT_OK from that
 * screen is passed up and this one finishes, while back and home here return RESULT_CANCELED.
 * Logout drops the stored UID and returns to the login form.
 */
package com.velnelin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.BaseActivity;
import com.support.CustomToast;
import com.support.WebServiceTask;
import com.support.WebServiceTask.ResponseListener;
import com.dorverex.DealershipApplication;
import com.dorverex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointView extends BaseActivity implements OnClickListener,
		ResponseListener {

	private RelativeLayout headerLayout;
	private Button backButton;
	private TextView titleView;
	private DealershipApplication app;
	/**
	 * Opened in setupViews and read later by requestHistory, so setupViews must run first.
	 */
	private SharedPreferences prefs;
	private TextView firstNameView;
	private TextView lastNameView;
	private TextView memberView;
	private TextView memberSinceView;
	private TextView uidView;
	private TextView balanceView;
	private Button historyButton;
	private Intent intent;
	private JSONArray transactions;
	private JSONObject rewardJson;
	private Button homeButton;
	private Button logoutButton;

	private void setupViews() {
		try {
			intent = getIntent();
			app = (DealershipApplication) getApplicationContext();
			headerLayout = (RelativeLayout) findViewById(R.id.mainheader);
			titleView = (TextView) findViewById(R.id.title);
			titleView.setText(getResources().getString(R.string.reward_points));
			backButton = (Button) findViewById(R.id.back);
			backButton.setVisibility(View.VISIBLE);
			backButton.setOnClickListener(this);
			homeButton = (Button) findViewById(R.id.home);
			homeButton.setVisibility(View.VISIBLE);
			homeButton.setOnClickListener(this);
			headerLayout.setBackgroundResource(R.drawable.top_bg_rewardpoints);

			firstNameView = (TextView) findViewById(R.id.firstname);
			lastNameView = (TextView) findViewById(R.id.lastname);
			memberView = (TextView) findViewById(R.id.member);
			memberSinceView = (TextView) findViewById(R.id.membersince);
			balanceView = (TextView) findViewById(R.id.balance);
			uidView = (TextView) findViewById(R.id.uid);
			historyButton = (Button) findViewById(R.id.viewhistory);
			historyButton.setOnClickListener(this);
			logoutButton   = (Button) findViewById(R.id.logout);
			logoutButton.setOnClickListener(this);
			

			app.applyFontToTextViews(titleView, backButton); // To apply custom
																// font

			if (intent != null) {
				// Launched with is_from_main true, the screen hides its back button and leaves
				// home as the way out.
				if (intent.getBooleanExtra("is_from_main", false)) {
					backButton.setVisibility(View.GONE);
				}
			}

			prefs = getSharedPreferences("com.dealership", MODE_PRIVATE);
			String rewardPointsJson = prefs.getString("rewardjson", null);
			// Each field is read with getString, so a missing key stops filling at that field
			// while earlier views keep their text.
			if (rewardPointsJson != null) {
				try {
					rewardJson = new JSONObject(rewardPointsJson);
					firstNameView.setText(rewardJson.getString("FirstName"));
					lastNameView.setText(rewardJson.getString("LastName"));
					memberView.setText("MEMBER # : "
							+ rewardJson.getString("MemberID"));
					memberSinceView.setText("Member Since "
							+ rewardJson.getString("MemberSince"));
					String points = rewardJson.getString("Points");
					// Example: "1500" becomes "1,500", five characters, and is shown as is; "850"
					// stays three characters and takes the else branch, which strips commas and
					// passes it through Html.fromHtml.
					if (points.length() > 3) {
						points = new java.text.DecimalFormat("#,##,###").format(Double.parseDouble(points));
					}
					if (points.length() > 4) {
						balanceView.setText("  " + points + "  ");
					} else {
						Spanned pointsText = Html
								.fromHtml(points.replace(",", ""));
						balanceView.setText("  " + pointsText + "  ");
					}
					uidView.setText(rewardJson.getString("UID"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// Without cached member data there is nothing to show, so the screen closes.
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void requestHistory() {
		if (DealershipApplication.isNetworkAvailable(this)) {
			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
			// The dealership id is sent as a fixed value with every request.
			nameValuePairs.add(new BasicNameValuePair("DealershipID", "63"));
			nameValuePairs.add(new BasicNameValuePair("Username", prefs
					.getString("username", null)));
			// The password comes from the launching intent, not from preferences, so this screen
			// must be started with the password extra.
			nameValuePairs.add(new BasicNameValuePair("Password", intent
					.getStringExtra("password")));
			String uid = "";
			try {
				// The stored UID is URL-decoded as UTF-8 before sending, so "a%2Bb" is sent as
				// "a+b".
				uid = URLDecoder.decode(prefs.getString("uid", null), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			nameValuePairs.add(new BasicNameValuePair("UID", uid));
			WebServiceTask webServiceTask = new WebServiceTask(this, this,
					nameValuePairs, DealershipApplication.recentTransactionsUrl);
			// The reply arrives later through onResponse.
			webServiceTask.execute();

		} else {
			new CustomToast(getBaseContext(),
					getResources().getString(R.string.no_internet));
		}
	}

	private void showNoHistoryMessage() {

		new CustomToast(this, getResources().getString(R.string.could_notget_thistory));
	}

	private void openTransactionHistory() {
		Intent transIntent = new Intent(this, TransactionHistory.class);
		// The whole array travels as its JSON text and TransactionHistory parses it again.
		transIntent.putExtra("transaction_details", transactions.toString());
		startActivityForResult(transIntent, 111);
	}

	private void parseHistory(String s) {
		try {
			// A reply that is JSON but not an array throws here and is only logged, so the user
			// sees nothing.
			transactions = new JSONArray(s);

			if (transactions.length() > 0) {
				openTransactionHistory();
			} else {
				showNoHistoryMessage();
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	@Override
	public void onResponse(String s) {
		// A null, empty or literal "null" reply, in any letter case, counts as no history.
		if (s != null
				&& (!TextUtils.isEmpty(s) && !s.equalsIgnoreCase("null"))) {
			parseHistory(s);
		} else {
			showNoHistoryMessage();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// TransactionHistory sets RESULT_OK from its home button, so home there closes this screen
		// too and reports RESULT_OK upward.
		if (requestCode == 111 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
		case R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.viewhistory:
			requestHistory();
			break;
		case R.id.logout:
			// Only the UID is removed; username, password and the cached reward JSON stay in
			// preferences.
			SharedPreferences sharedPrefs = getSharedPreferences("com.dealership", MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.remove("uid");
			editor.commit();
			// finish only schedules the close, so the toast and the login screen launch below
			// still run.
			finish();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.logged_out_succesfully), Toast.LENGTH_LONG).show();
			startActivity(new Intent(getApplicationContext(), RewardForm.class));
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.point_view);
		DealershipApplication.onScreenTracked(getResources().getString(R.string.point_view_screen));
		setupViews();
	}

}
