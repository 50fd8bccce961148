/*
 * Activity hosting a FragmentTabHost with one tab for each feed extra in its launch Intent.
 * "facebookurl", "twitter_url", "instagram_url" and "yt_url" each add a tab whose fragment
 * receives that value in its arguments bundle. Tabs are added in that fixed order. The tab change
 * listener is attached only after all tabs exist, so the title set in onCreate stays until the
 * user switches tabs. The home button either finishes into Main or just finishes, depending on the
 * "push_home" extra.
 */
package com.news;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTabHost;

import com.facebook.android.FacebookFeed;
import com.home.Main;
import com.dorverex.DealershipApplication;
import com.dorverex.R;

/**
 * Activity for NewsTab related fragments that embedded in this Activity using
 * TabHost.
 */
public class NewsTabController extends FragmentActivity implements
		View.OnClickListener, TabHost.OnTabChangeListener {

	private FragmentTabHost tabHost;
	private Button homeButton;
	private TextView titleView;
	private RelativeLayout mainHeader;
	private Intent intent;

	private String screenName;
	private DealershipApplication app;
	private boolean pushHome;

	// Create view for the tabhost
	private static View createTabIndicator(Context context, String title) {
		View tabIndicatorView = LayoutInflater.from(context).inflate(
				R.layout.news_tab, null);
		TextView tv = (TextView) tabIndicatorView.findViewById(R.id.text);
		tv.setGravity(Gravity.CENTER);
		tv.setText(title);
		return tabIndicatorView;
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
		// Copies the current configuration with fontScale forced to 1.0, so the system font-size
		// setting does not enlarge text here. Below API 17 the override is skipped and the system
		// scale stays.
		Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
		configuration.fontScale = 1.0f;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			applyOverrideConfiguration(configuration);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.home) {
			// With pushHome, this activity finishes and opens Main. Only the other branch logs the
			// click event.
			if (pushHome) {
				finish();
				startActivity(new Intent(NewsTabController.this, Main.class));
			} else {
				DealershipApplication.trackEvent("button_click", getResources()
						.getString(R.string.home_clicked));
				finish();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news);
		app = (DealershipApplication) getApplicationContext();
		intent = getIntent();
		titleView = (TextView) findViewById(R.id.title);
		// The title starts as the facebook string whatever tabs are added. onTabChanged replaces
		// it with the tab tag once the user changes tabs.
		titleView.setText(getResources().getString(R.string.facebook));
		screenName = getResources().getString(R.string.news_feed_screen);
		DealershipApplication.onScreenTracked(screenName);
		homeButton = (Button) findViewById(R.id.home);
		homeButton.setVisibility(Button.VISIBLE);
		homeButton.setOnClickListener(this);
		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// setup must run before any addTab. R.id.realtabcontent is the container that receives the
		// tab fragments.
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		app.applyFontToTextViews(titleView, homeButton);
		mainHeader = (RelativeLayout) findViewById(R.id.mainheader);
		mainHeader.setBackgroundResource(R.drawable.top_bg_news);
		// With none of the feed extras present, the tab host stays empty.
		if (intent != null) {
			if (intent.hasExtra("facebookurl")) { // Facebook feed
				Bundle bundle = new Bundle();
				bundle.putString("facebookurl",
						intent.getStringExtra("facebookurl"));
				// The tab tag is the localized name, which onTabChanged later shows as the title.
				tabHost.addTab(
						tabHost.newTabSpec(
								getResources().getString(R.string.facebook))
								.setIndicator(
										createTabIndicator(
												tabHost.getContext(),
												getResources().getString(
														R.string.facebook))),
						FacebookFeed.class, bundle);
			}
			if (intent.hasExtra("twitter_url")) { // Twitter feed
				Bundle bundle = new Bundle();
				bundle.putString("twitter_url",
						intent.getStringExtra("twitter_url"));
				tabHost.addTab(
						tabHost.newTabSpec(
								getResources().getString(R.string.twitter))
								.setIndicator(
										createTabIndicator(
												tabHost.getContext(),
												getResources().getString(
														R.string.twitter))),
						TwitterFeed.class, bundle);
			}
			if (intent.hasExtra("instagram_url")) { // Instagram feed
				Bundle bundle = new Bundle();
				bundle.putString("instagram_url",
						intent.getStringExtra("instagram_url"));
				tabHost.addTab(
						tabHost.newTabSpec(
								getResources().getString(R.string.instagram))
								.setIndicator(
										createTabIndicator(
												tabHost.getContext(),
												getResources().getString(
														R.string.instagram))),
						InstagramFeed.class, bundle);
			}
			// YoutubeFeed loads its URL from a string resource, so "yt_url" only decides whether
			// this tab exists.
			if (intent.hasExtra("yt_url")) { // Youtube feed
				Bundle bundle = new Bundle();
				bundle.putString("yt_url", intent.getStringExtra("yt_url"));
				tabHost.addTab(
						tabHost.newTabSpec(
								getResources().getString(R.string.youtube))
								.setIndicator(
										createTabIndicator(
												tabHost.getContext(),
												getResources().getString(
														R.string.youtube))),
						YoutubeFeed.class, bundle);
			}
			if (intent.hasExtra("push_home")) {
				pushHome = intent.getBooleanExtra("push_home", false);
			}
		}
		// Set after the tabs are added, so adding the first tab does not replace the title.
		tabHost.setOnTabChangedListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		DealershipApplication.onAppStart();
	}

	@Override
	public void onTabChanged(String tabId) {
		if (tabId != null) {
			// The tag is the localized tab name given in newTabSpec.
			titleView.setText(tabId);
		}
	}
}
