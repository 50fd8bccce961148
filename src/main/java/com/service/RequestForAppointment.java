/*
 * Fragment form for requesting a service appointment. The user picks a stored vehicle and a date,
 * types the service, optionally ticks shuttle or rental with a location, and adds instructions.
 * Each onResume reloads the vehicle list and the user profile from the local database into cursors
 * kept as fields, and only then attaches the Send listener. Send validates the form, reads contact
 * details and the VIN from those cursors, and posts JSON through WebServiceTask. A reply with
 * resultCode 0 opens a thank-you dialog whose OK button resets the form and the date. Dates are
 * shown and sent as month-day-year with no zero padding and a trailing space.
 */
package com.service;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.BaseFragment;
import com.database.DatabaseHelper;
import com.support.CrashHandler;
import com.support.CustomToast;
import com.support.InputValidator;
import com.support.WebServiceTask;
import com.dorverex.DealershipApplication;
import com.dorverex.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestForAppointment extends BaseFragment implements View.OnClickListener, WebServiceTask.ResponseListener {

	private Spinner vehicleSpinner;
	private SharedPreferences prefs;
	private DatabaseHelper vehicleRepository;
	private ArrayAdapter<String> vehicleAdapter;
	private Cursor vehicleCursor, customerCursor, selectedVehicleCursor;
	private SQLiteDatabase database;
	/**
	 * vehicleIds lines up with spinner positions: index 0 is the "select vehicle" placeholder and
	 * stays null, and index i + 1 holds the _id of cursor row i.
	 */
	private String vehicleIds[], userId, appointmentDate;
	private TextView welcomeView, pickDateValue;
	private RelativeLayout pickDateLayout;
	private EditText instructionsInput, serviceInput;
	private CheckBox shuttleCheckBox, rentalCheckBox;
	private Button sendButton;
	/**
	 * Today's date is captured once in onCreateView, with the month zero-based as Calendar returns
	 * it.
	 */
	private int currentYear, currentMonth, currentDay;
	private Context context;
	private CrashHandler crashHandler;
	private WebServiceTask.ResponseListener responseListener;
	private LinearLayout locationLayout;
	private EditText locationInput;
	private InputValidator mInputValidator;
	private boolean serviceValid;

	/**
	 * 1 means the chosen date is today or later, and 0 means it is in the past. Send rejects the
	 * form when the value is 0.
	 */
	private int dateValid = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.request_appointment, container, false);
		context=getActivity();

		DealershipApplication.onScreenTracked("Request Appointment Screen");
		
		crashHandler = new CrashHandler(context);
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);

		responseListener = this;

		locationLayout = (LinearLayout) rootView.findViewById(R.id.locationlayout);
		locationInput = (EditText) rootView.findViewById(R.id.location_Val);
		// The location row stays hidden until one of the shuttle or rental checkboxes is clicked.
		locationLayout.setVisibility(View.GONE);

		mInputValidator = new InputValidator();

		database = DealershipApplication.getDatabase(context);
		vehicleRepository = DealershipApplication.getDbHelper(context);

		prefs = context.getSharedPreferences("com.dealership", Context.MODE_PRIVATE);
		userId = prefs.getString("user_id", null);
		vehicleSpinner = (Spinner) rootView.findViewById(R.id.vehicle);
		serviceInput = (EditText) rootView.findViewById(R.id.service);
        serviceInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		locationInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

		welcomeView = (TextView) rootView.findViewById(R.id.welcome);
		instructionsInput = (EditText) rootView.findViewById(R.id.instr);
        instructionsInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

		sendButton = (Button) rootView.findViewById(R.id.send);
		pickDateLayout = (RelativeLayout) rootView.findViewById(R.id.pickDate);
		pickDateValue = (TextView) rootView.findViewById(R.id.pickDateValue);


		shuttleCheckBox = (CheckBox) rootView.findViewById(R.id.service_checkBox1);
		rentalCheckBox = (CheckBox) rootView.findViewById(R.id.service_checkBox2);

		shuttleCheckBox.setOnClickListener(this);
		rentalCheckBox.setOnClickListener(this);

		pickDateLayout.setOnClickListener(this);

		// Getting the instance of the date
		Calendar calendar = Calendar.getInstance();

		currentYear = calendar.get(Calendar.YEAR);
		currentMonth = calendar.get(Calendar.MONTH);
		currentDay = calendar.get(Calendar.DAY_OF_MONTH);

		// Defaults the picked date to today. For example, month index 2 and day 7 display "3-7-"
		// followed by the year and a space.
		resetPickedDate();
		dateValid = 1;

		// Limit the instructions field to five lines
		instructionsInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				EditText editText = (EditText) v;
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						// Enter, on key down only, is consumed once the text already spans five or
						// more display lines, so no further line break is typed. Every other key
						// passes through.
						if (editText.getLineCount() >= 5) {
							return true;
						}
					}
				}
				return false;
			}
		});
		return rootView;
	}

	// Date Picker Dialog Listener
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, monthOfYear);
			calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

			// DatePicker months are zero-based, so 1 is added to both months before building the
			// day-month-year strings.
			int monthCount = monthOfYear + 1;
			int  currentMonthCount = currentMonth+1;

			SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");

			try {
				Date currentDate = df.parse(currentDay+"-"+currentMonthCount+"-"+currentYear);
				Date pickedDate = df.parse(dayOfMonth+"-"+monthCount+"-"+year);

				// A date counts as invalid only if its string differs from today's string and it
				// parses earlier than today. For example, with today as day 10 and the pick as day
				// 9 of the same month, dateValid becomes 0. Both branches display and store the
				// same text, so only dateValid differs.
				if (!(currentDay+"-"+currentMonthCount+"-"+currentYear).equals(dayOfMonth+"-"+monthCount+"-"+year) && pickedDate.before(currentDate)) {
					dateValid = 0;
					pickDateValue.setText(monthCount + "-" + dayOfMonth + "-" + year + " ");
					appointmentDate = monthCount + "-" + dayOfMonth + "-" + year + " ";
				}
				else {
					dateValid = 1;
					pickDateValue.setText(monthCount + "-" + dayOfMonth + "-" + year + " ");
					appointmentDate = monthCount + "-" + dayOfMonth + "-" + year + " ";
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	};


	/**
	 * Rebuilds the spinner from the database. Position 0 is the placeholder, followed by "vehicle
	 * #n - model" for each row. The previous cursor is closed first because Send reads from the
	 * current one.
	 */
	public void loadVehicles() {
		List<String> vehicleList = new ArrayList<>();
		// The Vehicle Cursor
		if (vehicleCursor != null) {
			vehicleCursor.close();
		}
		vehicleCursor = vehicleRepository.getVehicles(database);
		// The array has one more slot than the number of rows, to leave room for the placeholder
		// at index 0.
		vehicleIds = new String[vehicleCursor.getCount() + 1];
		vehicleList.add(getResources().getString(R.string.select_vehicle));
		for (int i = 0; i < vehicleCursor.getCount(); i++) {
			// Each moveToNext advances from before the first row, which leaves the cursor past the
			// end. Send repositions it with moveToPosition before reading the VIN.
			if (vehicleCursor.moveToNext()) {
				vehicleList.add(getResources().getString(R.string.vehicle) + " #" + (i + 1) + " - "
						+ vehicleCursor.getString(vehicleCursor.getColumnIndex("model")));
				vehicleIds[i + 1] = vehicleCursor.getLong((vehicleCursor.getColumnIndex("_id"))) + "";
			}
		}

		vehicleAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, vehicleList);

		vehicleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		vehicleSpinner.setAdapter(vehicleAdapter);

	}

	@Override
	public void onResume() {
		super.onResume();
		loadVehicles();
		// The preferences are read again so that a user who logged in after the view was created
		// is picked up.
		prefs = context.getSharedPreferences("com.dealership", Context.MODE_PRIVATE);
		userId = prefs.getString("user_id", null);
		if (userId != null) {
			if (customerCursor != null) {
				customerCursor.close();
			}
			// customerCursor is loaded only when a user id exists. Send reads the name, phone and
			// email from it.
			customerCursor = vehicleRepository.getUserProfile(database, userId);
			if (customerCursor.getCount() > 0) {
				if (customerCursor.moveToNext()) {
					welcomeView.setText(getResources().getString(R.string.welcome_back) + " "
							+ (customerCursor.getString(customerCursor.getColumnIndex("fname"))) + "!");
				}
			}

		}
		// The Send listener is attached only here, after the vehicle and profile cursors have been
		// loaded.
		sendButton.setOnClickListener(this);
	}

	@Override
	public void onResponse(String response) {
		if (response != null && !TextUtils.isEmpty(response)) {
			handleSubmitResponse(response);
		}
	}

	// Handle Api Response
	private void handleSubmitResponse(String response) {
		try {
			JSONObject json = new JSONObject(response);
			String result = json.getString("resultCode");
			int resultNumber = Integer.parseInt(result);
			// Only a resultCode of 0 opens the thank-you dialog. Any other code is ignored without
			// a message.
			if (resultNumber == 0) {
				// Successful service request
				showThankYouDialog();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.send:
            // Hides the soft keyboard before any validation message or dialog appears.
            InputMethodManager inputManager = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(sendButton.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            String errorMessage = "";

	        serviceValid = mInputValidator.validate(DealershipApplication.textPattern, serviceInput.getText().toString());

			// The checks run in order and the first failure wins: no vehicle selected, a past
			// date, a service that is empty, fails textPattern or is just ".", and finally a
			// missing location when shuttle or rental is ticked.
			if (vehicleSpinner.getSelectedItemPosition() == 0) {
				// No vehicle selected
				errorMessage = getResources().getString(R.string.please_check_select) + " "
						+ getResources().getString(R.string.vehicle);
			} else if (dateValid == 0) {
				errorMessage = " Select Valid Date ";
			} else if (TextUtils.isEmpty(serviceInput.getText().toString())|| !serviceValid  || serviceInput.getText().toString().equals(".")) {
				errorMessage = "" + getResources().getString(R.string.please_check) + " "
						+ getResources().getString(R.string.service_type) + "";
			} else if ((rentalCheckBox.isChecked()|| shuttleCheckBox.isChecked()) && locationInput.length() == 0){
				errorMessage = "" + getResources().getString(R.string.please_check) + " " + getResources().getString(R.string.tolocation) + "";
			} else {
				errorMessage = "";
			}

			if (TextUtils.isEmpty(errorMessage)) {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("webservice", DealershipApplication.submitApplicationMethod);
					jsonObject.put("dealerId", getResources().getString(R.string.dealer_id));
					jsonObject.put("userId", userId);
					jsonObject.put("AppointmentFirstName",
							customerCursor.getString(customerCursor.getColumnIndex("fname")));
					jsonObject.put("AppointmentLastName",
							customerCursor.getString(customerCursor.getColumnIndex("lname")));
					jsonObject.put("AppointmentPhoneNumber",
							customerCursor.getString(customerCursor.getColumnIndex("phone")));
					jsonObject
							.put("AppointmentEmail", customerCursor.getString(customerCursor.getColumnIndex("email")));
					// Spinner position n is cursor row n - 1, the vehicle chosen.
					vehicleCursor.moveToPosition(vehicleSpinner.getSelectedItemPosition() - 1);
					jsonObject.put("vin",
							vehicleCursor.getString(vehicleCursor.getColumnIndex("vin")));

					jsonObject.put("AppointmentService", serviceInput.getText().toString().trim());
					// Both flags default to 0 and the location is always sent. A ticked shuttle
					// sets RequireShuttle to 1, and a ticked rental sets CarRental to 1. The
					// checkbox handlers keep the two from both being checked.
					jsonObject.put("CarRental", 0);
					jsonObject.put("RequireShuttle", 0);
					jsonObject.put("location", locationInput.getText().toString());
					if (shuttleCheckBox.isChecked()) {
						jsonObject.put("RequireShuttle", 1);
						jsonObject.put("location", locationInput.getText().toString());
						jsonObject.put("CarRental", 0);

					}
					if (rentalCheckBox.isChecked()) {
						jsonObject.put("CarRental", 1);
						jsonObject.put("RequireShuttle", 0);
						jsonObject.put("location", locationInput.getText().toString());

					}

					jsonObject.put("AppointmentDate", appointmentDate);

					// Maps the spinner position to the stored _id through vehicleIds and loads
					// that vehicle again to send its make, model and year.
					selectedVehicleCursor = vehicleRepository.getVehicleById(database,
							Integer.parseInt(vehicleIds[vehicleSpinner.getSelectedItemPosition()]));
					if (selectedVehicleCursor.getCount() > 0) {
						if (selectedVehicleCursor.moveToNext()) {
							jsonObject.put("AppointmentMake",
									selectedVehicleCursor.getString(selectedVehicleCursor
											.getColumnIndex("make")));
							jsonObject.put("AppointmentModel",
									selectedVehicleCursor.getString(selectedVehicleCursor
											.getColumnIndex("model")));
							jsonObject.put("AppointmentCarYear",
									selectedVehicleCursor.getString(selectedVehicleCursor
											.getColumnIndex("year")));
						}
					}
					jsonObject.put("AppointmentAdditionalInfo", instructionsInput.getText().toString().trim());
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Without a "user_id" preference nothing is sent and no message is shown.
				if (prefs.contains("user_id")) {
                    if (DealershipApplication.isNetworkAvailable(context)) {
                        new WebServiceTask(context, responseListener).execute(jsonObject.toString());
                    } else {
                        new CustomToast(context, context.getResources().getString(R.string.no_internet));
                    }
				}
			} else {
				new CustomToast(context, "" + errorMessage);
			}
			break;
		case R.id.pickDate:

			// The dialog opens on the date captured at view creation.
			DatePickerDialog datePickerDialog = new DatePickerDialog(context, dateSetListener, currentYear,
					currentMonth, currentDay);

			DatePicker datePicker = datePickerDialog.getDatePicker();

			// The minimum is set one second before now, so earlier days cannot be picked while
			// today still can.
			datePicker.setMinDate(System.currentTimeMillis() - 1000);

			datePickerDialog.show();
			break;

		case R.id.service_checkBox1:
			// Shows the location row and unticks rental when shuttle is ticked. It hides the row
			// again if both boxes end up unticked.
			locationLayout.setVisibility(View.VISIBLE);
			// Code to check Shuttle
			if (shuttleCheckBox.isChecked()) {
				rentalCheckBox.setChecked(false);
			} else if (!rentalCheckBox.isChecked() && !shuttleCheckBox.isChecked()) {
				locationLayout.setVisibility(View.GONE);
			}
			break;

		case R.id.service_checkBox2:
			locationLayout.setVisibility(View.VISIBLE);
			// Code to check Rental
			if (rentalCheckBox.isChecked()) {
				// Ticking rental shows a charges notice and unticks shuttle, which keeps the two
				// options exclusive.
				Toast.makeText(context, "Additional charges may Apply", 2000).show();
				shuttleCheckBox.setChecked(false);
			} else if (!rentalCheckBox.isChecked() && !shuttleCheckBox.isChecked()) {
				locationLayout.setVisibility(View.GONE);
			}
			break;
		}
	}

	private void showThankYouDialog() {
		// The name comes from the "userf_name" preference. If it is missing, the title reads
		// "Thank You !".
		String userFirstname = prefs.getString("userf_name", "");
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle("Thank You " + userFirstname + "!");
		// The dialog cannot be cancelled, so only OK dismisses it, and OK also clears the form and
		// resets the date to today.
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setMessage(getResources().getString(R.string.thankyou_service));
		alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				resetForm();
				resetPickedDate();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	private void resetForm() {
		instructionsInput.setText("");
		serviceInput.setText("");
		locationInput.setText("");

		shuttleCheckBox.setChecked(false);
		rentalCheckBox.setChecked(false);
		locationLayout.setVisibility(View.GONE);
		// Selecting position 0 returns the spinner to the placeholder, so Send requires a new
		// vehicle choice.
		vehicleSpinner.setSelection(0);
	}

	/**
	 * Restores today as the picked date and marks it valid, using the same text format as the date
	 * listener.
	 */
	private void resetPickedDate() {
		pickDateValue.setText((currentMonth + 1) + "-" + currentDay + "-" + currentYear + " ");
		appointmentDate = "" + (currentMonth + 1) + "-" + currentDay + "-" + (currentYear) + " ";
		dateValid = 1;
	}
}
