/*
 * Builds a three-tab service screen on a FragmentTabHost, dials the service centre and guards
 * entry to the first tab. onCreate wires the buttons, reads the optional service number and adds
 * the tabs in a fixed order, so the first indicator belongs to the appointment tab. onResume then
 * takes over that indicator's clicks. Each tap reloads the user id and the vehicle cursor into
 * fields that the prompt's create button reads again later.
 */
package com.service;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTabHost;

import com.database.DatabaseHelper;
import com.dorverex.DealershipApplication;
import com.dorverex.R;
import com.velverex.UserProfile;
import com.velverex.VehicleProfileForm;

/**
 * Hosts the online appointment, appointment request and feedback tabs. It shows a call button only when a service_no extra is
 * given. Home returns RESULT_OK so the caller that used request code 111 can react.
 */
public class ServiceTabController extends FragmentActivity implements View.OnClickListener, TabHost.OnTabChangeListener
{
	private DealershipApplication app;
	private TextView titleView;
	private FragmentTabHost tabHost;
	private Button serviceCenterButton;
	private String serviceNumber;
	private Intent launchIntent;
	private Context context;
	private SQLiteDatabase database;
	private DatabaseHelper dataStore;
	/**
	 * Holds the user's vehicles. It is reopened on each tap of the appointment tab, after the
	 * previous cursor is closed, and the prompt's create button reads its count.
	 */
	private Cursor vehicleCursor;
	private SharedPreferences prefs;
	private Button homeButton;
	/**
	 * Holds the "user_id" preference read on the latest appointment-tab tap. Null leads to the
	 * UserProfile prompt.
	 */
	private String userId;

	/**
	 * Inflates news_tab without a parent and centres the given text in it. Each of the three tab
	 * indicators is built this way.
	 */
	private static View createTabView(final Context context, final String text)
	{
		View tabView = LayoutInflater.from(context).inflate(R.layout.news_tab, null);

		TextView labelView = (TextView)tabView.findViewById(R.id.text);

		labelView.setGravity(Gravity.CENTER);

		labelView.setText(text);

		return tabView;
	}

	/**
	 * Takes the window token from the focused view, so it relies on some view holding focus when
	 * called.
	 */
	private void hideKeyboard()
	{
		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Copies the current configuration with fontScale pinned to 1.0, so the system font-size
	 * setting does not enlarge this screen. applyOverrideConfiguration must run before resources
	 * are first used, which is why it sits here. It is only called from API 17 upward.
	 */
	protected void attachBaseContext(Context newBase)
	{
		super.attachBaseContext(newBase);
		Configuration override = new Configuration(newBase.getResources().getConfiguration());
		override.fontScale = 1.0f;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			applyOverrideConfiguration(override);
		}
	}


	/**
	 * Opens this app's system details page in a new task, where the call permission can be granted
	 * by hand.
	 */
	public void openAppSettings(){
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", getPackageName(), null);
		intent.setData(uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.service_centerbutton:
			// Without CALL_PHONE, this click places no call. If the system would show a rationale,
			// the permission is requested under code 1111. Otherwise it is requested, a toast asks
			// for manual enabling, and app settings open. A later click dials once the permission
			// is granted.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
					!= PackageManager.PERMISSION_GRANTED) {
				boolean showRationale = shouldShowRequestPermissionRationale( Manifest.permission.CALL_PHONE);
				String[] permissions = {Manifest.permission.CALL_PHONE};
				if (showRationale) {
					requestPermissions(permissions , 1111);
				} else {
					ActivityCompat.requestPermissions(this, permissions, 1111);
					Toast.makeText(this, "Please enable Call permission manually to use Call feature in the app !!!", Toast.LENGTH_SHORT).show();
					openAppSettings();
				}
			}else {
				DealershipApplication.trackEvent("Call Made From Service",getResources().getString(R.string.service_screen_call_btn));
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				// serviceNumber is set only when the service_no extra was present, which is also
				// when onCreate shows this button.
				callIntent.setData(Uri.parse("tel:"+serviceNumber));
				startActivity(callIntent);
			}
			break;
		case R.id.home:
			DealershipApplication.trackEvent("Home Pressed",getResources().getString(R.string.home_clicked));
			// RESULT_OK tells a caller waiting on code 111 to close too; ServiceReminder then
			// opens Main.
			setResult(RESULT_OK);
			finish();
		}
	}


	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_fragment_tab_host);
		DealershipApplication.onScreenTracked("Service Screen");
		this.app = ((DealershipApplication)getApplicationContext());
		this.context = this;
		this.launchIntent = getIntent();
		this.database = DealershipApplication.getDatabase(this);
		this.dataStore = DealershipApplication.getDbHelper(this);
		this.titleView = ((TextView)findViewById(R.id.title));
		this.titleView.setText(getResources().getString(R.string.service));
		getString(R.string.service_feedback_screen);
		DealershipApplication.onScreenTracked("Service Screen");
		this.prefs = getSharedPreferences("com.dealership", MODE_PRIVATE);
		this.serviceCenterButton = ((Button)findViewById(R.id.service_centerbutton));
		this.serviceCenterButton.setOnClickListener(this);
		this.homeButton = ((Button)findViewById(R.id.home));
		this.homeButton.setVisibility(View.VISIBLE);
		this.homeButton.setGravity(Gravity.LEFT);
		this.homeButton.setOnClickListener(this);
		// Without the service_no extra there is nothing to dial, so the call button is removed
		// from the layout.
		if(this.launchIntent != null){
			if(this.launchIntent.hasExtra("service_no")){
				this.serviceCenterButton.setVisibility(View.VISIBLE);
				this.serviceNumber = this.launchIntent.getStringExtra("service_no");
			}else{
				this.serviceCenterButton.setVisibility(View.GONE);
			}
		}
		this.tabHost = ((FragmentTabHost)findViewById(android.R.id.tabhost));
		// FragmentTabHost must be set up with the fragment manager and content container before
		// any tab is added.
		this.tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		app.applyFontToTextViews(new TextView[]{titleView});
		TabHost.TabSpec appointmentTab = this.tabHost.newTabSpec(getResources().getString(R.string.online_appointment)).setIndicator(createTabView(this.tabHost.getContext(), getResources().getString(R.string.online_appointment)));
		// Tabs are added in this order, so child 0 in onResume is the appointment tab. Tab tags
		// are the localized titles.
		this.tabHost.addTab(appointmentTab, ServiceAppointment.class, null);
		TabHost.TabSpec requestTab = this.tabHost.newTabSpec(getResources().getString(R.string.request_appointment_tab)).setIndicator(createTabView(this.tabHost.getContext(), getResources().getString(R.string.request_appointment_tab)));
		this.tabHost.addTab(requestTab, RequestForAppointment.class, null);
		TabHost.TabSpec feedbackTab = this.tabHost.newTabSpec(getResources().getString(R.string.feedback)).setIndicator(createTabView(this.tabHost.getContext(), getResources().getString(R.string.feedback)));
		this.tabHost.addTab(feedbackTab, ServiceFeedback.class, null);
	}


	protected void onResume()
	{
		super.onResume();
		// The appointment tab requires a user profile and at least one vehicle
		this.tabHost.getTabWidget().getChildAt(0).setOnClickListener(new View.OnClickListener(){

			// Shows a non-cancelable prompt. Its create button opens the missing profile form; its
			// cancel button only closes it.
			private void showDialog(String message){
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(ServiceTabController.this.getResources().getString(R.string.welcome));
				builder.setCancelable(false);
				builder.setMessage(message);
				builder.setPositiveButton(ServiceTabController.this.getResources().getString(R.string.create_now), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
						Intent i = null;
						// Re-checks the fields from the tap that opened this dialog. No user id
						// opens UserProfile. Otherwise an empty vehicle list clears the selected
						// vehicle and opens VehicleProfileForm. Both are started under code 111.
						if(ServiceTabController.this.userId == null)
						{
							i = new Intent(context,UserProfile.class);
						}
						else if(ServiceTabController.this.vehicleCursor.getCount() == 0)
						{
							DealershipApplication.setSelectedVehicle("");
							i = new Intent(context,VehicleProfileForm.class);
						}
						else
						{
							return;
						}
						startActivityForResult(i, 111);
					}
				});
				builder.setNegativeButton(ServiceTabController.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}

			@Override
			public void onClick(View v) {
				// A missing user_id comes back as null, and the user-profile prompt takes
				// precedence over the vehicle check.
				ServiceTabController.this.userId = ServiceTabController.this.prefs.getString("user_id", null);
				if(ServiceTabController.this.vehicleCursor != null)
				{
					ServiceTabController.this.vehicleCursor.close();
				}
				ServiceTabController.this.vehicleCursor = ServiceTabController.this.dataStore.getVehicles(ServiceTabController.this.database);
				if(ServiceTabController.this.userId == null)
				{
					showDialog(ServiceTabController.this.getResources().getString(R.string.dont_user_profile));
				}
				else if(ServiceTabController.this.vehicleCursor.getCount() == 0)
				{
					showDialog(ServiceTabController.this.getResources().getString(R.string.dont_vehicle_profile));
				}
				else
				{
					ServiceTabController.this.tabHost.setCurrentTab(0);
				}
			}
		});
	}


	protected void onStart()
	{
		super.onStart();
		DealershipApplication.onAppStart();
	}


	/**
	 * Hides the keyboard whenever a tab change is reported to this listener.
	 */
	public void onTabChanged(
			String tabId)
	{
		hideKeyboard();
	}
}
