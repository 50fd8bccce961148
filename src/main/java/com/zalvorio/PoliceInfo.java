/*
 * Fragment form for the police details of a collision: officer name, phone, batch and report
 * number. Views, database handles, preferences, the collision id and the user id are all held in
 * static fields, so the static loadFromDatabase and later instances act on the most recently
 * created view. onCreateView binds the fields and fills them from the stored collision row. A save
 * with network available writes the fields to that row locally, then, if the phone has at least
 * five characters, posts them to the server. The reply comes back through onResponse to
 * handleSubmitResponse, which on result code 0 stores the user id and notifies the listener.
 */
package com.zalvorio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.BaseFragment;
import com.database.DatabaseHelper;
import com.dorverex.DealershipApplication;
import com.dorverex.R;
import com.support.CrashHandler;
import com.support.CustomToast;
import com.support.WebServiceTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PoliceInfo extends BaseFragment implements WebServiceTask.ResponseListener {

	/**
	 * Shared by every instance; set in onCreateView and again in each saveAndSubmit.
	 */
	private static DatabaseHelper dbHelper;
	private static SQLiteDatabase database;

	// UI Related
	private static EditText policeNameInput,policePhoneInput, batchInput,reportNumberInput;
	/**
	 * Set by changeWatcher after an edit; reset to false by loadFromDatabase, saveAndSubmit and a
	 * successful server reply.
	 */
	public static boolean dataChanged;
	private String screenName;
	private WebServiceTask.ResponseListener responseListener;
	/**
	 * True when the phone field is empty or has at least five characters, e.g. "1234" makes it
	 * false; it is updated by the phone field's TextWatcher.
	 */
	public static boolean phoneLengthOk = true;
	// Values from preferences
	private static String userId;
	/**
	 * Read from the "collision_id" preference with default 0, and read again before each database
	 * or server use.
	 */
	private static int collisionId;


	private static Cursor cursor;
	private static SharedPreferences prefs;
	private static SharedPreferences.Editor prefsEditor;
	private static Context appContext;
    private static JSONObject requestJson,responseJson;
    private static Bundle saveBundle;
    private Button saveButton;
    private View rootView;
    /**
     * Static and set only by the two-argument constructor; the no-argument constructor leaves
     * whatever listener an earlier instance stored.
     */
    private static PoliceInfoListener saveListener;
    public static boolean saveInProgress;
    private CrashHandler exceptionHandler;

    public PoliceInfo(){

	}
	
	
	/**
	 * Only the listener is kept, and it goes into the static field.
	 */
	public PoliceInfo (Activity activity, PoliceInfoListener listener) {

		saveListener = listener;	
	}
	
	
	
	public interface PoliceInfoListener{
		void onPoliceInfoSaved();
	}
	
	/* Populate the values from Database to respective EditText */
	private void populateFields() {

		// Fills the fields only when a row exists; unlike loadFromDatabase, it leaves them as they
		// are when no row is found.
		cursor =  dbHelper.getCollision(database, collisionId);
			if (cursor.moveToNext()) {
				policeNameInput.setText(cursor.getString(cursor.getColumnIndex("collision_police_name")));
				policePhoneInput.setText(cursor.getString(cursor.getColumnIndex("collision_police_phone")));
				batchInput.setText(cursor.getString(cursor.getColumnIndex("collision_police_batch")));				
				reportNumberInput.setText(cursor.getString(cursor.getColumnIndex("collision_report_no")));				
			}
	}
	
	/**
	 * Needs onCreateView to have run first, since it uses appContext, dbHelper and the static
	 * views; it reads the collision id again and clears all four fields when no row matches.
	 */
	public static void loadFromDatabase() {

		dataChanged=false;
		prefs = appContext.getSharedPreferences("com.dealership", Context.MODE_PRIVATE);
		collisionId = prefs.getInt("collision_id", 0);
		cursor =  dbHelper.getCollision(database, collisionId);
		if (cursor.moveToNext()) {
			policeNameInput.setText(cursor.getString(cursor.getColumnIndex("collision_police_name")));
			policePhoneInput.setText(cursor.getString(cursor.getColumnIndex("collision_police_phone")));
			batchInput.setText(cursor.getString(cursor.getColumnIndex("collision_police_batch")));				
			reportNumberInput.setText(cursor.getString(cursor.getColumnIndex("collision_report_no")));				
		}else {
			policeNameInput.setText("");
			policePhoneInput.setText("");
			batchInput.setText("");
			reportNumberInput.setText("");
		}

}
	
		/**
		 * Builds the request from the current field texts and the static ids, then runs it
		 * asynchronously; "webservice" names the server operation, and the two collision numbers
		 * are sent as fixed strings.
		 */
		public void submitToServer(WebServiceTask.ResponseListener listener) {
			try {
				requestJson = new JSONObject();
				String storedUserId = prefs.getString("user_id", null);
				requestJson.put("userId", storedUserId);
				requestJson.put("userId", userId);	
				requestJson.put("CollisionID", collisionId);
				requestJson.put("webservice","submitPoliceInfo");
				requestJson.put("CollisionPoliceName", policeNameInput.getText().toString());
				requestJson.put("CollisionPolicePhone", policePhoneInput.getText().toString());
				requestJson.put("CollisionPoliceBatch", batchInput.getText().toString());
				requestJson.put("PersonalProfileCollisionNo","1");
				requestJson.put("CollisionNo", "3");
				requestJson.put("CollisionPoliceReportNumber", reportNumberInput.getText().toString());

			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Runs even if building the JSON threw, and sends whatever keys were added before the
			// failure.
			new WebServiceTask(appContext, listener).execute(requestJson.toString());
		}

		public void handleSubmitResponse(String data) {
			
			try {
				responseJson = new JSONObject(data);
				
				// The result code arrives as a string and is parsed; 0 is success, and any other
				// value stages a null user_id on the shared editor and skips the success steps.
				String resultCode = responseJson.getString("resultCode");
				int result = Integer.parseInt(resultCode);
				
				
				if (result != 0) {
					prefsEditor.putString("user_id", null);
				}
				else {
					prefs = appContext.getSharedPreferences("com.dealership", Context.MODE_PRIVATE);
					collisionId = prefs.getInt("collision_id", 0);

					prefs = appContext.getSharedPreferences("com.dealership",
							Context.MODE_PRIVATE);
					prefsEditor = prefs.edit();
					collisionId = prefs.getInt("collision_id", 0);

					// saveAndSubmit reads userId with an empty-string default, so an empty id also
					// takes the server's userId.
					if (userId != null && userId.length() > 0) {
                           prefsEditor.putString("user_id", userId);

					} else {
						 prefsEditor.putString("user_id", responseJson.getString("userId"));
					}
					
					CustomToast customToast=new CustomToast(appContext, getResources().getString(R.string.saved_success));
					
			        prefsEditor.commit();
					prefsEditor.commit();
					dataChanged=false;
					
					// The listener is called only on success, after the editor has been committed.
					saveListener.onPoliceInfoSaved();
					

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Writes locally first and submits second, so the row is saved even when the phone check
		 * below stops the submission.
		 */
		public void saveAndSubmit(WebServiceTask.ResponseListener listener) {
			
			database = DealershipApplication.getDatabase(appContext);
			dbHelper = DealershipApplication.getDbHelper(appContext);
			prefs = appContext.getSharedPreferences("com.dealership", Context.MODE_PRIVATE);
			dataChanged=false;

			DealershipApplication.setCurrentMode(3);
			saveBundle = new Bundle();
			collisionId = prefs.getInt("collision_id", 0);
			// The id is stored as text, e.g. collision 7 becomes "7".
			saveBundle.putString("Id", collisionId + "");
			saveBundle.putString("userId", userId);
			saveBundle.putString("collision_police_name", policeNameInput.getText().toString());
			saveBundle.putString("collision_police_phone", policePhoneInput.getText().toString());
			saveBundle.putString("collision_police_batch", batchInput.getText().toString());
			saveBundle.putString("collision_report_no", reportNumberInput.getText().toString());
			
			
			requestJson = new JSONObject();
			database = DealershipApplication.getDatabase(appContext);
			dbHelper = DealershipApplication.getDbHelper(appContext);
			
			prefs = appContext.getSharedPreferences("com.dealership", Context.MODE_PRIVATE);
			userId = prefs.getString("user_id", "");
			prefs = appContext.getSharedPreferences("com.dealership",
					Context.MODE_PRIVATE);
			userId = prefs.getString("user_id", "");
			// Replaces the userId put earlier with the preference value, which is "" when none is
			// saved.
			saveBundle.putString("userId", userId);

			collisionId = prefs.getInt("collision_id", 0);
			
			cursor =  dbHelper.getCollision(database, collisionId);
			if (cursor.moveToNext()) {
				// "inserted" is written for a new row, or for an existing row whose
				// collision_value is null; an existing non-null value is kept.
				if (cursor.getString(cursor.getColumnIndex("collision_value")) == null) {
					saveBundle.putString("collision_value", "inserted");
				}
				dbHelper.updateCollision(database, saveBundle);
			} else {
				saveBundle.putString("collision_value", "inserted");
				dbHelper.insertCollision(database, saveBundle);
			}

			// The server call needs at least five characters, e.g. "12345" is sent but "1234" only
			// shows the minimum-length toast; unlike phoneLengthOk, an empty phone also stops it
			// here.
			if(policePhoneInput.getText().toString().length()>=5)
			submitToServer(listener);
			else{
				CustomToast customtoast=new CustomToast(appContext, appContext.getResources().getString(R.string.min_phone_no));
			}
			
		}

	@Override
    public void onResponse(String serverResponse) {
        // Every server reply for a submission made with this fragment as listener ends up in
        // handleSubmitResponse.
        handleSubmitResponse(serverResponse);  
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.police_info,container,false);
        // disable rotation changes
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The activity is kept statically as the context for preferences, the database, toasts and
        // the web task.
        appContext=getActivity();
        screenName=getResources().getString(R.string.police_screen_clicked);
        DealershipApplication.onScreenTracked(screenName);
		responseListener = this;
		phoneLengthOk = true;
		exceptionHandler = new CrashHandler(appContext);
		// Setting the default App Exception handler
 		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
		
		//Initializing UI
		policeNameInput = (EditText) rootView.findViewById(R.id.colli_police_offname);
		policePhoneInput = (EditText) rootView.findViewById(R.id.colli_police_phno);
		policePhoneInput.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets normal touch handling go on, such as cursor placement and
				// showing the keyboard.
				policePhoneInput.requestFocusFromTouch();
				return false;
			}
		});
		policePhoneInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(s.length() == 0 || s.length() >= 5) {
					phoneLengthOk = true;
				} else {
					phoneLengthOk = false;
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		batchInput = (EditText) rootView.findViewById(R.id.colli_police_batch);
		reportNumberInput = (EditText) rootView.findViewById(R.id.colli_police_report);
		saveButton = (Button) rootView.findViewById(R.id.colli_police_saveContinue);
		batchInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS|InputType.TYPE_CLASS_TEXT);
		reportNumberInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS|InputType.TYPE_CLASS_TEXT);
		policeNameInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS|InputType.TYPE_CLASS_TEXT);
		reportNumberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Either the Enter key or the Done action hides the keyboard; returning false
				// leaves the default editor action in place.
				if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
					InputMethodManager imm = (InputMethodManager) appContext
		    				.getSystemService(Context.INPUT_METHOD_SERVICE);

				    imm.hideSoftInputFromWindow(reportNumberInput.getWindowToken(), 0);
				}
				return false;
			}
		});
		
		// Preparing to fetch values from DB
		database = DealershipApplication.getDatabase(appContext);
		dbHelper = DealershipApplication.getDbHelper(appContext);
		prefs = appContext.getSharedPreferences("com.dealership", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		// Defaults to null here, whereas saveAndSubmit reads it again with an empty-string
		// default.
		userId = prefs.getString("user_id", null);
		collisionId = prefs.getInt("collision_id", 0);
		// Writes the id back, so the key exists, as 0 when it was missing, before any later read.
		prefsEditor.putInt("collision_id", collisionId);
		prefsEditor.commit();

        // If there is any data in db populate the fields
        populateFields();
        
        //Save and submit to the server
        saveButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
            	
            	// Without a network nothing is saved, not even locally; only the no-internet toast
            	// is shown.
            	if(DealershipApplication.isNetworkAvailable(appContext)){
            		
            DealershipApplication.trackEvent("Police Information Save Button Clicked", getResources().getString(R.string.police_screen_btn_clicked));
		    saveAndSubmit(responseListener);
            	}else
            	{
            		CustomToast customToast=new CustomToast(appContext,getResources().getString(R.string.no_internet));
            	}
            	
            }
        });
		return rootView;
	}
	
    
    @Override
    public void onResume() {
        super.onResume();
	  	// A stored boolean keyed by the police_info_title string asks for a reload; it is cleared
	  	// first, then the fields are filled again.
	  	if (DealershipApplication.getBooleanValue(getResources().getString(R.string.police_info_title))) {
	  		DealershipApplication.persistBoolean(getResources().getString(R.string.police_info_title), false);
			populateFields();			
		}

	  	prefs = appContext.getSharedPreferences("com.dealership", Context.MODE_PRIVATE);
		collisionId = prefs.getInt("collision_id", 0);
		// The watcher is attached again on each resume, after this resume's reload, so the first
		// fill does not set dataChanged but a reload on a later resume does.
		policeNameInput.addTextChangedListener(changeWatcher);
		policePhoneInput.addTextChangedListener(changeWatcher);
		batchInput.addTextChangedListener(changeWatcher);
		reportNumberInput.addTextChangedListener(changeWatcher);
    }
    
    public TextWatcher changeWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Any edit to any of the four fields marks the form as changed.
			dataChanged = true;
			
		}
   	};
   	
	@Override
	public void onStart() {
		super.onStart();
		// onAppStart is called each time this fragment starts.
		DealershipApplication.onAppStart();
	}
	
}
