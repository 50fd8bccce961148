/*
 * Shows one appointment reminder, identified by the intent's "id" extra, and lets the user confirm
 * it, reschedule it or leave. When the network is up and the intent carries a "type" extra,
 * onCreate requests the reminder details through WebServiceTask. The Confirm button sends a second
 * request through the same listener. Both replies arrive in onResponse, which uses the shared
 * loadingDetails flag to pick the handler. The requestPending flag decides whether a successful
 * confirmation shows a toast and closes the screen. Rescheduling opens ServiceTabController for a
 * result, and a successful result replaces this screen with Main.
 */
package com.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.BaseActivity;
import com.home.Main;
import com.database.DatabaseHelper;
import com.support.WebServiceTask;
import com.support.CustomToast;
import com.support.CrashHandler;
import com.dorverex.DealershipApplication;
import com.dorverex.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the three buttons and as the response listener for both web
 * requests.
 */
public class AppointmentReminder extends BaseActivity implements View.OnClickListener, WebServiceTask.ResponseListener {

	// variables
	private Context context;
	private TextView dateTimeView, titleView, descriptionView, vehicleView;
	private SharedPreferences prefs;
	private Button confirmButton, rescheduleButton, homeButton;
	private Intent intent;
	private String userId, screenName;
	/**
	 * True while the outstanding request is the detail fetch, false once Confirm sends the
	 * confirmation, so onResponse knows how to parse the reply.
	 */
	private boolean loadingDetails;
	private boolean requestPending;
	private CrashHandler crashHandler;
	/**
	 * Raw stored "push_noti" preference, where 0 or a missing value means push notifications are
	 * off.
	 */
	private int pushNotiValue;
	/**
	 * pushHome is true only when the launching intent sets the "push_home" extra, and it changes
	 * what the Home button does.
	 */
	private boolean pushNotiEnabled, pushHome;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appointment);
		screenName = getResources().getString(R.string.appointment_reminder_screen);
		crashHandler = new CrashHandler(this);
		// Replaces the process-wide default handler, so an uncaught exception on any thread
		// reaches this CrashHandler.
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);
		DealershipApplication.onScreenTracked(screenName);
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(getResources().getString(R.string.appointment_title));
		prefs = getSharedPreferences("com.dealership", MODE_PRIVATE);
		userId = prefs.getString("user_id", null);
		// get saved preference & check if push notification's enabled
		pushNotiValue = prefs.getInt("push_noti", 0);
		// Any nonzero stored value counts as enabled, so 1 gives true and 0 gives false. The
		// result is sent as pushNotifFlag with the detail request.
		pushNotiEnabled = (pushNotiValue != 0);
		userId = prefs.getString("user_id", null);
		vehicleView = (TextView) findViewById(R.id.vehicleValueReminder);
		intent = getIntent();
		homeButton = (Button) findViewById(R.id.home);
		homeButton.setVisibility(View.VISIBLE);
		homeButton.setOnClickListener(this);
		dateTimeView = (TextView) findViewById(R.id.datetimeValueReminder);
        descriptionView = (TextView) findViewById(R.id.descriptionValue);
		requestPending = false;
		rescheduleButton = (Button) findViewById(R.id.reschedule);
		confirmButton = (Button) findViewById(R.id.confirm);
		rescheduleButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		context = this;
		// check if pushed from push notification or not
		if (getIntent().hasExtra("push_home")) {
			pushHome = getIntent().getBooleanExtra("push_home", false);
		}
		if (DealershipApplication.isNetworkAvailable(this)) {
			// Without a "type" extra no details are requested, so vehicleView stays empty and
			// Confirm only shows the empty_confirmation toast.
			if (intent.hasExtra("type")) {
				JSONObject json = new JSONObject();
				try {
					json.put("webservice", DealershipApplication.getAppointmentMethod);
					json.put("dealerId", getResources().getString(R.string.dealer_id));
					json.put("userId", userId);
					// The same "id" extra is sent as both dealId and alertId.
					json.put("dealId", intent.getStringExtra("id"));
					json.put("alertId", intent.getStringExtra("id"));
					json.put("pushNotifFlag", pushNotiEnabled);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				requestPending = false;
				// Must be set before execute so that the reply is routed to showReminderDetails
				// and not to handleConfirmResponse.
				loadingDetails = true;
				new WebServiceTask(this, this).execute(json.toString());
			}
		} else {
			new CustomToast(AppointmentReminder.this, getResources().getString(R.string.no_internet));
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.confirm:
				// Confirm only once the vehicle details are shown
				if (!TextUtils.isEmpty(vehicleView.getText().toString())) {
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("webservice", DealershipApplication.submitConfirmationMethod);
						jsonObject.put("dealerId", getResources().getString(R.string.dealer_id));
						jsonObject.put("userId", userId);
						jsonObject.put("alertId", intent.getStringExtra("id"));
					} catch (JSONException e) {
						e.printStackTrace();
					}

					loadingDetails = false;
					// The request goes out only when a "user_id" preference exists. Otherwise the
					// click does nothing and shows no message.
					if (prefs.contains("user_id")) {
						DealershipApplication.trackEvent(
								"button_click", getResources().getString(R.string.schedule_confirm_button));
						requestPending = true;
						new WebServiceTask(context, this).execute(jsonObject.toString());
					}

				} else {
					new CustomToast(AppointmentReminder.this, getResources().getString(R.string.empty_confirmation));
				}
				break;
			case R.id.home:
				// If the screen came from a push notification, it finishes and starts Main.
				// Otherwise it just finishes.
				if (pushHome) {
					DealershipApplication.trackEvent(
							"button_click", getResources().getString(R.string.home_clicked));
					finish();
					startActivity(new Intent(AppointmentReminder.this, Main.class));
				} else {
					finish();
				}
				break;
			case R.id.reschedule:
				DealershipApplication.trackEvent(
						"button_click", getResources().getString(R.string.appointment_reminder_schedule_button));
				String serviceNo = DatabaseHelper.getDealerValue("service_no");
				Intent serviceAppointment = new Intent(getBaseContext(), ServiceTabController.class);
				// The service number is passed only when it is non-null, non-empty and not the
				// literal text "null".
				if (serviceNo != null && !TextUtils.isEmpty(serviceNo) && !serviceNo.equalsIgnoreCase("null")) {
					serviceAppointment.putExtra("service_no", serviceNo);
				}
				// Request code 111 is the one onActivityResult checks.
				startActivityForResult(serviceAppointment, 111);
				break;
		}

	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // A reschedule that returns RESULT_OK closes the reminder and opens Main, whatever
        // pushHome is. Any other result leaves this screen open.
        if(requestCode == 111 && resultCode == RESULT_OK) {
            finish();
            startActivity(new Intent(AppointmentReminder.this, Main.class));
        }
	}

	@Override
	public void onBackPressed() {
		DealershipApplication.cleanup();
		super.onBackPressed();
	}

	@Override
	public void onResponse(String response) {
		// Null or empty replies are ignored, and neither handler runs.
		if (response != null && !TextUtils.isEmpty(response)) {
			if (loadingDetails) {
				showReminderDetails(response);
			} else {
				handleConfirmResponse(response);
			}
		}
	}

	// Confirm a reminder response processor
	private void handleConfirmResponse(String response) {
		try {
			JSONObject json = new JSONObject(response);
			String resultResponse = json.getString("resultCode");
			// The result code arrives as a string. Non-numeric text throws NumberFormatException,
			// which the generic catch below absorbs.
			int resultCode = Integer.parseInt(resultResponse);
			if (resultCode == 0) {
				// The success toast and finish happen only if the Confirm click marked a request
				// as pending.
				if (requestPending) {
					new CustomToast(AppointmentReminder.this, getResources().getString(R.string.success_confirmation));
					finish();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Show the reminder details response processor
	private void showReminderDetails(String response) {
		try {
			JSONObject json = new JSONObject(response);
			String resultResponse = json.getString("resultCode");
			int resultCode = Integer.parseInt(resultResponse);
			if (resultCode == 0) {
                descriptionView.setText(json.getString("OperationDescriptions"));
				dateTimeView.setText(json.getString("AppointmentDateTime"));
                // Builds text such as "Make, Model, Year". If any vehicle key is missing,
                // getString throws before vehicleView is set, so Confirm stays blocked even though
                // the description and date are already shown.
                String vehicle = json.getString("VehicleMake") + ", " + json.getString("VehicleModel") + ", " + json.getString("VehicleYear");
                vehicleView.setText(vehicle);
			}
		} catch (JSONException e) {
		    e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, including a return from ServiceTabController.
		DealershipApplication.onAppStart();
	}

	@Override
	protected void onDestroy() {
		DealershipApplication.cleanup();
		super.onDestroy();
	}
}
