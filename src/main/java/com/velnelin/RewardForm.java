/*
 * Login form for the rewards program. Submit checks the inputs and posts them to the reward points
 * URL; onResponse passes any non-empty reply to handleLoginResponse. On a JSON object with all six
 * member fields it stores the UID, username, reward JSON and, if remember is checked, the
 * password, then opens PointView with the password extra and closes. A reply that is not valid
 * JSON counts as a failed attempt. The remember checkbox writes a "remember" flag that onCreate
 * reads to prefill both fields, and two further buttons open web pages named in string resources.
 */
package com.velnelin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.BaseActivity;
import com.support.CustomToast;
import com.support.InputValidator;
import com.support.WebServiceTask;
import com.support.WebServiceTask.ResponseListener;
import com.dorverex.DealershipApplication;
import com.dorverex.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardForm extends BaseActivity implements ResponseListener,
		OnClickListener {

	private Button submitButton;
	private EditText usernameField;
	private EditText passwordField;
	private SharedPreferences prefs;
	/**
	 * One editor is made in onCreate and reused; each commit writes whatever was put since the
	 * previous one.
	 */
	private SharedPreferences.Editor prefsEditor;
	private boolean remember;
	private CheckBox rememberBox;
	private Button backButton;
	private TextView titleView;
	private RelativeLayout headerLayout;
	private DealershipApplication app;
	private Button firstTimeButton;
	private Button enrollButton;
	private Button  homeButton;
	private InputValidator validator;
	/**
	 * Counts replies that failed to parse; it is never reset while this screen lives.
	 */
	private int loginAttempts = 0;
	private JSONObject response;
	/**
	 * Never reassigned in this class, so the failure branch below always counts an attempt.
	 */
	private String errorCode   = "-1";

	private void attemptLogin() {
		String username = usernameField.getText().toString().trim();
		String password = passwordField.getText().toString().trim();

		// Checks run in order and stop at the first failure: empty username, then validator rule 2
		// or 3, then empty password.
		if (TextUtils.isEmpty(username)) {
			new CustomToast(getBaseContext(), getResources().getString(R.string.enter_uname_pass));
		} else if (!(validator.validate(2, username) || validator.validate(3, username))) {
			
			new CustomToast(getBaseContext(), getResources().getString(R.string.enter_validemail));
		} else if (TextUtils.isEmpty(password)) {
			new CustomToast(getBaseContext(), getResources().getString(R.string.enter_password));
		} else {
			if (DealershipApplication.isNetworkAvailable(RewardForm.this)) {

				List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
				// The same fixed dealership id that PointView sends.
				nameValuePairs.add(new BasicNameValuePair("DealershipID", "63"));
				nameValuePairs.add(new BasicNameValuePair("Username", String
						.valueOf(usernameField.getText().toString().trim())));
				nameValuePairs.add(new BasicNameValuePair("Password",
						passwordField.getText().toString()));
				WebServiceTask webServiceTask = new WebServiceTask(
						RewardForm.this, this, nameValuePairs,
						DealershipApplication.rewardPointsUrl);
				webServiceTask.execute();

			} else {
				new CustomToast(getBaseContext(),
						getResources().getString(R.string.no_internet));
			}

		}
	}

	@Override
	public void onResponse(String s) {

		// A null, empty or "null" reply is dropped with no message and no attempt counted.
		if (s != null
				&& (!TextUtils.isEmpty(s) && !s.equalsIgnoreCase("null"))) {

			handleLoginResponse(s);
		}
	}

	public void handleLoginResponse(String s) {
		try {
			response = new JSONObject(s);
			// A valid JSON object lacking any of these keys does nothing at all: no toast and no
			// attempt counted.
			if (response.has("FirstName") && response.has("LastName")
					&& response.has("Points") && response.has("MemberID")
					&& response.has("MemberSince") && response.has("UID")) {
				String username = usernameField.getText().toString();
				prefsEditor.putString("uid", response.getString("UID"));
				prefsEditor.putString("username", username.trim());
				// The password is kept only for "remember me"; PointView gets it with its intent.
				if (rememberBox.isChecked()) {
					prefsEditor.putString("password", passwordField.getText()
							.toString());
				} else {
					prefsEditor.remove("password");
				}
				// PointView reads this cached reply to fill its screen and closes without it.
				prefsEditor.putString("rewardjson", response.toString());
				prefsEditor.commit();

				Intent nextIntent = new Intent(getBaseContext(), PointView.class);
				nextIntent.putExtra("password", passwordField.getText().toString());
				startActivityForResult(nextIntent, 111);
				finish();
			}
		} catch (JSONException e) {
			// A reply that is not a JSON object lands here.
			if(errorCode == "-1")
			{
			loginAttempts++;
			// The first and second failures show a toast; the third and every later one shows the
			// login failed dialog.
			if (loginAttempts <= 2) {
				new CustomToast(getBaseContext(), getResources()
						.getString(R.string.enter_correct_uname_pass));
			} else {
				AlertDialog loginFailedDialog = new AlertDialog.Builder(this).create();
				loginFailedDialog.setTitle(getResources().getString( R.string.login_failed));
				loginFailedDialog.setMessage(getResources().getString(R.string.login_attempts_failed));
				loginFailedDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
							}
						});
				loginFailedDialog.show();
			}
			}
			else
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes a RESULT_OK from the screen opened with request code 111 on to this screen's
		// caller, then closes.
		if (requestCode == 111 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		Intent linkIntent = null;
		switch (v.getId()) {
		case R.id.submit:
			attemptLogin();
			// Every case but the two link buttons returns, so only those reach startActivity at
			// the end.
			return;
		case R.id.txtFirstTimeUser:
			if (DealershipApplication.isNetworkAvailable(RewardForm.this)) {
				linkIntent=new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.first_time_login)));
			} else {
				new CustomToast(getBaseContext(), getResources().getString(R.string.no_internet));
				return;
			}
			break;
		case R.id.enroll:
			if (DealershipApplication.isNetworkAvailable(RewardForm.this)) {
				linkIntent=new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.enroll_url)));
			} else {
				new CustomToast(getBaseContext(), getResources().getString(R.string.no_internet));
				return;
			}
			break;
		case R.id.checkSave:
			// The box is already toggled when the click arrives. Checking it needs both fields
			// non-blank or it is unchecked again; unchecking clears the saved password.
			boolean checked = ((CheckBox) v).isChecked();
			if (checked) {
				String enteredName=usernameField.getText().toString().trim();
				String enteredPassword=passwordField.getText().toString().trim();
				if(enteredName.length()>0 && enteredPassword.length()>0)
				{
					new CustomToast(this, getString(R.string.user_name_saved));
					prefsEditor.putBoolean("remember", true);
				}
				else{
					new CustomToast(this, getString(R.string.enter_correct_uname_pass));
					rememberBox.setChecked(false);
				}
			} else {
				prefsEditor.putBoolean("remember", false);
				prefsEditor.remove("password");
			}
			// Committed on every path, including the failed check, which leaves "remember"
			// unchanged.
			prefsEditor.commit();
			return;
		case R.id.home:
			onBackPressed();
			return;
		default:
			return;
		}
		startActivity(linkIntent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reward_form);
		DealershipApplication.onScreenTracked(getResources().getString(R.string.rewards_form_screen));
		app = (DealershipApplication) getApplicationContext();
		prefs = (getSharedPreferences("com.dealership", Context.MODE_PRIVATE));
		prefsEditor = prefs.edit();
		validator = new InputValidator();

		headerLayout = (RelativeLayout) findViewById(R.id.mainheader);
		titleView = (TextView) findViewById(R.id.title);
		backButton = (Button) findViewById(R.id.back);
		backButton.setVisibility(View.GONE);
		homeButton = (Button) findViewById(R.id.home);
		homeButton.setVisibility(View.VISIBLE);
		homeButton.setOnClickListener(this);
		headerLayout.setBackgroundResource(R.drawable.top_bg_rewardpoints);
		app.applyFontToTextViews(titleView, backButton); // To apply custom
															// font

		usernameField = (EditText) findViewById(R.id.username);
		passwordField = (EditText) findViewById(R.id.password);
		submitButton = (Button) findViewById(R.id.submit);
		firstTimeButton = (Button) findViewById(R.id.txtFirstTimeUser);
		enrollButton = (Button) findViewById(R.id.enroll);
		submitButton.setOnClickListener(this);
		firstTimeButton.setOnClickListener(this);
		enrollButton.setOnClickListener(this);
		rememberBox = (CheckBox) findViewById(R.id.checkSave);
		rememberBox.setOnClickListener(this);
		// On losing focus, a non-empty username field is set again to its own text.
		usernameField.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if (!TextUtils.isEmpty(usernameField.getText().toString())) {
						usernameField.setText(usernameField.getText()
								.toString());
					}
				}

			}
		});

		titleView
				.setText(getResources().getString(R.string.heading_rewardpoints));

		// With remember set, both fields are prefilled; a removed password falls back to an empty
		// field.
		remember = prefs.getBoolean("remember", false);
		if (remember) {
			String uname = prefs.getString("username", "");
			String pass = prefs.getString("password", "");
			usernameField.setText(uname);
			passwordField.setText(pass);
			rememberBox.setChecked(true);
		}

		else {
			rememberBox.setChecked(false);
		}

	}
}
