/*
 * Shows a service reminder whose message comes from the launching intent's "type" extra, plus a
 * schedule button and a home button. Scheduling starts ServiceTabController under request code
 * 111; when that screen reports RESULT_OK, this screen closes and opens Main. The "push_home"
 * extra decides whether home also opens Main or only closes this screen.
 */
package com.service;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.BaseActivity;
import com.database.DatabaseHelper;
import com.home.Main;
import com.support.CrashHandler;
import com.dorverex.DealershipApplication;
import com.dorverex.R;

public class ServiceReminder extends BaseActivity implements View.OnClickListener
{
	private TextView titleView;
	private Intent incomingIntent;
	private TextView typeView;
	private Button scheduleButton;
	private Button homeButton;
	private String screenName;
	private CrashHandler crashHandler;
	private boolean pushHome;

	/**
	 * Only request 111 with RESULT_OK closes this screen and opens Main. ServiceTabController's
	 * home button sends that result. Any other result leaves this screen open.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 111)
		{
			if(resultCode == RESULT_OK)
			{
				finish();
				startActivity(new Intent(ServiceReminder.this,Main.class));
			}
		}
	}
	
	public void onBackPressed()
	{
		DealershipApplication.cleanup();
		super.onBackPressed();
	}

	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.schedual:
			DealershipApplication.trackEvent("button_click",getResources().getString(R.string.schedule_service_button));
			// The dealer's service number is forwarded only when it is non-null, non-empty and not
			// the literal text "null". ServiceTabController shows its call button only when this
			// extra is present.
			String serviceNo = DatabaseHelper.getDealerValue("service_no");
			Intent i = new Intent(getBaseContext(),ServiceTabController.class);
			if(serviceNo!=null && !TextUtils.isEmpty(serviceNo) && !serviceNo.equalsIgnoreCase("null"))
				i.putExtra("service_no", serviceNo);
			startActivityForResult(i,111);
			break;
		case R.id.home:
			if(pushHome)
			{
				DealershipApplication.trackEvent("button_click",getResources().getString(R.string.home_clicked));
				finish();
				startActivity(new Intent(ServiceReminder.this, Main.class));	
			}
			else
				finish();
			break;
		}
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_reminder);
		this.screenName = getResources().getString(R.string.service_reminder_screen);
		// Makes a CrashHandler bound to this activity the process-wide default uncaught exception
		// handler, replacing any handler set before.
		Thread.setDefaultUncaughtExceptionHandler(this.crashHandler = new CrashHandler(this));
		DealershipApplication.onScreenTracked(this.screenName);
		this.titleView = ((TextView)findViewById(R.id.title));
		this.titleView.setText("Service");
		this.typeView = ((TextView)findViewById(R.id.textView1));
		this.typeView.setText(getResources().getString(R.string.service_reminder));
		this.incomingIntent = getIntent();
		// The "type" extra replaces the resource text set just above. getStringExtra yields null
		// when the extra is absent.
		this.typeView.setText(incomingIntent.getStringExtra("type"));
		this.scheduleButton = ((Button)findViewById(R.id.schedual));
		this.scheduleButton.setOnClickListener(this);
		this.homeButton = ((Button)findViewById(R.id.home));
		this.homeButton.setVisibility(View.VISIBLE);
		this.homeButton.setOnClickListener(this);
		// pushHome stays false unless the extra is present and true.
		if(incomingIntent.hasExtra("push_home"))
		{
			this.pushHome = getIntent().getBooleanExtra("push_home", false);
		}
	}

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
