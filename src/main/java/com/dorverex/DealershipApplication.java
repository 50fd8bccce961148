/*
 * Holds process-wide state for the app as static fields and helpers that any screen or service can
 * call without an instance. onCreate must run first: it binds the shared "com.dealership"
 * preferences and their single editor, which every preference getter and setter uses, creates the
 * first DatabaseHelper, registers notification channel "2" for the push service, and restores the
 * Facebook session. getDatabase opens the database lazily and keeps it in the static database
 * field for later calls. The bitmap helpers decode an image, shrink it to a square side chosen by
 * getTargetSize and turn it by its EXIF orientation, while the customer, vehicle and photo fields
 * live only in memory for the life of the process.
 */
package com.dorverex;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import com.database.DatabaseHelper;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.twitter.android.TwitterApp;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

import twitter4j.Twitter;

public class DealershipApplication extends Application {

    /**
     * Holds whatever value was last passed to setCurrentMode, and starts at 0 like any static int.
     */
    public static int currentMode;
    public static int recordLimit = 3;
    /**
     * Pattern type codes; namePattern below also uses 0, so a name pattern and a plain text
     * pattern cannot be told apart by value.
     */
    public static int textPattern = 0;
    public static int phonePattern = 1;
    public static int emailPattern = 2;

    /**
     * Both stay null until onCreate assigns them, so any preference method called earlier throws
     * NullPointerException. All setters share this one editor and commit it at once, which writes
     * to disk synchronously.
     */
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor prefsEditor;

    public static TwitterApp twitterApp;
    public static Facebook facebookApp;
    public static Twitter twitter;

    /**
     * Set near the end of onCreate, after the Facebook session has been restored.
     */
    public static Context appContext;

    /**
     * Form values kept only in static memory; the setters below only assign the field, so the
     * values are null again after the process restarts.
     */
    static String customerName, customerPhone, customerEmail, customerAddress, customerZip,
            vehicleMake, vehicleModel, vehicleYear;

    /**
     * Photo paths of the collision report (accident photos 1-5, other-driver photos 1-3), the
     * vehicle form's photo and the service screen's selected vehicle.
     */
    static String collisionImage1, collisionImage2, collisionImage3, collisionImage4, collisionImage5,
            capturedImage1, capturedImage2, capturedImage3, capturedImagePath, selectedVehicle;

    /**
     * InputValidator.validate type for names.
     */
    public static int namePattern = 0;

    /**
     * Database related instances
     */
    public static SQLiteDatabase database;
    /**
     * Replaced by onCreate, openDatabase and initDatabase; a caller that read an earlier reference
     * keeps the old helper.
     */
    public static DatabaseHelper dbHelper;

    /**
     * API URLs.
     */
    public static String apiUrl = "https://uat.autoportal.example/api/WebserviceMasterController.php";
    public static String rewardPointsUrl = "https://203.0.113.10/RewardPoints/RewardPoints.aspx";
    public static String recentTransactionsUrl = "https://203.0.113.10/RecentTransactions/RecentTransactions.aspx";
    public static String bookingServiceUrl = "https://uat.backend.example/api/WebserviceMasterController.php";

    /**
     * Database name and file.
     */
    public static String dbBaseName = "DorveRex";
    /**
     * Computed once when the class loads, giving "DorveRex.db". Changing dbBaseName later does
     * not update it.
     */
    public static String dbFileName = dbBaseName + ".db";

    /**
     * Various web service methods.
     */
    public static String changePersonalProfileMethod = "ChangePersonalProfile";
    /**
     * Each name is sent as the webservice field of a JSON request, as
     * NotificationMessagingService.sendTokenToServer does with changePersonalProfileMethod.
     */
    public static String submitApplicationMethod = "submitApplnInfo";
    public static String submitVehicleMethod = "SubmitVehicleProfile";
    public static String changeVehicleMethod = "ChangeVehicleProfile";
    public static String deleteVehicleMethod = "DeleteVehicleProfile";
    public static String submitFeedbackMethod = "SubmitCustomerFeedback";
    public static String submitQuoteMethod = "SubmitQuoteRequest";
    public static String getDealCategoriesMethod = "GetAllDealCategories";
    public static String getDealsMethod = "GetDealsByCategory";
    public static String getDealDetailsMethod = "GetDealDetails";
    public static String getNewsMethod = "GetNews";
    public static String getMakeMethod = "GetCMake";
    public static String getModelMethod = "GetSModel";
    public static String getYearsMethod = "GetYears";
    public static String getAllYearsMethod = "GetALLYears";
    public static String submitRequestMethod = "SubmitRequestInfo";

    static {
        new Hashtable<String, String>();
    }

    public static String deleteCollisionMethod = "DeleteCollisionReport";
    /**
     * Read once when the class loads; later changes to storage do not update it.
     */
    public static final String externalStoragePath = Environment.getExternalStorageDirectory().toString();
    public static String getAppointmentMethod = "GetAppointmentDetails";
    public static String submitConfirmationMethod = "SubmitConfirmation";

    /**
     * Stores the mode and returns the same value, so a caller can assign it and use it in one
     * expression.
     */
    public static int setCurrentMode(int mode) {
        currentMode = mode;
        return mode;
    }

    /**
     * Maps the bitmap's width to the side of a square thumbnail; the height is never read.
     * ResToUse 2 gives larger sizes than 1, and any other value returns 64. Example: a bitmap 800
     * pixels wide yields 250 with ResToUse 2 and 150 with ResToUse 1.
     */
    public static int getTargetSize(Bitmap bitmap, int ResToUse) {


        int targetSize = 64;

        if (ResToUse == 2) {


            if (bitmap.getWidth() < 200) {
                targetSize = 64;
            } else if (bitmap.getWidth() < 500) {
                targetSize = 200;

            } else if (bitmap.getWidth() < 1000) {

                targetSize = 250;

            } else if (bitmap.getWidth() < 2000) {

                targetSize = 300;

            } else if (bitmap.getWidth() < 4000) {

                targetSize = 400;

            } else if (bitmap.getWidth() > 4000) {

                targetSize = 450;
            } else {

                // Reached only when the width is exactly 4000, because neither "< 4000" nor ">
                // 4000" holds; with ResToUse 1 that width keeps the default 64.
                targetSize = 120;
            }
        } else if (ResToUse == 1) {

            if (bitmap.getWidth() < 200) {
                targetSize = 64;
            } else if (bitmap.getWidth() < 500) {
                targetSize = 100;

            } else if (bitmap.getWidth() < 1000) {

                targetSize = 150;

            } else if (bitmap.getWidth() < 2000) {

                targetSize = 250;

            } else if (bitmap.getWidth() < 4000) {

                targetSize = 300;

            } else if (bitmap.getWidth() > 4000) {

                targetSize = 450;
            }
        }

        return targetSize;
    }

    /**
     * DatabaseHelper methods
     */
    public static SQLiteDatabase openDatabase(Context context, boolean writeable) {
        // Each call builds a new helper and overwrites both static fields. Unlike
        // openDatabaseFrom, it does not call createDataBase first.
        dbHelper = new DatabaseHelper(context);
        database = writeable ? dbHelper.getWritableDatabase() : dbHelper.getReadableDatabase();
        return database;
    }

    public static SQLiteDatabase openDatabaseFrom(DatabaseHelper dbHelper, boolean writeable) {
        try {

            // Runs before the database is opened. An IOException is only logged, and the method
            // still opens whatever database the helper has at that point.
            dbHelper.createDataBase();
        } catch (IOException e) {
            e.printStackTrace();

        }

        return writeable ? dbHelper.getWritableDatabase() : dbHelper.getReadableDatabase();
    }

    /**
     * Rotates a given bitmap according to the EXIF orientation of the image file.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, String imagePath) {
        // A null bitmap comes back as is, and no EXIF data is read.
        Bitmap processedBitmap = bitmap;
        int rotate = 0;

        if (bitmap != null) {
            int orientation = 0;
            try {

                ExifInterface exif = new ExifInterface(imagePath);

                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (IOException e) {
                // If the EXIF read fails, orientation stays 0, so the bitmap is copied without
                // being turned.
                e.printStackTrace();

            }

            // The full source size goes through the matrix, so for 90 or 270 degrees the result
            // has width and height swapped.
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            // Setting pre rotate
            Matrix mtx = new Matrix();
            // Only the three plain rotations turn the image; ORIENTATION_NORMAL and the flipped or
            // transposed values leave the matrix as identity.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    mtx.postRotate(rotate);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    mtx.postRotate(rotate);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    mtx.postRotate(rotate);
                    break;
            }

            // Rotating Bitmap
            processedBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
        }
        return processedBitmap;
    }

    /**
     * Scales down a given bitmap file.
     */
    public static Bitmap decodeScaledBitmap(File file, int sampleSize, int mode) {
        BitmapFactory.Options options;


        try {
            options = new BitmapFactory.Options();
            // The first pass reads only the bounds and allocates no pixels. The second decodes
            // with inSampleSize, so a value of 4 yields a quarter of the width and height. Returns
            // null when the file is missing, is no image or memory runs out.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(file.getAbsolutePath()), null, options);
            // sampleSize is used as given; BitmapFactory rounds it down to a power of two, and
            // values of 1 or less act as 1.
            options.inSampleSize = sampleSize;
            // Scratch buffer for the decoder of 16 * 1024 * 3 bytes, which is 48 KB.
            options.inTempStorage = new byte[16 * 1024 * 3];
            options.inJustDecodeBounds = false;

            Bitmap bm = BitmapFactory.decodeStream(new FileInputStream(file.getAbsolutePath()), null, options);
            if (bm == null) {
                return null;
            }
            // Mode 1 squeezes the result into a square sized by getTargetSize with ResToUse 2.
            // Example: a 4000 by 3000 file with sampleSize 4 decodes to 1000 by 750, whose width
            // falls in the below-2000 band, so it becomes 300 by 300.
            if (mode == 1) {
                int targetSize = DealershipApplication.getTargetSize(bm, 2);
                bm = Bitmap.createScaledBitmap(bm, targetSize, targetSize, false);
            }
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 100, bas);
            // Rotation runs last and reads EXIF from the same file, so a 90 degree photo is turned
            // after it has been scaled.
            return rotateBitmap(bm, file.getAbsolutePath());
        } catch (FileNotFoundException e) {

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Decodes, scales and rotates the bitmap behind the given uri.
     */
    public static Bitmap decodeUriBitmap(File file, Uri uri, Context context) {
        // Unlike decodeScaledBitmap, this decodes the full image without sampling and then always
        // squares it with the ResToUse 1 sizes of getTargetSize.
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri));
            int targetSize = getTargetSize(bitmap, 1);
            bitmap = Bitmap.createScaledBitmap(bitmap, targetSize, targetSize, false);
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bas);
            // The quality 100 JPEG is decoded again, so the bitmap returned is the re-encoded
            // copy, not the scaled bitmap itself.
            InputStream is = new ByteArrayInputStream(bas.toByteArray());
            bitmap = BitmapFactory.decodeStream(is);

            // EXIF orientation is read from file, not from uri, so the two must refer to the same
            // image for the rotation to match.
            return rotateBitmap(bitmap, file.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After any exception this returns the bitmap assigned last, which may be null, the
        // full-size decode or the scaled copy.
        return bitmap;

    }

    /**
     * Escapes whitespace in an image url; returns null if it does not end with an image extension.
     */
    public static String normalizeImageUrl(String url) {
        String normalizedUrl = "";

        try {
            // StringTokenizer skips empty tokens, so the double slash after the scheme is lost and
            // is put back only after a token ending in http: or https:. Any other doubled slash
            // collapses to one.
            StringTokenizer strToken = new StringTokenizer(url, "/");
            while (strToken.hasMoreElements()) {
                String tempString = strToken.nextElement().toString();
                String appendString = "";

                if (!(tempString.toLowerCase().endsWith(".jpg")) && !(tempString.toLowerCase().endsWith(".jpeg")) &&
                        !(tempString.toLowerCase().endsWith(".png"))) {
                    if (tempString.toLowerCase().endsWith("http:") || tempString.toLowerCase().endsWith("https:")) {
                        appendString = appendString + tempString + "//";

                    } else {
                        appendString = appendString + tempString + "/";
                    }
                } else {
                    tempString = tempString.replaceAll("\\s", "%20");
                    appendString = appendString + tempString;

                }

                appendString = appendString.replaceAll("\\s", "%20");
                normalizedUrl = normalizedUrl + appendString;
            }

            // The image check runs only when something was rebuilt, so an empty url comes back
            // unchanged. A url with a trailing slash, or with a query after the extension, ends in
            // "/" at this point and yields null.
            if (normalizedUrl != null && !TextUtils.isEmpty(normalizedUrl)) {
                // The jpg test has no leading dot, so any path ending in jpg passes.
                if (!(normalizedUrl.toLowerCase().endsWith(".png")) && !(normalizedUrl.toLowerCase().endsWith("jpg")) &&
                        !(normalizedUrl.toLowerCase().endsWith(".jpeg"))) {
                    return null;
                }
                url = normalizedUrl;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // After an exception this returns the input as given, not the rebuilt string.
        return url;
    }

    /**
     * Shared preference related methods
     */

    public static void setVersionNo(String vers) {

        prefsEditor.putString("version_no", vers);
        prefsEditor.commit();
    }

    public static String getDealerName() {
        // Defaults to the string "0" when unset, while the other dealer getters default to null.
        return prefs.getString("dealer_name", "0");

    }

    public static String getDealerAddress() {
        return prefs.getString("dealer_address", null);

    }

    public static String getDealerLatitude() {
        return prefs.getString("dealer_latitude", null);

    }

    public static String getDealerLongitude() {
        return prefs.getString("dealer_longitude", null);

    }

    public static void setDealerName(String dealerName) {

        prefsEditor.putString("dealer_name", dealerName);
        prefsEditor.commit();
    }

    public static void setDealerAddress(String dealerAddress) {

        prefsEditor.putString("dealer_address", dealerAddress);
        prefsEditor.commit();
    }

    public static void setDealerLatitude(String dealerLatitude) {

        prefsEditor.putString("dealer_latitude", dealerLatitude);
        prefsEditor.commit();
    }

    public static void setDealerLongitude(String dealerLongitude) {

        prefsEditor.putString("dealer_longitude", dealerLongitude);
        prefsEditor.commit();
    }

    /**
     * get Boolean
     */
    public static boolean getBoolean(String key) {

        // getBoolean and getBooleanValue read the same key in the same way, and both default to
        // false.
        return prefs.getBoolean(key, false);
    }

    /**
     * Saves an int
     */
    public static void saveInt(String key, int value) {

        prefsEditor.putInt(key, value);
        prefsEditor.commit();
    }

    /**
     * get int
     */
    public static int getInt(String key) {

        // Returns 0 when the key is missing.
        return prefs.getInt(key, 0);
    }

    /**
     * Sets the boolean
     */
    public static void saveBoolean(String key, boolean value) {

        prefsEditor.putBoolean(key, value);
        prefsEditor.commit();
    }

    /**
     * get Boolean
     */

    public static boolean getBooleanValue(String key) {

        return prefs.getBoolean(key, false);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // NotificationMessagingService opens this same file to read push_noti and user_id.
        prefs = getSharedPreferences("com.dealership", Context.MODE_PRIVATE);
        // One editor serves the whole process, and every static setter commits through it.
        prefsEditor = prefs.edit();

        dbHelper = new DatabaseHelper(DealershipApplication.this);

        // The builder enables no detection, so this installs an empty VM policy in place of any
        // earlier one.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());


        // Notification channels exist only from Android 8.0. The id "2" must match the channel id
        // that NotificationMessagingService.showNotification sets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("2",
                    "AutoChannelName", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("AutoChannelDescription");
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
        // Reads the Facebook app id from resources and loads any saved session into the static
        // client.
        facebookApp = new Facebook(getResources().getString(R.string.fb_app_id));
        new AsyncFacebookRunner(facebookApp);
        SessionStore.restore(facebookApp, this);

        DealershipApplication.appContext = getApplicationContext();

        // Logs the key hash of each signing certificate
        try {
            // Looks up this package's own signing certificates. "SHA" selects SHA-1, and each
            // digest is logged in Base64.
            for (Signature signature : getPackageManager().getPackageInfo("com.dorverex", PackageManager.GET_SIGNATURES).signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.i("KeyHash:", "KeyHash: " + Base64.encodeToString(md.digest(),
                        Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup or digest is only logged, and onCreate still completes.
            Log.i("KeyHash !!!!!!!:", e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            Log.i("KeyHash $$$$$$$:", e.getMessage());
        }
    }

    public static boolean isPlayServicesAvailable(Context context) {
        // Asks the Play services API for its status. Unlike hasGooglePlayServices, a package that
        // is installed but outdated or disabled gives false here.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Onlow memory is called when low memory warning received
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * fonts related methods
     */
    public Typeface getAppFont() {
        // Builds a new Typeface from assets on each call, so the loops below load the font once
        // for each view.
        return Typeface.createFromAsset(getAssets(), "fonts/DroidSans.ttf");
    }

    public void applyFontToButtons(Button... buttons) {
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setTypeface(getAppFont());
        }
    }

    public void applyFontToTextViews(TextView... textViews) {
        for (int i = 0; i < textViews.length; i++) {
            textViews[i].setTypeface(getAppFont());
        }

    }

    /**
     * Tracking hooks; they currently do nothing.
     */
    public static void onAppStart() {
    }

    public static void cleanup() {
    }

    public static void onScreenTracked(String screenName) {
    }

    public static void onSessionEvent(String eventName) {
    }

    public static void onSessionEnded(String sessionName) {
    }

    public static void trackEvent(String category, String action) {
    }

    /**
     * Same effect as saveBoolean: the value is put and committed at once.
     */
    public static void persistBoolean(String key, boolean value) {
        prefsEditor.putBoolean(key, value);
        prefsEditor.commit();
    }

    public static void setCustomerName(String name) {
        customerName = name;
    }

    public static String getCustomerName() {
        return customerName;
    }

    public static void setCustomerPhone(String phone) {
        customerPhone = phone;
    }

    public static String getCustomerPhone() {
        return customerPhone;
    }

    public static void setCustomerEmail(String email) {

        customerEmail = email;
    }

    public static String getCustomerEmail() {
        return customerEmail;
    }

    public static void setCustomerAddress(String address) {

        customerAddress = address;
    }

    public static String getCustomerAddress() {
        return customerAddress;
    }

    public static void setCustomerZip(String zip) {

        customerZip = zip;
    }

    public static String getCustomerZip() {
        return customerZip;
    }

    /**
     * Vehicle Related Methods
     */

    public static void setVehicleMake(String make) {
        vehicleMake = make;
    }

    public static String getVehicleMake() {
        return vehicleMake;
    }

    public static void setVehicleModel(String model) {
        vehicleModel = model;
    }

    public static String getVehicleModel() {
        return vehicleModel;
    }

    public static void setVehicleYear(String year) {
        vehicleYear = year;
    }

    public static String getVehicleYear() {
        return vehicleYear;
    }

    public static void setCollisionImage1(String path) {
        collisionImage1 = path;
    }

    public static String getCollisionImage1() {
        return collisionImage1;
    }

    public static void setCollisionImage2(String path) {
        collisionImage2 = path;
    }

    public static String getCollisionImage2() {
        return collisionImage2;
    }

    public static void setCollisionImage3(String path) {
        collisionImage3 = path;
    }

    public static String getCollisionImage3() {
        return collisionImage3;
    }

    public static void setCollisionImage4(String path) {
        collisionImage4 = path;
    }

    public static String getCollisionImage4() {
        return collisionImage4;
    }

    public static void setCollisionImage5(String path) {
        collisionImage5 = path;
    }

    public static String getCollisionImage5() {
        return collisionImage5;
    }

    public static void setCapturedImage1(String path) {
        capturedImage1 = path;
    }

    /**
     * The getters are named Stored while the setters are named Captured, but each pair uses the
     * same capturedImage field.
     */
    public static String getStoredImage1() {
        return capturedImage1;
    }

    public static void setCapturedImage2(String path) {
        capturedImage2 = path;
    }

    public static String getStoredImage2() {
        return capturedImage2;
    }

    public static void setCapturedImage3(String path) {
        capturedImage3 = path;
    }

    public static String getStoredImage3() {
        return capturedImage3;
    }

    /**
     * This class gives capturedImagePath and selectedVehicle setters only.
     */
    public static void setCapturedImagePath(String path) {
        capturedImagePath = path;
    }

    public static void setSelectedVehicle(String vehicle) {
        selectedVehicle = vehicle;
    }

    public static boolean hasGooglePlayServices(Context context) {
        PackageManager packageManager = context.getPackageManager();
        boolean findStatus = true;
        try {
            // Checks only whether the package is installed; the activity data fetched with it is
            // not used.
            packageManager.getPackageInfo("com.google.android.gms", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException exception) {
            findStatus = false;

        }

        return findStatus;
    }

    /**
     * The context is ignored. This returns the helper stored last, which is the one from onCreate
     * until getDatabase or openDatabase replaces it.
     */
    public static DatabaseHelper getDbHelper(Context context) {
        return dbHelper;
    }

    private static void initDatabase(Context context) {
        // Uses the application context, so the helper holds no activity.
        dbHelper = new DatabaseHelper(context.getApplicationContext());
    }

    public static SQLiteDatabase getDatabase(Context context) {
        if (database != null) {
            if (database.isOpen() == true) {
                //skip for time being
            }
        }

        // Opens the database once, writable, and caches it; later calls return the cached object
        // without checking isOpen.
        if (database == null) {
            initDatabase(context);

            // dbHelper is replaced first, so the cached database comes from a helper built on the
            // application context.
            database = openDatabaseFrom(dbHelper, true);
        }

        return database;
    }

    /**
     * Returns false when the SIM state is unknown, absent or network locked.
     */
    public static boolean isSimReady(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // SIMs locked by PIN or PUK count as ready, and so does any state not listed here.
        int simState = telephonyManager.getSimState();
        switch (simState) {
            case TelephonyManager.SIM_STATE_READY:
                return true;

            case TelephonyManager.SIM_STATE_UNKNOWN:
                return false;

            case TelephonyManager.SIM_STATE_ABSENT:
                return false;

            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                return true;

            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                return true;

            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                return false;
        }

        return true;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A network counts only if one is active, available and connected; getActiveNetworkInfo is
        // queried once for each test.
        return connMgr.getActiveNetworkInfo() != null &&
                connMgr.getActiveNetworkInfo().isAvailable() &&
                connMgr.getActiveNetworkInfo().isConnected();
    }

    /**
     * Writes a log request into the application's folder on external storage.
     *
     * @param apiCalled text appended to the log entry
     * @param context   Context
     */
    public static void writeRequestLog(String apiCalled, Context context) {
        // Writes only while external storage is mounted; otherwise the entry is dropped without
        // notice.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                File root = Environment.getExternalStorageDirectory();
                String timeStamp = DateFormat.getDateTimeInstance().format(new Date());
                // The folder is the external storage root, then the app_name string from
                // resources, then log.
                File dir = new File(root.getAbsolutePath() + "/" + context.getResources().getString(R.string.app_name) + "/log");

                if (!dir.exists()) {
                    dir.mkdirs();
                }

                File file = new File(dir, "Request.txt");

                // The true flag opens the file for appending, so entries build up across calls.
                BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file, true));
                // The time stamp and apiCalled are joined with no separator. The leading newline
                // plus newLine leave a blank line between entries.
                bufferedWriter.append("\nRequest Log at::" + timeStamp + apiCalled);
                bufferedWriter.newLine();
                bufferedWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
