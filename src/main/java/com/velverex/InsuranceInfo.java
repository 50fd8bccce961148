/*
 * Shows and edits a user's insurance policy and agent details, filling the form from the first
 * locally stored record for the saved user id. On update, the phone and email fields are
 * validated, and the values are copied into a Bundle and a JSON request. The request is sent
 * through WebServiceTask with this activity as listener. When the reply arrives, onResponse hands
 * it to saveAccountInfo, which on a zero result code updates or inserts the local record from that
 * same Bundle and records the user id in shared preferences. For this to work, onClick must fill
 * the bundle field before a reply is handled, and onCreate must already have set the database,
 * helper and preferences.
 */
package com.velverex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.BaseActivity;
import com.database.DatabaseHelper;
import com.home.Main;
import com.support.CrashHandler;
import com.support.CustomToast;
import com.support.InputValidator;
import com.support.WebServiceTask;
import com.dorverex.DealershipApplication;
import com.dorverex.R;

import org.json.JSONException;
import org.json.JSONObject;

public class InsuranceInfo extends BaseActivity implements View.OnClickListener,WebServiceTask.ResponseListener {

	private Button backButton,updateButton,homeButton;
	private EditText policyVendor,policyNo,agentName,agentPhone,agentMail;
	private TextView titleView;
	private RelativeLayout headerLayout;
	private CrashHandler crashHandler;
	/**
	 * userId holds the saved "user_id" preference and stays null until a first save succeeds; it
	 * decides between update and insert and whether the request carries a userId.
	 */
	private String screenName,userId;
	private DatabaseHelper dbHelper;
	private SQLiteDatabase database;
	private Cursor cursor;
	private SharedPreferences preferences;
	private Context context;
	private InputValidator validator;
	/**
	 * Holds the submitted form values under the local column names until the server replies;
	 * saveAccountInfo adds the user id and writes it to the database.
	 */
	private Bundle bundle;
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Keep text size independent of the system font scale
		Configuration configuration = new Configuration(base.getResources().getConfiguration());
		configuration.fontScale = (float) 1.0;
		// Below API 17 the override is skipped, so the system font scale still applies there.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			applyOverrideConfiguration(configuration);
		}
	}
	
	@Override
	public void onResponse(String result) {
		// A null or empty reply is dropped with no message, leaving the form open for another try.
		if(result!= null && !TextUtils.isEmpty(result))
			saveAccountInfo(result);
		
	}

	/**
	 * Parses the server reply, and only a resultCode of 0 writes anything; any other code, or a
	 * JSONException, leaves storage unchanged. A resultCode that is not an integer string makes
	 * Integer.parseInt throw NumberFormatException, which this catch does not handle.
	 */
	public void saveAccountInfo(String result){
		try {
			JSONObject resultObject = new JSONObject(result);
			if(Integer.parseInt(resultObject.getString("resultCode"))==0){
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("AccountInfo", "Success");
				// Committed before the database write, so this flag stays "Success" even when the
				// local save below does not return 1.
				editor.commit();
				int dbResult =0;
				// An existing user updates its row, while a new user takes the id the server
				// returned and gets a new row plus the push_noti flag, which a later commit
				// stores.
				if(userId!=null){
					bundle.putString("userId", userId);
					dbResult = dbHelper.updateInsuranceInfo(database, bundle);
				}else{
					bundle.putString("userId",resultObject.getString("userId"));
					dbResult = dbHelper.insertInsuranceInfo(database, bundle);
					editor.putInt("push_noti", 1);
				}
				// Only a helper return of 1 counts as saved; then the id is kept and the screen
				// closes, opening Main first when it was started with initial_screen set to true.
				if(dbResult==1){
					editor.putString("user_id", userId!=null?userId:resultObject.getString("userId"));
					new CustomToast(getBaseContext(), getResources().getString(R.string.saved_success));
					editor.commit();
					if(getIntent().getBooleanExtra("initial_screen",false)){
						Intent i = new Intent(getBaseContext(), Main.class);
						startActivity(i);
					}
					finish();
				}else{
					// After a failed local save the stored user id is cleared, so the next visit
					// queries with a null id and the next submit sends no userId.
					editor.putString("user_id", null);
				}
				editor.commit();
			}
		}catch(JSONException je){
			je.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed(){
		// Runs before the default back handling closes the screen; onDestroy also calls it.
		DealershipApplication.cleanup();
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View src) {
		switch(src.getId()){
		case R.id.back:
			DealershipApplication.trackEvent(
					"button_click", getResources().getString(R.string.back_clicked));
			// Back returns RESULT_CANCELED and home returns RESULT_OK, so the calling screen can
			// tell which button closed this one.
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.home:
			DealershipApplication.trackEvent(
					"button_click", getResources().getString(R.string.home_clicked));
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.update:
			// Validation rules: the phone may be empty; if given, it needs at least 5 characters
			// and must pass the phonePattern check. The email may be empty; if given, it must pass
			// the emailPattern check. Only then is the form sent.
			if(agentPhone.getText().toString().length()!=0){
				// Example: "1234" has 4 characters and gets the min_phone_no message, while
				// "12345" goes on to the pattern check.
				if(agentPhone.getText().toString().length()>=5){
					if(validator.validate(DealershipApplication.phonePattern, agentPhone.getText().toString())){
						if(agentMail.getText().length()==0){
							if(DealershipApplication.isNetworkAvailable(InsuranceInfo.this)){
								// The Bundle keys are the local column names that onCreate reads
								// back, while the JSON below uses the server's field names.
								bundle = new Bundle();
								bundle.putString("vendor", policyVendor.getText().toString());
								bundle.putString("policy_number", policyNo.getText().toString());
								bundle.putString("agent_name", agentName.getText().toString());
								bundle.putString("agent_no", agentPhone.getText().toString());
								bundle.putString("agent_email", agentMail.getText().toString());
								JSONObject object = new JSONObject();
								try {
									object.put("dealerId", getResources().getString(R.string.dealer_id));
									// A new user sends no userId; the server's reply supplies one,
									// which saveAccountInfo stores.
									if(userId!=null)
										object.put("userId", userId);
									object.put("webservice", "submitInsuranceProfile");
									object.put("InsuranceVendor", policyVendor.getText().toString());
									object.put("InsurancePolicyNo", policyNo.getText().toString());
									object.put("InsuranceAgentName", agentName.getText().toString());
									object.put("InsuranceAgentPhone", agentPhone.getText().toString());
									object.put("InsuranceAgentEmail", agentMail.getText().toString());
								} catch (JSONException e) {
									e.printStackTrace();
								}
								if(DealershipApplication.isNetworkAvailable(this)){
									// Starts the request and returns; the reply comes back later
									// through onResponse.
									new WebServiceTask(context, this).execute(object.toString());
								}else{
									new CustomToast(this, getResources().getString(R.string.no_internet));
								}
							}else
								new CustomToast(InsuranceInfo.this, getResources().getString(R.string.no_internet));
						}else{
							if(agentMail.getText().length()>0){
								if(validator.validate(DealershipApplication.emailPattern, agentMail.getText().toString())){
									if(DealershipApplication.isNetworkAvailable(InsuranceInfo.this)){
										bundle = new Bundle();
										bundle.putString("vendor", policyVendor.getText().toString());
										bundle.putString("policy_number", policyNo.getText().toString());
										bundle.putString("agent_name", agentName.getText().toString());
										bundle.putString("agent_no", agentPhone.getText().toString());
										bundle.putString("agent_email", agentMail.getText().toString());
										JSONObject object = new JSONObject();
										try {
											object.put("dealerId", getResources().getString(R.string.dealer_id));
											if(userId!=null)
												object.put("userId", userId);
											object.put("webservice", "submitInsuranceProfile");
											object.put("InsuranceVendor", policyVendor.getText().toString());
											object.put("InsurancePolicyNo", policyNo.getText().toString());
											object.put("InsuranceAgentName", agentName.getText().toString());
											object.put("InsuranceAgentPhone", agentPhone.getText().toString());
											object.put("InsuranceAgentEmail", agentMail.getText().toString());
										} catch (JSONException e) {
											e.printStackTrace();
										}
										if(DealershipApplication.isNetworkAvailable(this)){
											new WebServiceTask(context, this).execute(object.toString());
										}else{
											new CustomToast(this, getResources().getString(R.string.no_internet));
										}
									}else
										new CustomToast(InsuranceInfo.this, getResources().getString(R.string.no_internet));
								}else
									new CustomToast(getBaseContext(), "Enter a valid  Agent Email");
							}
						}
					}else
						new CustomToast(getBaseContext(), "Enter a valid Phone No");	
				}else
					new CustomToast(getBaseContext(), getResources().getString(R.string.min_phone_no));
			}else{
				// With both fields empty the form is sent as is, so empty vendor, policy and agent
				// strings are accepted.
				if(agentMail.getText().length()==0){
					bundle = new Bundle();
					bundle.putString("vendor", policyVendor.getText().toString());
					bundle.putString("policy_number", policyNo.getText().toString());
					bundle.putString("agent_name", agentName.getText().toString());
					bundle.putString("agent_no", agentPhone.getText().toString());
					bundle.putString("agent_email", agentMail.getText().toString());
					JSONObject object = new JSONObject();
					try {
						object.put("dealerId", getResources().getString(R.string.dealer_id));
						if(userId!=null)
							object.put("userId", userId);
						object.put("webservice", "submitInsuranceProfile");
						object.put("InsuranceVendor", policyVendor.getText().toString());
						object.put("InsurancePolicyNo", policyNo.getText().toString());
						object.put("InsuranceAgentName", agentName.getText().toString());
						object.put("InsuranceAgentPhone", agentPhone.getText().toString());
						object.put("InsuranceAgentEmail", agentMail.getText().toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(DealershipApplication.isNetworkAvailable(this)){
						new WebServiceTask(context, this).execute(object.toString());
					}else{
						new CustomToast(this, getResources().getString(R.string.no_internet));
					}
				}else{
					if(agentMail.getText().length()>0){
						// Here the phone is empty and only the email is checked; network
						// availability is tested once, right before sending.
						if(validator.validate(DealershipApplication.emailPattern, agentMail.getText().toString())){
							bundle = new Bundle();
							bundle.putString("vendor", policyVendor.getText().toString());
							bundle.putString("policy_number", policyNo.getText().toString());
							bundle.putString("agent_name", agentName.getText().toString());
							bundle.putString("agent_no", agentPhone.getText().toString());
							bundle.putString("agent_email", agentMail.getText().toString());
							JSONObject object = new JSONObject();
							try {
								object.put("dealerId", getResources().getString(R.string.dealer_id));
								if(userId!=null)
									object.put("userId", userId);
								object.put("webservice", "submitInsuranceProfile");
								object.put("InsuranceVendor", policyVendor.getText().toString());
								object.put("InsurancePolicyNo", policyNo.getText().toString());
								object.put("InsuranceAgentName", agentName.getText().toString());
								object.put("InsuranceAgentPhone", agentPhone.getText().toString());
								object.put("InsuranceAgentEmail", agentMail.getText().toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if(DealershipApplication.isNetworkAvailable(this)){
								new WebServiceTask(context, this).execute(object.toString());
							}else{
								new CustomToast(this, getResources().getString(R.string.no_internet));
							}
						}else
							new CustomToast(getBaseContext(), "Enter a valid  Agent Email");
					}
				}
			}
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.insurance_info);
		context = this;
		headerLayout = (RelativeLayout)findViewById(R.id.mainheader);
		headerLayout.setBackgroundResource(R.drawable.settings_top_bg);
		screenName = getResources().getString(R.string.insurance_info_screen);
		// Tracked once per creation, not on each return to the screen.
		DealershipApplication.onScreenTracked(screenName);
		titleView = (TextView)findViewById(R.id.title);
		titleView.setText(getResources().getString(R.string.insurance_info));
		homeButton = (Button)findViewById(R.id.home);
		homeButton.setVisibility(View.VISIBLE);
		homeButton.setOnClickListener(this);
		crashHandler = new CrashHandler(this);
		// Replaces the default handler for every thread in the process, not only for this screen.
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);
		backButton = (Button)findViewById(R.id.back);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);
		policyVendor = (EditText)findViewById(R.id.policy_vendor);
		policyNo = (EditText)findViewById(R.id.policy_no);
		policyNo.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		agentName = (EditText)findViewById(R.id.agent_name);
		agentPhone = (EditText)findViewById(R.id.agent_phone);
		agentMail = (EditText)findViewById(R.id.agent_mail);
		updateButton = (Button)findViewById(R.id.update);
		policyNo.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		policyVendor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		agentName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		database = DealershipApplication.getDatabase(context);
		dbHelper = DealershipApplication.getDbHelper(context);
		// saveAccountInfo writes the user id to this same preference file under the "user_id" key.
		preferences = getSharedPreferences("com.dealership", Context.MODE_PRIVATE);
		userId = preferences.getString("user_id",null);
		// userId may be null here when no save has succeeded yet; it is passed to the helper
		// unchanged.
		cursor = dbHelper.getInsuranceInfo(database,userId);
		// Only the first stored record fills the form
		if(cursor.getCount()>0 && cursor.moveToNext()){
			policyVendor.setText(cursor.getString(cursor.getColumnIndex("vendor")));
			policyNo.setText(cursor.getString(cursor.getColumnIndex("policy_number")));
			agentName.setText(cursor.getString(cursor.getColumnIndex("agent_name")));
			agentPhone.setText(cursor.getString(cursor.getColumnIndex("agent_no")));
			agentMail.setText(cursor.getString(cursor.getColumnIndex("agent_email")));
		}
		validator = new InputValidator();
		updateButton.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		// Calls the application's cleanup on teardown, so it also runs when the screen closes
		// through a button and finish().
		DealershipApplication.cleanup();
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, including returns from other screens, not only on first creation.
		DealershipApplication.onAppStart();
	}
}
