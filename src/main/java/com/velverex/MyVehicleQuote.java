/*
 * Lets the user pick a stored vehicle, confirm its mileage and send a quote request as JSON
 * through WebServiceTask; the reply comes back through onResponse and handleResponse. onResume
 * must run before a send can happen: it rebuilds the spinner and the vehicleIds position map from
 * the database, reads prefs and userId, and only then attaches the spinner and send listeners.
 * Choosing a vehicle copies its stored mileage into the field and leaves vehicleDetailCursor
 * pointing at that row, which onClick reads again when it builds the request. A result code of 0
 * shows a dialog that resets the form and opens Main.
 */
package com.velverex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.BaseActivity;
import com.database.DatabaseHelper;
import com.home.Main;
import com.dorverex.DealershipApplication;
import com.dorverex.R;
import com.support.CrashHandler;
import com.support.CustomToast;
import com.support.InputValidator;
import com.support.NumberFormatter;
import com.support.WebServiceTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyVehicleQuote extends BaseActivity implements View.OnClickListener, WebServiceTask.ResponseListener {
	private EditText mileage;
	private Button send;

	private SQLiteDatabase database;
	private DatabaseHelper dbHelper;
	private Cursor vehicleCursor, userCursor, vehicleDetailCursor;

	private Spinner vehicle;

	private String[] vehicleIds;
	private ArrayAdapter<String> adapter;
	private SharedPreferences prefs;

	private String userId, address;
	private InputValidator validator;
	private Boolean mileageIsValid;

	private NumberFormatter nf;

	private RelativeLayout header;
	private TextView titletv;
	private Button back, home;

	private CrashHandler exceptionHandler;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
		// Keep the font scale fixed at 1.0
		Configuration configuration = new Configuration(newBase.getResources()
				.getConfiguration());
		// Font scale is fixed so layouts do not grow with the system text size; the override is
		// applied only on API 17 and later, so older devices keep the system scale.
		configuration.fontScale = (float) 1.0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			applyOverrideConfiguration(configuration);
	}

	private DealershipApplication app;

	private String screenName;

	// load vehicles
	public void loadVehicles() {
		// Position 0 of the spinner is a prompt, so vehicleIds has one extra slot and spinner
		// positions index it directly; with two vehicle rows, positions 1 and 2 map to
		// vehicleIds[1] and vehicleIds[2], while vehicleIds[0] stays null.
		List<String> list_to_show = new ArrayList<String>();
		
		vehicleCursor = dbHelper.getVehicles(database);
	
		vehicleIds = new String[vehicleCursor.getCount() + 1];
		list_to_show.add(getResources().getString(R.string.select_vehicle));
		for (int i = 0; i < vehicleCursor.getCount(); i++) {
			
			// The cursor starts before the first row, so each moveToNext reads the next row; if it
			// fails, that id slot stays null.
			if (vehicleCursor.moveToNext()) {
				
				list_to_show.add(vehicleCursor.getString(vehicleCursor
						.getColumnIndex("make"))
						+ " - "
						+ vehicleCursor.getString(vehicleCursor
								.getColumnIndex("model")));
				// The id is stored as text and turned back into a number with Integer.parseInt
				// when the vehicle is looked up.
				vehicleIds[i + 1] = vehicleCursor.getLong(vehicleCursor
						.getColumnIndex("_id"))
						+ "";
				
			}
		}
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list_to_show);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		vehicle.setAdapter(adapter);
	}

	// ResponseListener
	@Override
	public void onResponse(String response) {
		// A null or empty reply is dropped, so the user sees no message at all.
		if (response != null && !TextUtils.isEmpty(response))
			handleResponse(response);

	}

	// Show Thank You note if quote was submitted
	private void showThankYou() {
		String name = prefs.getString("userf_name", "");
   	
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle("Thank You " + name + "! \uD83D\uDE03");
		// The dialog cannot be dismissed by tapping outside it, so the reset and navigation in the
		// OK handler always run.
		alertbox.setCancelable(false);
        alertbox.setMessage("We will contact you ASAP to discuss your needs further.");
        alertbox.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
               
                // The form is cleared before leaving, so the spinner is on the prompt and the
                // mileage is empty if the user comes back.
                vehicle.setSelection(0);
                mileage.setText("");
                
                Intent i = new Intent(MyVehicleQuote.this, Main.class);
    			startActivity(i);
            }
        });
        alertbox.create().show();
        
	}

	// Handle response received from Web Service
	public void handleResponse(String response) {
		try {
			JSONObject responseJson = new JSONObject(response);
			// A reply that has a "categories" key is skipped entirely. Otherwise resultCode is
			// read as a string and parsed; text that is not a number throws NumberFormatException,
			// which the JSONException handler does not catch.
			if (!responseJson.has("categories")) {
				int responseCode = Integer.parseInt(responseJson
						.getString("resultCode"));

				switch (responseCode) {
				case 0:
					// success
				showThankYou();
					
					
					break;
				case 2:
					// error
					new CustomToast(getBaseContext(),
							getResources().getString(R.string.error_occured));
					break;
				// Any result code other than 0 or 2 is ignored without a message.
				default:
					break;
				}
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			DealershipApplication.trackEvent("button_click", getResources()
					.getString(R.string.back_clicked));
			// Back finishes with RESULT_CANCELED and home with RESULT_OK, so the calling screen
			// can tell the two apart.
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.home:
			DealershipApplication.trackEvent("button_click", getResources()
					.getString(R.string.home_clicked));
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.send:
			// validate vehicle and mileage
			if (DealershipApplication.isNetworkAvailable(this)) {
				String message = "";
				DealershipApplication.trackEvent("button_click",
						getResources().getString(R.string.send_clicked));
				// The mileage is validated before the checks, but the result only matters once a
				// vehicle is selected.
				mileageIsValid = validator.validate(DealershipApplication.textPattern,
						mileage.getText().toString());
				// Only one message is built: a missing vehicle is reported first, and the mileage
				// is checked only after a vehicle is chosen.
				if (vehicle.getSelectedItemPosition() == 0) {
					message += getResources().getString(
							R.string.please_check_select)
							+ " "
							+ getResources().getString(R.string.vehicle);
				} else if (TextUtils.isEmpty(mileage.getText().toString())
						|| !mileageIsValid) {
					message += "" + getResources().getString(R.string.please_check)
							+ " " + getResources().getString(R.string.mileage);
				} 

				// An empty message means both checks passed.
				if (TextUtils.isEmpty(message)) {
					JSONObject requestJson = new JSONObject();
					// The mileage is normalised before sending by stripping commas and "Km" and
					// reformatting, the same as when the field loses focus.
					mileage.setText(nf.formatNumber(mileage.getText()
							.toString().replace(",", "").replace("Km", "")
							.trim()));
					try {

						// prepare query
						
						requestJson.put("webservice",
								DealershipApplication.submitQuoteMethod);
						
						requestJson.put("dealerId",
								getResources().getString(R.string.dealer_id));

						requestJson.put("userId",
								userId);
						
						Calendar calendar = Calendar.getInstance();
						int year = calendar.get(Calendar.YEAR);
						// Calendar.MONTH is zero-based, hence the +1. There is no zero padding, so
						// month 3, day 5 gives "3-5-" followed by the four-digit year.
						int month = calendar.get(Calendar.MONTH)+1;
						int day = calendar.get(Calendar.DATE); 
						String date = month+"-"+day+"-"+year;
						
						requestJson.put("date", date);
						
						// userId comes from prefs in onResume and may be null if no user was
						// stored.
						userCursor = dbHelper.getUserProfile(database, userId);
						if (userCursor.getCount() > 0) {
							
							if (userCursor.moveToNext()) {
								requestJson.put("firstName",
										userCursor.getString(userCursor
												.getColumnIndex("fname")));
								requestJson.put("lastName",
										userCursor.getString(userCursor
												.getColumnIndex("lname")));
								requestJson.put("phoneNumber",
										userCursor.getString(userCursor
												.getColumnIndex("phone")));
								requestJson.put("email",
										userCursor.getString(userCursor
												.getColumnIndex("email")));
								
								// Vehicle details are fetched here only when a profile row exists.
								// Otherwise the cursor left by the spinner listener is read again
								// from its first row. The selected position is non-zero at this
								// point, so the id slot is filled.
								vehicleDetailCursor = dbHelper
										.getVehicleById(database,
												Integer.parseInt(vehicleIds[vehicle
														.getSelectedItemPosition()]));
							}
						}
						// Make, model and year are added only when the cursor has a row; otherwise
						// the request goes out without these keys.
						if (vehicleDetailCursor.getCount() > 0) {
							
							if (vehicleDetailCursor.moveToFirst()) {
								requestJson.put("make",
										vehicleDetailCursor.getString(vehicleDetailCursor
												.getColumnIndex("make")));
								requestJson.put("model",
										vehicleDetailCursor.getString(vehicleDetailCursor
												.getColumnIndex("model")));
								requestJson.put("year",
										vehicleDetailCursor.getString(vehicleDetailCursor
												.getColumnIndex("year")));
							}
						}
						// The mileage is read after the normalisation above, so the formatted
						// value is what gets sent.
						requestJson.put("mileage", mileage.getText().toString());
						address = prefs.getString("address", "");
						requestJson.put("location", address);
						

					} catch (JSONException e) {
						e.printStackTrace();
					}

					// The request is sent even if a JSONException stopped it from being built; it
					// then carries only the keys added before the failure.
					new WebServiceTask(MyVehicleQuote.this,
							MyVehicleQuote.this).execute(requestJson.toString());

				} else {
					new CustomToast(getBaseContext(), message + "");
				}
			} else {
				// Without a network, nothing is validated or tracked, and only the no-internet
				// toast appears.
				new CustomToast(getBaseContext(),
						getResources().getString(R.string.no_internet) + "");
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_vehicle_quote);

		screenName = getResources().getString(R.string.vehicle_quote_info_screen);

		DealershipApplication.onScreenTracked(screenName);

		app = (DealershipApplication) getApplicationContext();
		header = (RelativeLayout) findViewById(R.id.mainheader);
		titletv = (TextView) findViewById(R.id.title);
		back = (Button) findViewById(R.id.back);
		back.setVisibility(View.VISIBLE);
		home = (Button) findViewById(R.id.home);
		home.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
		home.setOnClickListener(this);
		titletv.setText("What's My Vehicle Quote");
		header.setBackgroundResource(R.drawable.top_bg_deal);
		app.applyFontToTextViews(new TextView[] { titletv });

		exceptionHandler = new CrashHandler(this);
		// The crash handler becomes the default for every thread in the process, not just this
		// screen.
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);

		validator = new InputValidator();

		// get database
		database = DealershipApplication.getDatabase(MyVehicleQuote.this);
		dbHelper = DealershipApplication.getDbHelper(MyVehicleQuote.this);

		vehicle = (Spinner) findViewById(R.id.vehicle);
		mileage = (EditText) findViewById(R.id.mileage);
		send = (Button) findViewById(R.id.send);

		nf = new NumberFormatter();
		// When the field loses focus, commas and "Km" are stripped and the number is reformatted,
		// so the user sees the same format that is sent.
		mileage.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					mileage.setText(nf.formatNumber(mileage.getText()
							.toString().replace(",", "").replace("Km", "")
							.trim()));
				}

			}
		});
	}

	@Override
	protected void onDestroy() {
		DealershipApplication.cleanup();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// The vehicle list is rebuilt on each resume, so vehicles added on other screens appear
		// when the user returns.
		this.loadVehicles();
		// get user id
		prefs = this.getSharedPreferences("com.dealership",
				Context.MODE_PRIVATE);

		userId = prefs.getString("user_id", null);

		// Picking a vehicle overwrites any typed mileage with the stored value, and choosing the
		// prompt clears the field.
		vehicle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (vehicle.getSelectedItemPosition() != 0) {
					vehicleDetailCursor = dbHelper
							.getVehicleById(database,
									Integer.parseInt(vehicleIds[vehicle
											.getSelectedItemPosition()]));

					if (vehicleDetailCursor.getCount() > 0) {
						if (vehicleDetailCursor.moveToNext()) {
							mileage.setText(vehicleDetailCursor.getString(vehicleDetailCursor
									.getColumnIndex("mileage")));
						}
					}
				} else {
					mileage.setText("");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		
		// The send listener is attached here, not in onCreate, so a click can only happen after
		// prefs, userId and vehicleIds are loaded.
		send.setOnClickListener(this);

		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		DealershipApplication.onAppStart();

	}

}
