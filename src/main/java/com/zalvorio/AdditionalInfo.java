/*
 * Collects witness names, witness contacts and notes for the collision whose id is stored under
 * "collision_id" in the "com.dealership" preferences, and saves them to the local collision row.
 * The same values are then posted to a web service, and on success the whole report is mailed with
 * its photos. A button click runs saveAndSubmit, which writes the local row, checks the contact
 * lengths and calls submitAdditionalInfo. That call hands this fragment as listener to a
 * WebServiceTask, whose reply comes back through onResponse to handleSubmitResponse and, on result
 * code 0, to sendReportEmail. The views, database handles, preferences and request JSON are
 * static, so onCreateView must run before resetFields or any submit path.
 */
package com.zalvorio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.support.WebServiceTask.ResponseListener;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InlinedApi")
public class AdditionalInfo extends BaseFragment implements
		WebServiceTask.ResponseListener, View.OnClickListener {

	/**
	 * Set from getActivity() in onCreateView and shared by the static methods, so resetFields
	 * cannot run before a view has been created.
	 */
	private static Context context;

	private static SQLiteDatabase database;

	private static DatabaseHelper dbHelper;

	/**
	 * Holds the result of the latest getCollision query. Each reader replaces it and moves to the
	 * first row.
	 */
	private static Cursor cursor = null;

	/**
	 * Rebuilt on each save. saveAndSubmit passes it to updateCollision or insertCollision.
	 */
	private static Bundle formValues;

	private static SharedPreferences prefs;
	private static SharedPreferences.Editor prefsEditor;

	/**
	 * Public flag that is never read or written in this class.
	 */
	public static boolean isSyncPending = false;

	/**
	 * Created in onCreateView and again in saveAndSubmit. submitAdditionalInfo fills it through
	 * put, which replaces any earlier value under the same key.
	 */
	private static JSONObject requestJson;

	private static JSONObject response;

	/**
	 * Static and set only by the two-argument constructor. handleSubmitResponse calls it after a
	 * successful submit.
	 */
	private static AdditionalInfo.SaveCallback saveCallback;

	/**
	 * Reread from preferences before each database query and each request. 0 is the default when
	 * no id is stored.
	 */
	private static int collisionId;

	/**
	 * Filled from the "collision_address" preference in onCreateView and from "collision_vehicle"
	 * in sendReportEmail.
	 */
	private static String vehicle;

	/**
	 * Null when no user id is stored at view creation. saveAndSubmit rereads it with "" as
	 * default.
	 */
	private static String userId;
 
	private static EditText witness1NameField;
 
	private static EditText witness1ContactField;

	private static EditText witness2NameField;

	private static EditText witness2ContactField;

	private static EditText notesField;

	/**
	 * The button that mails the report to the dealer address.
	 */
	private Button sendReportButton;

	/**
	 * The button that mails the report to the address stored under "emailval".
	 */
	private Button saveAndEmailButton;

	private View rootView;

	private CrashHandler exceptionHandler;

	private ResponseListener listener;

	private String analyticsScreen;

	/**
	 * Created in onCreateView as ACTION_SEND_MULTIPLE, so the text and several stream URIs travel
	 * together. sendReportEmail fills it and starts it.
	 */
	private Intent shareIntent;
	 
	private String accidentInfoText;

	private String otherDriverInfoText;

	private String policeInfoText;

	private String additionalInfoText;

	private String fullReportText;

	/**
	 * Replaced by a new builder in sendReportEmail before the mail text is built.
	 */
	private StringBuilder additionalInfoBuilder = new StringBuilder();

	/**
	 * Recipient placed in EXTRA_EMAIL. Each button click sets it before the submit chain starts.
	 */
	public static String email;

	/**
	 * Matched case-insensitively against stored image paths in sendReportEmail to choose how a
	 * file path becomes a URI.
	 */
	private String collisionPathMarker = "Collision";

	/**
	 * Set to true by dirtyWatcher on any edit and cleared after a click or a successful submit.
	 * onClick reads the matching flags of the other tabs.
	 */
	public static boolean hasChanges;

	public AdditionalInfo() {
		super();
	}

	/**
	 * The activity argument is ignored. Only the callback is kept, and it is kept in the static
	 * field, so it is shared by every instance.
	 */
	public AdditionalInfo(Activity activity, AdditionalInfo.SaveCallback saveCallback) {
		AdditionalInfo.saveCallback = saveCallback;
	}

	/**
	 * Kept current by each contact field's TextWatcher: true when the text is empty or has at
	 * least 5 characters.
	 */
	public static boolean witness1ContactValid = true;

	public static boolean witness2ContactValid = true;

	/**
	 * Implemented by the host to learn that the server accepted the data. It is called before the
	 * report mail is started.
	 */
	public interface SaveCallback {
		public void onAdditionalInfoSaved();
	}

	/**
	 * Keeps the soft keyboard hidden. Failures, such as getActivity()
	 * returning null after detach, are only printed.
	 */
	private void keepKeyboardHidden() {
		try {
			getActivity().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the five fields from the first row of the current collision. If no row exists the
	 * fields keep their text.
	 */
	private void loadFields() {

		cursor = dbHelper.getCollision(database, collisionId);

		if (cursor.moveToNext()) {
			witness1NameField.setText(cursor.getString(cursor
					.getColumnIndex("collision_witness1_name")));
			witness1ContactField.setText(cursor.getString(cursor
					.getColumnIndex("collision_witness1_contact")));
			witness2NameField.setText(cursor.getString(cursor
					.getColumnIndex("collision_witness2_name")));
			witness2ContactField.setText(cursor.getString(cursor
					.getColumnIndex("collision_witness2_contact")));
			notesField.setText(cursor.getString(cursor
					.getColumnIndex("collision_notes")));
		}
	}

	/**
	 * Clears the five fields and the dirty flag, rereads the collision id from preferences, then
	 * refills the fields from that row. If no row exists the fields stay blank. It needs context,
	 * dbHelper, database and the views already set by onCreateView.
	 */
	public static void resetFields() {
		hasChanges = false;
		witness1NameField.setText("");
		witness1ContactField.setText("");
		witness2NameField.setText("");
		witness2ContactField.setText("");
		notesField.setText("");
		prefs = context.getSharedPreferences("com.dealership",
				Context.MODE_PRIVATE);
		collisionId = prefs.getInt("collision_id", 0);
		cursor = dbHelper.getCollision(database, collisionId);
		if (cursor.moveToNext()) {
			witness1NameField.setText(cursor.getString(cursor
					.getColumnIndex("collision_witness1_name")));
			witness1ContactField.setText(cursor.getString(cursor
					.getColumnIndex("collision_witness1_contact")));
			witness2NameField.setText(cursor.getString(cursor
					.getColumnIndex("collision_witness2_name")));
			witness2ContactField.setText(cursor.getString(cursor
					.getColumnIndex("collision_witness2_contact")));
			notesField.setText(cursor.getString(cursor
					.getColumnIndex("collision_notes")));
		}
	}

	/**
	 * Builds the submit request from the field text and the stored ids and sends it
	 * asynchronously. The reply arrives at listener.onResponse. A JSONException is only printed,
	 * and the request is sent anyway with whatever keys were added before the failure.
	 */
	public void submitAdditionalInfo(ResponseListener listener) {
		try {
			requestJson.put("userId", userId);

			// Reads the id through the static prefs, which saveAndSubmit has just reloaded.
			collisionId = prefs.getInt("collision_id", 0);
			requestJson.put("webservice", "submitAddnlInfo");
			requestJson.put("CollisionID", collisionId);
			requestJson.put("CollisionNo", "4");
			requestJson.put("PersonalProfileUserId", userId);
			requestJson.put("PersonalProfileCollisionNo", "12312");

			requestJson.put("CollisionWitness1Name", witness1NameField.getText()
					.toString());
			requestJson.put("CollisionWitness1Contact",
					witness1ContactField.getText().toString());
			requestJson.put("CollisionWitness2Name", witness2NameField.getText()
					.toString());
			requestJson.put("CollisionWitness2Contact",
					witness2ContactField.getText().toString());

			requestJson.put("CollisionNotes", notesField.getText().toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The request JSON is sent as a string. This method does not check that the network is
		// available; onClick does that before the chain starts.
		new WebServiceTask(context, listener).execute(requestJson.toString());
	}

	/**
	 * Parses the reply and acts on its "resultCode", sent as a string and parsed to an int. A
	 * non-numeric value throws NumberFormatException, which the JSONException handler does not
	 * catch. Only code 0 leads to the toast, the callback, clearing the flags and the mail.
	 */
	public void handleSubmitResponse(String responseString) {
		try {
			response = new JSONObject(responseString);
			int resultCode = Integer.parseInt(response.getString("resultCode"));
			if (resultCode == 0) {
				prefs = context.getSharedPreferences("com.dealership",
						Context.MODE_PRIVATE);
				collisionId = prefs.getInt("collision_id", 0);
				prefsEditor = prefs.edit();
				userId = prefs.getString("user_id", "");

				prefs = context.getSharedPreferences("com.dealership",
						Context.MODE_PRIVATE);

				// A stored non-empty user id is kept. Otherwise the server's "userId" is stored.
				// For example, with "" stored and a reply carrying userId "57", "57" is saved.
				userId = prefs.getString("user_id", "");
				if (userId != null && userId.length() > 0) {
					prefsEditor.putString("user_id", userId);
				} else {
					prefsEditor.putString("user_id",
							response.getString("userId"));
				}

				new CustomToast(  context, getResources()
						.getString(R.string.saved_success));
				prefsEditor.commit();
				// Save the changes to the SharedPreferences
				prefsEditor.commit();
				// The host is notified before the flags are cleared and the mail intent starts.
				saveCallback.onAdditionalInfoSaved();

				// Clears the change flags of this and the three sibling tabs, so the
				// save-and-email guard in onClick no longer blocks on them.
				AccidentInfo.hasChanges = false;
				OtherDriverInfoFragment.hasEdits = false;
				PoliceInfo.dataChanged = false;
				hasChanges = false;
				AccidentInfo.unusedFlag = false;
				OtherDriverInfoFragment.submitEnabled = false;
				PoliceInfo.saveInProgress = false;
				sendReportEmail();
			} else {
				prefsEditor.putString("user_id", null);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}



	/**
	 * Queries the same collision row three times, once per section, and builds the accident,
	 * other-driver and police text. Each section stays empty if no row exists. It then adds the
	 * witness fields from the screen and sends all of it through the share intent, with the photo
	 * URIs as EXTRA_STREAM.
	 */
	public void sendReportEmail() {

		ArrayList<String> imagesList = new ArrayList<String>();
		StringBuilder accidentInfoBuilder = new StringBuilder();
		collisionId = prefs.getInt("collision_id", 0);
		cursor = dbHelper.getCollision(database, collisionId);
		if (cursor.moveToNext()) {

			accidentInfoBuilder.append("Accident Info");
			accidentInfoBuilder.append("\n");
			accidentInfoBuilder.append("--------------------");
			accidentInfoBuilder.append("\n");
			accidentInfoBuilder.append("Collision Date & Time : "
					+ cursor.getString(cursor
							.getColumnIndex("collision_date_time")));
			accidentInfoBuilder.append("\n");
			accidentInfoBuilder.append("Collision Address  : "
					+ cursor.getString(cursor
							.getColumnIndex("collision_address")));
			accidentInfoBuilder.append("\n");
			accidentInfoBuilder.append("Collision Description : "
					+ cursor.getString(cursor
							.getColumnIndex("collision_description")));
			accidentInfoBuilder.append("\n");
			accidentInfoBuilder.append("Collision Weather : "
					+ cursor.getString(cursor.getColumnIndex("collision_weather")));
			accidentInfoBuilder.append("\n");
			// Keeps only the text before the first " - ". For example, "Sedan - ABC123" becomes
			// "Sedan".
			accidentInfoBuilder.append("Collision Vehicle : "
					+ cursor.getString(cursor.getColumnIndex("collision_vehicle")).split(" - ")[0]);
			accidentInfoBuilder.append("\n");
			String imageFile1 = cursor.getString(cursor
					.getColumnIndex("collision_image1")).trim();
			String imageFile2 = cursor.getString(cursor
					.getColumnIndex("collision_image2")).trim();
			String imageFile3 = cursor.getString(cursor
					.getColumnIndex("collision_image3")).trim();
			String imageFile4 = cursor.getString(cursor
					.getColumnIndex("collision_image4")).trim();
			String imageFile5 = cursor.getString(cursor
					.getColumnIndex("collision_image5")).trim();
			// Images 1 to 5 are added only when the trimmed path is non-empty. The untrimmed value
			// is what goes into the list.
			if (imageFile1.length() > 0)
				imagesList.add(cursor.getString(cursor
						.getColumnIndex("collision_image1")));
			if (imageFile2.length() > 0)
				imagesList.add(cursor.getString(cursor
						.getColumnIndex("collision_image2")));
			if (imageFile3.length() > 0)
				imagesList.add(cursor.getString(cursor
						.getColumnIndex("collision_image3")));
			if (imageFile4.length() > 0)
				imagesList.add(cursor.getString(cursor
						.getColumnIndex("collision_image4")));
			if (imageFile5.length() > 0)
				imagesList.add(cursor.getString(cursor
						.getColumnIndex("collision_image5")));

		}
		StringBuilder otherDriverInfoBuilder = new StringBuilder();
		vehicle = prefs.getString("collision_vehicle", "");
		
		cursor = dbHelper.getCollision(database, collisionId);
		if (cursor.moveToNext()) {

			otherDriverInfoBuilder.append("Other Driver's Info");
			otherDriverInfoBuilder.append("\n");
			otherDriverInfoBuilder.append("--------------------");
			otherDriverInfoBuilder.append("\n");
			otherDriverInfoBuilder.append("Collision OtherDrivername : "
					+ cursor.getString(cursor
							.getColumnIndex("collision_other_drivername")));
			otherDriverInfoBuilder.append("\n");
			otherDriverInfoBuilder.append("Collision OtherDriverphone : "
					+ cursor.getString(cursor
							.getColumnIndex("collision_other_driverphone")));
			otherDriverInfoBuilder.append("\n");

			otherDriverInfoBuilder.append("Collision OtherDriverlic : "
					+ cursor.getString(cursor
							.getColumnIndex("collision_other_driverlic")));
			otherDriverInfoBuilder.append("\n");

			otherDriverInfoBuilder.append("Collision OtherDriver Plate_pic : "
					+ cursor.getString(cursor
							.getColumnIndex("collision_other_driver_plate_pic")));
			otherDriverInfoBuilder.append("\n");
			otherDriverInfoBuilder.append("Collision OtherDriver InsuranceCo : "
					+ cursor.getString(cursor
							.getColumnIndex("collision_other_driver_insurance_co")));

			otherDriverInfoBuilder.append("\n");
			otherDriverInfoBuilder
					.append("Collision OtherDriver InsurancePic :"
							+ cursor.getString(cursor
									.getColumnIndex("collision_other_driver_insurance_no_pic")));
			otherDriverInfoBuilder.append("\n");
			// Images 6 to 8 are added without a length check. A null value is skipped later in the
			// URI loop.
			imagesList.add(cursor.getString(cursor
					.getColumnIndex("collision_image6")));
			imagesList.add(cursor.getString(cursor
					.getColumnIndex("collision_image7")));
			imagesList.add(cursor.getString(cursor
					.getColumnIndex("collision_image8")));
		}

		vehicle = prefs.getString("collision_vehicle", ""); 
		// A fresh query is needed because the previous cursor has already moved past its only row.
		cursor = dbHelper.getCollision(database, collisionId);

		StringBuilder policeInfoBuilder = new StringBuilder();

		if (cursor.moveToNext()) {
			policeInfoBuilder.append("Police Info");
			policeInfoBuilder.append("\n");
			policeInfoBuilder.append("--------------------");
			policeInfoBuilder.append("\n");
			policeInfoBuilder.append("Collision PoliceName  : "
					+ cursor.getString(cursor
							.getColumnIndex("collision_police_name")));
			policeInfoBuilder.append("\n");
			policeInfoBuilder.append("Collision PolicePhone : "
					+ cursor.getString(cursor
							.getColumnIndex("collision_police_phone")));

			policeInfoBuilder.append("\n");
			policeInfoBuilder.append("Collision PoliceBatch : "
					+ cursor.getString(cursor
							.getColumnIndex("collision_police_batch")));

			policeInfoBuilder.append("\n");
			policeInfoBuilder.append("Collision ReportNo : "
					+ cursor.getString(cursor
							.getColumnIndex("collision_report_no")));

			policeInfoBuilder.append("\n");
		}

		// The witness section is taken from the current field text, not the database, so edits not
		// yet stored still appear in the mail.
		String colliWitness1Name = "Collision Witness 1 Name : "
				+ witness1NameField.getText().toString();
		String colliWitness1Contact = "Collision Witness 1 Contact : "
				+ witness1ContactField.getText().toString();
		String colliWitness2Name = "Collision Witness 2 Name : "
				+ witness2NameField.getText().toString();
		String colliWitness2Contact = "Collision Witness 2 Contact : "
				+ witness2ContactField.getText().toString();
		String colliNotes = "Collision Notes : "
				+ notesField.getText().toString();
		additionalInfoBuilder = new StringBuilder();
		additionalInfoBuilder.append("Additional Info");
		additionalInfoBuilder.append("\n");
		additionalInfoBuilder.append("--------------------");
		additionalInfoBuilder.append("\n");
		additionalInfoBuilder.append(colliWitness1Name);
		additionalInfoBuilder.append("\n");
		additionalInfoBuilder.append(colliWitness1Contact);
		additionalInfoBuilder.append("\n");
		additionalInfoBuilder.append(colliWitness2Name);
		additionalInfoBuilder.append("\n");
		additionalInfoBuilder.append(colliWitness2Contact);
		additionalInfoBuilder.append("\n");
		additionalInfoBuilder.append(colliNotes);

		accidentInfoText = accidentInfoBuilder.toString();
		otherDriverInfoText = otherDriverInfoBuilder.toString();
		policeInfoText = policeInfoBuilder.toString();
		additionalInfoText = additionalInfoBuilder.toString();

		fullReportText = accidentInfoText + "\n" + otherDriverInfoText + "\n"
				+ policeInfoText + "\n" + additionalInfoText;

		// Null columns concatenate as the word "null". Removing that word blanks them. For
		// example, "Collision Weather : null" becomes "Collision Weather : ".
		shareIntent.putExtra(Intent.EXTRA_TEXT,
				fullReportText.toString().replace("null", ""));

		shareIntent.putExtra(Intent.EXTRA_EMAIL,
				new String[] { email });
		shareIntent.putExtra(Intent.EXTRA_BCC, new String[] { "" });
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Collision Information");

		// Lets the receiving mail app read the content URIs attached below.
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		shareIntent.setType("text/plain");

		ArrayList<Uri> imagesUris = new ArrayList<Uri>();
		for (int i = 0; i < imagesList.size(); i++) {

			if (imagesList.get(i) == null) {
				continue;
			}

			if (imagesList.get(i).toString().startsWith("content")) {
				imagesUris.add(Uri.parse(imagesList.get(i).toString()
						.replace("com.android.gallery3d",
								"com.google.android.gallery3rd")));
			} else {
				if (imagesList.get(i).toLowerCase()
						.contains(collisionPathMarker.toLowerCase())) {
					imagesList.get(i).toString(); 
					imagesUris.add(Uri.parse(imagesList.get(i)));

					if (imagesList.get(i).length() <= 0) {
						continue;
					} else {
						Uri imageUri = Uri.parse("file://"
								+ new File(new String(imagesList.get(i)
										.replace("/mnt", "")))
										.getAbsolutePath());
						imagesUris.add(imageUri);
					}
				} else {
					Uri imageUri = Uri.parse("file://"
							+ new File(new String(imagesList.get(i)))
									.getAbsolutePath());
					imagesUris.add(imageUri);
				}
			}

		}
		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imagesUris);
		shareIntent.putExtra("exit_on_sent", true); 
		// Started for a result so that onActivityResult can hide the keyboard when the user
		// returns. The request code is not checked there.
		startActivityForResult(shareIntent, 111);

	}

	/**
	 * Saves the five fields to the local collision row, then submits to the server only if the
	 * contact lengths pass. The local save happens before the check, so a rejected contact is
	 * still stored locally. It rebinds database, dbHelper, prefs and userId, so a submit right
	 * after a fresh view uses current values.
	 */
	public void saveAndSubmit(ResponseListener listener) {
		formValues = new Bundle();

		// The report's row holds the accident address under "collision_address", so the vehicle
		// preference is not written over it here.
		formValues.putString("userId", userId); 
		formValues.putString("collision_witness1_name", witness1NameField
				.getText().toString());
		formValues.putString("collision_witness1_contact", witness1ContactField
				.getText().toString());
		formValues.putString("collision_witness2_name", witness2NameField
				.getText().toString());
		formValues.putString("collision_witness2_contact", witness2ContactField
				.getText().toString());

		formValues.putString("collision_notes", notesField.getText()
				.toString());
 
		requestJson = new JSONObject();
		 
		database = DealershipApplication.getDatabase(context);
		dbHelper = DealershipApplication.getDbHelper(context);

		prefs = context.getSharedPreferences("com.dealership",
				Context.MODE_PRIVATE);
		userId = prefs.getString("user_id", "");
 
		formValues.putString("userId", userId);
 
		collisionId = prefs.getInt("collision_id", 0);
		formValues.putInt("Id", collisionId);

		// An existing row is updated. When no row exists, a new one is inserted with the collision
		// id under "Id".
		cursor = dbHelper.getCollision(database, collisionId);

		if (cursor.moveToNext()) {
			// "collision_value" is set to "inserted" only when the row lacks it. An existing
			// non-null value is left out of the bundle.
			if (cursor.getString(cursor.getColumnIndex("collision_value")) == null) {
				formValues.putString("collision_value", "inserted");
			}
			dbHelper.updateCollision(database, formValues, false);
		} else {
			formValues.putString("collision_value", "inserted");
			dbHelper.insertCollision(database, formValues, false);
		}
		 
		String witness1Contact_minChar = witness1ContactField.getText()
				.toString();
		String witness2Contact_minChar = witness2ContactField.getText()
				.toString();
		// Submits only when each contact is empty or has at least 5 characters. With "1234" and
		// "12345", only the toast appears. The lengths are checked directly, not through the
		// witness*ContactValid flags.
		if ((witness1Contact_minChar.length() == 0 || witness1Contact_minChar
				.length() >= 5)
				&& ((witness2Contact_minChar.length() == 0 || witness2Contact_minChar
						.length() >= 5))) {
			submitAdditionalInfo(listener);
		} else {
			new CustomToast(getActivity(), getResources()
					.getString(R.string.min_phone_no));
		}
	}

	/**
	 * Entry point for the WebServiceTask reply started in submitAdditionalInfo.
	 */
	@Override
	public void onResponse(String response) {
		handleSubmitResponse(response);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		keepKeyboardHidden();
	}

	/**
	 * Both buttons first require a network connection. Without one they show a toast and return
	 * before any flag or field is touched.
	 */
	@Override
	public void onClick(View view) {

		switch (view.getId()) {

		case R.id.save_and_email:
			if (DealershipApplication.isNetworkAvailable(context)) {
				DealershipApplication.trackEvent(
						"Additional Information Email Me Button Clicked",
						getResources().getString(
								R.string.additional_screen_btn_one_clicked));
			} else {
				new CustomToast(context, context.getResources().getString(
						R.string.no_internet));
				return;
			}
			hasChanges = false;
			email = prefs.getString("emailval", "");
			formValues = new Bundle();
			formValues.putString("collision_address", vehicle);
			formValues.putInt("collision_id", collisionId);
			formValues.putString("userId", userId);
			formValues.putString("collision_witness1_name", witness1NameField
					.getText().toString());
			formValues.putString("collision_witness1_contact", witness1ContactField
					.getText().toString());
			formValues.putString("collision_witness2_name", witness2NameField
					.getText().toString());
			formValues.putString("collision_witness2_contact", witness2ContactField
					.getText().toString());
			formValues.putString("collision_notes", notesField.getText()
					.toString());
			DealershipApplication.setCurrentMode(4);
			// Only the first pending flag is reported, in the order accident, other driver,
			// police. No save happens while any is set, so those tabs must be saved first.
			boolean accidentChanged = AccidentInfo.hasChanges;
			boolean otherDriverEdited = OtherDriverInfoFragment.hasEdits;
			boolean policeChanged = PoliceInfo.dataChanged;
			if (accidentChanged) {

				new CustomToast(context,
						" Check Accident Info ");
			} else if (otherDriverEdited) {

				new CustomToast(context,
						" Check OtherDriver Info ");

			} else if (policeChanged) {
				new CustomToast(context, " Check Police Info ");

			} else {

				saveAndSubmit(listener);
			}
			break;

		case R.id.send_collision_report:

			if (DealershipApplication.isNetworkAvailable(context)) {
				DealershipApplication.trackEvent(
						"Additional Information Email Center Clicked",
						getResources().getString(
								R.string.additional_screen_btn_two_clicked));
			} else {
				new CustomToast(context, context.getResources().getString(
						R.string.no_internet));
				return;
			}

			// The recipient comes from the dealer settings. A null or empty value becomes "", and
			// the submit still proceeds.
			email = DatabaseHelper.getDealerValue("collision_email");

			if (email == null || TextUtils.isEmpty(email)) {
				email = "";
			}
			String colliWitness1Name = "Collision Witness 1 name : "
					+ witness1NameField.getText().toString();
			String colliWitness1Contact = "Collision Witness 1 contact : "
					+ witness1ContactField.getText().toString();
			String colliWitness2Name = "Collision Witness 2 name : "
					+ witness2NameField.getText().toString();
			String colliWitness2Contact = "Collision Witness 2 contact : "
					+ witness2ContactField.getText().toString();
			String colliNotes = "Collision Notes : "
					+ notesField.getText().toString();

			additionalInfoBuilder.append(colliWitness1Name);
			additionalInfoBuilder.append("\n");
			additionalInfoBuilder.append(colliWitness1Contact);
			additionalInfoBuilder.append("\n");
			additionalInfoBuilder.append(colliWitness2Name);
			additionalInfoBuilder.append("\n");
			additionalInfoBuilder.append(colliWitness2Contact);
			additionalInfoBuilder.append("\n");
			additionalInfoBuilder.append(colliNotes);

			formValues = new Bundle();
			formValues.putString("collision_address", vehicle);
			formValues.putString("userId", userId);
			formValues.putString("collision_witness1_name", witness1NameField
					.getText().toString());
			formValues.putString("collision_witness1_contact", witness1ContactField
					.getText().toString());
			formValues.putString("collision_witness2_name", witness2NameField
					.getText().toString());
			formValues.putString("collision_witness2_contact", witness2ContactField
					.getText().toString());
			formValues.putString("collision_notes", notesField.getText()
					.toString());

			// Unlike the other button, this path does not check the other tabs' change flags
			// before saving.
			DealershipApplication.setCurrentMode(4);
			saveAndSubmit(listener);

			break;
		}
	}

	/**
	 * Binds the views and the static shared state, restores the saved witness data, and wires the
	 * buttons to onClick. loadFields runs after the fields exist and before the dirty watcher is
	 * first added in onResume, so the initial load does not mark the form as changed.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.additional_info, container, false);
		getActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		context = getActivity();
		analyticsScreen = getResources().getString(
				R.string.additional_screen_clicked);
		DealershipApplication.onScreenTracked(analyticsScreen);
		listener = this;
		witness1ContactValid = true;
		witness2ContactValid = true;

		exceptionHandler = new CrashHandler(context);
		// Replaces the process-wide default handler for uncaught exceptions each time this view is
		// created.
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
 
		database = DealershipApplication.getDatabase(context);
		dbHelper = DealershipApplication.getDbHelper(context);
 
		shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

		prefs = context.getSharedPreferences("com.dealership",
				Context.MODE_PRIVATE);

		prefsEditor = prefs.edit();
		// grab our user id - it may be null!
		userId = prefs.getString("user_id", null);
 
		vehicle = prefs.getString("collision_address", "");
		 
		requestJson = new JSONObject();

		witness1NameField = (EditText) rootView
				.findViewById(R.id.colli_addi_witness1);
		witness1ContactField =
				(EditText) rootView
						.findViewById(R.id.colli_addi_witness1_phone);
		// Returning false lets the normal touch handling, such as cursor placement, run after
		// focus is requested.
		witness1ContactField.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				witness1ContactField.requestFocusFromTouch();
				return false;
			}
		});

		witness1ContactField.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// Recomputed on every change. For example, "12" gives false, while "" and "12345" give
			// true.
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// allow nothing, or min length
				witness1ContactValid = (s.length() == 0 || s.length() >= 5) ? true
						: false;

			}
		});

		witness2NameField = (EditText) rootView
				.findViewById(R.id.colli_addi_witness2);
		witness2ContactField =
				(EditText) rootView
						.findViewById(R.id.colli_addi_witness2_phone);

		witness2ContactField.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				witness2ContactField.requestFocusFromTouch();

				return false;

			}

		});

		witness2ContactField.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// allow nothing, or min length
				witness2ContactValid = (s.length() == 0 || s.length() >= 5) ? true
						: false;

			}
		});

		notesField = (EditText) rootView.findViewById(R.id.colli_addr_notes);
		notesField.setImeOptions(EditorInfo.IME_ACTION_DONE);

		// Hides the keyboard on Enter or on the Done action. Returning false leaves the default
		// editor action in place.
		notesField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
						|| (actionId == EditorInfo.IME_ACTION_DONE)) {
					InputMethodManager imm = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(notesField.getWindowToken(), 0);
				}
				return false;
			}
		});

		witness1NameField.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		witness2NameField.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		// Writes the stored id back unchanged. With no stored id, 0 is written.
		collisionId = prefs.getInt("collision_id", 0);
		prefsEditor.putInt("collision_id", collisionId);
		prefsEditor.commit();

		loadFields();

		sendReportButton = (Button) rootView
				.findViewById(R.id.send_collision_report);
		saveAndEmailButton = (Button) rootView.findViewById(R.id.save_and_email);
		saveAndEmailButton.setOnClickListener(this);
		sendReportButton.setOnClickListener(this);

		return rootView;

	}

	/**
	 * When the refresh flag keyed by the additional-info title string is set, the flag is cleared
	 * and the fields are reloaded from the database. The collision id is then reread and the dirty
	 * watcher attached to all five fields.
	 */
	@Override
	public void onResume() {

		super.onResume();

		boolean refreshPending = DealershipApplication
				.getBooleanValue(getResources().getString(
						R.string.additional_info_title));

		if (refreshPending) {
			DealershipApplication.persistBoolean(getResources().getString(
					R.string.additional_info_title), false);
			loadFields();
		}
		prefs = context.getSharedPreferences("com.dealership",
				Context.MODE_PRIVATE);
		collisionId = prefs.getInt("collision_id", 0);

		witness1NameField.addTextChangedListener(dirtyWatcher);
		witness1ContactField.addTextChangedListener(dirtyWatcher);
		witness2NameField.addTextChangedListener(dirtyWatcher);
		witness2ContactField.addTextChangedListener(dirtyWatcher);
		notesField.addTextChangedListener(dirtyWatcher);

	}

	/**
	 * Marks the form as edited after any text change in the fields it is attached to, including
	 * text set from code.
	 */
	public TextWatcher dirtyWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			hasChanges = true;

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

	};

	/**
	 * Tells the application that this screen has started, on every fragment start.
	 */
	@Override
	public void onStart() {
		super.onStart();
		DealershipApplication.onAppStart();
	}

}
