/*
 * Runs a tools menu screen: onCreate points every icon and header button at this activity, and
 * onClick switches on the view id to open sub-screens, web pages, dialogs or the flashlight.
 * Flashlight taps check the camera permission, swap the on and off icons, and call requestTorchOn
 * or requestTorchOff. On API 23 and up these go through checkPermission, whose request code picks
 * turnTorchOn or turnTorchOff; on older levels they call those methods directly, which then use
 * TorchController. Sub-screens start with request code 111, so onActivityResult can close this
 * screen when one returns RESULT_OK. The camera, surfaceHolder and flashOn fields are shared by
 * the surface callbacks, the scanner path and the parking path, and the last two release any held
 * camera before leaving.
 */
package com.tools;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.BaseActivity;
import com.PermissionHelper;
import com.zalvorio.CollisionInfo;
import com.database.DatabaseHelper;
import com.support.CrashHandler;
import com.support.CustomToast;
import com.support.DialogHelper;
import com.dorverex.DealershipApplication;
import com.dorverex.R;
import com.scanner.CaptureActivity;
import com.velverex.UserProfile;
import com.velverex.VehicleProfileForm;

import java.io.IOException;

/**
 * SurfaceHolder.Callback lets surfaceCreated and surfaceDestroyed open and release the camera;
 * View.OnClickListener lets a single onClick serve every clickable view on the screen.
 */
public class Tools extends BaseActivity implements SurfaceHolder.Callback,
        View.OnClickListener {
    private String screenName, userId;
    private Context context;
    private Button backBtn, homebtn;
    /**
     * Static, so the value is shared by every instance of this activity in the process and
     * survives the activity being recreated; openQrScanner, the parking branch and onResume read
     * it.
     */
    private static boolean flashOn = false;
    private SQLiteDatabase database;
    private DatabaseHelper helper;
    private RelativeLayout mainHeader;
    private TextView title;
    /**
     * Holds the saved vehicles; its row count decides which setup message the collision icon shows
     * and where the dialog's create button leads.
     */
    private Cursor mcursor = null;
    private ImageView collisionIcon, calculator, flashSwitchOff, flashSwitch, qrReader, parking, weather, gas_buddy, parkopedia;
    /**
     * Set by openCamera and cleared by releaseCamera; null whenever no camera is held, which the
     * stopPreview guards depend on.
     */
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private CrashHandler crashHandler;

    /**
     * Torch backend for devices below API 23, where CameraManager.setTorchMode is not available.
     */
    private final TorchController torchController = new TorchController();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tools);
        SurfaceView preview = (SurfaceView) findViewById(R.id.PREVIEW);
        screenName = getResources().getString(R.string.tools_screen_clicked);
        DealershipApplication.onScreenTracked(screenName);

        backBtn = (Button) findViewById(R.id.back);
        homebtn = (Button) findViewById(R.id.home);
        homebtn.setVisibility(View.VISIBLE);

        mainHeader = (RelativeLayout) findViewById(R.id.mainheader);
        mainHeader.setBackgroundResource(R.drawable.top_bg_tools);

        title = (TextView) findViewById(R.id.title);
        title.setText(getResources().getString(R.string.tools));

        context = Tools.this;
        crashHandler = new CrashHandler(this);
        // Replaces the process-wide default handler for uncaught exceptions on every thread, not
        // only for this screen, and does so again each time onCreate runs.
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);

        database = DealershipApplication.getDatabase(context);
        helper = DealershipApplication.getDbHelper(context);
        // First load of the vehicles; the collision branch of onClick queries again, so this
        // cursor is replaced before that branch reads it.
        mcursor = helper.getVehicles(database);

        collisionIcon = (ImageView) findViewById(R.id.collision_icon);
        flashSwitch = (ImageView) findViewById(R.id.flashlights_on);
        flashSwitchOff = (ImageView) findViewById(R.id.flashlights_off);
        // The off icon starts visible and the on icon gone, so the first flashlight tap reaches
        // the flashlights_off case.
        flashSwitchOff.setVisibility(View.VISIBLE);
        flashSwitch.setVisibility(View.GONE);
        calculator = (ImageView) findViewById(R.id.calculator);
        parking = (ImageView) findViewById(R.id.parking_marker);
        qrReader = (ImageView) findViewById(R.id.qr_scanner_icon);
        weather = (ImageView) findViewById(R.id.weather_icon);
        gas_buddy = (ImageView) findViewById(R.id.gasbuddy);
        parkopedia = (ImageView) findViewById(R.id.img_parkopedia);

        flashSwitch.setOnClickListener(this);
        collisionIcon.setOnClickListener(this);
        flashSwitchOff.setOnClickListener(this);
        flashSwitch.setOnClickListener(this);
        calculator.setOnClickListener(this);
        qrReader.setOnClickListener(this);
        parking.setOnClickListener(this);
        gas_buddy.setOnClickListener(this);
        weather.setOnClickListener(this);

        parkopedia.setOnClickListener(this);

        // The back button is hidden but keeps its listener; the visible home button performs the
        // same back action.
        backBtn.setVisibility(View.INVISIBLE);

        backBtn.setOnClickListener(this);
        homebtn.setOnClickListener(this);
    }

    /**
     * Opens a parking web page inside the app's own web view screen, passing its title and address
     * as extras; any exception is printed and the user stays here.
     */
    private void openParkopedia() {
        try {
            DealershipApplication.trackEvent("button_click", "Tools => Parkopedia Clicked");
            Intent intent = new Intent(getBaseContext(), MyWebView.class);
            intent.putExtra("title", "Parkopedia");
            intent.putExtra("website", "https://en.parkopedia.ca/");
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If flashOn is set, it is cleared, the off icon is shown and any held camera is stopped and
     * released before the scanner starts, so this screen no longer holds the camera.
     */
    private void openQrScanner() {
        try {
            DealershipApplication.trackEvent("button_click", getResources().getString(R.string.qrscanner_menu_clicked));
            if (flashOn) {
                flashOn = false;
                flashSwitchOff.setVisibility(View.VISIBLE);
                if (camera != null) {
                    camera.stopPreview();
                    releaseCamera();
                }
            }
            // Request code 111 routes the scanner's result to onActivityResult, where
            // RESULT_FIRST_USER relaunches this method.
            startActivityForResult(new Intent(getBaseContext(), CaptureActivity.class), 111);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void openWeather() {
        try {
            DealershipApplication.trackEvent("button_click", getResources().getString(R.string.weather_menu_clicked));
            Intent execute = new Intent(getBaseContext(), WeatherActivity.class);
            startActivity(execute);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Does nothing when no camera is held; setting the field to null lets the later null checks
     * know the camera is gone.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onClick(View v) {
        String permission;
        switch (v.getId()) {
            case R.id.flashlights_off:
                boolean hasPermission = androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                if (!hasPermission) {
                    // shouldShowRequestPermissionRationale is false both before the first request
                    // and after a permanent denial, so a flag tells the first request apart; only
                    // a permanent denial takes the else branch.
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
                    // The flag lives in the same preferences file that holds user_id.
                    SharedPreferences asked = getSharedPreferences("com.dealership", Context.MODE_PRIVATE);
                    if (showRationale || !asked.getBoolean("camera_asked", false)) {
                        // commit writes synchronously, so the flag is stored before the system
                        // dialog appears. Example: first tap, rationale false and flag false, so a
                        // request is made and the flag is set; after one denial the rationale is
                        // true, so a request is made again; after a permanent denial the rationale
                        // is false and the flag true, so app settings open.
                        asked.edit().putBoolean("camera_asked", true).commit();
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 103);
                    } else {
                        openAppSettings();
                        Toast.makeText(context, "Please enable the Camera permission manually to use FLashlight", Toast.LENGTH_LONG).show();

                    }

                } else {
                    // Icons change and the torch is requested only on devices that report a camera
                    // flash; on other devices the tap does nothing.
                    if (this.getPackageManager()
                            .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                        flashSwitch.setVisibility(View.VISIBLE);
                        flashSwitchOff.setVisibility(View.INVISIBLE);
                        // On API 23 and up the permission is checked again in checkPermission;
                        // request code 3453 leads it to turnTorchOn.
                        requestTorchOn();

                    }
                }
                break;
            case R.id.flashlights_on:
                boolean hasPermission1 = androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                if (!hasPermission1) {
                    // No first-request flag here: whenever the rationale is false, app settings
                    // open instead of a request.
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
                    if (showRationale) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 103);
                    } else {
                        openAppSettings();
                        Toast.makeText(context, "Please enable the Camera permission manually to use FLashlight", Toast.LENGTH_LONG).show();

                    }
                } else {
                    // Icons go back to the off state before the torch is switched off through
                    // request code 3433.
                    flashSwitchOff.setVisibility(View.VISIBLE);
                    flashSwitch.setVisibility(View.INVISIBLE);
                    requestTorchOff();

                }
                break;
            case R.id.collision_icon:
                permission = "android.permission.WRITE_EXTERNAL_STORAGE";
                // A true result means the permission is still missing, so the request is made and
                // nothing else happens on this tap.
                boolean notHasPermission = needsPermission(permission);
                if (notHasPermission) {
                    requestPermission(permission);
                } else {
                    SharedPreferences prefs = getSharedPreferences(
                            "com.dealership", Context.MODE_PRIVATE);
                    // A null user_id means no user profile has been saved; this is checked before
                    // vehicles, so a missing profile is reported first.
                    userId = prefs.getString("user_id", null);
                    // Queried again on each tap so vehicles added on other screens are counted.
                    // Example: user_id set with 0 rows shows the vehicle-profile message; user_id
                    // set with 2 rows opens the collision screen.
                    mcursor = helper.getVehicles(database);
                    if (userId == null) {
                        showSetupDialog(getResources().getString(R.string.dont_user_profile));

                    } else if (mcursor.getCount() == 0) {
                        showSetupDialog(getResources().getString(R.string.dont_vehicle_profile));
                    } else {
                        DealershipApplication.trackEvent("button_click", getResources().getString(R.string.collistion_menu_clicked));
                        Intent execute = new Intent(getBaseContext(), CollisionInfo.class);
                        startActivityForResult(execute, 111);
                    }
                }
                break;
            case R.id.calculator:
                DealershipApplication.trackEvent("button_click", getResources().getString(R.string.calculate));
                Intent execute = new Intent(this, ToolsCalculator.class);
                startActivityForResult(execute, 111);
                break;

            case R.id.img_parkopedia:
                openParkopedia();
                break;

            case R.id.qr_scanner_icon:
                // Assigning inside the condition lets the same permission string be passed to
                // requestPermission.
                if (needsPermission(permission = "android.permission.CAMERA")) {
                    requestPermission(permission);
                } else {
                    openQrScanner();
                }
                break;

            case R.id.parking_marker:
                // Network is checked before the location permission, so when offline only the
                // no-internet toast appears and nothing is requested.
                if (DealershipApplication.isNetworkAvailable(this)) {
                    permission = "android.permission.ACCESS_FINE_LOCATION";
                    notHasPermission = needsPermission(permission);
                    if (notHasPermission) {
                        requestPermission(permission);
                    } else {
                        DealershipApplication.trackEvent("button_click", getResources().getString(R.string.parking_marker_menu_clicked));
                        // Stops and releases any held camera before the map screen opens.
                        if (flashOn) {
                            flashSwitchOff.setVisibility(View.VISIBLE);
                            if (camera != null) {
                                camera.stopPreview();
                                releaseCamera();
                            }
                        }
                        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                        final boolean gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        // Play services must be both present and available before GPS is checked;
                        // either failure shows the Play services error dialog instead.
                        if (DealershipApplication.hasGooglePlayServices(this) && DealershipApplication.isPlayServicesAvailable(this)) {
                            if (gpsEnabled == true) {
                                Intent execute3 = new Intent(this, ParkingMarker.class);
                                startActivityForResult(execute3, 111);
                            } else {
                                showGpsDisabledDialog();
                            }
                        } else {
                            new DialogHelper().showDialog(this, getResources().getString(R.string.google_play_error), getResources().getString(R.string.google_play_error_two));
                        }
                    }
                } else {
                    new CustomToast(getBaseContext(), getResources().getString(R.string.no_internet));
                }
                break;

            case R.id.gasbuddy:
                if (DealershipApplication.isNetworkAvailable(this)) {
                    DealershipApplication.trackEvent("button_click", getResources().getString(R.string.gasbuddy_menu_clicked));
                    // ACTION_VIEW with the address from resources lets whatever app handles that
                    // link open the page outside this app.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.gasbuddy_website)));
                    startActivityForResult(intent, 111);
                } else {
                    new CustomToast(getBaseContext(), getResources().getString(R.string.no_internet));
                }
                break;

            case R.id.weather_icon:
                    openWeather();
                break;
            case R.id.back:
                DealershipApplication.trackEvent("button_click", getResources().getString(R.string.back_clicked));
                onBackPressed();
                break;
            // Home behaves like back: both track their own event and then call onBackPressed,
            // which runs cleanup.
            case R.id.home:
                DealershipApplication.trackEvent("button_click", getResources().getString(R.string.home_clicked));
                onBackPressed();
                break;
        }
    }

    /**
     * Non-cancellable, so the user must pick a button. The create button checks userId and mcursor
     * again at click time, in the same order as onClick: a missing profile opens UserProfile, zero
     * vehicles ends the session and opens VehicleProfileForm, and otherwise it opens
     * CollisionInfo, all with request code 111.
     */
    private void showSetupDialog(final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.welcome));
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(
                getResources().getString(R.string.create_now),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent i;
                        if (userId == null) {
                            i = new Intent(getBaseContext(), UserProfile.class);
                        } else if (mcursor.getCount() == 0) {
                            DealershipApplication.onSessionEnded("");
                            i = new Intent(getBaseContext(), VehicleProfileForm.class);
                        } else {
                            i = new Intent(getBaseContext(), CollisionInfo.class);
                        }
                        startActivityForResult(i, 111);
                    }
                });
        builder.setNegativeButton(
                getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * Any child started with 111 that returns RESULT_OK also closes this screen, sending the user
     * back past Tools; RESULT_FIRST_USER from a 111 child relaunches the QR scanner through
     * openQrScanner.
     */
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 111) {
            finish();
        } else if (resultCode == Activity.RESULT_FIRST_USER && requestCode == 111) {
            openQrScanner();
        }
    }

    /**
     * Cleanup runs before the superclass finishes the activity; onDestroy calls it as well, so the
     * back path reaches it in both places.
     */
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

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including each return from a sub-screen.
        DealershipApplication.onAppStart();
    }


    /**
     * The toast appears before the attempt, so it shows even when switching off fails. On API 23
     * and up the torch of the first camera id is turned off; below that TorchController is used.
     * Any exception is logged and a second toast is shown.
     */
    public void turnTorchOff() {
        try {
            Toast.makeText(this, "Torch Off", Toast.LENGTH_SHORT).show();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                CameraManager camManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                // An empty camera id list throws here, and the catch block handles it like any
                // other failure.
                String cameraId = camManager.getCameraIdList()[0];
                camManager.setTorchMode(cameraId, false);
            }
            else {
                torchController.turnOff();

            }
        }

        catch (Exception e) {
            Log.i("Exception", String.valueOf(e));
            Toast.makeText(this, "Exception flashLightOn()", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same split as turnTorchOff, but the toast appears only after the torch call returns, and
     * failures are only logged, with no message to the user.
     */
    public void turnTorchOn() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                CameraManager camManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                String cameraId = camManager.getCameraIdList()[0];
                camManager.setTorchMode(cameraId, true);
            }
            else {
                torchController.turnOn();
            }
            Toast.makeText(this, "Torch On", Toast.LENGTH_SHORT).show();

        }catch (Exception e) {
            Log.e("Exception", String.valueOf(e));


        }
    }

    /**
     * Without camera permission it only requests it with code 50 and returns with no camera
     * opened. With permission it opens the default camera and binds it to the stored
     * surfaceHolder, so surfaceHolder must be set first. Any exception shows the permission toast,
     * whatever its cause.
     */
    public void openCamera() {
        try {
            boolean hasPermission = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            if (!hasPermission) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 50);
            } else {
                camera = Camera.open();
                camera.setPreviewDisplay(surfaceHolder);
                camera.getParameters();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Camera Permissions is disabled by default for this app. Please provide the camera permission Manually", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Stored before openCamera because that method binds the preview to this field.
        this.surfaceHolder = surfaceHolder;
        openCamera();
        try {
            camera.setPreviewDisplay(this.surfaceHolder);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Stops the preview, drops the holder and releases the camera so that nothing outlives the
        // surface.
        if (camera != null) camera.stopPreview();
        this.surfaceHolder = null;
        releaseCamera();

    }

    /**
     * If the permission is missing, it requests it with the same request code. If granted, the
     * code picks the action: 3433 turns the torch off, 3453 turns it on, and any other code does
     * nothing. Example: requestTorchOn passes 3453, and with permission granted turnTorchOn runs.
     */
    public void checkPermission(String permission, Integer requestCode) {


        // Checking if permission is not granted
        if (androidx.core.content.ContextCompat.checkSelfPermission(Tools.this, permission) != PackageManager.PERMISSION_GRANTED)
            requestPermissionWithRationale(permission, requestCode);
        else {
            if (requestCode == 3433) {
                turnTorchOff();
            }
            else if (requestCode == 3453) {
                turnTorchOn();
            }

        }
    }

    /**
     * Runtime permissions exist only from API 23, so older devices skip the check and switch the
     * torch on directly.
     */
    public void requestTorchOn() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            checkPermission(Manifest.permission.CAMERA, 3453);
        }
        else turnTorchOn();
    }

    /**
     * When the system says an explanation is due, PermissionHelper shows the rationale with the
     * same request code; otherwise the system permission dialog is requested directly.
     */
    public void requestPermissionWithRationale(final String permission, final Integer REQUEST_CODE) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(Tools.this, permission)) {
            PermissionHelper.showPermissionRationale(Tools.this, permission, REQUEST_CODE);
        } else {
            ActivityCompat.requestPermissions(Tools.this, new String[]{permission}, REQUEST_CODE);
        }
    }

    /**
     * Mirrors requestTorchOn, using request code 3433 so checkPermission turns the torch off.
     */
    public void requestTorchOff() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission(Manifest.permission.CAMERA, 3433);
        }
        else turnTorchOff();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When flashOn is set, the icons are reset to the off state on each resume.
        if (flashOn) {
            flashSwitchOff.setVisibility(View.VISIBLE);
            flashSwitch.setVisibility(View.GONE);
        }
    }


    /**
     * Non-cancellable GPS prompt: the enable button opens the system location settings and cancel
     * closes the dialog.
     */
    private void showGpsDisabledDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog alert;
        builder.setTitle(getResources().getString(R.string.gps_disabled))
                .setMessage(getResources().getString(R.string.gps_alert))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.enable_gps), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        final Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(myIntent);
                    }
                }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        alert = builder.create();
        alert.show();
        // The dialog's message view exists only after show, which is why the text is centred after
        // alert.show().
        TextView msg = (TextView) alert.findViewById(android.R.id.message);
        msg.setGravity(Gravity.CENTER);

    }

}
