/*
 * Shows an account-information form: it loads the saved user profile from the local SQLite
 * database into editable fields, checks the user's edits, and sends them as a JSON request through
 * WebServiceTask. initViews reads the user id and push flag from the "com.dealership" preferences
 * and fills the fields from the first profile row. It also groups staff names from the "staff"
 * table; startStaffSelection passes these groups to the staff picker, and the picked name comes
 * back through onActivityResult into the referral field. Submitting first copies the field values
 * into profileData, so handleSaveResponse depends on that bundle. On a zero resultCode it updates
 * or inserts the local row, chosen by hasSavedProfile, then stores the user id and closes the
 * screen.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.BaseActivity;
import com.database.DatabaseHelper;
import com.support.CrashHandler;
import com.support.CustomToast;
import com.support.InputValidator;
import com.support.WebServiceTask;
import com.dorverex.DealershipApplication;
import com.dorverex.R;
import com.valdanor.SelectSalesRepresentative;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile extends BaseActivity implements View.OnClickListener,View.OnFocusChangeListener,
View.OnKeyListener,WebServiceTask.ResponseListener
{
	private String screenName;
	private EditText firstNameField;
	private EditText emailField;
	private EditText lastNameField;
	private EditText phoneField;
	private EditText addressField;
	private EditText postalCodeField;
	private EditText referralField;
	private Button submitButton;
	private Button cancelButton;
	private InputValidator validator;
	private SQLiteDatabase database;
	private DatabaseHelper dataHelper;
	private SharedPreferences prefs;
	private CrashHandler exceptionHandler; 
	private String userId;
	private Cursor u_cursor;
	/**
	 * Filled only in the submit branch of onClick, before the request is sent; handleSaveResponse
	 * adds "user_id" to it and hands it to the database helper.
	 */
	private Bundle profileData;
	/**
	 * Raw push setting from preferences, where 0 means off; it is copied into profileData, and
	 * pushNotiEnabled holds its boolean form for the request.
	 */
	private int pushNotiFlag;
	private boolean pushNotiEnabled = false;
	/**
	 * Static, so the value is shared by every instance of this screen and keeps it across
	 * instances; it is set to true only when a stored profile row is found in initViews.
	 */
	static boolean hasSavedProfile;
	private Button backButton,homeButton;
	private TextView heading;
	private RelativeLayout header;
	private DealershipApplication app;
	private Intent intent;
	private ImageButton refRepNameBtn;
	/**
	 * These four lists and allStaffList are filled by loadStaffList and sent unchanged to the
	 * staff picker as intent extras.
	 */
	private ArrayList<String> mgmtStaffList;
	private ArrayList<String> serviceStaffList;
	private ArrayList<String> saleStaffList;
	private ArrayList<String> partStaffList;
	private ArrayList<String> allStaffList;
	/**
	 * Raw staff rows, one map per row, read by key "type", "name" and "id".
	 */
	private ArrayList<HashMap<String, String>> array_staff_list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_profile);
		screenName=getResources().getString(R.string.user_profile_screen);
		DealershipApplication.onScreenTracked(screenName);
		exceptionHandler = new CrashHandler (this);
		// Replaces the process-wide default uncaught exception handler each time this screen is
		// created, so crashes anywhere in the app go to CrashHandler from then on.
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler); 
		initViews();

	}

	private void initViews() {
		intent=getIntent();
		app=(DealershipApplication) getApplicationContext();
		header=(RelativeLayout) findViewById(R.id.mainheader);
		heading= (TextView) findViewById(R.id.title);
		heading.setText(getResources().getString(R.string.account_info));
		backButton= (Button) findViewById(R.id.back);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);
		homeButton= (Button) findViewById(R.id.home);
		homeButton.setVisibility(View.VISIBLE);
		homeButton.setOnClickListener(this);
		Button[] btns = {backButton};
		app.applyFontToButtons(btns);
		header.setBackgroundResource(R.drawable.settings_top_bg);
		TextView[] textViews = {heading};
		app.applyFontToTextViews(textViews);
		validator=new InputValidator();
		database=DealershipApplication.getDatabase(this);
		dataHelper=DealershipApplication.getDbHelper(this);
		prefs = getSharedPreferences("com.dealership",Context.MODE_PRIVATE);
		// Null when no id has been saved yet; the submit code then sends the request without a
		// userId key and with the push flag forced to true.
		userId=prefs.getString("user_id", null);
		pushNotiFlag = prefs.getInt("push_noti", 0);
		// Any nonzero stored value counts as enabled, for example 1 or -1.
		pushNotiEnabled = (pushNotiFlag !=0) ? true : false;
		// The cursor is read and closed at the end of this method, so the profile fields must be
		// filled before that close.
		u_cursor= dataHelper.getUserProfile(database,userId);
		firstNameField=(EditText) findViewById(R.id.firstname);
		emailField=(EditText)findViewById(R.id.email);
		lastNameField=(EditText)findViewById(R.id.lastname);
		phoneField=(EditText) findViewById(R.id.phone);
		// Formats the phone number as XXX-XXX-XXXX while typing
		phoneField.addTextChangedListener(new TextWatcher() {
			// Records that the user deleted text, so a later growth to 4 or 8 characters can put
			// back a dash that was removed; for example, "555-" with the dash deleted becomes
			// "555", then typing 4 gives "5554", which is rewritten as "555-4".
			boolean isCursorStart=false;
			int afterLength=0,beforeLength=0;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{

			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				// Taken from the field before the edit, so it is the old length that
				// afterTextChanged compares against.
				beforeLength=phoneField.getText().toString().length();
			}
			@Override
			public void afterTextChanged(Editable s) 
			{
				afterLength=s.toString().length();
				String contents=phoneField.getText().toString();
				// Inserts a dash when typing grows the text to 3 or 7 characters, giving "555-"
				// then "555-123-". The setText below runs this watcher again at length 4 or 8,
				// which matches no branch, so it does not loop; that inner run changes afterLength, so
				// the cursor is placed by the new text's own length.
				if(afterLength>beforeLength && (afterLength==3 || afterLength==7))
				{
					contents+="-";
					phoneField.setText(contents);
					phoneField.setSelection(contents.length());
					isCursorStart=false;
				}
				else if(afterLength<beforeLength && afterLength!=0)
				{
					isCursorStart=true;

				}
				else if(isCursorStart)
				{
					// Growth from 7 to 8 characters with a non-dash last character moves that
					// character after a new dash; for example, "555-123" plus 4 becomes
					// "555-123-4" rather than "555-1234".
					if((beforeLength==7) && (afterLength==8))
					{
						String start=contents.substring(contents.length()-1);
						if(!start.equals("-"))
						{
							String start1=contents.substring(0, contents.length()-1);
							String s1=contents.substring(contents.length()-1);
							String s2=(start1+"-"+s1);
							phoneField.setText(s2);
							phoneField.setSelection(s2.length());
						}
					}
					else if((beforeLength==3) && (afterLength==4))
					{
						String start=contents.substring(contents.length()-1);
						if(!start.equals("-"))
						{
							String start1=contents.substring(0, contents.length()-1);
							String s1=contents.substring(contents.length()-1);
							String s2=(start1+"-"+s1);
							phoneField.setText(s2);
							phoneField.setSelection(s2.length());
						}
					}
				}
			}
		});
		addressField=(EditText) findViewById(R.id.address);
		referralField=(EditText)findViewById(R.id.referralText);
		refRepNameBtn=(ImageButton) findViewById(R.id.referral_rep_name);
		postalCodeField=(EditText) findViewById(R.id.postalcode);
		postalCodeField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		submitButton=(Button) findViewById(R.id.submit);
		cancelButton=(Button) findViewById(R.id.cancel);
		firstNameField.setOnFocusChangeListener(this);
		lastNameField.setOnFocusChangeListener(this);
		emailField.setOnFocusChangeListener(this);
		addressField.setOnFocusChangeListener(this);
		addressField.setOnKeyListener(this);
		postalCodeField.setOnKeyListener(this);
		submitButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		refRepNameBtn.setOnClickListener(this);
		referralField.setOnFocusChangeListener(this);
		// Must run after refRepNameBtn is looked up above, because it shows or hides that button
		// depending on the staff table.
		loadStaffList();
		// Only the first row is used because the loop breaks after one pass; finding any row marks
		// the profile as already saved, which later makes handleSaveResponse update instead of
		// insert.
		if(u_cursor.getCount()>0)
		{
			while(u_cursor.moveToNext())
			{
				hasSavedProfile = true;
				firstNameField.setText(u_cursor.getString(u_cursor.getColumnIndex("fname")));
				lastNameField.setText(u_cursor.getString(u_cursor.getColumnIndex("lname")));
				phoneField.setText(u_cursor.getString(u_cursor.getColumnIndex("phone")));
				emailField.setText(u_cursor.getString(u_cursor.getColumnIndex("email")));
				addressField.setText(u_cursor.getString(u_cursor.getColumnIndex("address")));
				postalCodeField.setText(u_cursor.getString(u_cursor.getColumnIndex("zipcode")));
				referralField.setText(u_cursor.getString(u_cursor.getColumnIndex("referralName")));
				break;
			}
		}
		u_cursor.close();
	}

	/**
	 * Returning false in every case lets the key event go on to the field's normal handling, so
	 * Enter still reaches the text.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		switch(v.getId())
		{
		case R.id.address:
			if(keyCode==KeyEvent.KEYCODE_ENTER)
			{
				if(event.getAction()==KeyEvent.ACTION_DOWN)
				{
					EditText addressView=(EditText) v;
					// On Enter key-down, once the address has five or more lines, focus jumps to
					// the postal code; below five lines Enter simply goes to the field.
					if(addressView.getLineCount() >= 5)
					{
						postalCodeField.requestFocus();
					}
				}
				return false;
			}
			break;

		case R.id.postalcode:
			if (keyCode == EditorInfo.IME_ACTION_SEARCH || keyCode == EditorInfo.IME_ACTION_DONE || ((event.getAction() == KeyEvent.ACTION_DOWN) &&(event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
				// With Shift up, a non-empty postal code is upper-cased in place, for example "k1a
				// 0b1" becomes "K1A 0B1".
				if (!event.isShiftPressed()) {
					if(!TextUtils.isEmpty(postalCodeField.getText().toString()))
					{
						String zipcodeTxt=postalCodeField.getText().toString();
						postalCodeField.setText(zipcodeTxt.toUpperCase());
					}
				}
			}
			break;

		default:
			break;
		}
		return false;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch(v.getId())
		{
		case R.id.firstname:
			if(!hasFocus && !TextUtils.isEmpty(firstNameField.getText().toString()))
			{
				String firstnametext=firstNameField.getText().toString();
				firstNameField.setText(firstnametext);
			}
			break;

		case R.id.lastname:
			if(!hasFocus && !TextUtils.isEmpty(lastNameField.getText().toString()))
			{
				String lastNametext=lastNameField.getText().toString();
				lastNameField.setText(lastNametext);
			}
			break;

		case R.id.email:
			if(!hasFocus && !TextUtils.isEmpty(emailField.getText().toString()))
			{
				String emailtext=emailField.getText().toString().toLowerCase();
				emailField.setText(emailtext);
			}
			break;

		case R.id.address:
			if(!hasFocus && !TextUtils.isEmpty(addressField.getText().toString()))
			{
				String addresstext=addressField.getText().toString();
				addressField.setText(addresstext);
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// Back reports RESULT_CANCELED to the caller, while home sets the "search" flag and
		// reports RESULT_OK, which a caller can use to close its own screen as well.
		case R.id.back:
			DealershipApplication.trackEvent("button_click",getResources().getString(R.string.back_clicked));
			hideKeyboard();
			setResult(RESULT_CANCELED);
			finish();
			break;

		// Finishes without calling setResult, so the caller gets the Activity default result.
		case R.id.cancel:
			hideKeyboard();
			finish();
			break;

			case R.id.home:
				DealershipApplication.trackEvent("button_click",getResources().getString(R.string.home_clicked));
				hideKeyboard();
				DealershipApplication.saveBoolean("search",true);
				setResult(RESULT_OK);
				finish();
				break;

			case R.id.referral_rep_name:
				DealershipApplication.trackEvent("Referral Clicked",getResources().getString(R.string.staffs_btn_clicked));
				hideKeyboard();
				startStaffSelection();
				break;

			case R.id.submit:
				DealershipApplication.trackEvent("button_click",getResources().getString(R.string.send_clicked));
				hideKeyboard();
				String errMsg="";
				String fname=firstNameField.getText().toString().trim();
				String lname=lastNameField.getText().toString().trim();
				String phoneNumber=phoneField.getText().toString().trim();
				int phoneNumberSize=phoneNumber.length();
				String emailId=emailField.getText().toString().trim();
				String address=addressField.getText().toString().trim();
				String postalcode=postalCodeField.getText().toString().trim();
				// The checks form one else-if chain, so only the first failing check adds a
				// message and errMsg never holds more than one; the address and postal code are
				// not checked.
				if(TextUtils.isEmpty(fname) || !validator.validate(DealershipApplication.namePattern,fname))
				{
					errMsg+= getResources().getString(R.string.please_check)+" "+getResources().getString(R.string.invalid_fname);
				}
				else if(TextUtils.isEmpty(lname) || !validator.validate(DealershipApplication.namePattern,lname))
				{
					errMsg+= getResources().getString(R.string.please_check)+" "+getResources().getString(R.string.invalid_lname);
				}
				else if(phoneNumber.length()<Integer.parseInt(getResources().getString(R.string.min_phone_num_size)) || phoneNumber.length()>Integer.parseInt(getResources().getString(R.string.max_phone_num_size)))
				{
					errMsg+=getResources().getString(R.string.please_check)+" "+getResources().getString(R.string.invalid_phone_number);
				}
				else if(phoneNumberSize<5)
				{    
					errMsg += "" + getResources().getString(R.string.min_phone_no);
				}
				else if(TextUtils.isEmpty(emailId))
				{
					errMsg +=getResources().getString(R.string.please_check)+" "+ getResources().getString(R.string.email);
				}
				else if(TextUtils.isEmpty(emailId) || !validator.validate(DealershipApplication.emailPattern,emailId))
				{

					errMsg+=getResources().getString(R.string.invalid);
				}
				if(TextUtils.isEmpty(errMsg))
				{
					if(DealershipApplication.isNetworkAvailable(this))
					{
						// Writes the trimmed and case-normalised values back into the fields,
						// because profileData and the JSON request below read from the fields and
						// not from these locals.
						firstNameField.setText(fname);
						lastNameField.setText(lname);
						emailField.setText(emailId.toLowerCase());
						addressField.setText(address);
						if(!TextUtils.isEmpty(postalcode))
						{
							postalCodeField.setText(postalcode.toUpperCase());
						}
						profileData=new Bundle();
						profileData.putString("fname", firstNameField.getText().toString());
						profileData.putString("lname", lastNameField.getText().toString());
						profileData.putString("phone", phoneField.getText().toString());
						profileData.putString("email", emailField.getText().toString());
						profileData.putString("address", addressField.getText().toString());
						profileData.putString("referralName", referralField.getText().toString());
						profileData.putString("zipcode", postalCodeField.getText().toString());
						profileData.putInt("pushNotiFlag", pushNotiFlag);
						// These preference values are committed before the network call, so they
						// remain stored even if the request or its save fails later.
						SharedPreferences.Editor edit = prefs.edit();
						edit.putString("userf_name", firstNameField.getText().toString());
						edit.putString("emailval", emailField.getText().toString());
						edit.commit();
						edit.putString("address",addressField.getText().toString());
						edit.commit();
						JSONObject requestObject=new JSONObject();
						try {
							// With a known user id, the request carries the stored push setting
							// and the id; without one, it omits userId and sends push as true,
							// which asks the server to create the profile.
							if(userId != null) {
								requestObject.put("webservice", "createOrUpdateProfile");
								requestObject.put("pushNotifFlag", pushNotiEnabled);
							}else {
								requestObject.put("webservice", "createOrUpdateProfile");
								requestObject.put("pushNotifFlag", true);
							}
							requestObject.put("dealerId", "221");
							if(userId != null) {
								requestObject.put("userId", userId);
							}
							requestObject.put("firstName", firstNameField.getText().toString());
							requestObject.put("lastName", lastNameField.getText().toString());
							requestObject.put("phoneNumber", phoneField.getText().toString());
							requestObject.put("email", emailField.getText().toString());
							requestObject.put("referralName", referralField.getText().toString());
							requestObject.put("address", addressField.getText().toString());
							requestObject.put("postalCode", postalCodeField.getText().toString());
							requestObject.put("userName", "");
							requestObject.put("password", "");
							SharedPreferences sPrefs = getSharedPreferences("pushtokenpref", Context.MODE_PRIVATE);
							// If no token is stored, this value is null, and org.json's put with a
							// null value removes the key, so the request then has no "token"
							// entry.
							String token = sPrefs.getString("notification_token", null);
							requestObject.put("device", "Android");
							requestObject.put("token", token);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						if(phoneNumberSize>=5)
						{    
							// Passing this as the listener routes the server reply to onResponse
							// below.
							WebServiceTask webServiceTask=new WebServiceTask(this, this);
							webServiceTask.execute(requestObject.toString());
						}
										else
										{
											new CustomToast(this, getResources().getString(R.string.min_phone_no));
										}
									}
									else
									{
										new CustomToast(this,getResources().getString(R.string.no_internet));
									}

								}
								else
								{
									new CustomToast(this, ""+errMsg);
								}
								break;
							}

						}

						@Override
						protected void attachBaseContext(Context newBase) {
							super.attachBaseContext(newBase);
							// Fixes fontScale at 1.0 so the system text-size setting does not
							// resize this screen's text; the override is applied only on API 17
							// and above.
							Configuration config = new Configuration(newBase.getResources().getConfiguration());
							config.fontScale = 1.0f;

							if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.JELLY_BEAN_MR1) {
								applyOverrideConfiguration(config);
							}  
						}

						@Override
						public void onResponse(String response) {
							// A null response is dropped without any message, leaving the form
							// open for another try.
							if(response!=null) 
							{
								handleSaveResponse(response);
							} 
						}

						public void handleSaveResponse(String response)
						{

							try {
								JSONObject object=new JSONObject(response.trim());
								String resultcode=object.getString("resultCode");
								// resultCode arrives as a string and is parsed to an int; a
								// non-numeric value throws NumberFormatException, which the
								// JSONException catch does not handle. Any nonzero code stores
								// nothing and keeps the screen open.
								int result_code=Integer.parseInt(resultcode);
								if(result_code==0)
								{
									prefs= getSharedPreferences("com.dealership",Context.MODE_PRIVATE);
									SharedPreferences.Editor account_info=prefs.edit();
									account_info.putString("AccountInfo", "Success");
									account_info.commit();
									int rowsSaved=0;
									// An existing local row is updated under the stored id;
									// otherwise a new row is inserted under the id the server
									// returned in "userId".
									if(hasSavedProfile)
									{
										profileData.putString("user_id", userId);
										rowsSaved=dataHelper.updateUserProfile(database, profileData);
									}
									else if(!hasSavedProfile)
									{ 
										account_info.putString("user_id", userId);
										account_info.commit();
										profileData.putString("user_id", object.getString("userId"));
										rowsSaved=dataHelper.insertUserProfile(database, profileData);
									}

									// Exactly one saved row counts as success: the result code 2
									// goes back to the caller, the id is stored (the local one if
									// known, otherwise the server's), a toast is shown and the
									// screen closes; any other count stores a null id.
									if(rowsSaved==1)
									{
										setResult(2,new Intent());
										if(userId!=null)
										{
											account_info.putString("user_id", userId);
										}
										else
										{
											account_info.putString("user_id", object.getString("userId"));
										}
										account_info.commit();
										Toast.makeText(this, getResources().getString(R.string.saved_success), Toast.LENGTH_SHORT).show();
										account_info.commit();
										finish();
									}
									else
									{
										account_info.putString("user_id", null);
									}

									account_info.commit();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onBackPressed() {
							DealershipApplication.cleanup();
							super.onBackPressed();
						}

						@Override
						protected void onDestroy() {
							DealershipApplication.cleanup();
							super.onDestroy();
						}

						/**
						 * Hides the soft keyboard only when some view has focus and is attached to
						 * a window; otherwise nothing happens.
						 */
						private void hideKeyboard()
						{
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null)
							{
								imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
							}
						}

						@Override
						protected void onActivityResult(int requestCode, int resultCode, Intent data) {
							super.onActivityResult(requestCode, resultCode, data);
							// Any RESULT_OK from a child screen also closes this one, so a home
							// action started in the staff picker passes back through here.
							if(resultCode == RESULT_OK)
								finish();
							else if(resultCode == 99 && requestCode == 12 && data != null)
							{
								if(data.hasExtra("rep_name"))
								{
									String repName = data.getStringExtra("rep_name");

									data.getIntExtra("position",0);
									referralField.setText(textOrEmpty(repName));
								}
							}
						}

						@Override
						protected void onStart() {
							super.onStart();
							DealershipApplication.onAppStart();
						}

						/**
						 * Returns the string itself when it has text, and "" for null or empty
						 * input, so setText never gets null.
						 */
						private String textOrEmpty(String str)
						{
							String _txt = "" ;
							if(str != null)
							{
								if(!TextUtils.isEmpty(str)){
									_txt = str ;
								} else {
									_txt = "" ;
								}
							}

							return _txt;
						}
						/**
						 * Builds the name lists from the local "staff" table and shows the picker
						 * button only when the table has rows; a null result, an empty table or
						 * any exception hides it.
						 */
						private void loadStaffList()
						{
							try
							{
								mgmtStaffList = new ArrayList<String>();
								serviceStaffList = new ArrayList<String>();
								saleStaffList = new ArrayList<String>();
								partStaffList = new ArrayList<String>();
								allStaffList = new ArrayList<String>();

								ArrayList<String> mgmtIds = new ArrayList<String>();
								ArrayList<String> serviceStaffIds = new ArrayList<String>();
								ArrayList<String> saleStaffIds = new ArrayList<String>();
								ArrayList<String> partStaffIds = new ArrayList<String>();
								ArrayList<String> allStaffIds = new ArrayList<String>();

								array_staff_list = DatabaseHelper.getTableData("staff");

								if(array_staff_list != null) {
									if(array_staff_list.size() > 0) {
										refRepNameBtn.setVisibility(View.VISIBLE);
										for(int i=0;i<array_staff_list.size();i++)
										{
											String type = array_staff_list.get(i).get("type");
											String name = array_staff_list.get(i).get("name");
											String id = array_staff_list.get(i).get("id");
											// Rows whose type or name is null, empty or the
											// literal text "null" in any case are skipped
											// entirely.
											if(type == null || name == null ||
													TextUtils.isEmpty(type) || type.equalsIgnoreCase("null") ||
													TextUtils.isEmpty(name) || name.equalsIgnoreCase("null")) {
											} else {
												// Every valid name goes into the full list,
												// including types outside the four groups; the
												// groups match the type case-insensitively, so a row
												// with type "Sales" lands in both the full list and
												// the sales list.
												allStaffList.add(name);
												if(type.equalsIgnoreCase("management")) {
													mgmtStaffList.add(name);
												} else if(type.equalsIgnoreCase("service")) {
													serviceStaffList.add(name);
												} else if(type.equalsIgnoreCase("sales")) {
													saleStaffList.add(name);
												} else if(type.equalsIgnoreCase("parts")) {
													partStaffList.add(name);
												}
											}   	
										}

									} else {
										refRepNameBtn.setVisibility(View.INVISIBLE);
									}

								} else {
									refRepNameBtn.setVisibility(View.INVISIBLE);
								}
							}catch(Exception ex) {
								ex.printStackTrace();
								refRepNameBtn.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Sends the current referral text and all five name lists to the picker; the request code 12
	 * must match the check in onActivityResult for the picked name to be applied.
	 */
	private void startStaffSelection()
	{
		try
		{
			Intent intent = new Intent(this,SelectSalesRepresentative.class);
			intent.putExtra("staff_name", this.referralField.getText().toString());

			intent.putStringArrayListExtra("all_staffs", this.allStaffList);
			intent.putStringArrayListExtra("mgmt_staffs", this.mgmtStaffList);
			intent.putStringArrayListExtra("parts_staffs", this.partStaffList);
			intent.putStringArrayListExtra("sales_staffs", this.saleStaffList);
			intent.putStringArrayListExtra("service_staffs", this.serviceStaffList);
			startActivityForResult(intent, 12);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
