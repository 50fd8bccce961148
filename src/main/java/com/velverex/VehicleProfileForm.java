/*
 * Shows a form for one vehicle record: make, model, year, transmission, mileage, VIN, comments and
 * an optional photo. onCreate wires the views, and when the launching intent carries "vid",
 * loadVehicleData fills the form from the local database through dbHelper; without it the form
 * starts empty for a new vehicle. Submit and delete each build a JSON request and send it through
 * WebServiceTask, and the reply comes back through onResponse to handleSaveResponse, which updates
 * or deletes the local row depending on the deleting flag. The photo path lives in the static
 * imagePath, which is set by the camera, the gallery picker, the stored row or saved state, and
 * ImageLoadTask decodes it onto the screen. onTouch keeps two matrices for dragging and pinch
 * zooming an image view.
 */
package com.velverex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.BaseActivity;
import com.support.CrashHandler;
import com.support.CustomToast;
import com.support.WebServiceTask;
import com.database.DatabaseHelper;
import com.dorverex.DealershipApplication;
import com.dorverex.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for clicks, focus changes, keys, touches and web replies, so
 * each callback switches on a view id, item id or request code to find the case it handles.
 */
public class VehicleProfileForm extends BaseActivity implements View.OnTouchListener, View.OnClickListener,
        WebServiceTask.ResponseListener, View.OnFocusChangeListener, View.OnKeyListener {
    /**
     * The adapter holds transmissionOptions in their original order, so a spinner position is also
     * an index into transmissionOptions; submit and handleSaveResponse both rely on that.
     */
    private ArrayAdapter<String> transmissionAdapter;
    private ImageView vehicleImageView;
    private EditText makeField, modelField, yearField, mileageField, vinField, commentsField;
    /**
     * Holds the row loaded by loadVehicleData in edit mode; the submit-edit path and the delete
     * path read "vehicleid" from it, so both depend on editId > 0 having loaded a row first.
     */
    private Cursor cursor;
    /**
     * Static, so the value is shared by every instance of this screen; it is set by openCamera,
     * the gallery result, the loaded row or restored state, cleared to null in onBackPressed and
     * onDestroy, saved under "imageUrl", and written into the local row by handleSaveResponse.
     */
    public static String imagePath = "";
    /**
     * The last bitmap ImageLoadTask decoded successfully; tapping the image opens the enlarged
     * popup only when this is non-null.
     */
    private Bitmap vehicleBitmap;
    /**
     * vehicleId is the server-side id, taken from the loaded row when editing or from the
     * "vehicleId" field of the save reply when adding; userId is re-read from preferences in every
     * onResume.
     */
    private String vehicleId, userId, screenName;
    /**
     * deleting is set to 1 in the delete confirmation and back to 0 when a save is sent.
     * handleSaveResponse reads it to decide whether a server reply is for a delete or for a save.
     */
    private int editId, position, deleting = 0;
    private Button backButton, homeButton, submitButton, deleteButton, addImageButton;
    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;
    /**
     * Set to this in onCreate so the delete dialog's anonymous listener, where "this" means the
     * dialog listener, can still pass the activity to WebServiceTask.
     */
    private WebServiceTask.ResponseListener responseListener;
    private TextView titleView;
    private RelativeLayout headerLayout;
    private Spinner transmissionSpinner;
    private String[] spinnerIds, transmissionOptions;
    /**
     * userPrefs is the "com.dealership" file that holds "user_id"; prefs is a separate file that
     * only remembers whether the camera and gallery permission prompts were already requested.
     */
    private SharedPreferences userPrefs, prefs;
    private DealershipApplication app;
    private Intent intent;
    private Context context;
    /**
     * imageMatrix is the transform shown on the view; savedMatrix is a snapshot taken when a
     * gesture starts, and each move rebuilds imageMatrix from that snapshot so changes do not pile
     * up event after event.
     */
    private Matrix imageMatrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    private CrashHandler crashHandler;
    /**
     * 0 means no gesture, 1 a one-finger drag and 2 a two-finger pinch; onTouch sets and reads it.
     */
    private int touchMode = 0;
    PointF startPoint = new PointF(), midPoint = new PointF();
    /**
     * Finger spacing when the pinch began; each move scales by the new spacing divided by this
     * value.
     */
    private float oldDistance = 1.0f;

    /**
     * Inflates the enlarge_image layout into a focusable popup centred on the screen, puts the
     * bitmap into its image view and lets the close button dismiss it; any exception is printed
     * and swallowed, so a failure simply shows no popup.
     */
    private void showEnlargedImage(Bitmap bitmap) {
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.enlarge_image, (ViewGroup) findViewById(R.id.enlarged_image));
            final PopupWindow popupWindow;
            popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);
            Button btnClose = (Button) layout.findViewById(R.id.close);
            ImageView enlargedImageView = (ImageView) layout.findViewById(R.id.enlarged_image);
            enlargedImageView.setImageBitmap(bitmap);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Averages the first two pointers, e.g. fingers at (100,200) and (300,400) give a midpoint of
     * (200,300); it needs two pointers, which holds because only ACTION_POINTER_DOWN calls it.
     */
    private void computeMidPoint(PointF point, MotionEvent event) {

        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Builds a one-line description of the action and every pointer, e.g. "event
     * ACTION_MOVE[#0(pid 0)=120,340]"; the masked action code is used directly as an index into
     * touchNames.
     */
    private void logTouchEvent(MotionEvent event) {
        String[] touchNames = {"DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE", "POINTER_DOWN", "POINTER_UP", "7?", "8?",
                "9?"};
        StringBuilder logMessage = new StringBuilder();
        int action = event.getAction();
        int code = action & MotionEvent.ACTION_MASK;
        logMessage.append("event ACTION_").append(touchNames[code]);
        if (code == MotionEvent.ACTION_POINTER_DOWN || code == MotionEvent.ACTION_POINTER_UP) {
            // For pointer down and up events the bits above the action mask, shifted down, hold
            // the index of the pointer that changed.
            int pointerId = action >> MotionEvent.ACTION_POINTER_ID_SHIFT;
            logMessage.append("(pid ").append(pointerId).append(")");
        }
        logMessage.append("[");
        for (int i = 0; i < event.getPointerCount(); i++) {
            logMessage.append("#").append(i);
            logMessage.append("(pid ").append(event.getPointerId(i));
            logMessage.append(")=").append((int) event.getX(i));
            logMessage.append(",").append((int) event.getY(i));
            if (i + 1 < event.getPointerCount())
                logMessage.append(";");
        }
        logMessage.append("]");

    }

    /**
     * Straight-line distance between the first two pointers, e.g. (0,0) and (3,4) give 5.
     */
    private float computeSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * With the camera permission granted this goes straight to openCamera; otherwise it asks with
     * request code 100. After a grant from the system prompt nothing opens the camera here, so the
     * user picks Take photo again.
     */
    private void checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due the user has denied once before, and asking again still
            // shows the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 100);
            } else {

                // A stored true means the prompt was already requested once and no rationale is
                // due, so instead of asking again the user is told to enable the permission in
                // settings; on the first pass the flag is set after requesting.
                if (prefs.getBoolean("camera_perission", false)) {
                    hideKeyboard();
                    Toast.makeText(this, "Please enable the camera permission manually!!!", Toast.LENGTH_LONG).show();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 100);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("camera_perission", true);
                    editor.apply();
                }

            }
        } else {
            openCamera();
        }
    }


    /**
     * With storage permission granted this opens an image picker under activity request code 100,
     * handled in onActivityResult; that code shares its number with the camera permission request,
     * but permission results and activity results arrive through separate callbacks.
     */
    private void checkGalleryPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickPhoto.setType("image/*");
            startActivityForResult(Intent.createChooser(pickPhoto, "Select photo"), 100);
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // As with the camera, the system prompt is shown the first time too; after that, with no
            // rationale due, the user is told to grant the permissions manually.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    || !prefs.getBoolean("gallery_permission", false)) {
                // The flag is stored before the request, so a later denial reaches the toast
                // branch unless a rationale is due; the 1100 result is not handled in
                // onRequestPermissionsResult, so after a grant the user taps Choose from gallery
                // again.
                prefs.edit().putBoolean("gallery_permission", true).apply();
                ActivityCompat.requestPermissions(this, new String[]
                        { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA }, 1100);
            } else {
                hideKeyboard();
                Toast.makeText(this, "Please enable the STORAGE and CAMERA permission to access GALLERY", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Does nothing when no view has focus or the focused view has no window token, so it is
     * harmless to call before a dialog or toast.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Shows a non-cancelable warning. Its positive button opens UserProfile, tagged with view
     * "vehicleprofile", when userId is null, and otherwise a fresh copy of this form. Both are
     * started with request code 111, and onActivityResult finishes this screen when that code
     * returns; the negative button finishes it at once. onResume calls it only when userId is
     * null, so that call always takes the UserProfile branch.
     */
    private void showCreateProfileDialog(String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VehicleProfileForm.this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.warning));
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.create_now),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        Intent editIntent;
                        if (userId == null) {

                            editIntent = new Intent(getBaseContext(), UserProfile.class);
                            editIntent.putExtra("view", "vehicleprofile");
                        } else {
                            editIntent = new Intent(getBaseContext(), VehicleProfileForm.class);
                        }

                        startActivityForResult(editIntent, 111);
                    }
                });
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        alertDialogBuilder.create().show();
    }

    /**
     * Loads the vehicle data if in edit mode
     */
    private void loadVehicleData() {
        // editId is above zero only when the intent carried "vid"; 0 means a new vehicle and
        // leaves the fields empty.
        if (editId > 0) {
            cursor = dbHelper.getVehicleById(database, editId);
            // position is zero-based, so a "pos" of "2" gives the title "#3".
            titleView.setText(getResources().getString(R.string.vehicle) + " #" + (position + 1));
            // moveToNext on a fresh cursor moves onto the first row; only that row is read.
            if (cursor.getCount() > 0 && cursor.moveToNext()) {
                vehicleId = cursor.getString(cursor.getColumnIndex("vehicleid"));
                makeField.setText(cursor.getString(cursor.getColumnIndex("make")));
                modelField.setText(cursor.getString(cursor.getColumnIndex("model")));
                yearField.setText(cursor.getString(cursor.getColumnIndex("year")));
                // The spinner is set by matching the stored transmission text against the options;
                // if nothing matches, the spinner keeps its default selection.
                for (int i = 0; i < transmissionOptions.length; i++) {
                    if (transmissionOptions[i].equals(cursor.getString(cursor.getColumnIndex("transmission")))) {
                        transmissionSpinner.setSelection(i);
                    }
                }

                vinField.setText(cursor.getString(cursor.getColumnIndex("vin")));
                // The stored mileage may carry commas and a "Km" suffix, which are stripped for
                // editing, e.g. "12,500 Km" becomes "12500".
                mileageField.setText(cursor.getString(cursor.getColumnIndex("mileage")).replace(",", "")
                        .replace("Km", "").trim());
                commentsField.setText(cursor.getString(cursor.getColumnIndex("additional_comments")));
                imagePath = cursor.getString(cursor.getColumnIndex("image"));
                // Edit mode relabels submit as save and shows the delete button, so delete is only
                // reachable after a row was loaded into cursor.
                submitButton.setText(R.string.save);
                deleteButton.setVisibility(View.VISIBLE);
                // A row without an image skips the loader, so the progress dialog and the decode
                // only happen when there is a path.
                if (!TextUtils.isEmpty(imagePath)) {

                    try {
                        new ImageLoadTask().execute(imagePath);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            titleView.setText(getResources().getString(R.string.add_vehicle));
        }
    }

    /**
     * Shows a progress dialog in onPreExecute, posts the decode to the UI thread from
     * doInBackground and dismisses the dialog in onPostExecute; the decode itself runs in the
     * posted Runnable on the main thread, and the background method returns as soon as it has
     * posted it.
     */
    private class ImageLoadTask extends AsyncTask<String, Void, Void> {
        private ProgressDialog progressDialog;

        @Override
        protected Void doInBackground(final String... paths) {

            try {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        Uri uri = Uri.parse(paths[0]);
                        Bitmap bitmap;
                        // The path string is used both as a Uri and as a File; the absolute path
                        // chooses between decodeUriBitmap and decodeScaledBitmap.
                        File file = new File(paths[0]);
                        String path = file.getAbsolutePath();
                        if (path != null) {

                            if (path.startsWith("content")) {

                                bitmap = DealershipApplication.decodeUriBitmap(file, uri, VehicleProfileForm.this);
                            } else {
                                bitmap = DealershipApplication.decodeScaledBitmap(file, 1, 1);
                            }
                            // Only a non-null bitmap replaces the shown image, is kept for the
                            // enlarge popup and relabels the button to "replace"; a failed decode
                            // leaves the previous image in place.
                            if (bitmap != null) {
                                vehicleBitmap = bitmap;
                                vehicleImageView.setImageBitmap(bitmap);
                                addImageButton.setText(R.string.replace_image);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError error) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(VehicleProfileForm.this);
            progressDialog.setMessage(getResources().getString(R.string.loading_text));
            progressDialog.show();
            super.onPreExecute();
        }

    }

    /**
     * Looks up the MediaStore DATA column for a picked content Uri and returns the first row's
     * value; a null cursor gives null, which onActivityResult reports as an image error.
     * managedQuery hands the cursor's lifecycle to the activity.
     */
    public String getRealPathFromUri(Uri contentUri) {

        Cursor cursor = managedQuery(contentUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Copies the incoming configuration with fontScale fixed at 1.0 so the form's text ignores the
     * system font size setting; super.attachBaseContext must run before
     * applyOverrideConfiguration, which is only applied on API 17 and above.
     */
    @Override
    protected void attachBaseContext(Context newBase) {

        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        override.fontScale = 1.0f;
        super.attachBaseContext(newBase);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            applyOverrideConfiguration(override);
        }
    }

    /**
     * Builds the spinner list in the same order as transmissionOptions and fills spinnerIds with
     * the matching indices as strings, e.g. three options give "0", "1", "2".
     */
    public void setupTransmissionSpinner() {
        List<String> spinnerArray = new ArrayList<>();
        spinnerIds = new String[transmissionOptions.length];
        for (int i = 0; i < transmissionOptions.length; i++) {
            spinnerArray.add(transmissionOptions[i]);
            spinnerIds[i] = "" + i;
        }
        transmissionAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, spinnerArray);
        transmissionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        transmissionSpinner.setAdapter(transmissionAdapter);
    }

    /**
     * Replies that are null or empty are ignored, so the form stays open with no message.
     */
    @Override
    public void onResponse(String jsonResponse) {
        if (jsonResponse != null && !TextUtils.isEmpty(jsonResponse)) {
            handleSaveResponse(jsonResponse);

        }
    }

    /**
     * Makes sure a folder named after the app exists in external storage, builds a time-stamped
     * PNG path there, records it in imagePath and in DealershipApplication, and passes a file Uri
     * as EXTRA_OUTPUT so the camera writes the photo to that path; request code 1 then loads it in
     * onActivityResult.
     */
    public void openCamera() {
        Intent intent;
        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        final File file = new File(Environment
                .getExternalStorageDirectory() + "/"+getResources().getString(R.string.app_name));
        if (!file.exists()) {
            file.mkdir();
        }

        Uri outputFileUri;
        final Calendar cal = Calendar.getInstance();
        // MONTH is zero-based, hence the +1; HOUR is the 12-hour field, from 0 to 11.
        String current_time = cal.get(Calendar.DAY_OF_MONTH) + "-"
                + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.YEAR)
                + " " + cal.get(Calendar.HOUR) + "-" + cal.get(Calendar.MINUTE)
                + "-" + cal.get(Calendar.SECOND);

        imagePath = String.format(Environment
                        .getExternalStorageDirectory() +"/"+getResources().getString(R.string.app_name)
                        + "/%s.png", "Vehicle_Image" + "("
                        + current_time + ")");
        DealershipApplication.setCapturedImagePath(imagePath);
        File tempFile = new File(imagePath);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("exit", "false");
        intent.putExtra(android.provider.MediaStore.EXTRA_SCREEN_ORIENTATION,
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        outputFileUri = Uri.fromFile(tempFile);
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, outputFileUri);
        startActivityForResult(intent, 1);
    }

    /**
     * resultCode 0 means the server accepted the request; any other value, or a reply that is not
     * valid JSON, shows the save error and keeps the form open. On success a delete removes local
     * rows and a save writes the form's fields through saveVehicle; each path finishes the screen
     * only when its local write reports 1.
     */
    public void handleSaveResponse(String saveResponse) {
        try {
            JSONObject jsonObject = new JSONObject(saveResponse);
            int resultCode = Integer.parseInt(jsonObject.getString("resultCode"));
            if (resultCode == 0) {
                // deleting was set to 1 by the delete dialog and reset to 0 by submit, which is
                // how a reply is matched to the request that produced it.
                if (deleting == 1) {
                    int result = dbHelper.deleteVehicle(database, editId);
                    // Besides the row with this editId, rows matching the current model text are
                    // also removed; only the first call's count decides whether the screen
                    // finishes.
                    dbHelper.deleteVehicleByModel(database, modelField.getText().toString());
                    if (result == 1) {
                        new CustomToast(getBaseContext(), getResources().getString(R.string.delete_vehicle_success));
                    } else {
                        return;
                    }
                } else {
                    Bundle vehicleValues = new Bundle();
                    vehicleValues.putString("userid", userId);
                    // For a new vehicle the server's "vehicleId" becomes the id; when editing,
                    // vehicleId already came from the loaded row, and the put at "vehicleid" below
                    // writes the same value in both cases.
                    if (editId == 0) {
                        vehicleValues.putString("vehicleid", String.valueOf(jsonObject.getString("vehicleId")));
                        vehicleId = String.valueOf(jsonObject.getString("vehicleId"));
                    }

                    // Values come from the fields rather than from the submit locals, so they hold
                    // the cleaned text that submit wrote back, such as the uppercased VIN and the
                    // mileage without commas or "Km".
                    vehicleValues.putString("make", String.valueOf(makeField.getText().toString()));
                    vehicleValues.putString("model", String.valueOf(modelField.getText().toString()));
                    vehicleValues.putString("year", String.valueOf(yearField.getText().toString()));
                    vehicleValues.putString("trans", String.valueOf(transmissionOptions[transmissionSpinner
                            .getSelectedItemPosition()]));
                    vehicleValues.putString("mileage", String.valueOf(mileageField.getText().toString()));
                    vehicleValues.putString("vin", String.valueOf(vinField.getText().toString()));
                    vehicleValues.putString("additional", commentsField.getText().toString());
                    vehicleValues.putString("vehicleid", "" + vehicleId);
                    vehicleValues.putString("image", imagePath);

                    // Only edits carry the local row id in the bundle.
                    if (editId > 0) {
                        vehicleValues.putInt("id", editId);
                    }
                    if (dbHelper.saveVehicle(database, vehicleValues) == 1) {

                        if (editId > 0) {
                            new CustomToast(getBaseContext(), getResources().getString(R.string.update_vehicle_success));
                        } else {
                            new CustomToast(getBaseContext(), getResources().getString(R.string.add_vehicle_success));
                        }
                        // A launch carrying "direct" finishes this screen and opens VehicleProfile
                        // with request code 111 instead of just returning to the caller.
                        if (intent.hasExtra("direct")) {
                            finish();
                            startActivityForResult(new Intent(VehicleProfileForm.this, VehicleProfile.class), 111);
                        }
                        try {
                            // Sleeps half a second on the UI thread before the finish call below.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        String errorMessage = getResources().getString(R.string.error_on_save);
                        new CustomToast(getBaseContext(), "" + errorMessage);
                        return;
                    }
                }

                finish();

            } else {
                String errorMessage = getResources().getString(R.string.error_on_save);
                new CustomToast(getBaseContext(), "" + errorMessage);
            }
        } catch (JSONException e) {
            String errorMessage = getResources().getString(R.string.error_on_save);
            new CustomToast(getBaseContext(), "" + errorMessage);
            e.printStackTrace();
        }
    }

    /**
     * Request code 1 is the camera, 100 the gallery picker and 111 a screen started from the
     * profile dialog or after a direct save, whose return simply closes this form.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    try {
                        // The camera wrote to the EXTRA_OUTPUT file, so the returned Intent is not
                        // needed; imagePath still holds that path, or holds it again from
                        // "imageUrl" if the activity was recreated meanwhile.
                        new ImageLoadTask().execute(imagePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                break;

            case 100:

                if (resultCode == RESULT_OK) {
                    // A RESULT_OK with no data Intent leaves the current image unchanged and shows
                    // nothing.
                    if (data != null) {
                        String path = getRealPathFromUri(data.getData());
                        if (path != null) {
                            imagePath = path;
                            new ImageLoadTask().execute(imagePath);
                        } else {
                            new CustomToast(VehicleProfileForm.this, getResources().getString(R.string.error_image));
                        }

                    }

                }
                break;

            case 111:
                finish();
                break;
        }
    }

    /**
     * Clears the static imagePath so the path does not carry over to the next instance of this
     * screen, and reports RESULT_CANCELED, which the home button's RESULT_OK path does not.
     */
    @Override
    public void onBackPressed() {
        DealershipApplication.cleanup();
        setResult(Activity.RESULT_CANCELED);
        imagePath = null;
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Checks run in order: make, model and year must be non-empty, the year must be four
            // characters and at least 1900, and mileage must be non-empty. Only then, with a
            // network available, is the request built; each failed check shows one message and
            // stops.
            case R.id.submit:
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(submitButton.getWindowToken(), 0);
                String make = makeField.getText().toString().trim();
                String model = modelField.getText().toString().trim();
                String year = yearField.getText().toString().trim();
                String mileage = mileageField.getText().toString().trim();
                String additional = commentsField.getText().toString().trim();
                String vin = vinField.getText().toString().trim();
                if (make.length() > 0) {
                    if (model.length() > 0) {
                        if (year.length() > 0) {
                            if (year.length() < 4) {
                                String errorMessage = "Enter a Year between for E.g 1900 - "
                                        + Calendar.getInstance().get(Calendar.YEAR);
                                new CustomToast(getBaseContext(), "" + errorMessage);
                            } else if (year.length() == 4) {
                                int error = 0;
                                int yearInt = Integer.parseInt(year);
                                int endYear = Calendar.getInstance().get(Calendar.YEAR);
                                String errorMessage = "";
                                // Only years below 1900 are rejected here, e.g. "1899" shows the
                                // range message while "1900" passes.
                                if (yearInt < 1900) {
                                    error = 1;
                                    errorMessage = errorMessage+ "Enter a Year between for E.g 1900 - "
                                            + endYear;

                                    new CustomToast(getBaseContext(), "" + errorMessage);
                                }
                                if (error == 0) {
                                    if (mileage.length() > 0) {
                                        if (DealershipApplication.isNetworkAvailable(this)) {
                                            JSONObject recordsObject = new JSONObject();
                                            // The trimmed values are written back to the fields
                                            // because handleSaveResponse later reads the fields,
                                            // not these locals, when it stores the row.
                                            makeField.setText(make);
                                            modelField.setText(model);
                                            transmissionSpinner.setSelection(transmissionSpinner.getSelectedItemPosition());
                                            vinField.setText(vin.toUpperCase());
                                            mileageField.setText(mileage.replace(",", "")
                                                    .replace("Km", "").trim());
                                            commentsField.setText(additional);

                                            try {
                                                // An edit sends changeVehicleMethod with the server
                                                // id from the loaded cursor; a new vehicle sends
                                                // submitVehicleMethod and receives its id in the
                                                // reply.
                                                if (editId > 0) {
                                                    recordsObject.put("webservice",
                                                            DealershipApplication.changeVehicleMethod);
                                                    recordsObject.put("vehicleId",
                                                            cursor.getString(cursor.getColumnIndex("vehicleid")));

                                                } else {
                                                    recordsObject.put("webservice",
                                                            DealershipApplication.submitVehicleMethod);

                                                }
                                                recordsObject.put("userId", userId);
                                                recordsObject.put("make", String.valueOf(make));
                                                recordsObject.put("model", String.valueOf(model));
                                                recordsObject.put("year", String.valueOf(year));
                                                recordsObject.put("transmission",
                                                        String.valueOf(transmissionOptions[transmissionSpinner
                                                                .getSelectedItemPosition()]));
                                                recordsObject.put("mileage", String.valueOf(mileage));
                                                recordsObject.put("VIN", String.valueOf(vin));
                                                recordsObject.put("comments", String.valueOf(additional));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            // The request is sent only when "user_id" exists;
                                            // deleting is reset first so the reply is handled as a
                                            // save even after an earlier delete attempt.
                                            if (userPrefs.contains("user_id")) {
                                                deleting = 0;
                                                new WebServiceTask(context, this).execute(recordsObject
                                                        .toString());
                                            }
                                        } else {
                                            new CustomToast(VehicleProfileForm.this,
                                                    getResources().getString(R.string.no_internet));
                                        }
                                    } else {
                                        errorMessage = errorMessage
                                                + getResources().getString(R.string.please_check) + " "
                                                + getResources().getString(R.string.mileage);
                                        new CustomToast(getBaseContext(), "" + errorMessage);
                                    }
                                }
                            }
                        } else {
                            String errorMessage = getResources().getString(R.string.please_check) + " "
                                    + getResources().getString(R.string.year);
                            new CustomToast(getBaseContext(), "" + errorMessage);
                        }
                    } else {
                        String errorMessage = getResources().getString(R.string.please_check) + " "
                                + getResources().getString(R.string.model);
                        new CustomToast(getBaseContext(), "" + errorMessage);
                    }
                } else {
                    String errorMessage = getResources().getString(R.string.please_check) + " "
                            + getResources().getString(R.string.make);
                    new CustomToast(getBaseContext(), "" + errorMessage);
                }
                break;

            case R.id.image:
                if (vehicleBitmap != null) {
                    showEnlargedImage(vehicleBitmap);
                }
                break;

            // Opens the context menu registered for this button in onCreate; its items come back
            // through onContextItemSelected.
            case R.id.addImage:
                hideKeyboard();
                openContextMenu(addImageButton);
                break;

            // Asks for confirmation first. Yes, with a network, marks deleting and sends the
            // delete request with the server id from cursor, the dealer id resource and userId; no
            // just closes the dialog.
            case R.id.delete:
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle(getString(R.string.vehicle_profile));
                alertDialogBuilder.setMessage(getString(R.string.delete_vehicle_message) + (position + 1) + "?");
                alertDialogBuilder.setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                if (DealershipApplication.isNetworkAvailable(VehicleProfileForm.this)) {
                                    deleting = 1;
                                    JSONObject recordsObject = new JSONObject();
                                    try {

                                        recordsObject.put("webservice", DealershipApplication.deleteVehicleMethod);
                                        recordsObject.put("vehicleId",
                                                cursor.getString(cursor.getColumnIndex("vehicleid")));
                                        recordsObject.put("dealerId", getResources().getString(R.string.dealer_id));
                                        recordsObject.put("userId", userId);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    if (userPrefs.contains("user_id")) {
                                        new WebServiceTask(context, responseListener).execute(recordsObject.toString());

                                    }
                                } else {
                                    new CustomToast(VehicleProfileForm.this,
                                            getResources().getString(R.string.no_internet));

                                }
                            }
                        }).setNegativeButton(getResources().getString(R.string.no),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int id) {

                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                // The message view exists only after show(), so the centring must follow it.
                TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
                textView.setGravity(Gravity.CENTER);

                break;
            // Home finishes with RESULT_OK, while back goes through onBackPressed, which also runs
            // cleanup and clears imagePath.
            case R.id.home:
                DealershipApplication.trackEvent("button_click", getResources().getString(R.string.home_clicked));
                hideKeyboard();
                setResult(Activity.RESULT_OK);
                finish();
                break;

            case R.id.back:
                DealershipApplication.trackEvent("button_click", getResources().getString(R.string.back_clicked));
                hideKeyboard();
                onBackPressed();

                break;

        }
    }

    /**
     * Take photo and choose from gallery go through their permission checks; items not listed fall
     * back to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.take_photo:
                checkCameraPermission();
                break;

            case R.id.choose_gallery:
                checkGalleryPermission();
                break;

            case R.id.cancel:
                closeContextMenu();
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Installs CrashHandler as the default handler for uncaught exceptions on every thread. View
     * references and transmissionOptions must be assigned before setupTransmissionSpinner and
     * loadVehicleData, which read them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vehicle_profile_form);
        Thread.setDefaultUncaughtExceptionHandler(crashHandler = new CrashHandler(this));
        context = this;
        screenName = getResources().getString(R.string.vehicle_profile_screen);
        prefs = context.getSharedPreferences("camera_perission_pref", Context.MODE_PRIVATE);
        DealershipApplication.onScreenTracked(screenName);
        app = (DealershipApplication) getApplicationContext();
        headerLayout = (RelativeLayout) findViewById(R.id.mainheader);
        titleView = (TextView) findViewById(R.id.title);
        responseListener = this;
        homeButton = (Button) findViewById(R.id.home);
        homeButton.setVisibility(View.VISIBLE);
        homeButton.setOnClickListener(this);
        backButton = (Button) findViewById(R.id.back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        headerLayout.setBackgroundResource(R.drawable.settings_top_bg);
        app.applyFontToTextViews(titleView, backButton);
        intent = getIntent();
        // "vid" and "pos" arrive as strings and are parsed; when they are absent the fields stay
        // 0, which means add mode with the title at its default.
        if (intent.hasExtra("vid")) {
            editId = Integer.parseInt(intent.getStringExtra("vid"));
        }

        if (intent.hasExtra("pos")) {
            position = Integer.parseInt(intent.getStringExtra("pos"));
        }

        // The shared database and helper come from DealershipApplication; loadVehicleData and
        // handleSaveResponse both use this pair.
        database = DealershipApplication.getDatabase(context);
        dbHelper = DealershipApplication.getDbHelper(context);
        makeField = (EditText) findViewById(R.id.make);
        modelField = (EditText) findViewById(R.id.model);
        yearField = (EditText) findViewById(R.id.year);
        transmissionSpinner = (Spinner) findViewById(R.id.trans);
        mileageField = (EditText) findViewById(R.id.mileage);
        vinField = (EditText) findViewById(R.id.vin);
        commentsField = (EditText) findViewById(R.id.additional);
        commentsField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        vehicleImageView = (ImageView) findViewById(R.id.image);
        submitButton = (Button) findViewById(R.id.submit);
        deleteButton = (Button) findViewById(R.id.delete);
        addImageButton = (Button) findViewById(R.id.addImage);
        registerForContextMenu(addImageButton);
        transmissionOptions = getResources().getStringArray(R.array.transmission);
        commentsField.setOnKeyListener(this);
        makeField.setOnFocusChangeListener(this);
        modelField.setOnFocusChangeListener(this);
        vinField.setOnFocusChangeListener(this);
        commentsField.setOnFocusChangeListener(this);
        setupTransmissionSpinner();
        loadVehicleData();
        addImageButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        vehicleImageView.setOnClickListener(this);

    }

    /**
     * The header reads "replace" in edit mode and "add" for a new vehicle; the items come from the
     * select_image menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(editId > 0 ? getResources().getString(R.string.replace_vehicle_image)
                : getResources().getString(R.string.add_vehicle_image));
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.select_image, menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Mirrors onBackPressed, so cleanup and the clearing of the static imagePath also happen
        // when the screen is destroyed any other way.
        DealershipApplication.cleanup();
        imagePath = null;

    }

    /**
     * When a field loses focus with text in it, the text is set again; for VIN it is also
     * uppercased, e.g. "1hgcm" becomes "1HGCM".
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.make:
                if (!hasFocus && !TextUtils.isEmpty(makeField.getText().toString())) {
                    makeField.setText(makeField.getText().toString());

                }
                break;
            case R.id.model:
                if (!hasFocus && !TextUtils.isEmpty(modelField.getText().toString())) {
                    modelField.setText(modelField.getText().toString());
                }
                break;

            case R.id.vin:
                if (!hasFocus && !TextUtils.isEmpty(vinField.getText().toString())) {
                    vinField.setText(vinField.getText().toString().toUpperCase());
                }
                break;

            case R.id.additional:
                if (!hasFocus && !TextUtils.isEmpty(commentsField.getText().toString())) {
                    commentsField.setText(commentsField.getText().toString());
                }
                break;

        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // if keyCode is ENTER.
        if ((keyCode == KeyEvent.KEYCODE_ENTER)
                && (keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
            // no new line once the text has five lines
            if (((EditText) view).getLineCount() >= 5)
                return true;
        }
        // Other keys, and Enter while under five lines, return false so the EditText handles them
        // as usual.
        return false;
    }

    /**
     * Only a denial of camera request 100 is reported; a grant triggers nothing, so the user
     * chooses Take photo again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 100) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "You did not allow camera usage :(", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reloads the photo from the path saved under "imageUrl", so an image taken or picked before
     * recreation reappears even when it differs from the stored row's image.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            try {
                imagePath = savedInstanceState.getString("imageUrl");
                if (!TextUtils.isEmpty(imagePath))
                    new ImageLoadTask().execute(imagePath);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * userId is re-read on every resume, so a profile created through the dialog's UserProfile
     * screen is seen on return; userPrefs is also created here, and the submit and delete paths
     * read it later.
     */
    @Override
    protected void onResume() {
        userPrefs = getSharedPreferences("com.dealership",
                Context.MODE_PRIVATE);
        userId = userPrefs.getString("user_id", null);
        if (userId == null) {
            showCreateProfileDialog(getResources().getString(R.string.dont_user_profile));
        }
        super.onResume();
    }

    /**
     * Saves the current photo path so onRestoreInstanceState can load it again after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("imageUrl", imagePath);

    }

    @Override
    protected void onStart() {

        super.onStart();
        // Paired with cleanup in onBackPressed and onDestroy.
        DealershipApplication.onAppStart();
    }

    /**
     * Forces the MATRIX scale type so the view draws through imageMatrix. Down saves the matrix
     * and start point for a drag; a second finger more than 5 px away saves it again and starts a
     * pinch around the midpoint, keeping the divisor oldDistance above 5. Up of any finger ends
     * the gesture, and move rebuilds the transform from savedMatrix.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageView imageView = (ImageView) v;
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        logTouchEvent(event);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(imageMatrix);
                startPoint.set(event.getX(), event.getY());
                touchMode = 1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDistance = computeSpacing(event);
                if (oldDistance > 5f) {
                    savedMatrix.set(imageMatrix);
                    computeMidPoint(midPoint, event);
                    touchMode = 2;
                }
                break;
            case MotionEvent.ACTION_UP:

            case MotionEvent.ACTION_POINTER_UP:
                touchMode = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1) { // drag with one finger
                    // A drag translates by the offset from the start point, e.g. start (100,100)
                    // and current (130,90) shift the image by (30,-10).
                    imageMatrix.set(savedMatrix);
                    imageMatrix.postTranslate(event.getX()
                                    - startPoint.x, event.getY() - startPoint.y
                    );
                } else if (touchMode == 2) {

                    float newDistance = computeSpacing(event);
                    if (newDistance > 5f) {
                        imageMatrix.set(savedMatrix);
                        // Fingers that started 100 px apart and are now 150 apart give a scale of
                        // 1.5 around the stored midpoint.
                        float scale = newDistance / oldDistance;
                        imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    }

                }
                break;
        }
        // Returning true consumes every event, so the view keeps receiving the rest of the
        // gesture.
        imageView.setImageMatrix(imageMatrix);
        return true;
    }
}
