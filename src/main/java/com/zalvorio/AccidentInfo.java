/*
 * Runs an accident-report form inside a fragment. The form has a date-time field, an address
 * filled from a map screen, a description, a vehicle spinner built from the local vehicle table, a
 * weather spinner and up to five photo slots filled by camera or gallery. onCreateView reads the
 * stored collision id from the "com.dealership" preferences, fills the form from the local
 * collision row and wires the buttons, image views and spinners, whose listeners maintain the
 * shared hasChanges flag. Saving runs checkAndSubmit, then saveAndSubmit writes the form to the
 * local row and submitCollision posts JSON through WebServiceTask. The reply returns through
 * onResponse to handleSubmitResponse, which stores the server id, rewrites the local row and
 * notifies the SaveCallback. Most form state sits in static fields shared by every instance, and
 * image paths are mirrored into DealershipApplication's collision image setters, where
 * saveAndSubmit reads them back.
 */
package com.zalvorio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.BaseFragment;
import com.database.DatabaseHelper;
import com.support.CrashHandler;
import com.support.CustomToast;
import com.support.DialogHelper;
import com.support.LoadingDialog;
import com.support.WebServiceTask;
import com.dorverex.DealershipApplication;
import com.dorverex.R;
import com.tools.MapScreen;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is its own listener for view clicks, both picker dialogs and the web-service reply,
 * so every callback below runs on this fragment and reads the same static form state.
 */
public class AccidentInfo extends BaseFragment implements Thread.UncaughtExceptionHandler, View.OnClickListener, com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener, com.wdullaer.materialdatetimepicker.time.TimePickerDialog.OnTimeSetListener, WebServiceTask.ResponseListener {

    /**
     * Current weather text. The weather spinner's item listener sets it, loadCollisionFields and
     * saveAndSubmit overwrite it, and submitCollision sends it as CollisionWeather.
     */
    public static String weather;
    private static EditText addressField;
    private static EditText descriptionField;
    private static Spinner weatherSpinner;
    /**
     * Column values for the local collision row. saveAndSubmit replaces it with a fresh Bundle on
     * each save, submitCollision adds the text fields again, and handleSubmitResponse adds the
     * server "Id" before passing it to updateCollisionId.
     */
    private static Bundle pendingValues;
    /**
     * Request body for the submit call. saveAndSubmit creates a new object on each save, so keys
     * from an earlier request never carry over.
     */
    private static JSONObject requestJson;
    private static String userId;
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor prefsEditor;
    private static Context appContext;
    /**
     * Holds whichever query ran last. It can be a collision row or the vehicle list, because
     * loadVehicles reuses this field. After onCreateView it points at the vehicle query.
     */
    private static Cursor collisionCursor;
    private static DatabaseHelper collisionStore;
    private static SQLiteDatabase database;
    /**
     * Request code for the camera permission request. onRequestPermissionsResult compares against
     * it.
     */
    private static int cameraRequestCode = 234;
    private static ImageView imageView1;
    private static ImageView imageView2;
    private static ImageView imageView3;
    private static ImageView imageView4;
    private static ImageView imageView5;
    /**
     * Number of photo slots filled so far. It is raised by stored images, gallery picks and camera
     * captures, and checkImageLimit refuses a new photo once it exceeds 4. The camera and gallery
     * branches use its new value as the target slot number.
     */
    private static int imageCount;
    /**
     * Set by the spinner's touch listener, so the item listener can tell a user pick from a
     * programmatic setSelection. The item listener clears it again once it has handled a user
     * pick.
     */
    private static boolean vehicleTouched;
    /**
     * Set on the first touch of the weather spinner and never cleared afterwards. From then on
     * every weather selection marks the form as changed.
     */
    private static boolean weatherTouched;
    /**
     * Local key of the collision row. saveAndSubmit reads it with -1 as the default, meaning no
     * server id yet, while onCreateView and loadCollisionData use 0 as the default.
     */
    private static int collisionId;
    private static JSONObject responseJson;
    private static String imagePath1;
    private static String imagePath2;
    private static String imagePath3;
    private static String imagePath4;
    private static String imagePath5;
    /**
     * File the camera app is told to write to. launchCamera sets it, the request-100 and
     * request-300 results decode it, and onSaveInstanceState stores it under "imageUrl".
     */
    private static String capturedImagePath;
    /**
     * Static, so the callback from the most recent two-argument construction serves every
     * instance. handleSubmitResponse calls it after a successful submit.
     */
    private static SaveCallback saveCallback;
    private static EditText dateTimeField;
    public static String vehicle;
    public static boolean unusedFlag;
    /**
     * Dirty flag for the form. The text watcher, user spinner picks and every activity result set
     * it. Loading and saving clear it.
     */
    public static boolean hasChanges;
    public static Spinner vehicleSpinner;
    /**
     * True when the vehicle spinner shows an entry without "Choose" in its text. onClick lets the
     * five photo slots open the camera flow only while it is true.
     */
    public static boolean vehicleChosen;
    /**
     * Zero-padded date written by onDateSet. onTimeSet puts it in front of the picked time.
     */
    public static String selectedDate;
    /**
     * Only afterTextChanged acts, and it just raises hasChanges. onResume attaches the watcher to
     * the address, description and date-time fields.
     */
    public TextWatcher changeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            hasChanges = true;
        }
    };
    /**
     * Preferences file that records whether the camera permission was already requested once (key
     * "camera_perission").
     */
    private SharedPreferences cameraPrefs;
    /**
     * Same record for the fine-location permission (key "location_perission").
     */
    private SharedPreferences locationPrefs;
    private Button saveButton;
    private List<String> weatherOptions;
    private List<String> vehicleOptions;
    private Button mapButton;
    private Button photoButton;
    private Button calendarButton;
    /**
     * Paths read from the stored collision row during a load. onCreateView clears the list after
     * loading.
     */
    private ArrayList<String> imagePaths;
    /**
     * Captured photo paths by slot position (index 0 is slot 1). onSaveInstanceState saves the
     * list, and ImageDisplayTask replaces entries in it.
     */
    private ArrayList<String> imagePathList;
    /**
     * Parallel to the vehicle spinner entries. Index i + 1 holds the _id of the vehicle at spinner
     * position i + 1, and index 0 stays empty for the prompt entry.
     */
    private String[] vehicleIds;
    private ArrayAdapter<String> vehicleAdapter;
    private Bitmap pendingBitmap;
    private String pendingPath;
    /**
     * View id of a photo slot. The request-200 result and ImageDisplayTask match it against
     * R.id.image1 to R.id.image5 to choose which slot receives an image.
     */
    private int selectedImageId;
    /**
     * Set to this fragment in onCreateView and passed along by checkAndSubmit, so the submit reply
     * comes back to onResponse.
     */
    private WebServiceTask.ResponseListener submitListener;
    /**
     * For Date Picker
     */
    private int pickedYear, pickedMonth, pickedDay;
    /**
     * Listener for the platform DatePickerDialog, separate from the library picker used by
     * showDatePicker. It writes year/month+1/day without padding, so day 5 of month index 2 gives
     * "<year>/3/5".
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            pickedYear = year;
            pickedMonth = month;
            pickedDay = day;
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                dateTimeField.setText(pickedYear + "/" + (pickedMonth + 1) + "/" + pickedDay + "");
                // The parsed Date is not kept. The call only sends text that does not match
                // yyyy/MM/dd to the debug log through the catch below.
                sdf.parse(dateTimeField.getText().toString());
            } catch (ParseException ex) {
                Log.d(AccidentInfo.class.getSimpleName(), ex.getMessage());
            }
        }
    };
    private View rootView;
    private CrashHandler exceptionHandler;
    private String screenTitle;

    /**
     * Set Callback for save button, Pass Activity and Callback
     *
     * @param activity Activity
     * @param callback Callback
     */
    public AccidentInfo(Activity activity, SaveCallback callback) {
        // The callback goes into a static field, so it replaces any callback set by an earlier
        // instance.
        saveCallback = callback;
    }

    /**
     * Leaves the static saveCallback untouched, so a callback set by an earlier two-argument
     * construction stays in effect.
     */
    public AccidentInfo() {
    }

    /**
     * Validates the vehicle spinner and saves and submits
     * the collision info when a vehicle is chosen.
     */
    private void checkAndSubmit() {
        // The flag is cleared before validation, so a save rejected for a missing vehicle or
        // missing network still clears it.
        hasChanges = false;
        String vehicleName;
        vehicleName = vehicleSpinner.getSelectedItem().toString();
        vehicle = vehicleName;
        // Any entry whose text contains "Choose" counts as no vehicle. This covers the "Choose
        // One" value the loaders assign when the stored vehicle is null, empty or the text "null".
        boolean isVehicleNameValid = !vehicleName.contains("Choose");
        if (isVehicleNameValid) {
            // The network check comes before saveAndSubmit, so when offline nothing is written to
            // the local database either; the form stays only in the views.
            if (DealershipApplication.isNetworkAvailable(appContext)) {
                saveAndSubmit(submitListener);
            } else {
                new CustomToast(appContext, getResources().getString(R.string.no_internet));
            }
        } else {
            new CustomToast(appContext, "Select Vehicle ");
        }
    }

    private void showGpsDisabledDialog() {
        // Built as not cancelable, so back-press cannot close it; only the two buttons can. After
        // returning from the location settings nothing reopens the map, and the user must tap the
        // map button again.
        final AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        builder.setTitle(getResources().getString(R.string.gps_disabled)).setMessage(getResources().getString(R.string.gps_alert)).setCancelable(false).setPositiveButton("Enable GPS", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
        // The message TextView can only be found after show(), because the dialog creates its
        // views then. It is looked up here only to center the text.
        TextView messageText = (TextView) alert.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
    }

    /**
     * Limit-Check For Image Count
     */
    private void checkImageLimit() {
        // Counts 0 to 4 open the photo chooser, so at most five photos are added this way. At 5,
        // for example after five captures, only the toast appears.
        if (imageCount <= 4) {
            showPhotoOptions();
        } else {
            new CustomToast(appContext, "Already five images were loaded");
        }
    }

    /**
     * This method is used to reset the font scale back to 100%
     *
     * @param c Configuration
     */
    private void resetFontScale(Configuration c) {
        // Forcing fontScale to 1 and scaledDensity to density makes sp sizes equal dp sizes. For
        // example, density 2.0 gives scaledDensity 2.0 whatever the system font size is.
        // updateConfiguration then applies this to the activity's base resources.
        c.fontScale = 1;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = c.fontScale * metrics.density;
        getActivity().getBaseContext().getResources().updateConfiguration(c, metrics);
    }

    /**
     * This method is used to show the Date Picker dialogue box
     * to pick up the date and time.
     */
    private void showDatePicker() {
        // The current date is both the initial selection and the maximum, so no future date can be
        // chosen. The picked date continues in onDateSet, which opens the time picker.
        Calendar cal = Calendar.getInstance();
        com.wdullaer.materialdatetimepicker.date.DatePickerDialog dpd = com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dpd.setMaxDate(cal);
        dpd.show(getActivity().getFragmentManager(), "Datepickerdialog");
    }

    /**
     * Check Camera Permission at Runtime
     */
    private void checkCameraPermission() {
        // Flow: when granted, go straight to the image limit check. When the system offers a
        // rationale, request again. Otherwise the first refusal is handled by requesting and
        // recording the request, and any later one by sending the user to app settings.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                // No photo dialog follows the request. onRequestPermissionsResult only reports a
                // denial, so after granting, the user taps a slot again.
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, cameraRequestCode);
            } else {
                // A true value means a request was already made once without a rationale being
                // offered, which the code treats as a lasting denial.
                if (cameraPrefs.getBoolean("camera_perission", false)) {
                    openAppSettings();
                    Toast.makeText(getActivity(), "Please enable the camera permission manually!!!", Toast.LENGTH_LONG).show();
                } else {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.CAMERA}, cameraRequestCode);
                    SharedPreferences.Editor editor = cameraPrefs.edit();
                    editor.putBoolean("camera_perission", true);
                    editor.apply();
                }
            }
        } else {
            checkImageLimit();
        }
    }

    /**
     * This method is used to get the fields values
     * from database and assign them to respective
     * UI controls.
     */
    private void loadCollisionFields() {
        try {
            // Uses the next row of collisionCursor, so the cursor must be freshly queried and
            // still before its first row. With no row, the else branch resets the form to empty
            // values.
            if (collisionCursor.moveToNext()) {

                addressField.setText(collisionCursor.getString(collisionCursor
                        .getColumnIndex("collision_address")));
                collisionCursor.getString(collisionCursor
                        .getColumnIndex("collision_address"));
                descriptionField.setText(collisionCursor.getString(collisionCursor
                        .getColumnIndex("collision_description")));
                collisionCursor.getString(collisionCursor
                        .getColumnIndex("collision_description"));
                vehicle = collisionCursor.getString(collisionCursor
                        .getColumnIndex("collision_vehicle"));
                // Null, empty and the literal text "null" all become "Choose One" with the prompt
                // selected. A real vehicle name leaves the spinner alone here; the matching loop
                // at the end of onCreateView selects it later.
                if (vehicle == null) {
                    vehicle = "Choose One";
                    vehicleSpinner.setSelection(0);
                } else if ((TextUtils.isEmpty(vehicle)) || (vehicle.equalsIgnoreCase("null"))) {
                    vehicle = "Choose One";
                    vehicleSpinner.setSelection(0);
                }
                weather = collisionCursor.getString(collisionCursor
                        .getColumnIndex("collision_weather"));
                // A null weather falls back to "Clear". The comparisons ignore case, and indexes 1
                // to 4 follow the order of weatherOptions built in onCreateView (Clear, Sunny,
                // Rain, Fog, Snow); anything else selects index 0.
                if (weather == null) {
                    weather = "Clear";
                }
                if (weather.equalsIgnoreCase("Sunny")) {
                    weatherSpinner.setSelection(1);
                } else if (weather.equalsIgnoreCase("Rain")) {
                    weatherSpinner.setSelection(2);
                } else if (weather.equalsIgnoreCase("Fog")) {
                    weatherSpinner.setSelection(3);
                } else if (weather.equalsIgnoreCase("Snow")) {
                    weatherSpinner.setSelection(4);
                } else {
                    weatherSpinner.setSelection(0);
                }
                dateTimeField.setText(collisionCursor.getString(collisionCursor
                        .getColumnIndex("collision_date_time")));
                collisionCursor.getString(collisionCursor
                        .getColumnIndex("collision_date_time"));

            } else {

                addressField.setText("");
                descriptionField.setText("");
                vehicle = "Choose One";
                vehicleSpinner.setSelection(0);

                weather = "Clear";
                // With weather set to "Clear", every test in this chain fails and it ends by
                // selecting index 0.
                if ("Clear".equalsIgnoreCase("Sunny")) {
                    weatherSpinner.setSelection(1);
                } else if (weather.equalsIgnoreCase("Rain")) {
                    weatherSpinner.setSelection(2);
                } else if (weather.equalsIgnoreCase("Fog")) {
                    weatherSpinner.setSelection(3);
                } else if (weather.equalsIgnoreCase("Snow")) {
                    weatherSpinner.setSelection(4);
                } else {
                    weatherSpinner.setSelection(0);
                }
                dateTimeField.setText("");
            }
        } catch (Exception e) {
            // Any exception, such as a read from a column the row lacks, is only printed. Fields
            // set before the failure keep their new values.
            e.printStackTrace();
        }
    }

    /**
     * This method is used to check the location access permission of the user at Runtime.
     */
    private void checkLocationPermission() {
        // Same three-way flow as checkCameraPermission, with request code 105 and the
        // "location_perission" flag. onRequestPermissionsResult handles only the camera code, so a
        // grant here leads nowhere until the map button is tapped again.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 105);
            } else {
                if (locationPrefs.getBoolean("location_perission", false)) {
                    openAppSettings();
                    Toast.makeText(getActivity(), "Please enable the location permission manually!!!", Toast.LENGTH_LONG).show();
                } else {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 105);
                    SharedPreferences.Editor editor = locationPrefs.edit();
                    editor.putBoolean("location_perission", true);
                    editor.apply();
                }
            }
        } else {
            openMapScreen();
        }
    }

    /**
     * If permission is granted, this method checks for the location providers' availability.
     * If location is available it will open Map Screen
     * If google play is not available, It will give an alert to the user.
     */
    private void openMapScreen() {
        try {
            // The map screen opens only when both DealershipApplication availability checks pass
            // and the GPS provider is enabled. The address comes back in onActivityResult under
            // request code 1.
            final LocationManager manager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
            boolean isGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (DealershipApplication.isPlayServicesAvailable(appContext) && DealershipApplication.hasGooglePlayServices(appContext)) {
                if (isGPS) {
                    Intent mapIntent = new Intent(appContext, MapScreen.class);
                    startActivityForResult(mapIntent, 1);
                } else {
                    showGpsDisabledDialog();
                }
            } else {
                new DialogHelper().showDialog(appContext, getResources().
                        getString(R.string.google_play_error), getResources().
                        getString(R.string.google_play_error_two));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method is used to get the path from URI
     *
     * @param contentUri Uri
     * @return Image Path
     */
    public String getPathFromUri(final Uri contentUri) {
        final String[] projection = new String[]{MediaStore.Images.Media.DATA};
        // Returns null when the resolver gives no cursor. Otherwise it returns the DATA column of
        // the first row, which is the file path of the picked image.
        final Cursor cursor = appContext.getContentResolver().query(contentUri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        final int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(columnIndex);
    }

    /**
     * This method is used to call and execute the Asyntask of Imageview.
     *
     * @param image Bitmap
     * @param path  String
     */
    public void showPendingImage(Bitmap image, String path) {
        // The two values go through fields, not through execute(), and ImageDisplayTask reads them
        // back. A second call before the task's onPostExecute overwrites them.
        pendingBitmap = image;
        pendingPath = path;
        new ImageDisplayTask().execute();
    }

    /**
     * Submits Collision Info To Webservice
     *
     * @param listener Callback
     */
    public void submitCollision(WebServiceTask.ResponseListener listener) {
        try {
            // Request keys are filled in order, and a JSONException stops filling at the failing
            // key. The request is still sent below with whatever keys were set.
            requestJson.put("webservice", "submitCollisionInfo");
            requestJson.put("userId", userId);
            // CollisionID is sent only when saveAndSubmit found a stored server id. A first report
            // (-1) goes without one, and the reply's CollisionID is then stored.
            if (collisionId != -1) {
                requestJson.put("CollisionID", collisionId);
            }
            requestJson.put("CollisionNo", "1");
            requestJson.put("CollisionDateTime", dateTimeField.getText().toString());
            requestJson.put("CollisionAddress", addressField.getText().toString());

            // These keys already exist from saveAndSubmit. They are re-read from the views, and
            // the bundle later goes to updateCollisionId.
            pendingValues.putString("userId", userId);
            pendingValues.putString("collision_date_time", dateTimeField.getText().toString());
            pendingValues.putString("collision_address", addressField.getText().toString());
            pendingValues.putString("collision_description", descriptionField.getText().toString());

            //Splitting the selected value for vehicle make and model
            String vehicleInfo = vehicle;
            // Spinner entries have the form "make - model", so "MakeA - ModelB" sends "MakeA".
            // Text without the separator is sent whole.
            String[] split = vehicleInfo.split(" - ");
            requestJson.put("CollisionVehicle", split[0]);
            requestJson.put("CollisionWeather", weather);
            // The six picture fields always go out empty. The image paths are kept only in the
            // local row written by saveAndSubmit.
            requestJson.put("CollisionPic0", "");
            requestJson.put("CollisionPic1", "");
            requestJson.put("CollisionPic2", "");
            requestJson.put("CollisionPic3", "");
            requestJson.put("CollisionPic4", "");
            requestJson.put("CollisionPic5", "");
            requestJson.put("CollisionDescription", descriptionField.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sits outside the try so the request goes out even after a JSONException. The listener
        // receives the reply in onResponse.
        new WebServiceTask(appContext, listener).execute(requestJson.toString());
    }

    /**
     * This method is callback of Datepickerdialog box to set the date.
     */
    @Override
    public void onDateSet(com.wdullaer.materialdatetimepicker.date.DatePickerDialog datepickerdialog, int year, int month, int day) {
        String date = year + "/" + (month + 1) + "/" + day;
        // %02d pads month and day, so month index 0 and day 7 give "<year>/01/07". A four-digit
        // year is left as is.
        selectedDate = String.format("%02d/%02d/%02d", year, month + 1, day);
        // The field holds only the date until a time is picked. Closing the time picker without a
        // choice leaves it that way.
        dateTimeField.setText(selectedDate);
        Calendar now = Calendar.getInstance();
        // A 24-hour time picker starting at the current time. Its result arrives in onTimeSet on
        // this fragment.
        com.wdullaer.materialdatetimepicker.time.TimePickerDialog tpd = com.wdullaer.materialdatetimepicker.time.TimePickerDialog.newInstance(
                this,
                now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE),
                true
        );
        tpd.show(getActivity().getFragmentManager(), "TIME PICKER");
    }

    /**
     * This method is callback of Timepickerdialog to set the time.
     */
    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
        // The seconds part is always written as 20 and the picked second is ignored, so 9:05 gives
        // "09:05:20".
        String value = String.format("%02d:%02d:%02d", hourOfDay, minute, 20);
        // The result has the same yyyy/MM/dd HH:mm:ss shape as the text onCreateView puts in the
        // field at start.
        dateTimeField.setText(selectedDate + " " + value);
    }

    /**
     * This method is used to handle the response of the webservice
     *
     * @param result JSON
     */
    public void handleSubmitResponse(String result) {
        try {
            // Both "resultCode" and "CollisionID" must be present, or getString throws
            // JSONException. Values that are not integers throw NumberFormatException, which this
            // catch does not cover.
            responseJson = new JSONObject(result);
            String data = responseJson.getString("resultCode");
            int resultCode = Integer.parseInt(data);
            int id = Integer.parseInt(responseJson.getString("CollisionID"));
            // Any nonzero code removes the local row keyed -1, which is the row of a report that
            // never got a server id. No toast is shown and the callback is not called.
            if (resultCode != 0) {
                collisionStore.removeCollision(database, -1);
            } else {
                prefs = appContext.getSharedPreferences("com.dealership", Context.MODE_PRIVATE);
                prefsEditor = prefs.edit();

                // The id is committed and then read back, so savedId equals id here. That
                // value becomes the Id of the row saved under collisionId (-1 for a new report).
                prefsEditor.putInt("collision_id", id);
                prefsEditor.commit();
                int savedId = prefs.getInt("collision_id", 0);
                pendingValues.putInt("Id", savedId);
                // Only exactly one rewritten row counts as success: the server's userId is stored
                // and a success toast shown. With any other count the stored user_id is set to
                // null.
                long updatedRows = collisionStore.updateCollisionId(database, collisionId, pendingValues);
                if (updatedRows == 1) {
                    prefsEditor.putString("user_id", responseJson.getString("userId"));
                    prefsEditor.commit();
                    {
                        new CustomToast(appContext, getResources().getString(R.string.saved_success));
                    }
                } else {
                    prefsEditor.putString("user_id", null);
                    prefsEditor.commit();

                }
                // The flag is cleared and the callback runs for every zero result code, whatever
                // the row count was.
                hasChanges = false;
                saveCallback.onAccidentInfoSaved();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * This method is to call and execute the Asynctask for Imageloading
     *
     * @param path  String
     * @param index int
     */
    public void loadImage(String path, int index) {
        // The slot index goes as a string because the task takes String parameters. ImageLoadTask
        // parses it back, and only 1 to 5 reach a slot.
        new ImageLoadTask().execute(path, "" + index);
    }

    /**
     * This method is used to show the dialog box to choose
     * the image either from gallery or camera.
     */
    public void showPhotoOptions() {
        // The clicked option is found by comparing its text with the same string resources. "Take
        // photo" leads to launchCamera (request 100), and the gallery pick returns under request
        // 0.
        final CharSequence[] options = {
                getResources().getString(R.string.take_photo), getResources().getString(R.string.choose_library), getResources().getString(R.string.cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle("Add Photo!");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int item) {
                if (options[item].equals(getResources().getString(R.string.take_photo))) {
                    launchCamera();
                } else if (options[item].equals(getResources().getString(R.string.choose_library))) {
                    final Intent intent;
                    // From Marshmallow on, reading storage needs a runtime grant. Without one the
                    // handler returns before any picker opens.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                                == PackageManager.PERMISSION_GRANTED) {
                            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        } else {
                            String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
                            // Unlike the camera flow, no first-request flag is kept. A denial
                            // without a rationale goes straight to app settings.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                                // Asks for both storage permissions with request code 1.
                                // onRequestPermissionsResult does not handle that code, so the
                                // user must choose the gallery again after granting.
                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        1);
                            } else {
                                openAppSettings();
                                Toast.makeText(getActivity(), "Please provide gallery access permission Manually!", Toast.LENGTH_SHORT).show();
                            }
                            return;
                        }
                    } else {
                        intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    }
                    startActivityForResult(Intent.createChooser(intent, "Select photo"), 0);
                } else if (options[item].equals(getResources().getString(R.string.cancel))) {
                    Log.i("dismiss for cancel", "");
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Stores the collision info locally, then submits it to the webservice.
     *
     * @param listener submit callback
     */
    public void saveAndSubmit(WebServiceTask.ResponseListener listener) {
        // Each save starts from a new Bundle and a new JSON object, reopens the database handles
        // and re-reads the user id. Both spinner values are taken as displayed, and the five image
        // paths come from DealershipApplication's getters.
        pendingValues = new Bundle();
        requestJson = new JSONObject();
        database = DealershipApplication.getDatabase(appContext);
        collisionStore = DealershipApplication.getDbHelper(appContext);
        prefs = appContext.getSharedPreferences("com.dealership", Context.MODE_PRIVATE);
        userId = prefs.getString("user_id", "");
        vehicle = vehicleSpinner.getSelectedItem().toString();
        weather = weatherSpinner.getSelectedItem().toString();
        pendingValues.putString("userId", userId);
        pendingValues.putString("collision_date_time", dateTimeField.getText().toString());
        pendingValues.putString("collision_address", addressField.getText().toString());
        pendingValues.putString("collision_description", descriptionField.getText().toString());
        pendingValues.putString("collision_vehicle", vehicle);
        pendingValues.putString("collision_weather", weather);
        pendingValues.putString("collision_image1", DealershipApplication.getCollisionImage1());
        pendingValues.putString("collision_image2", DealershipApplication.getCollisionImage2());
        pendingValues.putString("collision_image3", DealershipApplication.getCollisionImage3());
        pendingValues.putString("collision_image4", DealershipApplication.getCollisionImage4());
        pendingValues.putString("collision_image5", DealershipApplication.getCollisionImage5());


        // A missing preference gives -1, a report with no server id yet. The value is kept in
        // collisionId so submitCollision can decide whether to send CollisionID.
        collisionId = prefs.getInt("collision_id", -1);
        if (collisionId == -1) {
            pendingValues.putInt("Id", -1);
        } else {
            pendingValues.putInt("Id", collisionId);
        }
        // When a row exists for this id it is updated, and "collision_value" is set to "inserted"
        // only when that column is still null. Otherwise a new row is inserted with that value.
        // The submit always follows the local write.
        collisionCursor = collisionStore.getCollision(database, collisionId);
        if (collisionCursor.moveToNext()) {
            if (collisionCursor.
                    getString(collisionCursor.getColumnIndex("collision_value")) == null) {
                pendingValues.putString("collision_value", "inserted");
            }
            collisionStore.updateCollision(database, pendingValues, false);
        } else {
            pendingValues.putString("collision_value", "inserted");
            collisionStore.insertCollision(database, pendingValues, false);
        }
        submitCollision(listener);
    }

    @Override
    public void onResponse(String result) {
        // The WebServiceTask reply passes on unchanged to the response handler.
        handleSubmitResponse(result);
    }

    /**
     * This method is used to find the current file paths of the images and
     * load them into the list.
     */
    void loadImagesFromCursor() {
        try {
            // Reads the row loadCollisionFields has just moved to. If that found no row, the first
            // getString throws and everything below is skipped.
            imagePath1 = collisionCursor.getString(collisionCursor
                    .getColumnIndex("collision_image1"));
            DealershipApplication.setCollisionImage1(imagePath1);
            imagePath2 = collisionCursor.getString(collisionCursor
                    .getColumnIndex("collision_image2"));
            DealershipApplication.setCollisionImage2(imagePath2);
            imagePath3 = collisionCursor.getString(collisionCursor
                    .getColumnIndex("collision_image3"));
            DealershipApplication.setCollisionImage3(imagePath3);
            imagePath4 = collisionCursor.getString(collisionCursor
                    .getColumnIndex("collision_image4"));
            DealershipApplication.setCollisionImage4(imagePath4);
            imagePath5 = collisionCursor.getString(collisionCursor.
                    getColumnIndex("collision_image5"));
            DealershipApplication.setCollisionImage5(imagePath5);
            // Null paths are left out of the list. Empty strings go in but are skipped by the loop
            // below, so the slot number only counts real paths.
            if (imagePath1 != null) {
                imagePaths.add(imagePath1);
            }
            if (imagePath2 != null) {
                imagePaths.add(imagePath2);
            }
            if (imagePath3 != null) {
                imagePaths.add(imagePath3);
            }
            if (imagePath4 != null) {
                imagePaths.add(imagePath4);
            }
            if (imagePath5 != null) {
                imagePaths.add(imagePath5);
            }
            // Slots are packed by imageCount. For example, an empty image1 and "/a.png" in image2
            // put that file in slot 1.
            for (int i = 0; i < imagePaths.size(); i++) {
                if (!imagePaths.get(i).equals("")) {
                    imageCount++;

                    loadImage(this.imagePaths.get(i), imageCount);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method is used to load the vehicle details from
     * collision vehecle database.
     */
    public void loadVehicles() {
        // Replaces collisionCursor with the vehicle query. From here on the cursor no longer
        // points at the collision row.
        collisionCursor = collisionStore.getVehicles(database);

        int vehicleCount = collisionCursor.getCount();
        int i;
        // Sized one larger than the row count so index 0 lines up with the prompt entry. For
        // example, three vehicles give four slots, with ids at indexes 1 to 3.
        vehicleIds = new String[1 + vehicleCount];
        // vehicleOptions is appended to, not cleared, so this expects the empty list created in
        // onCreateView.
        vehicleOptions.add(getResources().getString(R.string.select_vehicle));
        for (i = 0; i < collisionCursor.getCount(); i++) {
            if (collisionCursor.moveToNext()) {
                // Each entry is "make - model". submitCollision splits on the same " - " to send
                // only the make.
                vehicleOptions.add(collisionCursor.getString(collisionCursor.
                        getColumnIndex("make"))
                        + " - " +
                        collisionCursor.getString(collisionCursor.getColumnIndex("model")));
                vehicleIds[(i + 1)] = (collisionCursor.getLong(collisionCursor.getColumnIndex("_id")) + "");
            }
        }
        vehicleAdapter = new ArrayAdapter<>(appContext,
                android.R.layout.simple_spinner_item, vehicleOptions);
        vehicleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vehicleSpinner.setAdapter(vehicleAdapter);
    }

    /**
     * This method is used to load the collision local data to the
     * respective UI Component.
     */
    public void loadCollisionData() {

        // Reloads the form from the row for the stored collision id, which defaults to 0 here. It
        // shows stored images through ImageLoadTask, and with no row it resets all fields and slot
        // backgrounds.
        hasChanges = false;
        imageView1.setImageBitmap(null);

        imageView2.setImageBitmap(null);

        imageView4.setImageBitmap(null);

        imageView5.setImageBitmap(null);

        imageCount = 0;
        prefs = appContext.getSharedPreferences("com.dealership", Context.MODE_PRIVATE);
        collisionId = prefs.getInt("collision_id", 0);
        prefs.getString("collision_vehicle", "");
        collisionCursor = collisionStore.getCollision(database, collisionId);
        imagePath1 = "";
        imagePath2 = "";
        imagePath3 = "";
        imagePath4 = "";
        imagePath5 = "";

        if (collisionCursor.moveToNext()) {
            imageView1.setImageBitmap(null);

            imageView2.setImageBitmap(null);

            imageView4.setImageBitmap(null);

            imageView5.setImageBitmap(null);

            imageView1.setBackgroundResource(R.drawable.car_img);
            imageView2.setBackgroundResource(R.drawable.car_img);
            imageView4.setBackgroundResource(R.drawable.car_img);
            imageView5.setBackgroundResource(R.drawable.car_img);

            vehicle = (collisionCursor.
                    getString(collisionCursor.getColumnIndex("collision_vehicle")));
            if ((vehicle == null) || (TextUtils.isEmpty(vehicle)) || (vehicle.equalsIgnoreCase("null"))) {
                vehicle = "Choose One";
                vehicleSpinner.setSelection(0);
            }
            addressField.setText(collisionCursor.getString(collisionCursor.
                    getColumnIndex("collision_address")));
            collisionCursor.getString(collisionCursor.
                    getColumnIndex("collision_address"));
            descriptionField.setText("" + collisionCursor.getString(collisionCursor.
                    getColumnIndex("collision_description")));
            collisionCursor.getString(collisionCursor.
                    getColumnIndex("collision_description"));
            dateTimeField.setText("" + collisionCursor.
                    getString(collisionCursor.getColumnIndex("collision_date_time")));
            collisionCursor.getString(collisionCursor.getColumnIndex("collision_date_time"));
            // The stored weather is kept as the spinner's tag. The selection itself is not changed
            // here.
            weatherSpinner.setTag("" + collisionCursor.getString(collisionCursor
                    .getColumnIndex("collision_weather")));
            imagePaths = new ArrayList<>();
            imagePath1 = (collisionCursor.getString(collisionCursor.
                    getColumnIndex("collision_image1")));
            imagePath2 = (collisionCursor.getString(collisionCursor.getColumnIndex("collision_image2")));
            imagePath3 = (collisionCursor.getString(collisionCursor.getColumnIndex("collision_image3")));
            imagePath4 = (collisionCursor.getString(collisionCursor.getColumnIndex("collision_image4")));
            imagePath5 = (collisionCursor.getString(collisionCursor.getColumnIndex("collision_image5")));
            DealershipApplication.setCollisionImage1(imagePath1);
            DealershipApplication.setCollisionImage2(imagePath2);
            DealershipApplication.setCollisionImage3(imagePath3);
            DealershipApplication.setCollisionImage4(imagePath4);
            DealershipApplication.setCollisionImage5(imagePath5);
            if (imagePath1 != null) {
                imagePaths.add(imagePath1);
            }
            if (imagePath2 != null) {
                imagePaths.add(imagePath2);
            }
            if (imagePath3 != null) {
                imagePaths.add(imagePath3);
            }
            if (imagePath4 != null) {
                imagePaths.add(imagePath4);
            }
            if (imagePath5 != null) {
                imagePaths.add(imagePath5);
            }
            // Null paths never enter the list, but empty ones keep their position. An empty image1
            // with "/b.png" in image2 therefore fills slot 2, while a null image1 would put
            // "/b.png" in slot 1.
            for (int i = 0; i < imagePaths.size(); i++) {
                if ((imagePaths.get(i) != null) && (!imagePaths.get(i).equals("")) && (imagePaths.get(i) != null)) {
                    // image slots are numbered from 1
                    loadImage(this.imagePaths.get(i), i + 1);
                }
            }
        } else {
            dateTimeField.setText("");
            addressField.setText("");
            descriptionField.setText("");
            weatherSpinner.setSelection(0);
            vehicleSpinner.setSelection(0);
            vehicle = "Choose One";
            imagePath1 = "";
            imagePath2 = "";
            imagePath3 = "";
            imagePath4 = "";
            imagePath5 = "";
            imageView1.setImageBitmap(null);

            imageView2.setImageBitmap(null);

            imageView4.setImageBitmap(null);

            imageView5.setImageBitmap(null);

            imageView1.setBackgroundResource(R.drawable.car_img);
            imageView2.setBackgroundResource(R.drawable.car_img);

            imageView4.setBackgroundResource(R.drawable.car_img);
            imageView5.setBackgroundResource(R.drawable.car_img);
        }
    }

    /**
     * This method is used to launch the inbuilt camera app and capture a image.
     */
    public void launchCamera() {
        // Builds a file under a folder named after the app in external storage, makes the folder
        // if missing (one level only) and hands the file's URI to the camera. The result returns
        // as request 100.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(Environment.getExternalStorageDirectory() + "/" + getResources().
                getString(R.string.app_name));
        if (!file.exists()) {
            file.mkdir();
        }
        Calendar calendar = Calendar.getInstance();
        // MONTH is zero-based (hence + 1) and HOUR is the 12-hour field. Day 5 of month index 2 at
        // 4:07:09 gives "5-3-<year> 4-7-9". Nothing is zero-padded and there is no AM/PM marker.
        String dateStamp = calendar.get(Calendar.DAY_OF_MONTH) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.YEAR) + " " +
                calendar.get(Calendar.HOUR) + "-" + calendar.get(Calendar.MINUTE) + "-" + calendar.get(Calendar.SECOND);
        // The storage prefix is part of the format string, and "%s" is its only specifier. It
        // receives the "ACCIDENT_INFO(<stamp>)" name, so the file ends in ".png".
        capturedImagePath = String.format(Environment.getExternalStorageDirectory() + "/" + getResources()
                        .getString(R.string.app_name) + "/%s.png",
                ("ACCIDENT_INFO(" + dateStamp + ")"));
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(capturedImagePath)));
        startActivityForResult(cameraIntent, 100);
    }

    /**
     * On the activity result, based on the request code
     * the image or the location address value holds to its
     * corresponding views.
     *
     * @param requestCode int
     * @param resultCode  int
     * @param data        Intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Set before the request code is checked, so even a canceled result marks the form as
        // changed. Codes: 1 map, 0 gallery, 200 replace a chosen slot, 100 camera, 300 show
        // through ImageDisplayTask.
        hasChanges = true;
        if (requestCode == 1) {
            if (resultCode == getActivity().RESULT_OK) {
                // The map screen returns the chosen address as the "address" extra, which replaces
                // the address text.
                String result = data.getStringExtra("address");
                addressField.setText("");
                addressField.setText(result);
            }
        }
        // The map branch above is handled before this check, so every branch below needs an OK
        // result.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == 0) {
            try {
                // After the toast the code continues. With null data the getData call throws, and
                // the generic catch below prints it.
                if (data == null) {
                    Toast.makeText(appContext,
                            getResources().getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
                }
                String imagePath = getPathFromUri(data.getData());
                if (imagePath != null) {
                    File filePath = new File(imagePath.toString());
                    imagePath = filePath.getAbsolutePath();
                    // A gallery pick fills the next slot. With two images shown (imageCount 2), it
                    // lands in slot 3 through ImageLoadTask.
                    imageCount++;
                    loadImage(imagePath, imageCount);
                } else {
                    new CustomToast(appContext,
                            appContext.getResources().getString(R.string.error_image));
                }
            } catch (OutOfMemoryError e) {
                new CustomToast(appContext, getResources().getString(R.string.out_of_memory));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 200) {
            try {
                final Uri uri;
                // Replaces the image in the slot named by selectedImageId. A path that does not
                // start with "content" is decoded as a file.
                String imagePath = getPathFromUri(data.getData());
                if (imagePath != null) {
                    imagePath = imagePath.toString();
                    uri = Uri.parse(imagePath);
                } else {
                    new CustomToast(appContext,
                            appContext.getResources().getString(R.string.error_image));
                    return;
                }
                Bitmap bitmap = null;
                File file = new File(imagePath);
                imagePath = file.getAbsolutePath();
                if (uri.toString().startsWith("content")) {
                    bitmap = DealershipApplication.decodeUriBitmap(file, uri, appContext);
                } else {
                    bitmap = DealershipApplication.decodeScaledBitmap(file, 2, 0);
                }
                // uri was always assigned above or the method returned, so this branch always
                // runs. A selectedImageId that matches no slot changes nothing.
                if (uri != null) {
                    hasChanges = true;
                    switch (selectedImageId) {
                        case R.id.image1:
                            imagePath1 = imagePath;
                            DealershipApplication.setCollisionImage1(imagePath1);
                            imageView1.setScaleType(ImageView.ScaleType.FIT_XY);
                            imageView1.setImageBitmap(bitmap);
                            break;
                        case R.id.image2:
                            imageView2.setScaleType(ImageView.ScaleType.FIT_XY);
                            imagePath2 = imagePath;
                            DealershipApplication.setCollisionImage2(imagePath2);
                            imageView2.setImageBitmap(bitmap);
                            break;
                        case R.id.image3:
                            imageView3.setScaleType(ImageView.ScaleType.FIT_XY);
                            imagePath3 = imagePath;
                            DealershipApplication.setCollisionImage3(imagePath3);
                            imageView3.setImageBitmap(bitmap);
                            break;
                        case R.id.image4:
                            imageView4.setScaleType(ImageView.ScaleType.FIT_XY);
                            imagePath4 = imagePath;
                            DealershipApplication.setCollisionImage4(imagePath4);
                            imageView4.setImageBitmap(bitmap);
                            break;
                        case R.id.image5:
                            imageView5.setScaleType(ImageView.ScaleType.FIT_XY);
                            imagePath5 = imagePath;
                            DealershipApplication.setCollisionImage5(imagePath5);
                            imageView5.setImageBitmap(bitmap);
                            break;
                    }
                }
            } catch (OutOfMemoryError e) {
                new CustomToast(appContext, getResources().getString(R.string.out_of_memory));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 100) {
            hasChanges = true;
            try {
                // The count goes up before the switch. A sixth capture reaches default, which
                // shows nothing but keeps the higher count.
                imageCount++;
                final Uri uri;
                uri = Uri.parse(capturedImagePath);
                Bitmap bitmap = null;
                File file = new File(capturedImagePath);
                if (uri.toString().startsWith("content")) {
                    bitmap = DealershipApplication.decodeUriBitmap(file, uri, appContext);
                } else {
                    bitmap = DealershipApplication.decodeScaledBitmap(file, 2, 0);
                }
                String absolutePath = file.getAbsolutePath();
                switch (imageCount) {
                    case 1:
                        imageView1.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView1.setImageBitmap(bitmap);
                        imagePath1 = absolutePath;
                        DealershipApplication.setCollisionImage1(imagePath1);
                        // add(index, ...) needs the list to hold at least that many entries
                        // already. Otherwise it throws IndexOutOfBoundsException, which the catch
                        // below prints after the slot image has been set.
                        imagePathList.add(0, imagePath1);
                        break;
                    case 2:
                        imageView2.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView2.setImageBitmap(bitmap);
                        imagePath2 = absolutePath;
                        DealershipApplication.setCollisionImage2(imagePath2);
                        imagePathList.add(1, imagePath2);
                        break;
                    case 3:
                        imagePath3 = absolutePath;
                        DealershipApplication.setCollisionImage3(imagePath3);
                        imageView3.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView3.setImageBitmap(bitmap);
                        imagePathList.add(2, imagePath3);
                        break;
                    case 4:
                        imagePath4 = absolutePath;
                        DealershipApplication.setCollisionImage4(imagePath4);
                        imageView4.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView4.setImageBitmap(bitmap);
                        imagePathList.add(3, imagePath4);
                        break;
                    case 5:
                        imagePath5 = absolutePath;
                        DealershipApplication.setCollisionImage5(imagePath5);
                        imageView5.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView5.setImageBitmap(bitmap);
                        imagePathList.add(4, imagePath5);
                        break;
                    default:
                        break;
                }
            } catch (OutOfMemoryError e) {
                new CustomToast(appContext,
                        getResources().getString(R.string.out_of_memory));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 300) {
            try {
                // Decodes the captured file and passes bitmap and path to showPendingImage, so
                // ImageDisplayTask puts them in the slot named by selectedImageId.
                final Uri imagePath = Uri.parse(capturedImagePath);
                Bitmap bitmap = null;
                File file = new File(capturedImagePath);
                if (imagePath.toString().startsWith("content")) {
                    bitmap = DealershipApplication.decodeUriBitmap(file, imagePath, appContext);
                } else {
                    bitmap = DealershipApplication.decodeScaledBitmap(file, 2, 0);
                }
                showPendingImage(bitmap, file.getAbsolutePath());
            } catch (OutOfMemoryError e) {
                new CustomToast(appContext,
                        getResources().getString(R.string.out_of_memory));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Map needs network and then the location permission. All five photo slots share one path:
        // a chosen vehicle, then the camera permission, then the photo limit. The slot tapped does
        // not decide where the photo goes; the count does.
        switch (v.getId()) {
            case R.id.mapview:
                if (DealershipApplication.isNetworkAvailable(appContext)) {
                    checkLocationPermission();
                } else {
                    new CustomToast(appContext, getResources().getString(R.string.no_internet));
                }
                break;
            case R.id.calendar_button:
                showDatePicker();
                break;
            case R.id.image5:
                if (vehicleChosen) {
                    checkCameraPermission();
                } else {
                    new CustomToast(appContext,
                            getResources().getString(R.string.select_vehicle_toast));
                }
                break;
            case R.id.image4:
                if (vehicleChosen) {
                    checkCameraPermission();
                } else {
                    new CustomToast(appContext,
                            getResources().getString(R.string.select_vehicle_toast));
                }
                break;
            case R.id.image3:
                if (vehicleChosen) {
                    checkCameraPermission();
                } else {
                    new CustomToast(appContext,
                            getResources().getString(R.string.select_vehicle_toast));
                }
                break;
            case R.id.image2:
                if (vehicleChosen) {
                    checkCameraPermission();
                } else {
                    new CustomToast(appContext,
                            getResources().getString(R.string.select_vehicle_toast));
                }
                break;
            case R.id.image1:
                if (vehicleChosen) {
                    checkCameraPermission();
                } else {
                    new CustomToast(appContext,
                            getResources().getString(R.string.select_vehicle_toast));
                }
                break;
            case R.id.colli_acci_SavCon:
                // The button event is logged before validation, so rejected saves are counted too.
                DealershipApplication.trackEvent("Accident Information Save Button Clicked",
                        getResources().getString(R.string.accident_screen_btn_clicked));
                checkAndSubmit();
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Order matters in this method: appContext is set before anything uses it, the weather
        // adapter exists before loadCollisionFields selects an index, and loadVehicles runs after
        // the stored vehicle is read so the loop at the end can select it.
        rootView = inflater.inflate(R.layout.accident_info, container, false);
        // The screen is locked to portrait while this fragment is created.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        screenTitle = getResources().getString(R.string.accident_screen_clicked);
        DealershipApplication.onScreenTracked(screenTitle);
        appContext = getActivity();
        submitListener = this;
        resetFontScale(getResources().getConfiguration());
        new DatePickerDialog(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK, dateSetListener, pickedYear, pickedDay, pickedMonth);
        cameraPrefs = getContext().getSharedPreferences("camera_perission_pref", Context.MODE_PRIVATE);
        locationPrefs = getContext().getSharedPreferences("location_perission_pref", Context.MODE_PRIVATE);
        exceptionHandler = new CrashHandler(appContext);
        // Installs CrashHandler as the process-wide default for uncaught exceptions on all
        // threads. This fragment's own uncaughtException method is not the one installed.
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
        dateTimeField = (EditText) rootView.findViewById(R.id.colli_date_time);
        addressField = (EditText) rootView.findViewById(R.id.colli_addr_txt);
        descriptionField = (EditText) rootView.findViewById(R.id.colli_description);
        saveButton = (Button) rootView.findViewById(R.id.colli_acci_SavCon);
        saveButton.setOnClickListener(this);
        weatherSpinner = (Spinner) rootView.findViewById(R.id.spinner);
        vehicleSpinner = (Spinner) rootView.findViewById(R.id.vehicle);
        photoButton = (Button) rootView.findViewById(R.id.photo);
        calendarButton = (Button) rootView.findViewById(R.id.calendar_button);
        calendarButton.setOnClickListener(this);
        imageView1 = (ImageView) rootView.findViewById(R.id.image1);
        imageView2 = (ImageView) rootView.findViewById(R.id.image2);
        imageView3 = (ImageView) rootView.findViewById(R.id.image3);
        imageView4 = (ImageView) rootView.findViewById(R.id.image4);
        imageView5 = (ImageView) rootView.findViewById(R.id.image5);
        imageView1.setOnClickListener(this);
        imageView2.setOnClickListener(this);
        imageView3.setOnClickListener(this);
        imageView4.setOnClickListener(this);
        imageView5.setOnClickListener(this);

        requestJson = new JSONObject();
        weatherOptions = new ArrayList<>();
        vehicleOptions = new ArrayList<>();
        pendingValues = new Bundle();
        hasChanges = false;
        imagePaths = new ArrayList<String>();
        imagePathList = new ArrayList<String>();
        imageCount = 0;
        vehicleTouched = false;
        vehicleChosen = false;
        addressField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // Without a key listener the keyboard cannot change the date-time text; only the pickers
        // set it.
        dateTimeField.setKeyListener(null);
        // The field starts at the current time in the same shape onTimeSet writes. A stored row's
        // value replaces it in loadCollisionFields.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date();
        dateTimeField.setText(dateFormat.format(date));
        descriptionField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        descriptionField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent
                    event) {
                // Hides the keyboard on Enter or the Done action. Returning false lets the default
                // handling run as well.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(descriptionField.getWindowToken(), 0);


                }
                return false;
            }
        });
        mapButton = (Button) rootView.findViewById(R.id.mapview);
        // This order fixes the spinner indexes that loadCollisionFields uses (Sunny 1, Rain 2, Fog
        // 3, Snow 4).
        weatherOptions.add("Clear");
        weatherOptions.add("Sunny");
        weatherOptions.add("Rain");
        weatherOptions.add("Fog");
        weatherOptions.add("Snow");
        vehicle = "Choose One";
        database = DealershipApplication.getDatabase(appContext);
        collisionStore = DealershipApplication.getDbHelper(appContext);
        prefs = appContext.getSharedPreferences("com.dealership", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        prefs.getString("collision_vehicle", "");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(appContext, android.R.layout.simple_spinner_item, weatherOptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        weatherSpinner.setAdapter(adapter);
        // Starts at the first option, "Clear", until a stored row or a selection changes it.
        weather = weatherOptions.get(0);

        prefs = appContext.getSharedPreferences("com.dealership", Context.MODE_PRIVATE);
        // A missing preference gives 0 here, so the row load is skipped only when -1 was stored
        // explicitly. vehicleIds is sized here but rebuilt later by loadVehicles.
        collisionId = prefs.getInt("collision_id", 0);
        if (collisionId != -1) {
            collisionCursor = collisionStore.getCollision(database, collisionId);
            loadCollisionFields();
            loadImagesFromCursor();
            vehicleIds = new String[1 + collisionCursor.getCount()];
        }
        // Clears the paths the load just read. The DealershipApplication copies stay, and each
        // ImageLoadTask sets its imagePathN again when it finishes.
        imagePaths.clear();
        imagePath1 = "";
        imagePath2 = "";
        imagePath3 = "";
        imagePath4 = "";
        imagePath5 = "";
        userId = prefs.getString("user_id", "");
        // A touched pick sets vehicle, marks the form changed and consumes the touch flag. A
        // programmatic selection clears hasChanges instead. In both cases vehicleChosen follows
        // whether the text contains "Choose".
        vehicleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String vehicleName = null;
                if (vehicleTouched) {
                    vehicleName = vehicleSpinner.getSelectedItem().toString();
                    vehicle = vehicleName;
                    if (vehicleName.contains("Choose")) {
                        vehicleChosen = false;
                    } else {
                        vehicleChosen = true;
                    }
                    hasChanges = true;
                    vehicleTouched = false;
                } else {
                    vehicleName = vehicleSpinner.getSelectedItem().toString();
                    hasChanges = false;
                    if (vehicleName.contains("Choose")) {
                        vehicleTouched = false;
                        vehicleChosen = false;
                    } else {
                        vehicleChosen = true;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        //Set the maps
        mapButton.setOnClickListener(this);

        //Sets the photo button onclick
        photoButton.setOnClickListener(this);

        // Returning false lets the spinner still open its dropdown after the touch flag is set.
        vehicleSpinner.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                vehicleTouched = true;
                return false;
            }
        });
        weatherSpinner.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                weatherTouched = true;
                return false;
            }
        });
        weatherTouched = false;
        weatherSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The weather value always follows the selection, but the form is marked changed
                // only once the spinner has been touched.
                weather = weatherOptions.get(position);
                if (weatherTouched) {
                    hasChanges = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                hasChanges = false;
            }
        });
        loadVehicles();

        // Every entry containing the stored vehicle text is tested, so the last match wins. For
        // example, "MakeA - ModelB" selects its own entry and sets vehicleChosen. "Choose One"
        // selects index 0 only when some entry contains that text.
        for (int i = 0; i < vehicleOptions.size(); i++) {
            String option = vehicleOptions.get(i);
            if ((vehicle != null) && (vehicle.length() != 0)) {
                if (option.contains(vehicle)) {
                    if (vehicle.contains("Choose")) {
                        vehicleSpinner.setSelection(0);
                        vehicleChosen = false;
                    } else {
                        vehicleSpinner.setSelection(i);
                        vehicleChosen = true;
                    }
                }
            } else {
                vehicleSpinner.setSelection(0);
            }
        }
        // Selects the last option that contains the weather text, so "Rain" selects index 2.
        for (int i = 0; i < weatherOptions.size(); i++) {
            String option = weatherOptions.get(i);
            if ((weather != null) && (weather.length() != 0)) {
                if (option.contains(weather)) {
                    weatherSpinner.setSelection(i);
                }
            }
        }
        // The fragment instance is kept across configuration changes, so its non-static fields
        // outlive the activity being recreated.
        setRetainInstance(true);
        // Cleared after all programmatic selections. Selection callbacks that arrive later run
        // with both touched flags false, so the vehicle listener sets the flag to false and the
        // weather listener leaves it alone.
        hasChanges = false;
        return rootView;
    }

    @Override
    public void onLowMemory() {
        // Requests garbage collection and shows a toast before the usual low-memory handling.
        System.gc();
        String message = "Low Memory .";
        Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
        super.onLowMemory();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the camera request code is handled, and only a denial gets a reply. A grant does
        // nothing further here.
        if (requestCode == cameraRequestCode) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getActivity(), "You did not allow camera usage :(",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reloads the stored collision fields when a refresh is pending
     * and watches the text fields for changes.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The refresh flag, keyed by the accident_info_title string, is cleared before reloading,
        // so one request causes one reload. Only the text fields and spinners are reloaded, not
        // the images.
        if (DealershipApplication.getBooleanValue(getResources().getString(R.string.accident_info_title))) {
            DealershipApplication.persistBoolean(getResources().getString(R.string.accident_info_title), false);
            collisionCursor = collisionStore.getCollision(database, collisionId);
            loadCollisionFields();
        }
        // The watchers are attached on each resume after the fields are loaded, so loading text
        // here does not mark the form as changed.
        addressField.addTextChangedListener(changeWatcher);
        descriptionField.addTextChangedListener(changeWatcher);
        dateTimeField.addTextChangedListener(changeWatcher);
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        // The captured path and slot list are saved first. The same bundle is then read back, and
        // each non-empty entry is reloaded into slot i + 1 through ImageLoadTask.
        outBundle.putString("imageUrl", capturedImagePath);
        outBundle.putStringArrayList("imagepath", imagePathList);
        if ((imagePathList.size() != 0) && (outBundle != null)) {
            capturedImagePath = outBundle.getString("imageUrl");
            for (int i = 0; i < imagePathList.size(); i++) {
                if (!imagePathList.get(i).equals("")) {
                    int value = i + 1;
                    loadImage(imagePathList.get(i), value);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the start to DealershipApplication after the fragment's own start handling.
        DealershipApplication.onAppStart();
    }

    /**
     * An empty body. Uncaught exceptions go to the CrashHandler installed in onCreateView.
     */
    @Override
    public void uncaughtException(final Thread th, final Throwable ex) {
    }

    /**
     * This is is to call a handler to display image to image view.
     */
    public class ImageDisplayTask extends AsyncTask<Bitmap, Bitmap, Bitmap> {
        /**
         * doInBackground only hands back the shared pendingBitmap, so no decoding runs off the
         * main thread. onPostExecute uses pendingBitmap and pendingPath rather than its parameter.
         */
        public ImageDisplayTask() {
        }

        @Override
        protected Bitmap doInBackground(Bitmap[] bitmaps) {
            return pendingBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap aBitmap) {
            aBitmap = pendingBitmap;
            switch (selectedImageId) {
                case R.id.image1:
                    hasChanges = true;
                    imagePath1 = pendingPath;
                    imageView1.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView1.setImageBitmap(aBitmap);
                    DealershipApplication.setCollisionImage1(imagePath1);
                    // An entry in imagePathList is replaced only when the list already reaches
                    // that slot. For example, a list of size 1 is left unchanged for slot 2.
                    if (imagePathList.size() >= 1) {
                        imagePathList.remove(0);
                        imagePathList.add(0, imagePath1);
                    }
                    break;
                case R.id.image2:
                    hasChanges = true;
                    imagePath2 = pendingPath;
                    DealershipApplication.setCollisionImage2(imagePath2);
                    imageView2.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView2.setImageBitmap(aBitmap);
                    if (imagePathList.size() >= 2) {
                        imagePathList.remove(1);
                        imagePathList.add(1, imagePath2);
                    }
                    break;
                case R.id.image3:
                    hasChanges = true;
                    imagePath3 = pendingPath;
                    DealershipApplication.setCollisionImage3(imagePath3);
                    imageView3.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView3.setImageBitmap(aBitmap);
                    if (imagePathList.size() >= 3) {
                        imagePathList.remove(2);
                        imagePathList.add(2, imagePath3);
                    }
                    break;
                case R.id.image4:
                    hasChanges = true;
                    imagePath4 = pendingPath;
                    DealershipApplication.setCollisionImage4(imagePath4);
                    if (imagePathList.size() >= 4) {
                        imagePathList.remove(3);
                        imagePathList.add(3, imagePath4);
                    }
                    imageView4.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView4.setImageBitmap(aBitmap);
                    break;
                case R.id.image5:
                    hasChanges = true;
                    imagePath5 = pendingPath;
                    DealershipApplication.setCollisionImage5(imagePath5);
                    imageView5.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView5.setImageBitmap(aBitmap);
                    if (imagePathList.size() >= 5) {
                        imagePathList.remove(4);
                        imagePathList.add(4, imagePath5);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Loads an image file and shows it in the image view of the given slot.
     */
    private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Set in doInBackground and read in onPostExecute. AsyncTask runs the two in that order,
         * and the main thread sees the values set in the background.
         */
        int imageIndex;
        String imagePath;
        private LoadingDialog progressDialog;

        private ImageLoadTask() {
        }

        @Override
        protected Bitmap doInBackground(String[] strings) {
            imageIndex = Integer.parseInt(strings[1]);
            imagePath = strings[0];
            try {
                Uri uri = Uri.parse(imagePath);
                File file = new File(imagePath);
                // Writes the shared pendingPath from the background thread, which changes what a
                // later ImageDisplayTask would read.
                pendingPath = file.getAbsolutePath();
                if (uri.toString().startsWith("content")) {
                    // A "content" URI is decoded through the resolver. Anything else is taken as a
                    // file path.
                    return DealershipApplication.decodeUriBitmap(file, uri, appContext);
                } else {
                    return DealershipApplication.decodeScaledBitmap(file, 1, 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
            }
            // Reached after an exception or an OutOfMemoryError. A null result clears the slot's
            // image in onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            try {
                // An index outside 1 to 5 sets nothing, but the loading dialog is still dismissed
                // below.
                switch (imageIndex) {
                    case 1:
                        imagePath1 = imagePath;
                        imageView1.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView1.setImageBitmap(result);
                        DealershipApplication.setCollisionImage1(imagePath1);
                        break;
                    case 2:
                        imageView2.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView2.setImageBitmap(result);
                        imagePath2 = imagePath;
                        DealershipApplication.setCollisionImage2(imagePath2);
                        break;
                    case 3:
                        imagePath3 = imagePath;
                        imageView3.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView3.setImageBitmap(result);
                        DealershipApplication.setCollisionImage3(imagePath3);
                        break;
                    case 4:
                        imagePath4 = imagePath;
                        imageView4.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView4.setImageBitmap(result);
                        DealershipApplication.setCollisionImage4(imagePath4);
                        break;
                    case 5:
                        imagePath5 = imagePath;
                        imageView5.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView5.setImageBitmap(result);
                        DealershipApplication.setCollisionImage5(imagePath5);
                        break;
                }
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            // Each task shows its own dialog, so loading several stored images shows one dialog
            // per image until each task finishes.
            progressDialog = new LoadingDialog(appContext);
            progressDialog.show();
            super.onPreExecute();
        }
    }

    /**
     * Notified after the collision info has been saved successfully.
     */

    public interface SaveCallback {
        /**
         * handleSubmitResponse calls this once for each submit whose result code is 0, after the
         * local row has been rewritten.
         */
        void onAccidentInfoSaved();
    }
}
