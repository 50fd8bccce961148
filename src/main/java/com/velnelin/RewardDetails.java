/*
 * Shows one transaction's date, points and description, all taken from the extras
 * TransactionHistory puts in the intent; back returns RESULT_CANCELED.
 */
package com.velnelin;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.BaseActivity;
import com.dorverex.DealershipApplication;
import com.dorverex.R;

import java.text.DecimalFormat;

public class RewardDetails extends BaseActivity implements OnClickListener {
	TextView pointsView;
	TextView dateView;
	TextView descriptionView;
	Button backButton;
	private TextView titleView;

	@Override
	public void onClick(View v) {
		// Only the back button is handled, and it is the switch's one case.
		switch (v.getId()) {
		case R.id.back:
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.reward_details);
		DealershipApplication.onScreenTracked(getResources().getString(R.string.rewards_details_screen));
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(getResources().getString(R.string.reward_points));
		Intent detailsIntent = getIntent();
		String points = detailsIntent.getStringExtra("points");
		String date = detailsIntent.getStringExtra("date");
		// The desc extra must be present; each "|" becomes two HTML line breaks, so "A|B" shows B
		// two lines below A.
		String desc = detailsIntent.getStringExtra("desc").replace("|", "<br><br>");
		Spanned descriptionText = Html.fromHtml(desc);

		pointsView = (TextView) findViewById(R.id.ponitsearned);
		dateView = (TextView) findViewById(R.id.transdate);
		descriptionView = (TextView) findViewById(R.id.descriptionn);
		backButton = (Button) findViewById(R.id.back);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);
		// The pattern groups by its last interval, every three digits, so "12000" shows as "12,000
		// Points"; the points extra must be numeric, since Double.parseDouble throws otherwise.
		DecimalFormat myFormatter = new DecimalFormat("#,##,###");
		dateView.setText(date);
		pointsView.setText(myFormatter.format(Double.parseDouble(points))
				.toString()
				+ " Points");
		descriptionView.setText(descriptionText);

	}
}
