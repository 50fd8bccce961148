/*
 * Captures the other driver's details for the current collision: six text fields and up to three
 * photos, loaded from and saved to a local collision row and then posted to a web service.
 * onCreateView binds the views, reads the collision id from shared preferences and fills the form
 * from the database, with stored photos decoded by PhotoLoadTask on a background thread. Tapping a
 * photo tile records the slot in static flags and selectedImageId, then either previews the
 * current bitmap or offers camera or gallery, and onActivityResult maps the request code back to
 * that slot. Saving writes a Bundle to the collision table, then sends a JSON request whose reply
 * is handled in handleSubmitResponse, which notifies the SaveCompleteListener. Most state lives in
 * static fields, so the slot a result lands in depends on which tile was tapped last.
 */
package com.zalvorio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.BaseFragment;
import com.database.DatabaseHelper;
import com.dorverex.DealershipApplication;
import com.dorverex.R;
import com.support.CrashHandler;
import com.support.CustomToast;
import com.support.LoadingDialog;
import com.support.WebServiceTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click handler for the three photo tiles and the save button, and as its own
 * WebServiceTask listener, so the reply to the default save goes to onResponse.
 */
public class OtherDriverInfoFragment extends BaseFragment implements
        View.OnClickListener, WebServiceTask.ResponseListener {
    private Button saveButton;
    /**
     * Each photo tap in onClick sets exactly one of these true; request codes 0 and 100 in
     * onActivityResult pick the slot from them, while codes 200 and 300 use selectedImageId
     * instead.
     */
    private static boolean editingImage1, editingImage2, editingImage3;
    private static TextView label1, label2, label3;
    /**
     * hasEdits is set by changeWatcher and by any applied photo, and cleared when a save starts
     * and again when the server accepts it.
     */
    public static boolean submitEnabled, hasEdits;
    /**
     * True when the phone field is empty or holds at least five characters; the TextWatcher
     * attached in onCreateView keeps it current.
     */
    public static boolean phoneValid = true;
    /**
     * Set to the host activity in onCreateView; dialogs, toasts, decoders and preferences all go
     * through it, so none of them work before the view has been created.
     */
    private static Context appContext;
    /**
     * requestJson is rebuilt by every saveAndSubmit call; response holds the last parsed server
     * reply.
     */
    private static JSONObject requestJson, response;
    private static String userId, vehicleAddress, screenName;
    /**
     * Read from the collision_id preference, default 0, in onCreateView, onResume, saveAndSubmit
     * and reloadFromDatabase; every collision lookup uses the most recent read.
     */
    private static int collisionId;
    private static EditText driverNameEdit, licenseEdit, policyEdit, phoneEdit, plateEdit, insuranceCompanyEdit;
    private static DatabaseHelper dbHelper;
    private static SQLiteDatabase database;
    private static Cursor cursor;
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor prefsEditor;
    /**
     * Because these views are static, every instance of the fragment shares them, and each
     * onCreateView rebinds them to the newest layout.
     */
    private static ImageView otherImage1, otherImage2, otherImage3;
    /**
     * Set to this fragment in onCreateView and passed on by submitForm.
     */
    private WebServiceTask.ResponseListener callback;
    /**
     * Per-slot photo paths: null sends a tap straight to the photo options dialog; saveAndSubmit
     * writes them to collision_image6, collision_image7 and collision_image8.
     */
    private static String imagePath1, imagePath2, imagePath3;
    private ArrayList<String> imagePaths;
    private boolean pendingCamera;
    /**
     * Holds the flag that marks the camera permission as already requested once;
     * showPhotoOptionsDialog uses it to tell a first request from a lasting refusal.
     */
    private SharedPreferences cameraPrefs;
    /**
     * Static, so the listener given to the two-argument constructor is the one notified by
     * handleSubmitResponse for any instance.
     */
    private static com.zalvorio.OtherDriverInfoFragment.SaveCompleteListener saveListener;
    /**
     * Inflated layout of the latest view; the preview popup is anchored to it.
     */
    private static View rootView;
    private CrashHandler handler;

    /**
     * Leaves saveListener as whatever was stored before, since that field is static.
     */
    public OtherDriverInfoFragment() {
    }

    /**
     * The activity argument is not kept; only the listener is stored.
     */
    public OtherDriverInfoFragment(Activity activity,
                                   com.zalvorio.OtherDriverInfoFragment.SaveCompleteListener listener) {
        saveListener = listener;

    }

    /**
     * Resource id of the tile tapped last; read by request code 200 and by ImageApplyTask to
     * choose the slot.
     */
    private int selectedImageId;

    /**
     * Shows the slot's bitmap in a popup that offers to replace it or close; any failure while
     * inflating or showing is logged and no popup appears.
     */
    private void showPreviewPopup(Bitmap bitmap) {

        try {
            LayoutInflater layoutInflater = (LayoutInflater) appContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = layoutInflater.inflate(R.layout.replaceimage, null);
            // Focusable, so the popup receives input ahead of the screen underneath; it is
            // centered on rootView, which onCreateView must have set.
            final PopupWindow popup = new PopupWindow(v, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, true);
            popup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
            Button btnClose = (Button) v.findViewById(R.id.closebutton);
            ImageView replaceImage = (ImageView) v.findViewById(R.id.replace_image);
            replaceImage.setImageBitmap(bitmap);
            Button btnReplace = (Button) v.findViewById(R.id.replacebutton);

            btnReplace.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Dismisses first, then opens the source dialog whose results come back with
                    // codes 200 and 300 and land in the slot named by selectedImageId.
                    popup.dismiss();
                    showImageSourceDialog();
                }
            });

            // Close Button......

            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Decodes a stored path for the preview; a null or empty path gives null without touching the
     * file system.
     */
    private Bitmap loadBitmap(String imagePath) {

        Uri selectedImageUri = null;
        Bitmap bitmap = null;
        if (imagePath != null) {
            selectedImageUri = Uri.parse(imagePath);
            if (!TextUtils.isEmpty(imagePath)) {
                File imgFile = new File(imagePath);
                // A content scheme goes through the URI decoder; anything else is treated as a
                // file and decoded with arguments 10 and 0, and a directory path leaves the result
                // null.
                if (selectedImageUri.toString().startsWith("content"))
                    bitmap = DealershipApplication.decodeUriBitmap(imgFile,
                            selectedImageUri, appContext);
                else {
                    if (!imgFile.isDirectory()) {
                        bitmap = DealershipApplication.decodeScaledBitmap(imgFile, 10, 0);
                    }
                }

            }

        }
        return bitmap;
    }

    // Request codes: 0 library pick, 100 camera shot, 200 gallery replace, 300 camera replace
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Library pick started from showPhotoOptionsDialog; resultCode is not checked, and a
        // result without an Intent does nothing.
        if (requestCode == 0) {
            if (data != null) {
                Bitmap bitmap = null;
                Uri selectedImageUri, pickedUri;
                String imagePath = "";
                selectedImageUri = data.getData();
                // The picked URI is turned into a file path through the media store's DATA column;
                // a null path ends in the error toast below.
                String resolvedPath = getPathFromUri(selectedImageUri);
                String pickedPath = null;
                if (resolvedPath != null) {
                    pickedPath = resolvedPath.toString();
                }
                File imgFile;
                if (pickedPath != null) {
                    try {
                        pickedUri = Uri.parse(pickedPath);
                        imgFile = new File(pickedPath);
                        imagePath = imgFile.getAbsolutePath();
                        // A decoding exception is logged and leaves bitmap null, and that null is
                        // still placed in the slot below.
                        if (pickedUri.toString().startsWith("content")) {
                            bitmap = DealershipApplication.decodeUriBitmap(imgFile,
                                    pickedUri, appContext);
                        } else {
                            bitmap = DealershipApplication.decodeScaledBitmap(imgFile, 10, 0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Only the slot whose flag onClick set is updated; with no flag set the method
                    // returns before hasEdits is marked.
                    if (editingImage1) {
                        imagePath1 = imagePath;
                        otherImage1.setScaleType(ScaleType.FIT_XY);
                        otherImage1.setImageBitmap(bitmap);
                        label1.setText(getResources().getString(R.string.edit_picture));
                        bitmap1 = bitmap;
                    } else if (editingImage2) {
                        imagePath2 = imagePath;
                        otherImage2.setScaleType(ScaleType.FIT_XY);
                        otherImage2.setImageBitmap(bitmap);
                        label2.setText(getResources().getString(R.string.edit_picture));
                        bitmap2 = bitmap;
                    } else if (editingImage3) {
                        imagePath3 = imagePath;
                        otherImage3.setScaleType(ScaleType.FIT_XY);
                        otherImage3.setImageBitmap(bitmap);
                        label3.setText(getResources().getString(R.string.edit_picture));
                        bitmap3 = bitmap;
                    } else
                        return;
                    hasEdits = true;

                } else {
                    new CustomToast(appContext,
                            appContext.getResources().getString(R.string.error_image));

                }
            }

        } else if (requestCode == 100) {
            Uri selectedImageUri;
            String imagePath = null;
            Bitmap bitmap = null;
            try {
                // The photo is read back from cameraImagePath, set by startCameraCaptureForSlot,
                // because EXTRA_OUTPUT told the camera to write there rather than return data in
                // the Intent.
                selectedImageUri = Uri.parse(cameraImagePath);
                File imgFile = new File(cameraImagePath);
                imagePath = imgFile.getAbsolutePath();

                if (selectedImageUri.toString().startsWith("content"))
                    bitmap = DealershipApplication.decodeUriBitmap(imgFile,
                            selectedImageUri, appContext);
                else
                    bitmap = DealershipApplication.decodeScaledBitmap(imgFile, 10, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A null bitmap, as after a decoding exception, leaves the slot, its path and hasEdits
            // unchanged.
            if (bitmap != null) {

                if (editingImage1) {
                    hasEdits = true;
                    imagePath1 = imagePath;
                    otherImage1.setScaleType(ScaleType.FIT_XY);
                    otherImage1.setImageBitmap(bitmap);
                    label1.setText(getResources().getString(R.string.edit_picture));
                    bitmap1 = bitmap;
                    // Kept in application state (one holder per slot) so loadImagePaths can fall
                    // back to it when the row has no image for that slot.
                    DealershipApplication.setVehicleMake(imagePath1);
                } else if (editingImage2) {
                    hasEdits = true;
                    imagePath2 = imagePath;
                    otherImage2.setScaleType(ScaleType.FIT_XY);
                    otherImage2.setImageBitmap(bitmap);
                    label2.setText(getResources().getString(R.string.edit_picture));
                    bitmap2 = bitmap;
                    DealershipApplication.setVehicleModel(imagePath2);
                } else if (editingImage3) {
                    hasEdits = true;
                    imagePath3 = imagePath;
                    otherImage3.setScaleType(ScaleType.FIT_XY);
                    otherImage3.setImageBitmap(bitmap);
                    label3.setText(getResources().getString(R.string.edit_picture));
                    bitmap3 = bitmap;
                    DealershipApplication.setVehicleYear(imagePath3);
                } else
                    return;
            }
        } else if (requestCode == 200) {
            // gallery result
            if (data != null) {
                // Any exception while resolving or decoding is logged before the switch, leaving
                // every slot as it was.
                try {

                    Uri selectedImageUri, pickedUri;
                    String imagePath, resolvedPath,
                            pickedPath = null;
                    Bitmap bitmap = null;
                    File imgFile;
                    selectedImageUri = data.getData();
                    resolvedPath = getPathFromUri(selectedImageUri);
                    if (resolvedPath != null) {
                        pickedPath = resolvedPath.toString();
                        pickedUri = Uri.parse(pickedPath);
                        imgFile = new File(pickedPath);
                        imagePath = imgFile.getAbsolutePath();
                        if (pickedUri.toString().startsWith("content"))
                            bitmap = DealershipApplication.decodeUriBitmap(imgFile,
                                    pickedUri, appContext);
                        else
                            bitmap = DealershipApplication.decodeScaledBitmap(imgFile, 10, 0);
                        // The slot comes from selectedImageId; unlike code 0, the tile's scale
                        // type is left as it was.
                        if (selectedImageUri != null) {
                            hasEdits = true;
                            switch (selectedImageId) {
                                case R.id.other_image1:
                                    imagePath1 = imagePath;
                                    otherImage1.setImageBitmap(bitmap);
                                    label1.setText(getResources().getString(R.string.edit_picture));
                                    bitmap1 = bitmap;
                                    break;
                                case R.id.other_image2:
                                    imagePath2 = imagePath;
                                    otherImage2.setImageBitmap(bitmap);
                                    label2.setText(getResources().getString(R.string.edit_picture));
                                    bitmap2 = bitmap;
                                    break;
                                case R.id.other_image3:
                                    imagePath3 = imagePath;
                                    otherImage3.setImageBitmap(bitmap);
                                    label3.setText(getResources().getString(R.string.edit_picture));
                                    bitmap3 = bitmap;
                                    break;

                                default:
                                    break;
                            }
                        }

                    } else {
                        new CustomToast(appContext,
                                appContext.getResources().getString(R.string.error_image));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        else if (requestCode == 300 && resultCode == Activity.RESULT_OK)
        {
            // Only a RESULT_OK capture is used; the decoded bitmap and path go to
            // showPickedBitmap, which applies them through ImageApplyTask.
            Bitmap bitmap = null;
            Uri selectedImageUri = Uri.parse(cameraImagePath);
            File imgFile = new File(cameraImagePath);
            

            if (selectedImageUri.toString().startsWith("content"))
                bitmap = DealershipApplication.decodeUriBitmap(imgFile,
                        selectedImageUri, appContext);
            else
                bitmap = DealershipApplication.decodeScaledBitmap(imgFile, 10, 0);
            String imagePath = imgFile.getAbsolutePath();
        	showPickedBitmap(bitmap,imagePath);
        }
    }

    /**
     * Resolves a media store URI to the file path stored in its data column.
     */
    public String getPathFromUri(Uri uri) {
        // Queries only the DATA column and returns it from the first row; a null cursor gives
        // null, which callers report with the error_image toast.
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().managedQuery(uri, projection, null, null, null);
        if (cursor == null)
            return null;
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept in a static field so later popups can anchor to it.
        rootView = inflater.inflate(R.layout.other_driverinfo, container, false);
        // Locks the host activity to portrait for as long as it stays set.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        screenName = getResources().getString(R.string.other_driver_screen_clicked);
        DealershipApplication.onScreenTracked(screenName);
        appContext = getActivity();
        // Captured once here so submitForm can hand this fragment to WebServiceTask as the reply
        // listener.
        callback = this;
        // Reset because the flag is static and would otherwise keep the value from an earlier
        // screen.
        phoneValid = true;
        cameraPrefs = getContext().getSharedPreferences("camera_perission_pref", Context.MODE_PRIVATE);

        imagePaths = new ArrayList<String>();
        handler = new CrashHandler(appContext);
        // Replaces the process-wide default handler for uncaught exceptions each time the view is
        // created, so every thread reports through this CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(handler);
        // Cleared before loading so a tap that comes before PhotoLoadTask finishes finds a path
        // but no bitmap, and opens the options dialog instead of a preview.
        bitmap1 = null;
        bitmap2 = null;
        bitmap3 = null;

        driverNameEdit = (EditText) rootView.findViewById(R.id.colli_1_drivername);
        phoneEdit = (EditText) rootView.findViewById(R.id.colli_1_phno);
        phoneEdit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the normal touch handling, such as placing the cursor, run
                // after focus is taken.
                phoneEdit.requestFocusFromTouch();
                return false;
            }
        });
        phoneEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // For example "" is valid, "1234" (4 characters) is not, and "12345" is; the check
                // runs on every change, not only when typing ends.
                if (s.length() == 0 || s.length() >= 5)
                    phoneValid = true;
                else
                    phoneValid = false;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        licenseEdit = (EditText) rootView.findViewById(R.id.colli_1_driverLic);
        plateEdit = (EditText) rootView.findViewById(R.id.colli_1_Licplate);
        insuranceCompanyEdit = (EditText) rootView.findViewById(R.id.colli_1_insuranceComp);
        policyEdit = (EditText) rootView.findViewById(R.id.colli_1_policy);
        // Names and the insurer capitalize each word; licence, plate and policy capitalize every
        // character.
        driverNameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        licenseEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        plateEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        policyEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        insuranceCompanyEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        policyEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles both a hardware Enter key and the keyboard Done action; returning false
                // keeps the default action after the keyboard is hidden.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(policyEdit.getWindowToken(), 0);
                }
                return false;
            }
        });

        otherImage1 = (ImageView) rootView.findViewById(R.id.other_image1);
        otherImage2 = (ImageView) rootView.findViewById(R.id.other_image2);
        otherImage3 = (ImageView) rootView.findViewById(R.id.other_image3);
        requestJson = new JSONObject();
        // Database and helper must be set before loadOtherDriverFields and loadImagePaths below,
        // which both query the collision row.
        database = DealershipApplication.getDatabase(appContext);
        dbHelper = DealershipApplication.getDbHelper(appContext);
        prefs = appContext.getSharedPreferences("com.dealership", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        userId = prefs.getString("user_id", null);
        vehicleAddress = prefs.getString("collision_vehicle",
                "");
        // Reads collision_id with default 0 and writes it straight back, so the key exists
        // afterwards even if it was missing.
        collisionId = prefs.getInt("collision_id", 0);
        prefsEditor.putInt("collision_id", collisionId);
        prefsEditor.commit();
        // Copies collision_vehicle into collision_address; with the empty default, a missing value
        // is stored as empty text.
        prefsEditor.putString("collision_address",
                "" + vehicleAddress);
        prefsEditor.commit();
        label1 = (TextView) rootView.findViewById(R.id.first_picture_text);
        label2 = (TextView) rootView.findViewById(R.id.second_picture_text);
        label3 = (TextView) rootView.findViewById(R.id.third_picture_text);
        // Fields are filled before onResume attaches changeWatcher, so this first fill does not
        // set hasEdits.
        loadOtherDriverFields();
        loadImagePaths();
        saveButton = (Button) rootView.findViewById(R.id.colli_others_saveContinue);
        // Tiles and save button share onClick, which switches on the view id.
        otherImage1.setOnClickListener(this);
        otherImage2.setOnClickListener(this);
        otherImage3.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        return rootView;
    }

    private void loadImagePaths() {
        // Only the first row of the collision is read; with no row nothing is loaded and the three
        // paths keep their current values.
        cursor = dbHelper.getCollision(database, collisionId);
        if (cursor.moveToNext()) {
            imagePath1 = cursor.getString(cursor
                    .getColumnIndex("collision_image6"));
            imagePath2 = cursor.getString(cursor
                    .getColumnIndex("collision_image7"));
            imagePath3 = cursor.getString(cursor
                    .getColumnIndex("collision_image8"));

            // For each slot, the stored path is used; if there is none, the path held as
            // DealershipApplication's vehicle make, model or year (slots 1, 2, 3) is used instead,
            // which the camera flows write. Each path is loaded into its own slot.
            if (imagePath1 != null && !TextUtils.isEmpty(imagePath1))
                loadPhotoAsync(imagePath1, 0);
            else if (DealershipApplication.getVehicleMake() != null
                    && !TextUtils.isEmpty(DealershipApplication.getVehicleMake())) {
                imagePath1 = DealershipApplication.getVehicleMake();
                loadPhotoAsync(imagePath1, 0);
            }
            if (imagePath2 != null && !TextUtils.isEmpty(imagePath2)) {
                loadPhotoAsync(imagePath2, 1);
            } else if (DealershipApplication.getVehicleModel() != null
                    && !TextUtils.isEmpty(DealershipApplication.getVehicleModel())) {
                imagePath2 = DealershipApplication.getVehicleModel();
                loadPhotoAsync(imagePath2, 1);
            }
            if (imagePath3 != null && !TextUtils.isEmpty(imagePath3))
                loadPhotoAsync(imagePath3, 2);
            else if (DealershipApplication.getVehicleYear() != null
                    && !TextUtils.isEmpty(DealershipApplication.getVehicleYear())) {
                imagePath3 = DealershipApplication.getVehicleYear();
                loadPhotoAsync(imagePath3, 2);
            }

        }
    }

    /**
     * The slot, 0 to 2, travels as a string next to the path because the task takes only String
     * parameters; PhotoLoadTask parses it back.
     */
    public void loadPhotoAsync(String imagePath, int slot) {

        try {
            PhotoLoadTask photoLoadTask = new PhotoLoadTask();
            photoLoadTask.execute(imagePath, slot + "");
        } catch (Exception e) {
            e.printStackTrace();
        } catch (java.lang.OutOfMemoryError err) {
            new CustomToast(appContext, getResources().getString(R.string.out_of_memory));
        }

    }

    /**
     * Decodes one stored photo off the main thread and then applies it to its slot, showing a
     * loading dialog while it runs.
     */
    private class PhotoLoadTask extends AsyncTask<String, Void, Bitmap> {

        String imagePath;
        Uri imageUri;
        int slot;
        private LoadingDialog progressDialog;

        @Override
        protected Bitmap doInBackground(String... params) {
            // params[0] is the path and params[1] the slot index as text, as built by
            // loadPhotoAsync.
            imagePath = params[0];
            imageUri = Uri.parse(imagePath);
            slot = Integer.parseInt(params[1]);
            File imgFile = new File(imagePath);
            // pendingPath is the same field ImageApplyTask reads, so this worker-thread write
            // shares state with that task.
            pendingPath = imgFile.getAbsolutePath();
            Bitmap bitmap = null;
            // Content URIs use the URI decoder; file paths are decoded with 16 as the second
            // argument, where loadBitmap and onActivityResult pass 10.
            if (imageUri.toString().startsWith("content"))
                bitmap = DealershipApplication.decodeUriBitmap(imgFile,
                        imageUri, appContext);
            else
                bitmap = DealershipApplication.decodeScaledBitmap(imgFile, 16, 0);
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // Either branch applies the result the same way: store the bitmap, show it stretched
            // to fill, set the edit label, record the path and close this task's dialog.
            if (imagePath.contains("sdcard")) {
                if (slot == 0) {
                    bitmap1 = result;
                    otherImage1.setScaleType(ScaleType.FIT_XY);
                    otherImage1.setImageBitmap(result);
                    label1.setText(appContext.getResources().getString(R.string.edit_picture));
                    imagePath1 = imagePath;
                    progressDialog.dismiss();
                } else if (slot == 1) {
                    bitmap2 = result;
                    otherImage2.setScaleType(ScaleType.FIT_XY);
                    label2.setText(appContext.getResources().getString(R.string.edit_picture));
                    otherImage2.setImageBitmap(result);
                    imagePath2 = imagePath;
                    progressDialog.dismiss();
                } else if (slot == 2) {
                    bitmap3 = result;
                    otherImage3.setScaleType(ScaleType.FIT_XY);
                    label3.setText(appContext.getResources().getString(R.string.edit_picture));
                    otherImage3.setImageBitmap(result);
                    imagePath3 = imagePath;
                    progressDialog.dismiss();
                } else {
                    // A slot outside 0 to 2 only closes the dialog.
                    progressDialog.dismiss();
                }
            } else {
                if (slot == 0) {
                    bitmap1 = result;
                    otherImage1.setScaleType(ScaleType.FIT_XY);
                    label1.setText(appContext.getResources().getString(R.string.edit_picture));
                    otherImage1.setImageBitmap(result);
                    imagePath1 = imagePath;
                    progressDialog.dismiss();
                } else if (slot == 1) {
                    bitmap2 = result;
                    otherImage2.setScaleType(ScaleType.FIT_XY);
                    label2.setText(appContext.getResources().getString(R.string.edit_picture));
                    otherImage2.setImageBitmap(result);
                    imagePath2 = imagePath;
                    progressDialog.dismiss();
                } else if (slot == 2) {
                    bitmap3 = result;
                    otherImage3.setScaleType(ScaleType.FIT_XY);
                    label3.setText(appContext.getResources().getString(R.string.edit_picture));
                    otherImage3.setImageBitmap(result);
                    imagePath3 = imagePath;
                    progressDialog.dismiss();
                } else {
                    progressDialog.dismiss();
                }
            }

        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the decode; each task shows its own LoadingDialog, so
            // loading three photos shows three dialogs, each closed by its own onPostExecute.
            progressDialog = new LoadingDialog(appContext);
            progressDialog.show();
            super.onPreExecute();
        }

    }

    /**
     * Fills the six text fields from the first collision row; with no row the fields keep their
     * current text.
     */
    private void loadOtherDriverFields() {
        cursor = dbHelper.getCollision(database, collisionId);
        if (cursor.moveToNext()) {
            driverNameEdit.setText(cursor.getString(cursor
                    .getColumnIndex("collision_other_drivername")));
            phoneEdit.setText(cursor.getString(cursor
                    .getColumnIndex("collision_other_driverphone")));
            licenseEdit.setText(cursor.getString(cursor
                    .getColumnIndex("collision_other_driverlic")));
            plateEdit
                    .setText(cursor.getString(cursor
                            .getColumnIndex("collision_other_driver_plate_pic")));
            insuranceCompanyEdit.setText(cursor.getString(cursor
                    .getColumnIndex("collision_other_driver_insurance_co")));
            policyEdit.setText(cursor.getString(cursor
                    .getColumnIndex("collision_other_driver_insurance_no_pic")));
            String otherDrivername = cursor.getString(cursor
                    .getColumnIndex("collision_other_drivername"));
            String otherDriverPhone = cursor.getString(cursor
                    .getColumnIndex("collision_other_driverphone"));
            String otherDriverLic = cursor.getString(cursor
                    .getColumnIndex("collision_other_driver_plate_pic"));
            String otherDriverPlate = cursor.getString(cursor
                    .getColumnIndex("collision_other_driver_plate_pic"));
            String otherDriveIns = cursor.getString(cursor
                    .getColumnIndex("collision_other_driver_insurance_co"));
            String otherDriverPolicyNo = cursor
                    .getString(cursor
                            .getColumnIndex("collision_other_driver_insurance_no_pic"));

        }
    }

    /**
     * A non-null bitmap is what makes a tap on a tile open the preview; a null one sends it to the
     * photo options dialog.
     */
    private static Bitmap bitmap1, bitmap2, bitmap3;
    /**
     * Marks the form as edited after any text change; attached to all six fields in onResume.
     */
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
            hasEdits = true;
        }
    };

    /**
     * Starts a capture whose result, request code 100, lands in the slot chosen by the editing
     * flags.
     */
    public void startCameraCaptureForSlot()
    {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // mkdir creates only the last folder level, directly under external storage.
        File imageFolder = new File(Environment.getExternalStorageDirectory() + "/"
                + getResources().getString(R.string.app_name));
        if (!imageFolder.exists())
            imageFolder.mkdir();
        Calendar c = Calendar.getInstance();
        // MONTH is zero-based, hence the +1; HOUR is the 12-hour field and nothing is zero-padded,
        // so 15:07:09 gives "3-7-9", the same text as 03:07:09.
        String date = c.get(Calendar.DAY_OF_MONTH) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.YEAR) + " " + c.get(Calendar.HOUR) + "-" + c.get(Calendar.MINUTE) + "-" + c.get(Calendar.SECOND);
        // Yields external storage, the app name folder, then "Other_Driver_Info(<date text>).png";
        // two captures in the same second share one path.
        cameraImagePath = String.format(Environment.getExternalStorageDirectory() + "/"
                + getResources().getString(R.string.app_name) + "/%s.png", "Other_Driver_Info(" + date + ")");
        // EXTRA_OUTPUT makes the camera write the full image to this file, which onActivityResult
        // then reads back from cameraImagePath.
        Uri photoUri = Uri.fromFile(new File(cameraImagePath));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, 100);
    }
    /**
     * Builds the same file path as startCameraCaptureForSlot but uses code 300, whose result is
     * applied through showPickedBitmap and selectedImageId rather than the editing flags.
     */
    public void startCameraCapture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File imageFolder = new File(Environment.getExternalStorageDirectory() + "/"
                + getResources().getString(R.string.app_name));
        if (!imageFolder.exists())
            imageFolder.mkdir();
        Calendar c = Calendar.getInstance();
        String date = c.get(Calendar.DAY_OF_MONTH) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.YEAR) + " " + c.get(Calendar.HOUR) + "-" + c.get(Calendar.MINUTE) + "-" + c.get(Calendar.SECOND);
        cameraImagePath = String.format(Environment.getExternalStorageDirectory() + "/"
                + getResources().getString(R.string.app_name) + "/%s.png", "Other_Driver_Info(" + date + ")");
        Uri photoUri = Uri.fromFile(new File(cameraImagePath));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, 300);
    }
    @Override
    public void onResume() {
        super.onResume();
        // When the flag stored under the title string is set, it is cleared and the fields are
        // refilled from the database once.
        if (DealershipApplication.getBooleanValue(getResources().getString(R.string.other_driver_info_title))) {
            DealershipApplication.persistBoolean(getResources().getString(R.string.other_driver_info_title), false);
            loadOtherDriverFields();
        }
        prefs = appContext.getSharedPreferences("com.dealership", Context.MODE_PRIVATE);
        // Re-read so a collision selected elsewhere while the screen was hidden is the one saved
        // next.
        collisionId = prefs.getInt("collision_id", 0);
        // Each resume adds the watcher again; duplicates only set hasEdits to true more than once.
        driverNameEdit.addTextChangedListener(changeWatcher);
        phoneEdit.addTextChangedListener(changeWatcher);
        licenseEdit.addTextChangedListener(changeWatcher);
        plateEdit.addTextChangedListener(changeWatcher);
        insuranceCompanyEdit.addTextChangedListener(changeWatcher);
        policyEdit.addTextChangedListener(changeWatcher);
    }

    @Override
    public void onStart() {
        super.onStart();
        DealershipApplication.onAppStart();
    }

    /**
     * Routes the save button and the three photo tiles; any other id is ignored.
     */
    @Override
    public void onClick(View v) {
        Bitmap bitmap;

        switch (v.getId()) {

            case R.id.colli_others_saveContinue:
                // Without a network nothing is saved locally either; only the no_internet toast is
                // shown.
                if (DealershipApplication.isNetworkAvailable(appContext)) {
                    DealershipApplication
                            .trackEvent("Other Driver Information Save Button Clicked",
                                    getResources().getString(R.string.other_driver_screen_btn_clicked));
                    submitForm();
                } else {
                    new CustomToast(appContext, getResources().getString(R.string.no_internet));
                }
                break;
            case R.id.other_image1:
                // Records the tile for codes 200 and 300 and raises only its own flag for codes 0
                // and 100.
                selectedImageId = R.id.other_image1;
                editingImage1 = true;
                editingImage2 = false;
                editingImage3 = false;
                // A null path opens the options; a path with a bitmap re-decodes the file for the
                // preview and replaces the cached bitmap; a path with no bitmap, such as "" after
                // reloadFromDatabase, also opens the options.
                if (imagePath1 == null)
                    showPhotoOptionsDialog();
                else if (imagePath1 != null && bitmap1 != null) {
                    bitmap = loadBitmap(imagePath1);
                    bitmap1 = bitmap;
                    showPreviewPopup(bitmap);
                } else if (bitmap1 == null)
                    showPhotoOptionsDialog();
                break;
            case R.id.other_image2:
                selectedImageId = R.id.other_image2;
                editingImage1 = false;
                editingImage3 = false;
                editingImage2 = true;
                if (imagePath2 == null)
                    showPhotoOptionsDialog();

                else if (imagePath2 != null && bitmap2 != null) {
                    bitmap = loadBitmap(imagePath2);
                    bitmap2 = bitmap;
                    showPreviewPopup(bitmap);
                } else if (bitmap2 == null)
                    showPhotoOptionsDialog();

                break;
            case R.id.other_image3:
                selectedImageId = R.id.other_image3;
                editingImage1 = false;
                editingImage2 = false;
                editingImage3 = true;
                if (imagePath3 == null)
                    showPhotoOptionsDialog();

                else if (imagePath3 != null && bitmap3 != null) {
                    bitmap = loadBitmap(imagePath3);
                    bitmap3 = bitmap;
                    showPreviewPopup(bitmap);
                } else if (bitmap3 == null)
                    showPhotoOptionsDialog();
                break;

            default:
                break;

        }

    }

    /**
     * Static, so the capture path survives until onActivityResult for codes 100 and 300, which
     * both read it.
     */
    private static String cameraImagePath;
    /**
     * Path and bitmap handed from showPickedBitmap to ImageApplyTask.
     */
    private String pendingPath;
    private Bitmap pendingBitmap;
    /**
     * Offers camera, library or cancel for the tile tapped last, handling runtime permissions
     * before starting either picker.
     */
    public void showPhotoOptionsDialog() {
        final CharSequence[] options = {
                getResources().getString(R.string.take_photo),
                getResources().getString(R.string.choose_library),
                getResources().getString(R.string.cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AppCompatAlertDialogStyle);
        builder.setTitle("Add Photo!");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The choice is matched by comparing the item text with the same string resources,
                // not by index.
                if (options[item].equals(getResources().getString(R.string.take_photo))) {
                    int permissionCheckCamera = PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.CAMERA);

                    // With the permission granted, the capture result returns as code 100 and uses
                    // the editing flags.
                    if (permissionCheckCamera == PermissionChecker.PERMISSION_GRANTED) {
                        pendingCamera = true;
                        startCameraCaptureForSlot();
                    } else {
                        // When Android asks for a rationale, the user has denied once before, so
                        // the permission is requested again with code 235.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                Manifest.permission.CAMERA)) {
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.CAMERA},
                                    235);
                        } else if (!cameraPrefs.getBoolean("camera_perission", false)) {
                            // No rationale and no stored flag means the permission was never asked
                            // for, so it is requested and the flag saved; a later denial without
                            // rationale then counts as lasting and sends the user to settings.
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.CAMERA},
                                    235);
                            SharedPreferences.Editor editor = cameraPrefs.edit();
                            editor.putBoolean("camera_perission", true);
                            editor.apply();
                        } else {

                            openAppSettings();
                            Toast.makeText(getActivity(), "Please enable the camera permission manually!!!", Toast.LENGTH_LONG).show();

                        }
                    }
                } else if (options[item].equals(getResources().getString(R.string.choose_library))) {
                    // From Marshmallow on, reading the gallery needs a runtime grant; below it the
                    // picker opens directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        int permissionCheckGallery = PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);

                        if (permissionCheckGallery == PermissionChecker.PERMISSION_GRANTED) {
                            Intent intent = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(Intent.createChooser(intent, "Select photo"), 0);
                        } else {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                // Requests read and write access together under code 1; without a
                                // rationale due, the user is sent to the app settings instead.
                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{
                                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        1);
                            } else {
                                openAppSettings();
                                Toast.makeText(getActivity(), "Please provide gallery access permission Manually!", Toast.LENGTH_SHORT).show();

                            }
                        }
                    } else {

                        Intent intent = new Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(Intent.createChooser(intent, "Select photo"), 0);

                    }

                } else if (options[item].equals(getResources().getString(R.string.cancel))) {
                    // Log.i with an empty message still writes a line under this tag.
                    Log.i("dismiss for cancel", "");
                    dialog.dismiss();
                }

            }
        });
        builder.show();
    }
    /**
     * Stores the camera result in fields so ImageApplyTask can apply it to the slot from
     * selectedImageId.
     */
    public void showPickedBitmap(final Bitmap image,String iPath){

        pendingBitmap = image;
        pendingPath = iPath;
        
        // The empty array is ignored; the task reads pendingBitmap and pendingPath from the
        // fragment when it runs.
        new ImageApplyTask().execute(new Bitmap[0]);
    }
    /**
     * Applies a camera replacement to its slot on the main thread; its background step only
     * returns the stored bitmap.
     */
    public class ImageApplyTask extends AsyncTask<Bitmap, Bitmap, Bitmap> {

        public ImageApplyTask() {
            super();
        }

        @Override
        protected Bitmap doInBackground(Bitmap... params) {
            return pendingBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Reads the fragment field, not the result argument, at the time the task finishes.
            final Bitmap bitmap = pendingBitmap;
            
            // Updates the tile, label, path and cached bitmap of the tapped slot, and copies the
            // path into the matching application holder that loadImagePaths falls back to; an
            // unknown id changes nothing.
            switch (selectedImageId){
                case R.id.other_image1:
                    hasEdits = true;
                    imagePath1 = pendingPath;
                    otherImage1.setImageBitmap(bitmap);
                    label1.setText(getResources().getString(R.string.edit_picture));
                    otherImage1.setScaleType(ScaleType.FIT_XY);
                    bitmap1 = bitmap;
                    DealershipApplication.setVehicleMake(imagePath1);
                    break;
                case R.id.other_image2:
                    hasEdits = true;
                    imagePath2 = pendingPath;
                    otherImage2.setImageBitmap(bitmap);
                    otherImage2.setScaleType(ScaleType.FIT_XY);
                    bitmap2 = bitmap;
                    label2.setText(getResources().getString(R.string.edit_picture));
                    DealershipApplication.setVehicleModel(imagePath2);
                    break;
                case R.id.other_image3:
                    hasEdits = true;
                    imagePath3 = pendingPath;
                    DealershipApplication.setVehicleYear(imagePath3);
                    otherImage3.setImageBitmap(bitmap);
                    label3.setText(getResources().getString(R.string.edit_picture));
                    otherImage3.setScaleType(ScaleType.FIT_XY);
                    bitmap3 = bitmap;
                    break;
            }
        }
    }
    /**
     * Offered from the preview popup; gallery returns as code 200 and camera as code 300.
     */
    public void showImageSourceDialog() {
        String items[] = {"Gallery ", "Camera"};
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                appContext);

        // set the dialog title
        dialogBuilder.setTitle("Select").setItems(items,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            Intent intent = new Intent(
                                    Intent.ACTION_PICK,
                                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(
                                    Intent.createChooser(intent,
                                            "Select photo"), 200);
                        } else if (which == 1) {
                            // All three application holders are cleared, not only the tapped
                            // slot's, before the capture starts.
                            DealershipApplication.setVehicleMake(null);
                            DealershipApplication.setVehicleModel(null);
                            DealershipApplication.setVehicleYear(null);
                            startCameraCapture();
                        }
                    }
                });

        // create and show the alert dialog
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();

    }

    /**
     * Static record of the last save; handleSubmitResponse writes the collision id back into it,
     * so saveAndSubmit must have run first.
     */
    private static Bundle savedValues;

    /**
     * hasEdits is cleared before the save starts, so edits typed while the request runs mark the
     * form edited again.
     */
    private void submitForm() {

        hasEdits = false;
        saveAndSubmit(callback);

    }

    /**
     * Saves the form to the collision row, then posts it to the server when the phone number is
     * long enough.
     */
    public void saveAndSubmit(final WebServiceTask.ResponseListener callback) {
        requestJson = new JSONObject();
        database = DealershipApplication.getDatabase(appContext);
        dbHelper = DealershipApplication.getDbHelper(appContext);
        prefs = appContext.getSharedPreferences("com.dealership", Context.MODE_PRIVATE);
        collisionId = prefs.getInt("collision_id", 0);

        // Bundle keys match the collision table columns; the three image keys may hold null when a
        // slot has no photo.
        savedValues = new Bundle();
        savedValues.putInt("Id", collisionId);
        savedValues.putString("collision_other_drivername",
                driverNameEdit.getText().toString());
        savedValues.putString("collision_other_driverphone",
                phoneEdit.getText().toString());
        savedValues.putString("collision_other_driverlic",
                licenseEdit.getText().toString());
        savedValues.putString(
                "collision_other_driver_plate_pic",
                plateEdit.getText().toString());
        savedValues.putString(
                "collision_other_driver_insurance_co",
                insuranceCompanyEdit.getText().toString());
        savedValues.putString(
                "collision_other_driver_insurance_no_pic",
                policyEdit.getText().toString());
        savedValues.putString("collision_image6", imagePath1);
        savedValues.putString("collision_image7", imagePath2);
        savedValues.putString("collision_image8", imagePath3);

        cursor = dbHelper.getCollision(database, collisionId);

        // An existing row is updated and gets collision_value "inserted" only when that column is
        // still null; a missing row is inserted with that value.
        if (cursor.moveToNext()) {
            if ((cursor.getString(cursor
                    .getColumnIndex("collision_value")) == null)) {
                savedValues.putString("collision_value",
                        "inserted");

            }
            dbHelper.updateCollision(database, savedValues,true);
        } else {
            savedValues.putString("collision_value", "inserted");

            dbHelper.insertCollision(database, savedValues, true);
        }
        // The local save above always happens; only the upload needs five characters, so "1234" or
        // an empty field saves locally, shows min_phone_no and sends nothing.
        if (phoneEdit.getText().toString().length() >= 5) {

            submitOtherDriver(callback);
        } else {

            new CustomToast(appContext,
                    appContext.getResources().getString(R.string.min_phone_no));
        }

    }

    /**
     * Builds the submitOtherDriverInfo request from the current field text and sends it through
     * WebServiceTask, whose reply goes to the given listener.
     */
    public void submitOtherDriver(final WebServiceTask.ResponseListener callback) {
        try {
            requestJson.put("userId", userId);
            requestJson.put("CollisionID", collisionId);
            requestJson.put("webservice", "submitOtherDriverInfo");
            requestJson
                    .put("CollisionOtherDriverInsuranceCo", insuranceCompanyEdit.getText().toString());

            requestJson
                    .put("CollisionOtherDriverName", driverNameEdit.getText().toString());
            // The plate field's text is sent under CollisionOtherDriverLicPic and the policy text
            // under CollisionOtherDriverInsuranceNoPic, matching the columns they are saved to.
            requestJson.put("CollisionOtherDriverLicPic", plateEdit.getText().toString());
            requestJson
                    .put("CollisionOtherDriverLic", licenseEdit.getText().toString());
            requestJson.put("CollisionOtherDriverPhone", phoneEdit.getText().toString());
            // These fixed values and the empty plate and insurance number fields are sent the same
            // way on every request.
            requestJson.put("CollisionNo", "2");
            requestJson.put("PersonalProfileUserId", userId);
            requestJson.put("PersonalProfileCollisionNo", "1");
            requestJson.put("CollisionOtherDriverPlate", "");
            requestJson.put("CollisionOtherDriverPlatePic", "");
            requestJson.put("CollisionOtherDriverInsuranceNoPic", policyEdit.getText().toString());
            requestJson.put("CollisionOtherDriverInsuranceNo", "");

        } catch (JSONException e) {
            // A failed put is logged and the request is still sent with the keys added before it.
            e.printStackTrace();
        }
        new WebServiceTask(appContext,callback).execute(requestJson.toString());
    }

    @Override
    public void onResponse(String result) {
        // Every reply, success or failure, goes through handleSubmitResponse.
        handleSubmitResponse(result);
    }

    /**
     * Reads resultCode from the reply; 0 means success, anything else is treated as failure.
     */
    public void handleSubmitResponse(String jsonResponse) {
        try {
            response = new JSONObject(jsonResponse);

            String resultCode = response.getString("resultCode");

            // resultCode is parsed as an integer from the string field, so "0" counts as success.
            if (Integer.parseInt(resultCode) != 0) {
                // On failure a null user_id is put into the shared editor, and the form keeps its
                // state with no toast or listener call.
                prefsEditor.putString("user_id", null);
            } else {
                prefs = appContext.getSharedPreferences("com.dealership", Context.MODE_PRIVATE);
                collisionId = prefs.getInt("collision_id", 0);

                prefsEditor = prefs.edit();

                // An existing user id is kept; only when none is stored is the server's userId
                // saved.
                userId = prefs.getString("user_id", "");
                collisionId = prefs.getInt("collision_id", 0);

                // Needs savedValues from saveAndSubmit, which always runs before the request is
                // sent.
                savedValues.putInt("Id", collisionId);
                if (userId != null && userId.length() > 0)
                    prefsEditor.putString("user_id", userId);
                else
                    prefsEditor.putString("user_id",
                            response.getString("userId"));

                new CustomToast(appContext, getResources().getString(R.string.saved_success));
                // Commit writes the user id synchronously before the listener moves on.
                prefsEditor.commit();

                hasEdits = false;
                // Notified only on success, after hasEdits is cleared.
                saveListener.onSaveComplete();

            }
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    /**
     * Notified after the other driver's details were saved successfully.
     */
    public interface SaveCompleteListener {
        /**
         * Called on the main thread from the web service reply handler.
         */
        void onSaveComplete();
    }

    /**
     * Resets all three photos to the car_img placeholder, with "" paths and null bitmaps, then
     * refills the text fields and the stored photos from the current collision row.
     */
    public void reloadFromDatabase() {
        // Needs database and dbHelper from onCreateView, so it must run after the view exists.
        prefs = appContext.getSharedPreferences("com.dealership", Context.MODE_PRIVATE);
        collisionId = prefs.getInt("collision_id", 0);

        cursor = dbHelper.getCollision(database, collisionId);
        bitmap1 = null;
        bitmap2 = null;
        bitmap3 = null;

        if (cursor.moveToNext()) {

            // Paths become "" rather than null, so a tap before the async reload finishes goes to
            // the options dialog.
            imagePath1 = "";
            imagePath2 = "";
            imagePath3 = "";
            otherImage1.setImageDrawable(null);
            otherImage2.setImageDrawable(null);
            otherImage3.setImageDrawable(null);
            otherImage1.setBackgroundResource(R.drawable.car_img);
            otherImage2.setBackgroundResource(R.drawable.car_img);
            otherImage3.setBackgroundResource(R.drawable.car_img);

            if (TextUtils.isEmpty(cursor.getString(cursor
                    .getColumnIndex("collision_other_drivername"))))
                driverNameEdit.setText("");
            else
                driverNameEdit.setText(cursor.getString(cursor
                        .getColumnIndex("collision_other_drivername")));
            phoneEdit.setText(cursor.getString(cursor
                    .getColumnIndex("collision_other_driverphone")));
            licenseEdit.setText(cursor.getString(cursor
                    .getColumnIndex("collision_other_driverlic")));
            plateEdit
                    .setText(cursor.getString(cursor
                            .getColumnIndex("collision_other_driver_plate_pic")));
            insuranceCompanyEdit.setText(cursor.getString(cursor
                    .getColumnIndex("collision_other_driver_insurance_co")));
            policyEdit.setText(cursor.getString(cursor
                    .getColumnIndex("collision_other_driver_insurance_no_pic")));

            String otherDrivername = cursor
                    .getString(cursor
                            .getColumnIndex("collision_other_drivername"));
            String otherDriverPhone = cursor
                    .getString(cursor
                            .getColumnIndex("collision_other_driverphone"));
            String otherDriverLic = cursor
                    .getString(cursor
                            .getColumnIndex("collision_other_driverlic"));
            String otherDriverPlate = cursor
                    .getString(cursor
                            .getColumnIndex("collision_other_driver_plate_pic"));
            String otherDriveIns = cursor
                    .getString(cursor
                            .getColumnIndex("collision_other_driver_insurance_co"));
            String otherDriverPolicyNo = cursor
                    .getString(cursor
                            .getColumnIndex("collision_other_driver_insurance_no_pic"));

            imagePath1 = cursor.getString(cursor.getColumnIndex("collision_image6"));
            imagePath2 = cursor.getString(cursor.getColumnIndex("collision_image7"));
            imagePath3 = cursor.getString(cursor.getColumnIndex("collision_image8"));
            // Starts as three nulls; for example a row with only collision_image7 set gives [null,
            // path, null], so only slot 1 is loaded.
            ArrayList<String> storedPaths = new ArrayList<String>(Arrays.asList(new String[3]));
            if (imagePath1 != null) {
                storedPaths.set(0, imagePath1);
            }
            if (imagePath2 != null)
                storedPaths.set(1, imagePath2);
            if (imagePath3 != null)
                storedPaths.set(2, imagePath3);
            imagePaths = new ArrayList<String>();
            // Each non-null stored path is loaded into the slot that matches its index.
            for (int index = 0; index < storedPaths.size(); index++) {
                if (storedPaths.get(index) != null)
                    loadPhotoAsync(storedPaths.get(index), index);
            }

        } else {
            // With no collision row everything is cleared to empty values and the three tiles show
            // the placeholder.
            bitmap1 = null;
            bitmap2 = null;
            bitmap3 = null;
            imagePath1 = "";
            imagePath2 = "";
            imagePath3 = "";
            driverNameEdit.setText("");
            licenseEdit.setText("");
            phoneEdit.setText("");
            plateEdit.setText("");
            insuranceCompanyEdit.setText("");
            driverNameEdit.setText("");
            policyEdit.setText("");

            // The tiles are looked up again in the activity's view hierarchy before being reset.
            otherImage1 = (ImageView) ((Activity) appContext).findViewById(
                    R.id.other_image1);
            otherImage2 = (ImageView) ((Activity) appContext).findViewById(
                    R.id.other_image2);
            otherImage3 = (ImageView) ((Activity) appContext).findViewById(
                    R.id.other_image3);
            otherImage1.setImageDrawable(null);
            otherImage2.setImageDrawable(null);
            otherImage3.setImageDrawable(null);
            otherImage1.setBackgroundResource(R.drawable.car_img);
            otherImage2.setBackgroundResource(R.drawable.car_img);
            otherImage3.setBackgroundResource(R.drawable.car_img);

        }
    }

}
