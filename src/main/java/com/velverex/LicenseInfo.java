/*
 * Lets a driver add, edit or delete one license plate, out of up to three numbered slots, and
 * keeps a local table in step with a remote profile service. onCreate reads the chosen slot, plate
 * and expiry from the launching intent, and onResume reloads the stored plates from the local
 * table into two parallel lists. On save or on a confirmed delete, the screen rebuilds the
 * PlateNo1–3 and PlateExp1–3 slots in a fresh JSON request and sends it through WebServiceTask
 * under the submitDriverProfile name. Only a reply with resultCode 0 makes handleResponse insert,
 * update or delete the local row and close the screen.
 */
package com.velverex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.BaseActivity;
import com.database.DatabaseHelper;
import com.support.CrashHandler;
import com.support.CustomToast;
import com.support.WebServiceTask;
import com.dorverex.DealershipApplication;
import com.dorverex.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseInfo extends BaseActivity implements
		View.OnClickListener, WebServiceTask.ResponseListener,
		DatePickerDialog.OnDateSetListener {

	private Button submitButton, deleteButton, calendarButton;
	private TextView titleView;
	private Context context;
	/**
	 * Set just before the save or delete action starts, so handleResponse can tell which local
	 * write a successful reply stands for.
	 */
	private boolean deleteRequested;
	private CrashHandler crashHandler;
	private RelativeLayout headerLayout;
	private Button backButton, homeButton;
	private String screenName;
	private SharedPreferences prefs;
	private String userId;
	/**
	 * Rebuilt from empty for each request by submitProfile or deletePlate; the slot helpers below
	 * write into whichever object it holds at the time.
	 */
	JSONObject requestJson;
	private Intent intent;
	private Cursor cursor;
	/**
	 * Collects the plate, expiry and insertId on save, and is written to the local table only
	 * after the server accepts the change.
	 */
	private Bundle formBundle;

	private DatabaseHelper licenseDao;
	private SQLiteDatabase database;
	private DealershipApplication app;
	private EditText expiryEdit, licenseEdit;
	/**
	 * Plate text passed in by the launcher; it prefills the field, names the plate in the delete
	 * prompt and selects the local row to delete.
	 */
	private String plateInfo = "";
	/**
	 * True when the screen edits an existing plate: it shows the delete row and makes a successful
	 * save update rather than insert.
	 */
	private boolean deleteVisible = false;
	private LinearLayout deleteLayout;
	private String expiryDate = "";
	private String insertId = "";
	private ArrayList<String> plateExpiries;
	private ArrayList<String> plateNos;
	/**
	 * Slot number as text ("1" to "3") for an existing plate, or "null" for a new one; stays empty
	 * if the intent lacks the extras.
	 */
	private String heading = "";

	/**
	 * Writes empty strings into trailing slots so the server sees them as vacant: 1 blanks slot 3,
	 * 2 blanks slots 2–3, anything else blanks all three.
	 */
	private void clearPlates(int i) {
		try {

			if (i == 1) {
				requestJson.put("PlateNo3", "");
				requestJson.put("PlateExp3", "");

			} else if (i == 2) {
				for (int j = 2; j <= 3; j++) {
					requestJson.put("PlateNo" + j, "");
					requestJson.put("PlateExp" + j, "");
				}
			} else {
				for (int j = 1; j <= 3; j++) {
					requestJson.put("PlateNo" + j, "");
					requestJson.put("PlateExp" + j, "");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Add path: copies the stored plates into the leading slots and puts the new plate after them.
	 * For example, with stored ["AB1"] and new "XY2", the request gets PlateNo1=AB1, PlateNo2=XY2
	 * and an empty PlateNo3.
	 */
	private void savePlates(int size) {
		try {
			if (size == 2) {

				for (int i = 0; i < 2; i++) {
					requestJson.put("PlateNo" + (i + 1), plateNos.get(i));
					requestJson.put("PlateExp" + (i + 1), plateExpiries.get(i));
				}

				// With two stored plates the new one takes slot 3.
				putEditedPlate(3);

			} else if (size == 1) {

				requestJson.put("PlateNo" + 1, plateNos.get(0));
				requestJson.put("PlateExp" + 1, plateExpiries.get(0));
				putEditedPlate(1);
			} else {

				for (int i = 0; i < 2; i++) {
					requestJson.put("PlateNo" + (i + 1), plateNos.get(i));
					requestJson.put("PlateExp" + (i + 1), plateExpiries.get(i));
				}
				putEditedPlate(3);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decides between adding and editing by the title text that onCreate chose from heading.
	 * Either way the request ends with the service name and userId, and the reply arrives in
	 * onResponse.
	 */
	private void submitProfile() {
		try {

			if (DealershipApplication.isNetworkAvailable(this)) {
				requestJson = new JSONObject();

				if (titleView.getText()
						.toString()
						.equalsIgnoreCase("Add New License Plate")) {

					if (plateNos != null && plateNos.size() > 0) {
						savePlates(plateNos.size());
					} else {
						// With no stored plates the new plate becomes slot 1 and slots 2–3 are
						// blanked.
						putEditedPlate(2);
					}

					requestJson.put("webservice", "submitDriverProfile");
					requestJson.put("userId", userId);

					new WebServiceTask(this, this).execute(requestJson
							.toString());
				} else {
					updatePlates(plateNos.size());
					requestJson.put("webservice", "submitDriverProfile");
					requestJson.put("userId", userId);

					new WebServiceTask(this, this).execute(requestJson
							.toString());
				}

			} else {
				new CustomToast(this, getResources().getString(
						R.string.no_internet));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Puts the field values into a slot picked by a code, not by slot number: 1 fills slot 2 and
	 * blanks slot 3, 2 fills slot 1 and blanks slots 2–3, and any other value fills slot 3.
	 */
	private void putEditedPlate(int i) {
		try {
			if (i == 1) {
				requestJson.put("PlateNo2", licenseEdit.getText().toString());
				requestJson.put("PlateExp2", expiryEdit.getText().toString());
				clearPlates(1);
			} else if (i == 2) {
				requestJson.put("PlateNo1", licenseEdit.getText().toString());
				requestJson.put("PlateExp1", expiryEdit.getText().toString());
				clearPlates(2);

			} else {
				requestJson.put("PlateNo3", licenseEdit.getText().toString());
				requestJson.put("PlateExp3", expiryEdit.getText().toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the slot set as it will be without the plate in slot heading, moving later plates up,
	 * and sends it. If heading is not a number, parseInt throws, the generic catch logs it and no
	 * request is sent.
	 */
	private void deletePlate() {
		try {
			if (heading != null) {

				requestJson = new JSONObject();
				int number = Integer.parseInt(heading);
				int size;
				switch (number) {
				case 1:

					size = plateExpiries.size();
					if (size == 1) {
						// Deleting the only plate blanks all three slots.
						clearPlates(3);
					} else if (size == 2) {
						// Of two plates, the second moves into slot 1 and slots 2–3 are blanked.
						requestJson.put("PlateNo1", plateNos.get(1));
						requestJson.put("PlateExp1", plateExpiries.get(1));
						clearPlates(2);
					} else {
						// Removing slot 1 of three moves plates 2 and 3 up into slots 1 and 2.
						for (int i = 0; i < 2; i++) {
							requestJson.put("PlateNo" + (i + 1),
									plateNos.get(i + 1));
							requestJson.put("PlateExp" + (i + 1),
									plateExpiries.get(i + 1));
							clearPlates(1);
						}
					}
					break;
				case 2:
					size = plateExpiries.size();
					if (size == 3) {
						// Removing slot 2 of three keeps plate 1 and moves plate 3 up into slot 2.
						for (int i = 0; i < 2; i++) {
							// Index i*2 picks list entries 0 and 2, skipping the deleted middle
							// plate.
							requestJson.put("PlateNo" + (i + 1),
									plateNos.get(i * 2));
							requestJson.put("PlateExp" + (i + 1),
									plateExpiries.get(i * 2));
							clearPlates(1);
						}
					} else if (size == 2) {
						requestJson.put("PlateNo" + 1, plateNos.get(0));
						requestJson.put("PlateExp" + 1, plateExpiries.get(0));
						clearPlates(2);
					}

					break;
				default:
					// Deleting slot 3 keeps the first two plates where they are and blanks slot 3.
					for (int i = 0; i < 2; i++) {
						requestJson.put("PlateNo" + (i + 1), plateNos.get(i));
						requestJson
								.put("PlateExp" + (i + 1), plateExpiries.get(i));
						clearPlates(1);
					}
					break;
				}

				requestJson.put("webservice", "submitDriverProfile");
				requestJson.put("userId", userId);

				new WebServiceTask(this, this).execute(requestJson.toString());

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Edit path: replaces only the slot named by heading with the field values and takes every
	 * other slot from the stored lists. With two plates and heading "1", slot 1 gets the edited
	 * text, slot 2 keeps stored plate 2 and slot 3 is blanked.
	 */
	private void updatePlates(int size) {
		try {
			if (size == 2) {

				if (Integer.parseInt(heading) == 1) {
					requestJson.put("PlateNo2", plateNos.get(1));
					requestJson.put("PlateExp2", plateExpiries.get(1));
					requestJson.put("PlateNo1", licenseEdit.getText().toString());
					requestJson.put("PlateExp1", expiryEdit.getText().toString());
				} else {
					requestJson.put("PlateNo1", plateNos.get(0));
					requestJson.put("PlateExp1", plateExpiries.get(0));
					requestJson.put("PlateNo2", licenseEdit.getText().toString());
					requestJson.put("PlateExp2", expiryEdit.getText().toString());
				}

				clearPlates(1);

			} else if (size == 1) {

				// A single stored plate is always slot 1, so the edit goes there and slots 2–3 are
				// blanked.
				putEditedPlate(2);

			} else {
				int number = Integer.parseInt(heading);
				switch (number) {
				case 1:
					requestJson.put("PlateNo2", plateNos.get(1));
					requestJson.put("PlateExp2", plateExpiries.get(1));
					requestJson.put("PlateNo1", licenseEdit.getText().toString());
					requestJson.put("PlateExp1", expiryEdit.getText().toString());

					requestJson.put("PlateNo3", plateNos.get(2));
					requestJson.put("PlateExp3", plateExpiries.get(2));
					break;
				case 2:
					requestJson.put("PlateNo1", plateNos.get(0));
					requestJson.put("PlateExp1", plateExpiries.get(0));
					requestJson.put("PlateNo2", licenseEdit.getText().toString());
					requestJson.put("PlateExp2", expiryEdit.getText().toString());

					requestJson.put("PlateNo3", plateNos.get(2));
					requestJson.put("PlateExp3", plateExpiries.get(2));
					break;
				default:
					requestJson.put("PlateNo1", plateNos.get(0));
					requestJson.put("PlateExp1", plateExpiries.get(0));

					requestJson.put("PlateNo3", licenseEdit.getText().toString());
					requestJson.put("PlateExp3", expiryEdit.getText().toString());

					requestJson.put("PlateNo2", plateNos.get(1));
					requestJson.put("PlateExp2", plateExpiries.get(1));

					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Opens the picker on today's date; the chosen date comes back through onDateSet.
	 */
	private void showDatePicker() {
		Calendar now = Calendar.getInstance();
		DatePickerDialog dpd = DatePickerDialog.newInstance(this,
				now.get(Calendar.YEAR), now.get(Calendar.MONTH),
				now.get(Calendar.DAY_OF_MONTH));

		dpd.show(getFragmentManager(), "Datepickerdialog");

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.home:
			DealershipApplication.trackEvent("button_click",
					getResources().getString(R.string.home_clicked));
			// Home reports RESULT_OK to the caller while back reports RESULT_CANCELED; neither
			// sends anything.
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.license_expiry_date:
			showDialog(0);
			break;
		case R.id.back:
			DealershipApplication.trackEvent("button_click",
					getResources().getString(R.string.back_clicked));
			setResult(RESULT_CANCELED);
			finish();
			break;

		case R.id.calendar_button_licenseinfo:
			showDatePicker();
			break;
		case R.id.driverdelete:
			// The flag is set before the dialog opens because the delete request, and so the
			// reply, comes only after confirmation.
			deleteRequested = true;
			showDeleteDialog();
			break;
		case R.id.submitlicense:
			deleteRequested = false;
			saveLicense();
			break;

		default:
			break;
		}

	}

	/**
	 * THIS METHOD IS USED FOR SAVING THE LICENSE.
	 * 
	 */
	private void saveLicense() {
		try {
			DealershipApplication.trackEvent("button_click",
					getResources().getString(R.string.save_clicked));

			// Both fields must be non-empty before anything is stored or sent; otherwise a toast
			// names the missing field.
			if (licenseEdit.getText().toString().length() > 0) {

				if (expiryEdit.getText().toString().length() > 0) {

					formBundle.putString("driver_license", licenseEdit.getText()
							.toString());
					formBundle.putString("driver_exp_date", expiryEdit.getText()
							.toString());
					// insertId is passed along so the local update can find the row being edited.
					formBundle.putString("id", insertId);

					submitProfile();

				} else {
					new CustomToast(getBaseContext(),
							"Enter License Plate Expiration");
				}
			} else {
				new CustomToast(getBaseContext(), "Enter License Plate #");
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.license_info);

		screenName = getResources().getString(R.string.license_info_screen);
		// Installs this screen's CrashHandler as the process-wide handler for uncaught exceptions.
		Thread.setDefaultUncaughtExceptionHandler(crashHandler = new CrashHandler(this));
		DealershipApplication.onScreenTracked(screenName);

		context = this;
		formBundle = new Bundle();
		database = DealershipApplication.getDatabase(context);
		licenseDao = DealershipApplication.getDbHelper(context);

		calendarButton = (Button) findViewById(R.id.calendar_button_licenseinfo);
		app = (DealershipApplication) getApplicationContext();
		headerLayout = (RelativeLayout) findViewById(R.id.mainheader);
		deleteLayout = (LinearLayout) findViewById(R.id.lineardelete);
		titleView = (TextView) findViewById(R.id.title);
		submitButton = (Button) findViewById(R.id.submitlicense);
		deleteButton = (Button) findViewById(R.id.driverdelete);

		homeButton = (Button) findViewById(R.id.home);
		homeButton.setVisibility(View.VISIBLE);
		homeButton.setOnClickListener(this);

		backButton = (Button) findViewById(R.id.back);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);
		app.applyFontToButtons(backButton);

		headerLayout.setBackgroundResource(R.drawable.settings_top_bg);

		intent = getIntent();

		// The extras are read only when all three are present; otherwise plateInfo, heading,
		// insertId and expiryDate keep their empty defaults.
		if (intent.hasExtra("heading") && intent.hasExtra("insertId")
				&& intent.hasExtra("info_values")) {
			plateInfo = intent.getStringExtra("info_values");
			deleteVisible = intent.getBooleanExtra("visible", false);
			heading = intent.getStringExtra("heading");
			insertId = intent.getStringExtra("insertId");
			expiryDate = intent.getStringExtra("expiry");
		}

		if (heading.equals("null")) {
			titleView.setText("Add New License Plate");
		} else {
			titleView.setText("License Plate #" + heading);
		}

		app.applyFontToTextViews(titleView);

		plateNos = new ArrayList<String>();
		plateExpiries = new ArrayList<String>();

		if (deleteVisible) {
			deleteLayout.setVisibility(View.VISIBLE);
		} else {
			deleteLayout.setVisibility(View.GONE);
		}

		licenseEdit = (EditText) findViewById(R.id.driver_license);
		licenseEdit.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		expiryEdit = (EditText) findViewById(R.id.license_expiry_date);
		// Removing the key listener stops typing in the expiry field, so it is filled only by the
		// calendar picker; clicks still reach onClick.
		expiryEdit.setKeyListener(null);
		expiryEdit.setOnClickListener(this);

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(expiryEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		licenseEdit.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

		// "Nill" from the launcher marks a plate with no expiry, so the field stays empty.
		if (!expiryDate.equals("Nill")) {
			expiryEdit.setText(expiryDate);
		}

		licenseEdit.setText(plateInfo);
		calendarButton.setOnClickListener(this);

		submitButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);

		prefs = getSharedPreferences("com.dealership", MODE_PRIVATE);
		// The user id is read once here and sent with every request; it is null if the preference
		// was never stored.
		userId = prefs.getString("user_id", null);

	}

	@Override
	protected void onDestroy() {
		// The same cleanup runs on back press, so it may run twice when the screen closes that
		// way.
		DealershipApplication.cleanup();
		super.onDestroy();
	}

	@Override
	public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
		// The picker's month is zero-based, so it is shifted by one. %02d pads single digits, so
		// month 0 becomes "01" and day 5 becomes "05"; a four-digit year prints unchanged.
		monthOfYear = monthOfYear + 1;
		String date = year + "/" + monthOfYear + "/" + dayOfMonth;
		String correctDate = String.format("%02d/%02d/%02d", year,
				monthOfYear, dayOfMonth);
		expiryEdit.setText(correctDate);
	}

	@Override
	protected void onResume() {
		// Reloaded on every resume so the slot mapping follows the local table. Row order from
		// getDriverLicenses decides which plate fills which slot. The lists are cleared first so
		// repeated resumes do not duplicate entries.
		if (cursor != null)
			cursor.close();
		cursor = licenseDao.getDriverLicenses(database);
		if (plateExpiries != null)
			plateExpiries.clear();
		if (plateNos != null)
			plateNos.clear();
		// Both lists are filled from the same row on each pass, so one index names one plate, and
		// index i is slot i+1 for the slot-building methods.
		if (cursor != null && cursor.getCount() > 0) {

			while (cursor.moveToNext()) {
				plateNos.add(cursor.getString(cursor
						.getColumnIndex("driver_license")));
				plateExpiries.add(cursor.getString(cursor
						.getColumnIndex("driver_expirydate")));
			}
		}

		super.onResume();
	}

	protected void showDeleteDialog() {
	
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(getString(R.string.license_info));

		builder.setMessage(getString(R.string.delete_license_plate_message)
				+ plateInfo + "?");
		builder.setPositiveButton(getResources().getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Connectivity is checked at confirmation time, not when the dialog opens.
						if (DealershipApplication.isNetworkAvailable(LicenseInfo.this)) {
							deletePlate();
						} else {

							new CustomToast(
									LicenseInfo.this,
									getResources().getString(
											R.string.no_internet));

						}

					}
				});

		builder.setNegativeButton(getResources().getString(R.string.no),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();

					}
				});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		// Center the message in the alert dialog
		TextView msgTxt = (TextView) alertDialog.findViewById(android.R.id.message);
		msgTxt.setGravity(Gravity.CENTER);
	}

	@Override
	protected void onStart() {
		super.onStart();

		DealershipApplication.onAppStart();
	}

	@Override
	public void onResponse(String response) {
		// A null reply and an empty reply both count as a failed save and leave the screen open.
		if (null != response) {
			if (!TextUtils.isEmpty(response)) {
				handleResponse(response);
			} else {
				new CustomToast(getBaseContext(),
						getResources().getString(R.string.saved_failiure));
			}

		} else {
			new CustomToast(getBaseContext(),
					getResources().getString(R.string.saved_failiure));

		}

	}

	
	/**
	 * Parses the reply and acts only when resultCode is 0. A missing key or a non-numeric code is
	 * caught and logged without a toast, and the screen stays open.
	 */
	private void handleResponse(String response) {
		try {
			String result;
			JSONObject resultJSONObject = new JSONObject(response);
			result = resultJSONObject.getString("resultCode");

			if (Integer.parseInt(result) == 0) {

				// deleteVisible separates existing plates (update or delete) from new ones
				// (insert); deleteRequested then separates delete from update.
				if (deleteVisible) {
					if (deleteRequested) {
						// The local row is matched by the plate the screen opened with.
						licenseDao.deleteLicense(database, plateInfo);
						new CustomToast(
								getBaseContext(),
								getResources().getString(
										R.string.delete_success));
					} else {

						licenseDao.updateLicense(database, formBundle);
						new CustomToast(getBaseContext(), getResources()
								.getString(R.string.saved_success));
					}
				} else {
				
					licenseDao.insertLicense(database, formBundle);
					new CustomToast(getBaseContext(),
							getResources().getString(R.string.saved_success));
				}
				// The screen closes only after the local table matches what the server accepted.
				finish();

			} else {
				// A nonzero code keeps the screen and its fields so the user can retry.
				new CustomToast(getBaseContext(),
						getResources().getString(R.string.saved_failiure));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onBackPressed() {
		// Cleanup runs before the default back handling finishes the activity.
		DealershipApplication.cleanup();
		super.onBackPressed();
	}

}
