/*
 * Collects a referral (name, phone, email, sales representative, notes) from a form and posts it
 * to a web service as a SubmitReferral JSON request. setupViews sets this activity as the listener
 * for every field and button, then loadStaffs fills the per-department staff lists that
 * openSalesRepPicker hands to SelectSalesRepresentative under request code 12. The device contact
 * picker uses request code 11, and both answers are handled in onActivityResult. A submit click
 * copies and validates the fields, submitReferral adds the stored user profile and sends the
 * request, and onResponse passes the reply to handleSubmitResponse, which stores the chosen rep
 * position and shows a closing dialog.
 */
package com.valdanor;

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
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.BaseActivity;
import com.database.DatabaseHelper;
import com.support.CustomToast;
import com.support.InputValidator;
import com.support.WebServiceTask;
import com.support.WebServiceTask.ResponseListener;
import com.dorverex.DealershipApplication;
import com.dorverex.R;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferralActivity extends BaseActivity implements View.OnFocusChangeListener, View.OnClickListener, ResponseListener {

	private EditText nameInput, phoneInput, emailInput, salesRepInput, commentsInput;
	/**
	 * Read only by the comment counter in setupViews, to work out how many characters remain.
	 */
	static int		 MAX_COMMENT_LENGTH = 250;
	private Button submitButton, homeButton, cancelButton;
	private ImageButton pickNameButton, pickRepButton;
	private TextView titleView, charCountView;
	private RelativeLayout headerLayout;
	/**
	 * Copies of the form taken on a submit click; submitReferral reads them, so onClick must fill
	 * them first.
	 */
	private String referrerName, referrerPhone, referrerEmail, salesRepName, referrerNotes;
	/**
	 * Profile of the current user read in submitReferral and sent as the referee fields; all three
	 * are empty when no profile row exists.
	 */
	private String refereeName, refereePhone, refereeEmail;
	private String userId, screenName;
	private SharedPreferences contactsPrefs, userPrefs, dealershipPrefs;
	private JSONObject requestJson;
	private boolean emailValid;
	private DealershipApplication app;
	private SQLiteDatabase database;
	private DatabaseHelper userRepository;
	private Cursor userCursor;
	private ArrayList<HashMap<String, String>> staffList;
	/**
	 * Staff names split by department in loadStaffs and passed as extras to the picker; allStaffs
	 * also keeps names whose type matches none of the four departments.
	 */
	private ArrayList<String> mgmtStaffs, serviceStaffs, salesStaffs, partsStaffs, allStaffs;
	/**
	 * Position reported by the picker with the last chosen rep; it stays 0 until one is chosen and
	 * is saved to application storage only after a successful submit.
	 */
	private int salesRepPosition;

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_refferal_view);
		// Must run after setContentView, since it looks up views in that layout.
		setupViews();
	}

	private void openSalesRepPicker() {
		try {
			Intent intent = new Intent(this, SelectSalesRepresentative.class);
			// Sends the current text so the picker can tell whether it already names a known staff
			// member.
			intent.putExtra("staff_name", salesRepInput.getText().toString());
			intent.putStringArrayListExtra("all_staffs", allStaffs);
			intent.putStringArrayListExtra("mgmt_staffs", mgmtStaffs);
			intent.putStringArrayListExtra("parts_staffs", partsStaffs);
			intent.putStringArrayListExtra("sales_staffs", salesStaffs);
			intent.putStringArrayListExtra("service_staffs", serviceStaffs);
			// Request code 12 is matched in onActivityResult, both for a chosen rep and for the
			// picker's home button.
			startActivityForResult(intent, 12);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private void hideKeyboard() {
		try {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// With no focused view there is no window token to hide the keyboard from, so nothing
			// happens.
			if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void submitReferral() {
		try {
			database 			= DealershipApplication.getDatabase(this);
			userRepository 		= DealershipApplication.getDbHelper(this);	
			userPrefs 			= getSharedPreferences("com.dealership", MODE_PRIVATE);
			userId 				= userPrefs.getString("user_id", null);
			// The user id comes from the same preferences file that dealershipPrefs uses; when the
			// cursor is null, nothing is sent and no message is shown.
			userCursor			= userRepository.getUserProfile(database, userId);
			if(userCursor != null){
				// With a profile row, the request carries the user's id and profile as the
				// referee; otherwise the branch below sends an empty user_id and empty referee
				// fields.
				if(userCursor.getCount() > 0 && userCursor.moveToNext()){
					refereeName	= emptyIfNull(userCursor.getString(userCursor.getColumnIndex("fname")) + " " + userCursor.getString(userCursor.getColumnIndex("lname")));
					refereePhone= emptyIfNull(userCursor.getString(userCursor.getColumnIndex("phone")));
					refereeEmail= emptyIfNull(userCursor.getString(userCursor.getColumnIndex("email")));

					// When offline, only a toast is shown and the form keeps what was entered.
					if(DealershipApplication.isNetworkAvailable(this)){	
						requestJson 		= new JSONObject();
						requestJson.put("user_id", userId);
						requestJson.put("webservice", "SubmitReferral");
						requestJson.put("referrer_name", referrerName);
						requestJson.put("referrer_phone", referrerPhone);
						requestJson.put("referrer_email", referrerEmail);
						requestJson.put("referee_name", refereeName);
						requestJson.put("referee_phone", refereePhone);
						requestJson.put("referee_email", refereeEmail);
						requestJson.put("sales_rep", salesRepName);
						requestJson.put("referrer_notes", referrerNotes);
						// The reply arrives later through onResponse, because this activity is
						// passed to the task as its listener.
						new WebServiceTask(this, this).execute(new String[]{requestJson.toString()});
					} else {
						new CustomToast(this, getResources().getString(R.string.no_internet));	
					}
				} else {
					refereeName	= "";
					refereePhone= "";
					refereeEmail= "";
					if(DealershipApplication.isNetworkAvailable(this)){	
						requestJson 		= new JSONObject();
						requestJson.put("user_id", "");
						requestJson.put("webservice", "SubmitReferral");
						requestJson.put("referrer_name", referrerName);
						requestJson.put("referrer_phone", referrerPhone);
						requestJson.put("referrer_email", referrerEmail);
						requestJson.put("referee_name", refereeName);
						requestJson.put("referee_phone", refereePhone);
						requestJson.put("referee_email", refereeEmail);
						requestJson.put("sales_rep", salesRepName);
						requestJson.put("referrer_notes", referrerNotes);
						new WebServiceTask(this, this).execute(new String[]{requestJson.toString()});
					} else {
						new CustomToast(this, getResources().getString(R.string.no_internet));	
					}
				}
			}

		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns an empty string for null or empty input and the text unchanged otherwise, e.g. null
	 * gives "" and "Ann" gives "Ann".
	 */
	private String emptyIfNull(String text){
		if(text != null) {
			if(TextUtils.isEmpty(text)){
				return "";
			} else {
				return text;
			}
		} else {
			return "";
		}
	}
	
	private void loadStaffs() {
		try {
			mgmtStaffs = new ArrayList<String>();
			serviceStaffs = new ArrayList<String>();
			salesStaffs = new ArrayList<String>();
			partsStaffs = new ArrayList<String>();
			allStaffs = new ArrayList<String>();
			// Each row is a map keyed by column name; only the type and name keys are read.
			staffList = DatabaseHelper.getTableData("staff");
			if (staffList != null) {
				if (staffList.size() > 0) {
					// The pick button is shown only when the staff table has rows; a null result,
					// an empty result or any exception hides it.
					pickRepButton.setVisibility(View.VISIBLE);
					for (int i = 0; i < staffList.size(); i++) {
						String staffType = staffList.get(i).get("type");
						String staffName = staffList.get(i).get("name");
						// Skips entries whose type or name is null, empty, or the literal text
						// null in any case, so a row with name NULL is dropped.
						if (staffType != null && staffName != null && !TextUtils.isEmpty(staffType) && !staffType.equalsIgnoreCase("null") && !TextUtils.isEmpty(staffName) && !staffName.equalsIgnoreCase("null")) {
							allStaffs.add(staffName);
							// Types are compared case-insensitively, so SALES and sales both go to
							// salesStaffs; an unknown type such as finance is kept only in
							// allStaffs.
							if (staffType.equalsIgnoreCase("management")) {
								mgmtStaffs.add(staffName);
							} else if (staffType.equalsIgnoreCase("service")) {
								serviceStaffs.add(staffName);
							} else if (staffType.equalsIgnoreCase("sales")) {
								salesStaffs.add(staffName);
							} else if (staffType.equalsIgnoreCase("parts")) {
								partsStaffs.add(staffName);
							}
						}
					}
				} else {
					pickRepButton.setVisibility(View.INVISIBLE);	
				}
			} else {
				pickRepButton.setVisibility(View.INVISIBLE);
			}
		} catch(Exception e) {
			e.printStackTrace();
			pickRepButton.setVisibility(View.INVISIBLE);
		}
	}

	private void setupViews() {
		screenName 			= getResources().getString(R.string.referrl_information_screen);
		DealershipApplication.onScreenTracked(screenName);
		app 				= (DealershipApplication) getApplicationContext();
		// Holds the flag that requestContactsPermission uses to tell a first request from a repeat
		// one.
		contactsPrefs 		= getSharedPreferences("contacts_perission_pref", MODE_PRIVATE);
		headerLayout 		= (RelativeLayout) findViewById(R.id.mainheader);
		headerLayout.setBackgroundResource(R.drawable.topbg_referral);
		titleView 			= (TextView) findViewById(R.id.title);
		titleView.setText(getString(R.string.referral_screen_title));
		app.applyFontToTextViews(titleView);
		nameInput 			= (EditText) findViewById(R.id.refereral_name);
		phoneInput 			= (EditText) findViewById(R.id.refereral_phoneno);
		emailInput 			= (EditText) findViewById(R.id.refereral_email);
		salesRepInput 			= (EditText) findViewById(R.id.refereral_sales_rep);
		commentsInput 		= (EditText) findViewById(R.id.refereral_comments);
		charCountView 		= (TextView) findViewById(R.id.textcount);
		// Same preferences file that submitReferral reads the user id from; here it supplies the
		// first name shown in the success dialog.
		dealershipPrefs 	= getSharedPreferences("com.dealership", MODE_PRIVATE);
		
		commentsInput.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence text, int start, int before, int count) {}
			
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
			
			public void afterTextChanged(Editable editable) {
				// Example: 249 characters leave 1, shown with the singular string; 200 characters
				// leave 50, shown with the plural one.
				int charactersLeft = (MAX_COMMENT_LENGTH - editable.length());
				if(charactersLeft == 1){
					charCountView.setText(Integer.toString(charactersLeft) + " " + getString(R.string.text_character_left));
				} else {
					charCountView.setText(Integer.toString(charactersLeft) + " " + getString(R.string.text_characters_left));
				}
			}
		});
		
		submitButton 		= (Button) findViewById(R.id.btn_submit_refferal);
		cancelButton 		= (Button) findViewById(R.id.btn_cancel_refferal);
		homeButton 			= (Button) findViewById(R.id.home);
		homeButton.setVisibility(View.VISIBLE);	
		pickNameButton 		= (ImageButton) findViewById(R.id.pick_refereral_name);
		pickRepButton 		= (ImageButton) findViewById(R.id.btn_pick_rep_name);
		nameInput.setOnFocusChangeListener(this);
		phoneInput.setOnFocusChangeListener(this);
		emailInput.setOnFocusChangeListener(this);
		salesRepInput.setOnFocusChangeListener(this);
		commentsInput.setOnFocusChangeListener(this);
		submitButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		homeButton.setOnClickListener(this);
		pickNameButton.setOnClickListener(this);
		pickRepButton.setOnClickListener(this);
		// Must come after pickRepButton is assigned, since loadStaffs sets that button's
		// visibility.
		loadStaffs();
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		switch(view.getId()){
		case R.id.refereral_name:
			if(!hasFocus){
				if(!TextUtils.isEmpty(nameInput.getText().toString())){
					nameInput.setText(nameInput.getText().toString());
				}
			}
			break;
		case R.id.refereral_phoneno:
			if(!hasFocus){
				if(!TextUtils.isEmpty(phoneInput.getText().toString())){
					phoneInput.setText(phoneInput.getText().toString());
				}
			}
			break;
		case R.id.refereral_email:
			if(!hasFocus){
				if(!TextUtils.isEmpty(emailInput.getText().toString())){
					emailInput.setText(emailInput.getText().toString().toLowerCase());
				}
			}
			break;
			
		case R.id.refereral_sales_rep:
			if(!hasFocus){
				if(!TextUtils.isEmpty(salesRepInput.getText().toString())){
					salesRepInput.setText(salesRepInput.getText().toString());
				}
			}
			break;
		}
	}

	private void pickContact() {
		try {
			Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			// Request code 11 sends the chosen contact to the first branch of onActivityResult.
			contactPickerIntent.setType("vnd.android.cursor.dir/contact");
			startActivityForResult(contactPickerIntent, 11);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		DealershipApplication.cleanup();
		super.onDestroy();
	}


	@Override
	protected void onStart() {
		super.onStart();
		DealershipApplication.onAppStart();
	}

	private void showSuccessDialog(){
		try {
			String fName = dealershipPrefs.getString("userf_name", "");
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("Thank You "+ fName + "! \ud83d\ude03");
			alertDialog.setMessage("Successfully Referred.Our sales consultant will take care of the rest.");
			alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Pressing OK closes the referral screen.
					ReferralActivity.this.finish();
				}
			});
			alertDialog.create().show();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
		// Copies the current configuration but pins fontScale to 1.0, so the system font size
		// setting does not enlarge this screen; the override is applied only on API 17 and above.
		Configuration overrideConfiguration = new Configuration(newBase.getResources().getConfiguration());
		float fontScale = 1.0f;
		overrideConfiguration.fontScale = fontScale;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			applyOverrideConfiguration(overrideConfiguration);
		}
	}
	
	public void requestContactsPermission() {
		// Without the permission there are three outcomes: request it if the system wants a
		// rationale shown, open app settings if a request was already made before, or make the
		// first request and remember it in contactsPrefs. The contact picker opens only when the
		// permission is already held.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_CONTACTS }, 11);
			} else if (contactsPrefs.getBoolean("contacts_perission", false)) {
				// permission was already requested once and is still denied
				openAppSettings();
				Toast.makeText(this, "Contacts permission denied.Please enable it manually!!!", Toast.LENGTH_LONG).show();
			} else {
				// The flag is written as soon as the request is made, whatever the user then
				// answers.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_CONTACTS }, 11);
				SharedPreferences.Editor editor = contactsPrefs.edit();
				editor.putBoolean("contacts_perission", true);
				editor.apply();
			}
		} else {
			pickContact();
		}
	}
	/*
	 * (non-Javadoc)
	 * @see com.support.WebServiceTask.ResponseListener#onResponse(java.lang.String)
	 */
	@Override
	public void onResponse(String result) {
		// Null or empty replies are dropped without any message.
		if (result != null && !TextUtils.isEmpty(result)) {
			handleSubmitResponse(result);
		}
	}
	
	public void handleSubmitResponse(String result) {
		try {
			JSONObject responseJson = new JSONObject(result);
			// resultCode arrives as a string such as "0"; only 0 counts as success, and any other
			// value or a missing key leaves the screen as it is.
			int resultCode = Integer.parseInt(responseJson.getString("resultCode"));
			if(resultCode == 0){
				// Both keys get the chosen position, so the committed and temporary values agree
				// after a submit.
				DealershipApplication.saveInt("ref_sales_rep_position", salesRepPosition);
				DealershipApplication.saveInt("ref_sales_rep_temp_position", salesRepPosition);
				showSuccessDialog();
			}
		} catch(JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		// For request 11 the result code is not checked; only a non-null Intent is read.
		if (reqCode == 11) {
			if (data != null) {
				Uri contactData = data.getData();
				Cursor c = this.getContentResolver().query(contactData, null, null, null, null);
				if (c != null) {
					// Reads the first row of the picked contact for its id and display name.
					c.moveToFirst();
					String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
					String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					String number = "";
					String email = "";
					if (c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)).equalsIgnoreCase("1")) {
						Cursor phones = this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
								new String[] { id }, null);
						if (phones.getCount() > 0) {
							phones.moveToFirst();
							// Walks every phone row but keeps only the last number seen; the email
							// loop below does the same for addresses.
							for (int i = 0; i < phones.getCount(); i++) {
								number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
								phones.moveToNext();
							}
							phones.close();
						} else {
							phones.close();
						}
					} 
					Cursor emails = this.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { id }, null);
					while (emails.moveToNext()) {
						email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
					}
					emails.close();
					c.close();
					// strip whitespace and formatting characters from the phone number
					String rawPhone 	= number.replaceAll("\\s", "");
					rawPhone 			= rawPhone.replace("(", "");
					rawPhone 			= rawPhone.replace(")", "");
					rawPhone 			= rawPhone.replace("-", "");
					rawPhone 			= rawPhone.replace("#", "");
					rawPhone 			= rawPhone.replace(".", "");
					rawPhone 			= rawPhone.replace("+", "");
					rawPhone 			= rawPhone.replaceAll("[\\-\\+\\.\\^:,]", "");
					String fullName 	= emptyIfNull(name);
					String phoneNo 		= emptyIfNull(rawPhone);
					String emailAddr 	= emptyIfNull(email);
					nameInput.setText(fullName);
					phoneInput.setText(phoneNo);
					emailInput.setText(emailAddr);
				}
			}
		} else if (resultCode == 99 && reqCode == 12) {
			// a sales representative was chosen
			if (data != null) {
				// Result code 99 with a rep_name extra fills the rep field and keeps the reported
				// position for a later successful submit; the position defaults to 0 when that
				// extra is absent.
				if (data.hasExtra("rep_name")) {
					String repName = data.getStringExtra("rep_name");
					salesRepPosition = data.getIntExtra("position", 0);
					salesRepInput.setText(emptyIfNull(repName));
				}
			}
		} else if (resultCode == RESULT_OK && reqCode == 12) {
			// The picker returns RESULT_OK from its home button; this screen then also finishes
			// with RESULT_OK, passing the same result on to its own caller.
			setResult(RESULT_OK);
			finish();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Copies the committed rep position back to the temporary key, so a rep picked but not
		// submitted is not kept; cancel and home do the same.
		DealershipApplication.saveInt("ref_sales_rep_temp_position", DealershipApplication.getInt("ref_sales_rep_position"));
		hideKeyboard();
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_cancel_refferal:
			DealershipApplication.trackEvent("button_click",getResources().getString(R.string.cancel_btn_clicked));
			DealershipApplication.saveInt("ref_sales_rep_temp_position", DealershipApplication.getInt("ref_sales_rep_position"));
			hideKeyboard();
			finish();
			break;
		case R.id.btn_submit_refferal:
			hideKeyboard();
			referrerName	= emptyIfNull(nameInput.getText().toString());
			referrerPhone	= emptyIfNull(phoneInput.getText().toString());
			referrerEmail	= emptyIfNull(emailInput.getText().toString());
			salesRepName 	= emptyIfNull(salesRepInput.getText().toString());
			referrerNotes	= emptyIfNull(commentsInput.getText().toString());
			// Validator type 2 is applied to the email; its result is checked only after the name,
			// phone and empty-email checks have passed.
			emailValid		= new InputValidator().validate(2, referrerEmail);
			if(TextUtils.isEmpty(referrerName)){
				new CustomToast(this, getString(R.string.enter_valid_username));
			} else if (!TextUtils.isDigitsOnly(referrerPhone)){
				new CustomToast(this, getString(R.string.enter_valid_phone_no));
			} else if (TextUtils.isEmpty(referrerEmail)){
				new CustomToast(this, getString(R.string.please_check)+" "+ getString(R.string.email));	
			} else if (!emailValid){
				new CustomToast(this, getString(R.string.invalid));	
			} else {
				DealershipApplication.trackEvent("button_click",getResources().getString(R.string.send_clicked));
				// The phone must have length 0 or at least 5: 1234 shows the minimum-length toast,
				// while 12345 is submitted.
				if(referrerPhone.length() == 0){
					submitReferral();
				} else if(referrerPhone.length() >= 5){
					submitReferral();
				}else{
					new CustomToast(this, getString(R.string.min_phone_no));
				}
			}
			break;
		case R.id.pick_refereral_name:
			DealershipApplication.trackEvent("button_click",getResources().getString(R.string.contacts_btn_clicked));
			hideKeyboard();
			// The contact picker opens only once permission is held; see
			// requestContactsPermission.
			requestContactsPermission();
			break;
			
		case R.id.btn_pick_rep_name:
			DealershipApplication.trackEvent("button_click",getResources().getString(R.string.staffs_btn_clicked));
			hideKeyboard();
			openSalesRepPicker();
			break;
			
		case R.id.home:
			DealershipApplication.trackEvent("button_click", getResources().getString(R.string.home_clicked));
			DealershipApplication.saveInt("ref_sales_rep_temp_position", DealershipApplication.getInt("ref_sales_rep_position"));
			hideKeyboard();
			finish();
			break;
		default:
			break;
		}
	}
}
