/*
 * Shows the dealership team as tabs, each hosting a DealerTeamMembers activity. setupTabs reads
 * string arrays of staff data from the launching intent and scans the type array for management,
 * service and sales entries. If none of these is found, it opens the member list directly for
 * result 111 instead of building tabs. Otherwise it builds an All tab and one tab per category
 * found, and addTab copies every array into each tab's intent. onActivityResult passes RESULT_OK
 * from that direct launch up the stack, and turns RESULT_FIRST_USER into a back press.
 */
package com.nornerex;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.dorverex.DealershipApplication;
import com.dorverex.R;

public class DealerTeam extends TabActivity implements View.OnClickListener {

	private TabHost tabHost;
	private Intent intent;
	private TextView titleView;
	private Button backButton,homeButton;
	private RelativeLayout headerLayout;
	private String screenName;
	private DealershipApplication app;
	/**
	 * Set by the type scan in setupTabs; they decide which tabs exist and whether the Management
	 * indicator gets a fixed width.
	 */
	private boolean hasSales;
	private boolean hasService;
	private boolean hasManagement;
	/**
	 * The staff arrays are kept exactly as received and forwarded together, whole, to every
	 * DealerTeamMembers intent; any of them may be null.
	 */
	private String[] staffIds;
	private String[] staffTypes;
	private String[] staffNames;
	private String[] staffEmails;
	private String[] staffPhones;
	private String[] staffPositions;
	private String[] staffImages;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dealer_team);
		app = (DealershipApplication) this.getApplicationContext();
		intent = this.getIntent();
		screenName=DealerTeam.this.getResources().getString(R.string.dealer_team_screen);
        DealershipApplication.onScreenTracked(screenName);    
		tabHost = getTabHost();
		// The tab host has to be set up before setupTabs adds tabs, which is why setupTabs runs
		// last in onCreate.
		tabHost.setup();
		homeButton = (Button) findViewById(R.id.home);
	 
		homeButton.setVisibility(View.VISIBLE);
		headerLayout = (RelativeLayout) findViewById(R.id.mainheader);
		titleView = (TextView) findViewById(R.id.title);
	    backButton = (Button) findViewById(R.id.back);
	    backButton.setVisibility(View.VISIBLE);
	    backButton.setOnClickListener(this);
	    homeButton.setOnClickListener(this);
	    app.applyFontToButtons(backButton);
	    titleView.setText(getResources().getString(R.string.team));
	    headerLayout.setBackgroundResource(R.drawable.top_bg_info);
	    app.applyFontToTextViews(titleView);	    
	    setupTabs();
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.back:
			DealershipApplication.trackEvent("Back Pressed", getResources().getString(R.string.back_clicked));
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.home:
			DealershipApplication.trackEvent("Home Pressed", getResources().getString(R.string.home_clicked));
			setResult(RESULT_OK);
			finish();
			break;
		}
	}
	@Override
	public void onBackPressed() {
		DealershipApplication.cleanup();
	    super.onBackPressed();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		DealershipApplication.onAppStart();
	}

	@Override
	protected void onDestroy() {
		DealershipApplication.cleanup();
		super.onDestroy();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 111 is only the direct launch from setupTabs; RESULT_OK closes this screen with
		// RESULT_OK, and RESULT_FIRST_USER goes through onBackPressed, so cleanup runs before
		// finishing.
		if (requestCode == 111 && resultCode ==  RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		} else  if (requestCode == 111 && resultCode ==  RESULT_FIRST_USER) {
			onBackPressed();
		}
	}

	private void setupTabs () {

		/* Setting up tabs */
		try {
			if (intent != null) {
				staffIds = intent.getStringArrayExtra("staff_ids");
				staffTypes = intent.getStringArrayExtra("staff_type");
				staffNames = intent.getStringArrayExtra("staff_name");
				staffEmails = intent.getStringArrayExtra("staff_email");
				staffPhones = intent.getStringArrayExtra("staff_phone");
				staffPositions = intent.getStringArrayExtra("staff_position");
				staffImages = intent.getStringArrayExtra("staff_image");
				// A null or empty type array leaves all three flags false, which leads to the
				// direct launch, possibly with null arrays.
				if (staffTypes != null && staffTypes.length > 0) {
					for (int i = 0; i < staffTypes.length; i++) {
						// Matching ignores case, so "Sales" and "SALES" both count; any other
						// value sets no flag. A null entry throws, and the outer catch logs it, so
						// no tabs are added and nothing is launched.
						if (staffTypes[i].equalsIgnoreCase("management")) {
							hasManagement = true;
						} else if (staffTypes[i].equalsIgnoreCase("service")) {
							hasService = true;
						} else if (staffTypes[i].equalsIgnoreCase("sales")) {
							hasSales = true;
						}
					}
				}
			}
			// No category was found, so the member list opens directly with header set and type 1,
			// and its result comes back as request 111.
			if (!hasManagement && !hasService && !hasSales) {
				Intent members = new Intent(DealerTeam.this, DealerTeamMembers.class);
				members.putExtra("header", true);
				members.putExtra("type", 1);
				members.putExtra("staff_ids", staffIds);
				members.putExtra("staff_type", staffTypes);
				members.putExtra("staff_name", staffNames);
				members.putExtra("staff_email", staffEmails);
				members.putExtra("staff_phone", staffPhones);
				members.putExtra("staff_position", staffPositions);
				members.putExtra("staff_image", staffImages);
				startActivityForResult(members, 111);
			} else {
				Intent members = new Intent(DealerTeam.this, DealerTeamMembers.class);
				members.putExtra("type", 0);
				// The All tab (type 0) always comes first, followed by Management, Sales and
				// Service in that fixed order, whatever order the types arrive in.
				addTab(new TextView(this), getResources().getString(R.string.all), members);
				if (hasManagement) {
					members = new Intent(DealerTeam.this, DealerTeamMembers.class);
					members.putExtra("type", 2);
					addTab(new TextView(this), getResources().getString(R.string.management), members);
				}
				if (hasSales) {
					members = new Intent(DealerTeam.this, DealerTeamMembers.class);
					members.putExtra("type", 3);
					addTab(new TextView(this), getResources().getString(R.string.sales), members);
				}
				if (hasService) {
					members = new Intent(DealerTeam.this, DealerTeamMembers.class);
					members.putExtra("type", 4);
					addTab(new TextView(this), getResources().getString(R.string.service), members);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void addTab(final View view, String label, Intent intent) {
		try {
			// Every tab receives the full arrays whatever its type value, so the hosted activity
			// always gets the complete staff data.
			intent.putExtra("staff_type", staffTypes);
			intent.putExtra("staff_name", staffNames);
			intent.putExtra("staff_ids", staffIds);
			intent.putExtra("staff_email", staffEmails);
			intent.putExtra("staff_phone", staffPhones);
			intent.putExtra("staff_position", staffPositions);
			intent.putExtra("staff_image", staffImages);
			// The label also serves as the tab tag, so every label needs to be distinct.
			View tabview = createTabIndicator(tabHost.getContext(), label);
			TabHost.TabSpec tabSpec = tabHost.newTabSpec(label).setIndicator(tabview).setContent(new TabHost.TabContentFactory() {
				public View createTabContent(String tag) {
					return view;
				}
			});
			// With intent content, the tab body is a DealerTeamMembers activity started with this
			// intent.
			tabSpec.setContent(intent);
			tabHost.addTab(tabSpec);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private View createTabIndicator(Context context, String label) {
		// Inflated with no parent, so the tab widget sets the layout params unless the branch
		// below sets a fixed width.
		View tabIndView = LayoutInflater.from(context).inflate(R.layout.news_tab, null);
		// Fixed at 100dp wide only when all four tabs exist, e.g. 200px at density 2.0.
		if (label.equals(context.getResources().getString(R.string.management)) && hasService && hasSales) {
			// applyDimension multiplies by the display density and the cast drops the fraction,
			// e.g. 100dp at density 2.625 gives 262.5 and then 262px.
			float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources()
					.getDisplayMetrics());
			tabIndView.setLayoutParams(new LinearLayout.LayoutParams((int) px, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		TextView tv = tabIndView.findViewById(R.id.text);
		tv.setText(label);
		return tabIndView;
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);

		// Fixes fontScale at 1.0 on API 17 and above so the tab labels and header ignore the
		// system font-size setting.
		final Configuration override = new Configuration(newBase.getResources().getConfiguration());
		override.fontScale = 1.0F;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			applyOverrideConfiguration(override);
	}
}
