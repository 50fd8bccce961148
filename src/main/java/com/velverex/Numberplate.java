/*
 * Edits one license plate number and its expiry date and sends them with a driver profile request
 * through WebServiceTask. onCreate fills the fields from prefs and loads the stored plate and
 * expiry rows into two parallel lists. A save copies the fields into the reused crudProfileJson,
 * writes all three PlateNo/PlateExp slots from those lists, and sends the JSON. The reply arrives
 * through onResponse and handleResponse, which on result code 0 stores the entered values in
 * prefs, shows an add or update toast and finishes. The expiry can only be set through the date
 * picker, whose onDateSet writes the field.
 */
package com.velverex;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.BaseActivity;
import com.database.DatabaseHelper;
import com.dorverex.DealershipApplication;
import com.dorverex.R;
import com.support.CrashHandler;
import com.support.CustomToast;
import com.support.WebServiceTask;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Numberplate extends BaseActivity implements DatePickerDialog.OnDateSetListener ,
	View.OnClickListener, WebServiceTask.ResponseListener {
	private SharedPreferences prefs;
	private Context context;
	private JSONObject crudProfileJson;
	private DatabaseHelper dbHelper;
	private EditText plate, expiration;
	private Button updateDriverButton, calendar;
	private String userId;
	private SQLiteDatabase database;
	
	private Cursor driverCursor;
	
	private ArrayList<String> plates, expiries;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
		// Keep the font scale fixed at 1.0
		Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
		// Font scale is fixed so layouts ignore the system text size; the override applies only on
		// API 17 and later.
		configuration.fontScale = (float) 1.0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			applyOverrideConfiguration(configuration);
	}

	// Blank the last "count" of the three plate slots
	private void clearPlates(int count) {
		try {
			if (count == 1) {
				crudProfileJson.put("PlateNo3", "");
				crudProfileJson.put("PlateExp3", "");
			} else if (count == 2) {
				for (int i = 2; i <= 3; i++) {
					crudProfileJson.put("PlateNo" + i, "");
					crudProfileJson.put("PlateExp" + i, "");
				}
			} else {
				for (int i = 1; i <= 3; i++) {
					crudProfileJson.put("PlateNo" + i, "");
					crudProfileJson.put("PlateExp" + i, "");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Slot i+1 takes list index i, so addPlates(2) fills PlateNo1/PlateExp1 and
	 * PlateNo2/PlateExp2; the first exception stops the loop, leaving later slots as they were.
	 */
	private void addPlates(int number) {
		for (int i = 0; i < number; i++) {

			try {
				crudProfileJson.put("PlateNo" + (i + 1),
						plates.get(i));
				crudProfileJson.put(
						"PlateExp" + (i + 1),
						expiries.get(i));
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
	}

	/**
	 * Every one of the three slots is written on each save, so values left over from an earlier
	 * save do not linger. With 2 rows, slots 1 and 2 are filled and slot 3 is blanked. Three or
	 * more rows fill all three slots.
	 */
	private void preparePlate() {
		// With one row, slot 1 is filled and slots 2 and 3 are blanked; with no rows, all three
		// are blanked.
		if (plates.size() > 0) {
			if (plates.size() >= 3) {
				addPlates(3);

			} else if (plates.size() == 2) {

				addPlates(2);
				clearPlates(1);
			} else {
				addPlates(1);
				clearPlates(2);
			}
		} else {
			clearPlates(3);

		}
	}

	public void saveProfile() {
		try {
			if (DealershipApplication.isNetworkAvailable(context)) {

				// crudProfileJson lives as long as the activity, so keys written by an earlier
				// save stay unless overwritten here.
				if (userId != null)
					crudProfileJson.put("userId", userId);
				crudProfileJson.put("webservice",
						"submitDriverProfile");
				crudProfileJson.put("DriverLicense",
						plate.getText().toString());
				crudProfileJson.put("LicenseExpiration",
						expiration.getText().toString());

				// The slots are written last, after the single plate fields, and add their own
				// keys without replacing those fields.
				preparePlate();
				

				// The reply is delivered to onResponse on this activity.
				new WebServiceTask(context, Numberplate.this)
						.execute(crudProfileJson.toString());

			} else {
				new CustomToast(Numberplate.this,
						getResources().getString(R.string.no_internet));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ResponseListener
	@Override
	public void onResponse(String response) {
		// A null or empty reply is ignored, so the screen stays open with no message.
		if (response != null && !TextUtils.isEmpty(response))
			handleResponse(response);

	}

	// Handle response received from Web Service
	public void handleResponse(String response) {
		try {
			JSONObject responseJson = new JSONObject(response);
			// A non-numeric resultCode throws NumberFormatException, which the JSONException
			// handler does not catch.
			int responseCode = Integer.parseInt(responseJson
					.getString("resultCode"));
			switch (responseCode) {
			case 0:
				// success

				prefsEditor.putString("license_plate", plate.getText()
						.toString());
				prefsEditor.putString("license_plate_explanation",
						expiration.getText().toString());

				// commit writes the prefs before finish, so the next screen to read them sees the
				// new plate and date.
				prefsEditor.commit();
				// savedExpiry was read in onCreate. A non-empty value means an existing
				// entry, so the "update" message is shown; otherwise the "add" message is shown.
				if(savedExpiry != null){
					if(!TextUtils.isEmpty(savedExpiry))
						new CustomToast(Numberplate.this,
								getResources().getString(R.string.update_numberplate_success));
					else
						new CustomToast(Numberplate.this,
								getResources().getString(R.string.add_numberplate_success));
				}else
				{
					
						new CustomToast(Numberplate.this,
								getResources().getString(R.string.add_numberplate_success));
				}
				// The screen closes only on success; any other code leaves it open with no
				// message.
				finish();
				break;
			default:
				break;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private RelativeLayout header;
	private TextView titletv;
	private Button back, home;

	private CrashHandler exceptionHandler;

	@Override
	public void onBackPressed() {
		DealershipApplication.cleanup();
		super.onBackPressed();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Both the calendar button and the expiry field open the picker, because the field takes
		// no key input.
		case R.id.calendar_button_numberplate:
			showDatePicker();
			break;
		case R.id.license_plate_explanation:
			showDatePicker();
			break;


		case R.id.back:
			DealershipApplication.trackEvent("button_click", getResources()
					.getString(R.string.back_clicked));
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.home:
			DealershipApplication.trackEvent("button_click", getResources()
					.getString(R.string.home_clicked));
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.update_driver:
			// The plate is checked before the expiry, so only one hint is shown at a time.
			if (plate.getText().toString().length() > 0) {
				if (expiration.getText().toString().length() > 0) {
					DealershipApplication.trackEvent("button_click",
							getResources().getString(R.string.save_clicked));
					saveProfile();
				} else

					new CustomToast(getBaseContext(),
							"Enter License Expiry Date");

			} else
				new CustomToast(getBaseContext(),
						"Enter Driver's License #");
			break;
		default:
			break;
		}
	}

	private SharedPreferences.Editor prefsEditor;
	private String savedPlate, savedExpiry;
	private String screenName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.number_plate);

		exceptionHandler = new CrashHandler(this);
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);

		screenName = getResources().getString(R.string.number_info_screen);

		DealershipApplication.onScreenTracked(screenName);
		context = this;
		crudProfileJson = new JSONObject();

		titletv = (TextView) findViewById(R.id.title);
		calendar = (Button) findViewById(R.id.calendar_button_numberplate);

		header = (RelativeLayout) findViewById(R.id.mainheader);
		header.setBackgroundResource(R.drawable.settings_top_bg);
		home = (Button) findViewById(R.id.home);
		home.setVisibility(View.VISIBLE);
		home.setOnClickListener(this);
		back = (Button) findViewById(R.id.back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
		calendar.setOnClickListener(this);

		plate = (EditText) findViewById(R.id.license_plate);
		expiration = (EditText) findViewById(R.id.license_plate_explanation);
		// Removing the key listener stops typing, so the expiry text comes only from onDateSet or
		// prefs.
		expiration.setKeyListener(null);
		expiration.setOnClickListener(this);
		plate.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

		updateDriverButton = (Button) findViewById(R.id.update_driver);

		String heading;
		prefs = this.getSharedPreferences(
				"com.dealership", Context.MODE_PRIVATE);
		// The saved heading becomes the title; the fixed fallback text is used only when getString
		// gives null.
		heading = prefs.getString("heading", "");
		if (heading == null) {
			titletv.setText("  Add New License Plate");
		} else {
			titletv.setText(heading);
		}
		// get database
		database = DealershipApplication.getDatabase(context);
		dbHelper = DealershipApplication.getDbHelper(context);

		// One editor is created here and reused by handleResponse for every successful save.
		prefsEditor = prefs.edit();

		userId = prefs.getString("user_id", null);

		savedPlate = prefs.getString("license_plate", "");
		savedExpiry = prefs.getString(
				"license_plate_explanation", "");
		if (savedPlate != null) {
			plate.setText(savedPlate);
		}
		if (savedExpiry != null) {
			expiration.setText(savedExpiry);
		}
		
		plate.addTextChangedListener(new TextWatcher() {
			 
	        @Override
	        public void afterTextChanged(Editable s) {
	            String str = s.toString();
	 
	            // setText calls this watcher again, but the second pass finds the text already
	            // uppercase, so the recursion stops after one round.
	            if (!(str.equals(str.toUpperCase()))) {
	                str = str.toUpperCase();
	                plate.setText(str);
	            }      
	 
	        }
	 
	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count,
	                int after) {
	        }
	 
	        @Override
	        public void onTextChanged(CharSequence s, int start, int before,
	                int count) {
	        }
	    });

	
		updateDriverButton.setOnClickListener(this);
		
		// prepare list of driver plates and expirations

		plates = new ArrayList<String>();
		expiries = new ArrayList<String>();

		String key = "driver_license";
		String value = "driver_expirydate";

	
		// The driver_license and driver_expirydate columns from this cursor fill the plates and
		// expiries lists that preparePlate reads.
		driverCursor = dbHelper.getDriverLicenses(database);

		if(expiries!=null)
			expiries.clear();
		if(plates!=null)
			plates.clear();
			// A null or empty cursor leaves both lists empty, so a save blanks all three plate
			// slots.
			if (driverCursor != null && driverCursor.getCount() > 0) {

				// Row order from getDriverLicenses decides which slot each plate and date lands in.
				while (driverCursor.moveToNext()) {

					plates.add(driverCursor.getString(driverCursor.getColumnIndex(key)));
					expiries.add(driverCursor.getString(driverCursor.getColumnIndex(value)));
				}
				

			}
		
	}


    private void showDatePicker() {
        // The picker opens on today's date, not on the date already in the field.
        Calendar now = Calendar.getInstance();
        DatePickerDialog dpd = DatePickerDialog.newInstance(
                Numberplate.this,
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)
        );
        dpd.show(getFragmentManager(), "Datepickerdialog");
}

	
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

	@Override
	public void onDateSet(DatePickerDialog dialog, int year, int month, int day) {
		// The picker's month is zero-based, so it is shifted to 1–12 before formatting.
		month = month + 1;
		String date = year + "/" + month  + "/" + day;

		// The format gives year/month/day with month and day padded to two digits, so month 3, day
		// 7 becomes the year followed by "/03/07".
		String formattedDate = String.format("%02d/%02d/%02d", year,
				month, day);

		expiration.setText(formattedDate);
		
	}
}
