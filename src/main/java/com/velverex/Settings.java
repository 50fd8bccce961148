/*
 * Runs the dealership app's settings screen. It links the profile, vehicle, driver, insurance and
 * privacy-policy rows to other screens, and keeps a push-notification checkbox in step with
 * "push_noti" in the "com.dealership" preferences. onCreate calls initViews, which loads views,
 * preferences and the database handle, completes a Twitter OAuth redirect carried by the launch
 * intent, and checks the saved Facebook state. Toggling the checkbox sends the local user profile
 * with the new push flag to a web service and sets pendingPushSync. onResponse then writes the
 * profile back and saves push_noti only after a zero result code. onActivityResult forwards
 * results to the Facebook session and acts on child screens by request code.
 */
package com.velverex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.BaseActivity;
import com.database.DatabaseHelper;
import com.nornerex.LoadingDialogHelper;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.support.CrashHandler;
import com.support.CustomToast;
import com.support.WebServiceTask;
import com.dorverex.DealershipApplication;
import com.dorverex.R;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class Settings extends BaseActivity implements View.OnClickListener,
		WebServiceTask.ResponseListener {

	private RelativeLayout userProfileLayout, vehicleProfileLayout,
			driverInfoLayout, insuranceInfoLayout, policyLayout,
			headerLayout;
	private DealershipApplication application;
	private DatabaseHelper dbHelper;
	private SQLiteDatabase database;
	private Cursor userCursor, vehicleCursor;
	private CheckBox pushNotiCheckBox, facebookCheckBox;
	/**
	 * pushNotiEnabled mirrors the checkbox and is what the push listener sends as pushNotifFlag.
	 */
	private boolean pushNotiEnabled, facebookChecked;
	/**
	 * pendingPushSync is set to 1 after a profile update is sent and cleared by the first
	 * successful response, so only that response updates the database and preferences.
	 */
	private int pushNotiStatus, pendingPushSync = 0;
	private int legacyPushNotiFlag;
	private Context context;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private String userId, privacyUrl;
	private Bundle userBundle;
	private WebServiceTask.ResponseListener callback;
	private CrashHandler exceptionHandler;
	private TextView titleView, privacyPolicyView;
	private String screenName;
	/**
	 * Static, so it outlives this activity instance; it is paired with the returned oauth_verifier
	 * when exchanging for an access token.
	 */
	private static RequestToken requestToken;
	private boolean facebookLoggedIn = false;
	private Button homeButton;
	/**
	 * Created when the privacy row is clicked; openInCustomTab dismisses them, so that row must be
	 * clicked before openInCustomTab runs.
	 */
	Dialog dialog;
	LoadingDialogHelper dialogHelper;
	/**
	 * When this is 0 and the box is being checked, the push listener shows the sync-settings
	 * warning instead of sending anything; it starts at 1.
	 */
	private int initialPushState=1;

	/**
	 * Removes the stored token and secret and sets tw_status to 0 in one commit; the logged-out
	 * toast is built only when tw_status was 1.
	 */
	private void clearTwitterLogin() {
		if (prefs.getInt("tw_status", 0) == 1) {
			new CustomToast(getBaseContext(), getResources().getString(
					R.string.tw_logged_out));
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (prefs.contains("oauth_token"))
			editor.remove("oauth_token");
		if (prefs.contains("oauth_token_secret"))
			editor.remove("oauth_token_secret");
		editor.putInt("tw_status", 0);
		editor.commit();
	}

	/**
	 * Fields are set in an order the rest of the class relies on: views first, then context,
	 * database, dbHelper and prefs, and the checkbox listener only after the saved state is
	 * applied.
	 */
	private void initViews() {
		application = (DealershipApplication) getApplicationContext();
		userProfileLayout = (RelativeLayout) findViewById(R.id.user_profile);
		vehicleProfileLayout = (RelativeLayout) findViewById(R.id.vehicle_profile);
		// Set the StrictMode thread policy, through reflection on old platforms
		try {
			// Up to API 9 the policy is set through reflection with detectAll and penaltyLog. On
			// older releases the class lookup throws, and the catch below absorbs it. Above API 9
			// permitAll is used, so the blocking OAuth exchange further down can run on this
			// thread.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
				Class<?> strictModeClass = Class.forName(
						"android.os.StrictMode",
						true,
						Thread.currentThread()
								.getContextClassLoader());
				Class<?> threadPolicyClass = Class.forName(
						"android.os.StrictMode$ThreadPolicy",
						true,
						Thread.currentThread()
								.getContextClassLoader());
				Class<?> builderClass = Class.forName(
						"android.os.StrictMode$ThreadPolicy$Builder",
						true,
						Thread.currentThread()
								.getContextClassLoader());
				Method setThreadPolicy = strictModeClass.getMethod(
						"setThreadPolicy", threadPolicyClass);
				Method detectAll = builderClass.getMethod("detectAll");
				Method penaltyLog = builderClass.getMethod("penaltyLog");
				// Chains new Builder() into detectAll(), penaltyLog() and build(), then calls the
				// static setThreadPolicy; the receiver argument is ignored for a static method.
				setThreadPolicy.invoke(strictModeClass,
						builderClass.getMethod("build").invoke(
								penaltyLog.invoke(detectAll.invoke(builderClass
										.getConstructor().newInstance()))));
			} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
				StrictMode
						.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
								.permitAll().build());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		policyLayout = (RelativeLayout) findViewById(R.id.policy);
		// The row is shown only for a non-empty dealer "privacy" value, which is also the URL the
		// row opens.
		privacyUrl = DatabaseHelper.getDealerValue("privacy");
		if (privacyUrl != null
				&& !TextUtils.isEmpty(privacyUrl)){
			
			policyLayout.setVisibility(View.VISIBLE);
		}
		else{
			
			policyLayout.setVisibility(View.GONE);
		}
				pushNotiCheckBox = (CheckBox) findViewById(R.id.pushNotiCheck);
		driverInfoLayout = (RelativeLayout) findViewById(R.id.driver_info);
		insuranceInfoLayout = (RelativeLayout) findViewById(R.id.insurance_info);
		headerLayout = (RelativeLayout) findViewById(R.id.mainheader);
		titleView = (TextView) findViewById(R.id.title);
		privacyPolicyView = (TextView) findViewById(R.id.privacypolicy);

		String privacyText = privacyPolicyView.getText().toString();
		SpannableString content = new SpannableString(privacyText);
		// Underlines the whole label text, from index 0 to its length.
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		privacyPolicyView.setText(content);

		titleView.setText(getResources().getString(R.string.customize));
		homeButton = (Button) findViewById(R.id.home);
		homeButton.setVisibility(View.VISIBLE);
		homeButton.setOnClickListener(this);

		

		headerLayout.setBackgroundResource(R.drawable.settings_top_bg);
		application.applyFontToTextViews(new TextView[] { titleView });
		context = this;
		database = DealershipApplication.getDatabase(this);
		dbHelper = DealershipApplication.getDbHelper(context);
		prefs = getSharedPreferences("com.dealership",
				Activity.MODE_PRIVATE);
		editor = prefs.edit();
		userId = prefs.getString("user_id", null);
		// A saved value of 1 means enabled; any other value, including a missing key read as 0,
		// leaves the box unchecked.
		pushNotiStatus = prefs.getInt("push_noti", 0);
		legacyPushNotiFlag = prefs.getInt("push_notipush_noti", 0);		
		callback = this;
		userId = prefs.getString("user_id", null);

		// The box is set before the listener is attached further down, so restoring the saved
		// state here does not send a web request.
		if (pushNotiStatus == 1)
			pushNotiCheckBox.setChecked(true);
		else{
		
			pushNotiCheckBox.setChecked(false);
					}
		prefs.getInt("tw_status", 0);
		
		
		// Loaded here, but onClick reloads the cursor before using it for the vehicle row.
		vehicleCursor = dbHelper.getVehicles(database);
		policyLayout.setOnClickListener(this);
		driverInfoLayout.setOnClickListener(this);
		insuranceInfoLayout.setOnClickListener(this);
		userProfileLayout.setOnClickListener(this);
		pushNotiCheckBox.setOnCheckedChangeListener(pushNotiListener);

		vehicleProfileLayout.setOnClickListener(this);

		// When the screen is reopened by the OAuth redirect, the verifier query parameter and
		// requestToken are exchanged for an access token. The token, secret and tw_status=1 are
		// committed together. Any exception clears the stored login and shows a failure toast.
		Uri uri = getIntent().getData();

		if (uri != null
				&& uri.toString().startsWith("oauth://callback.example")) {
			String oauth_verifier = uri.getQueryParameter(
					"oauth_verifier");

			try {
				AccessToken accessToken = DealershipApplication.twitter
						.getOAuthAccessToken(requestToken,
								oauth_verifier);

				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("oauth_token", accessToken.getToken());
				editor.putString("oauth_token_secret",
						accessToken.getTokenSecret());
				editor.putInt("tw_status", 1);
				editor.commit();

				new CustomToast(getBaseContext(), getResources().getString(
						R.string.tw_login_success)).show();
			} catch (Exception e) {
				e.printStackTrace();
				clearTwitterLogin();
				new CustomToast(getBaseContext(), getResources().getString(
						R.string.tw_login_failed)).show();
			}
		}

		// A missing or empty stored token resets tw_status to 0, so after this step tw_status is 1
		// only alongside a non-empty token.
		if (!prefs.contains("oauth_token")
				|| TextUtils
						.isEmpty(prefs.getString("oauth_token", ""))) {
			clearTwitterLogin();
		}

		// Only runs when fb_status was saved as 1. If getActiveSession() is null or isOpened() is
		// false, the checkbox is cleared and loginWithFacebook(false) runs without a success toast.
		// The layout has no Facebook box, so this one only holds that state.
		facebookCheckBox = new CheckBox(this);
		if (prefs.getInt("fb_status", 0) == 1) {
			if (Session.getActiveSession() != null) {
				facebookChecked = false;
				facebookLoggedIn = Session.getActiveSession().isOpened();
				if (facebookLoggedIn) {
					facebookCheckBox.setChecked(true);
				} else {
					facebookCheckBox.setChecked(false);
					facebookChecked = false;
					loginWithFacebook(false);
				}
			} else {
				facebookCheckBox.setChecked(false);
				facebookChecked = false;
				loginWithFacebook(false);
			}
		}
	}

	/**
	 * Cannot be dismissed with back. "Create now" opens UserProfile with view=settings under
	 * request code 111, so its result takes the 111 branch of onActivityResult.
	 */
	private void showCreateProfileDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
		builder.setTitle(getResources().getString(R.string.welcome));
		builder.setCancelable(false);
		builder.setMessage(msg);
		builder.setPositiveButton(
				getResources().getString(R.string.create_now),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(getBaseContext(),
								UserProfile.class);
						intent.putExtra("view", "settings");

						startActivityForResult(intent, 111);
					}
				});
		builder.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.create().show();
	}

	/**
	 * Informational dialog with a single OK button; not dismissible with back.
	 */
	private void showMessageDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
		builder.setTitle(getResources().getString(R.string.message));
		builder.setCancelable(false);
		builder.setMessage(msg);

		builder.setNegativeButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Cancelable warning whose positive button opens the system sync settings screen.
	 */
	private void showSettingsDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
		builder.setTitle(getResources().getString(R.string.warning));
		builder.setCancelable(true);
		builder.setMessage(msg);

		builder.setPositiveButton(getResources().getString(R.string.settings),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(
								android.provider.Settings.ACTION_SYNC_SETTINGS);
						startActivity(intent);
					}

				});
		builder.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.create().show();
	}

	/**
	 * Builds the tab through AppAuth's CustomTabManager with an empty URI array, so no pages are
	 * suggested for preloading. It sets a black toolbar, hides the title, and uses the same slide
	 * animations for entering and leaving.
	 */
	public static CustomTabsIntent createCustomTabIntent(Context context) {
		CustomTabsIntent.Builder builder = new net.openid.appauth.browser.CustomTabManager(context).createTabBuilder(new Uri[0]);
		builder.setToolbarColor(ContextCompat.getColor(context,
				R.color.black));
		builder.setShowTitle(false);
		builder.setStartAnimations(context, R.anim.anim_slide_in_left,
				R.anim.anim_slide_out_left);
		builder.setExitAnimations(context, R.anim.anim_slide_in_left,
				R.anim.anim_slide_out_left);
		return builder.build();
	}

	/**
	 * A null URL does nothing. Otherwise AppAuth's default matcher picks a browser: it gets a
	 * custom tab intent if it supports them, else a plain ACTION_VIEW intent. Either way the
	 * intent is pinned to that browser's package when one was found, then the loading dialog is
	 * dismissed after a delay.
	 */
	public void openInCustomTab(Context context, String url) {
		if (url != null) {
			net.openid.appauth.browser.BrowserDescriptor customTabsPackage = net.openid.appauth.browser.BrowserSelector
					.select(context,
							net.openid.appauth.AppAuthConfiguration.DEFAULT.getBrowserMatcher());
			Uri uri = Uri.parse(url);
			Intent intent;
			// Use a custom tab only when the selected browser supports it
			if (customTabsPackage != null && customTabsPackage.useCustomTab) {
				intent = createCustomTabIntent(context).intent;
			} else {
				intent = new Intent(Intent.ACTION_VIEW);
			}
			if (customTabsPackage != null)
				intent.setPackage(customTabsPackage.packageName);
			intent.setData(uri);
			intent.putExtra(
					"android.support.customtabs.extra.TITLE_VISIBILITY", 0);
			context.startActivity(intent);
			dialogHelper.dismissAfterDelay(dialog);
		}
	}

	/**
	 * Does nothing offline, leaving fb_status unchanged. fb_status becomes 1 only when a non-null
	 * user arrives, and 0 when isOpened() is false.
	 */
	protected void loginWithFacebook(final boolean showMessage) {
		// Offline, nothing happens. allowLoginUI is true, so opening the session may show the
		// Facebook login screen, and the callback can run more than once as the session state
		// changes.
		if (DealershipApplication.isNetworkAvailable(this)) {
			Session.openActiveSession(this, true, new Session.StatusCallback() {

				@Override
				public void call(Session session, SessionState state,
						Exception exception) {
					if (session.isOpened()) {
						Request request = Request
								.newMeRequest(session,
										new Request.GraphUserCallback() {

											@Override
											public void onCompleted(
													com.facebook.model.GraphUser user,
													Response result) {
												if (user != null) {
													if (showMessage) {
														new CustomToast(
																Settings.this,
																getResources()
																		.getString(
																				R.string.fb_login_success));
													}
													editor.putInt("fb_status",
															1);
													editor.commit();
													facebookCheckBox
															.setChecked(true);
												}
											}

										});
						// The me-request completes later in onCompleted. A null user there leaves
						// fb_status and the checkbox untouched.
						request.executeAsync();
					} else {
						editor.putInt("fb_status", 0);
						editor.commit();
						facebookCheckBox.setChecked(false);
					}
				}
			});
		}
	}

	/**
	 * Handles only the pushNotiCheck box. The normal online path returns at the end of its branch,
	 * so the box keeps the user's new state. In the warning case and when offline, control falls
	 * through to the final setChecked(false), which runs this listener again with isChecked false.
	 */
	public CompoundButton.OnCheckedChangeListener pushNotiListener = new CompoundButton.OnCheckedChangeListener() {

		@SuppressWarnings("deprecation")
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (buttonView.getId() == R.id.pushNotiCheck) {
				if (DealershipApplication
						.isNetworkAvailable(Settings.this)) {
					if(initialPushState==0 && isChecked){
						showSettingsDialog(getResources().getString(R.string.no_gmail));
					}else{
							
					if (isChecked) {
						pushNotiEnabled = true;
						DealershipApplication
								.trackEvent(
										"Push Notification Enabled",
										getResources()
												.getString(
														R.string.push_notification_enable));
						showMessageDialog(getResources().getString(
								R.string.push_noti_unable));
					

					} else {
						pushNotiEnabled = false;
						DealershipApplication
								.trackEvent(
										"Push Notification Disabled",
										getResources()
												.getString(
														R.string.push_notification_disable));
						showMessageDialog(getResources().getString(
								R.string.push_noti_disable));
					}

					// Continues only when a local profile row exists for userId. With no row,
					// nothing is sent and pendingPushSync stays as it was, though the box keeps
					// its new state.
					userCursor = dbHelper.getUserProfile(database,
							userId);
					if (userCursor.getCount() > 0 && userCursor.moveToNext()) {
						// userBundle is kept in a field for handlePushNotiResponse to write back;
						// its pushNotiFlag is the status last read from preferences, not the new
						// choice.
						userBundle = new Bundle();
						userBundle.putString("fname",
								userCursor.getString(userCursor
										.getColumnIndex("fname")));
						userBundle.putString("lname",
								userCursor.getString(userCursor
										.getColumnIndex("lname")));
						userBundle.putString("phone",
								userCursor.getString(userCursor
										.getColumnIndex("phone")));
						userBundle.putString("email",
								userCursor.getString(userCursor
										.getColumnIndex("email")));
						userBundle.putString(
								"referralName",
								userCursor.getString(userCursor
										.getColumnIndex("referralName")));
						userBundle.putString("address",
								userCursor.getString(userCursor
										.getColumnIndex("address")));
						userBundle.putString("zipcode",
								userCursor.getString(userCursor
										.getColumnIndex("zipcode")));
						userBundle.putString("username",
								userCursor.getString(userCursor
										.getColumnIndex("username")));
						userBundle.putString("password",
								userCursor.getString(userCursor
										.getColumnIndex("password")));
						userBundle.putInt("pushNotiFlag", pushNotiStatus);

						// A failure while filling the object is printed, and whatever was added so
						// far is still sent.
						JSONObject requestJson = new JSONObject();
						try {
							requestJson
									.put("webservice",
											DealershipApplication.changePersonalProfileMethod);
							requestJson
									.put("dealerId",
											getResources().getString(
													R.string.dealer_id));

							if (userId != null)
								requestJson.put("userId", userId);

							requestJson.put(
									"firstName",
									userCursor.getString(userCursor
											.getColumnIndex("fname")));
							requestJson.put(
									"lastName",
									userCursor.getString(userCursor
											.getColumnIndex("lname")));
							requestJson.put(
									"phoneNumber",
									userCursor.getString(userCursor
											.getColumnIndex("phone")));
							requestJson.put(
									"email",
									userCursor.getString(userCursor
											.getColumnIndex("email")));
							requestJson.put(
									"referralName",
									userCursor.getString(userCursor
											.getColumnIndex("referralName")));
							requestJson.put(
									"address",
									userCursor.getString(userCursor
											.getColumnIndex("address")));
							requestJson.put("postalCode", userCursor
									.getString(userCursor
											.getColumnIndex("zipcode")));
							requestJson.put("userName", "");
							requestJson.put("password", "password");
							requestJson.put("pushNotifFlag",
									pushNotiEnabled);

							// With no stored token regId is null, and JSONObject.put with a null
							// value removes the key, so the request then has no "token" field.
							String regId = getSharedPreferences("pushtokenpref",
									Activity.MODE_PRIVATE).getString("notification_token", null);
							String deviceType = "Android";
							requestJson.put("device", deviceType);
							requestJson.put("token", regId);

						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The response comes back through onResponse, because callback was set to
						// this activity in initViews.
						new WebServiceTask(context, callback)
								.execute(new String[] { requestJson.toString() });
						pendingPushSync = 1;
					}
					return;
				}}
				else {
					new CustomToast(
							getBaseContext(),
							getResources().getString(
									R.string.no_internet));
				}
				pushNotiCheckBox.setChecked(false);
			}
		}

	};

	/**
	 * Copies the current configuration and forces fontScale to 1.0, so the system font-size
	 * setting does not scale this screen. The override is applied only on API 17 and above.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
		Configuration newConfig = new Configuration(newBase.getResources()
				.getConfiguration());
		newConfig.fontScale = 1.0f;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			applyOverrideConfiguration(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Every result is forwarded to getActiveSession() first, before the request codes below
			// are handled.
			if (Session.getActiveSession() != null)
				Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
			// 1005 completes a Twitter login. 111 and 2 are returns from child screens and finish
			// this screen after RESULT_OK is set. Other codes leave it open. Any exception is
			// printed rather than thrown.
			switch (requestCode) {
			case 1005:
				if (data != null) {
					// The redirect URL arrives under the "uri" extra and goes through the same
					// verifier exchange as in initViews.
					String url = data.getStringExtra("uri");

					String oauth_verifier = Uri.parse(url).getQueryParameter(
							"oauth_verifier");
					try {
						AccessToken accessToken = DealershipApplication.twitter
								.getOAuthAccessToken(requestToken,
										oauth_verifier);

						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("oauth_token", accessToken.getToken());
						editor.putString("oauth_token_secret",
								accessToken.getTokenSecret());
						editor.putInt("tw_status", 1);
						editor.commit();
						new CustomToast(getBaseContext(), getResources()
								.getString(R.string.tw_login_success)).show();
					} catch (Exception e) {
						e.printStackTrace();
						clearTwitterLogin();
						new CustomToast(getBaseContext(), getResources()
								.getString(R.string.tw_login_failed)).show();
					}
				}
				return;
			case 111:
				boolean isVehicleAdded = DealershipApplication
						.getBoolean("new_vehicle");
				// Finishes when the child returned RESULT_OK or the "new_vehicle" flag is set,
				// clearing both that flag and "search". Otherwise the screen stays open.
				if (isVehicleAdded || resultCode == RESULT_OK) {
					DealershipApplication.saveBoolean("new_vehicle", false);
					DealershipApplication.saveBoolean("search", false);
					setResult(RESULT_OK);
					break;
				}
				return;
			case 2:
				// Request code 2 is used when the user row was opened with no profile. Unless
				// "search" is set, push state is reloaded and the screen stays open.
				boolean isSearch = DealershipApplication.getBoolean("search");
				if (!isSearch) {
					userId = prefs.getString("user_id", null);
					pushNotiStatus = prefs.getInt("push_noti", 0);
					pushNotiCheckBox = (CheckBox) findViewById(R.id.pushNotiCheck);
					
					// The listener is attached before setChecked(true), so checking a previously
					// unchecked box here runs the listener and sends a profile update.
					pushNotiCheckBox
							.setOnCheckedChangeListener(pushNotiListener);

					if (pushNotiStatus == 1) {
						pushNotiEnabled = true;
						pushNotiCheckBox.setChecked(true);
					}

					if (pushNotiCheckBox.isChecked()) {
						pushNotiEnabled = true;
					} else {
						pushNotiEnabled = false;
					}
					return;
				} else {
					// With "search" set, the flag is cleared and the screen finishes with
					// RESULT_OK.
					DealershipApplication.saveBoolean("search", false);
					setResult(RESULT_OK);
				}
				break;
			default:
				return;
			}
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// Application cleanup runs before the default back handling finishes the activity.
		DealershipApplication.cleanup();
		super.onBackPressed();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		Intent intent;
		// Each profile row starts its screen with request code 111. The user row uses request code
		// 2 instead when no profile exists.
		switch (v.getId()) {
		case R.id.home:
			DealershipApplication.trackEvent("Home Pressed",
					getResources().getString(R.string.home_clicked));
			finish();
			break;
		case R.id.vehicle_profile:
			// The database, helper and cursor are reloaded so the vehicle count reflects changes
			// made on other screens.
			database = DealershipApplication
					.getDatabase(context);
			dbHelper = DealershipApplication
					.getDbHelper(context);
			vehicleCursor = dbHelper.getVehicles(database);
			// With no user the create-profile dialog is shown. With stored vehicles the list
			// opens. Otherwise the form opens with direct=true after the application's
			// session-ended call.
			if (userId == null) {
				showCreateProfileDialog(getResources().getString(
						R.string.dont_user_profile));
				return;
			} else if (vehicleCursor.getCount() > 0) {
				intent = new Intent(getBaseContext(), VehicleProfile.class);
			} else {
				DealershipApplication
						.onSessionEnded("");
				intent = new Intent(getBaseContext(), VehicleProfileForm.class);
				intent.putExtra("direct", true);
			}
			startActivityForResult(intent, 111);
			break;
		case R.id.user_profile:
			intent = new Intent(getBaseContext(), UserProfile.class);
			// Uses userId as last read from preferences, unlike the driver and insurance rows,
			// which re-read it on each click.
			if (userId == null) {
				startActivityForResult(intent, 2);
				return;
			}
			startActivityForResult(intent, 111);
			break;
		case R.id.policy:
			if (DealershipApplication
					.isNetworkAvailable(Settings.this)) {
				DealershipApplication
						.trackEvent(
								"Privacy Policy Clicked",
								getResources()
										.getString(
												R.string.privacy_policy_clicked));
				// The loading dialog is shown and blocked from closing on outside touches before
				// the browser opens. openInCustomTab then dismisses it after a delay.
				dialogHelper = new LoadingDialogHelper(this);
				dialog= dialogHelper.showLoadingDialog();
				dialog.setCanceledOnTouchOutside(false);
				openInCustomTab(Settings.this, privacyUrl);
			} else {
				new CustomToast(Settings.this, getResources().getString(
						R.string.no_internet));
			}
			break;
		case R.id.driver_info:
			// userId is re-read from preferences here because a profile may have been created
			// since the screen loaded.
			userId = prefs.getString("user_id", null);
			if (userId == null) {
				showCreateProfileDialog(getResources().getString(
						R.string.dont_user_profile));
				return;
			}
			intent = new Intent(getBaseContext(), DriverInfo.class);
			startActivityForResult(intent, 111);
			break;
		case R.id.insurance_info:
			userId = prefs.getString("user_id", null);
			if (userId == null) {
				showCreateProfileDialog(getResources().getString(
						R.string.dont_user_profile));
				return;
			}
			intent = new Intent(getBaseContext(), InsuranceInfo.class);
			startActivityForResult(intent, 111);
		default:
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		// Installs the crash handler as the process-wide default for uncaught exceptions before
		// any setup that could throw.
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler = new CrashHandler(
				Settings.this));
		screenName = getResources().getString(
				R.string.setting_info_screen);
		DealershipApplication.onScreenTracked(screenName);
		initViews();
	}

	@Override
	protected void onDestroy() {
		// Only the field references are cleared here; the application cleanup runs before the
		// superclass teardown.
		userCursor = null;
		vehicleCursor = null;
		DealershipApplication.cleanup();
		super.onDestroy();
	}

	@Override
	public void onResponse(String response) {
		// Null or empty responses are ignored, leaving pendingPushSync unchanged.
		if (response == null || TextUtils.isEmpty(response))
			return;
		handlePushNotiResponse(response);
	}

	public void handlePushNotiResponse(String response) {
		try {
			
			JSONObject resultObj = new JSONObject(response);
			// resultCode is read as a string and parsed. For example, {"resultCode":"0"} with
			// pendingPushSync 1 resets the flag and writes the profile, while any nonzero code
			// changes nothing.
			int resultCode = Integer.parseInt(resultObj
					.getString("resultCode"));
			
			
			if (resultCode == 0) {
				if (pendingPushSync == 1) {
					pendingPushSync = 0;
					int userUpdated = 0;
					// userId is stored under both "userId" and "user_id". Without a userId,
					// userUpdated stays 0 and the error branch is taken.
					if (userId != null) {
						userBundle.putString("userId", userId);
						userBundle.putString("user_id", userId);
						userUpdated = dbHelper.updateUserProfile(database,
								userBundle);
					}
					SharedPreferences.Editor editor = prefs.edit();
					// push_noti is written only when updateUserProfile reports exactly one row changed.
					// Otherwise an error toast is built and the commit below saves an empty edit.
					if (userUpdated != 1) {
						new CustomToast(getBaseContext(), getResources()
								.getString(R.string.error_occured));
					} else {
						// push_noti is taken from the box's state when the response arrives, which
						// may differ from the flag that was sent.
						if (pushNotiCheckBox.isChecked()) {
							pushNotiEnabled = true;
						} else {
							pushNotiEnabled = false;
						}
						if (!pushNotiEnabled)
							editor.putInt("push_noti", 0);
						else
							editor.putInt("push_noti", 1);
					}
					editor.commit();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Preferences are re-read on every resume, because child screens may have created a
		// profile or changed push_noti.
		prefs = getSharedPreferences("com.dealership",
				Activity.MODE_PRIVATE);
		userId = prefs.getString("user_id", null);
		pushNotiStatus = prefs.getInt("push_noti", 0);
		pushNotiCheckBox.setOnCheckedChangeListener(pushNotiListener);

		// pushNotiEnabled is taken from the box before it is reset to the saved value. Since the
		// listener is already attached, a change caused by that reset runs the listener and can
		// send a request.
		if (pushNotiCheckBox.isChecked()) {
			pushNotiEnabled = true;
		} else {
			pushNotiEnabled = false;
		}

		if (pushNotiStatus == 1)
			pushNotiCheckBox.setChecked(true);
		else
			pushNotiCheckBox.setChecked(false);

		prefs.getInt("tw_status", 0);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Notifies the application on every start of this screen, including returns from child
		// screens.
		DealershipApplication.onAppStart();
	}

}
