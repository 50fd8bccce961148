/*
 * Shows the subject and description carried by a push message on a simple screen with close and
 * home buttons. onCreate inflates the layout and setupViews binds the header, the buttons and the
 * text taken from the launching intent. The tracking calls go to DealershipApplication hooks whose
 * bodies are empty.
 */
package com.notification;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.BaseActivity;
import com.home.Main;
import com.dorverex.DealershipApplication;
import com.dorverex.R;

/**
 * InstantPush extends BaseActivity
 * This class get data from push notification
 */
public class InstantPush extends BaseActivity implements View.OnClickListener
{
	private TextView subject;
	private TextView description;
	private TextView titleView;
	private String screenName;

	private Button close;
	private Button home;
	private RelativeLayout mainHead;


 //intent to get the data from notification.
	private Intent intent;

	/**
	 * These start empty, so the display check finds no text when the intent lacks the extras.
	 */
	private String subject_text = "";
	private String description_text = "";

	private void setupViews(){
		//set the view for push notification
		subject = (TextView) findViewById(R.id.subject);
		description = (TextView) findViewById(R.id.description);

		//track screen name
		screenName = getResources().getString(R.string.instant_push_screen);
		DealershipApplication.onScreenTracked(screenName);

		//instant push screens view
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(getResources().getString(R.string.instant_push));
		home = (Button) findViewById(R.id.home);
		home.setVisibility(View.VISIBLE);
		home.setOnClickListener(this);
		close = (Button) findViewById(R.id.close);
		close.setOnClickListener(this);
		mainHead = (RelativeLayout) findViewById(R.id.mainheader);
		mainHead.setBackgroundResource(R.drawable.top_bg_service);

		//get the intent
		intent = getIntent();
		//get data from notification
		if (intent.hasExtra("subject") && intent.hasExtra("desc")) {

			// Both extras must be present; if only one is, neither is read and the layout's own
			// text stays.
			subject_text = intent.getStringExtra("subject");

			description_text = intent.getStringExtra("desc");

		}
		//check for data from notification
		if (!TextUtils.isEmpty(subject_text) || !TextUtils.isEmpty(description_text)) {
			// Runs when either string is non-empty, and then sets both views, the empty one
			// included.
			subject.setText(subject_text);

			description.setText(description_text);

		}
	}

	@Override
	public void onBackPressed()
	{
		DealershipApplication.cleanup();
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		//get id from view and do functionalities based on the given data
		switch (v.getId())
		{
			case R.id.close:
				// Close logs the same home_clicked string as home, then only finishes this screen.
				DealershipApplication.trackEvent("button_click", getResources().getString(R.string.home_clicked));
				finish();
				break;
			case R.id.home:
				DealershipApplication.trackEvent("button_click", getResources().getString(R.string.home_clicked));
				// Home opens Main before finishing this screen, so pressing back in Main does not
				// return here.
				startActivity(new Intent(InstantPush.this, Main.class));
				finish();
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.instant_push);
		setupViews();
	}
	@Override
	protected void onDestroy()
	{
		DealershipApplication.cleanup();
		super.onDestroy();
	}
	@Override
	protected void onStart()
	{
		super.onStart();
		DealershipApplication.onAppStart();
	}
}
