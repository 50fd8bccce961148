/*
 * Exercises the Tools screen and the screens it opens. Each test builds an activity with
 * Robolectric and presses views through AppTestRule.click, which returns the intent started, then
 * checks permission requests, dialogs, toasts and results. The loan calculator tests type with a
 * helper that moves focus as a user does, because leaving a field formats it. They then press
 * calculate and read the monthly and bi-weekly fields as one string. The parking marker test hands
 * the maps library proxies built by mapStandIn, which keeps the map's click listener in mapTap so
 * the test can tap the map.
 */
package com.tools;

import static com.AppTestRule.answer;
import static com.AppTestRule.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.view.View;

import com.AppTestRule;
import com.dorverex.R;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.zzaj;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.scanner.CaptureActivity;
import com.velverex.UserProfile;
import com.velverex.VehicleProfileForm;
import com.zalvorio.CollisionInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;

/** Tools: the menu, the loan calculator, weather and the parking marker, then the calculator's rules. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    /**
     * AppTestRule supplies the recorded service and the click and answer helpers; JUnit applies it
     * around every test.
     */
    @Rule
    public final AppTestRule stub = new AppTestRule();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call builds a fresh Tools activity, resumed and ready for clicks.
     */
    private Tools tools() {
        return Robolectric.buildActivity(Tools.class).setup().get();
    }

    /**
     * Shorthand for a string resource, used to compare messages.
     */
    private String s(int id) {
        return app.getString(id);
    }

    /** Flashlight: the first tap asks for the camera permission, once refused for good the app settings open;
     *  with it the torch (API 23+) goes on and off. */
    @Test
    public void flashlightTurnsTheTorchOnAndOff() {
        // A flash feature and camera 0 give the torch a camera to switch.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraManager cameras = app.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        Tools tools = tools();
        // Without the camera permission, the first tap only requests it.
        click(tools, R.id.flashlights_off);
        assertEquals(Manifest.permission.CAMERA, shadowOf(tools).getLastRequestedPermission().requestedPermissions[0]);
        // The second tap, still without it, opens the app's details settings instead of asking
        // again.
        Intent settings = click(tools, R.id.flashlights_off);
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        click(tools, R.id.flashlights_off);
        // With the permission the torch on camera 0 turns on, and flashlights_on becomes the
        // visible button that turns it off.
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        assertEquals(View.VISIBLE, tools.findViewById(R.id.flashlights_on).getVisibility());
        assertEquals("Torch On", ShadowToast.getTextOfLatestToast());
        click(tools, R.id.flashlights_on);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertEquals(View.VISIBLE, tools.findViewById(R.id.flashlights_off).getVisibility());
        assertEquals("Torch Off", ShadowToast.getTextOfLatestToast());
    }

    /** Collision report: storage permission, then a user profile, then a vehicle profile, then CollisionInfo. */
    @Test
    public void collisionReportPassesMainsGates() {
        Tools tools = tools();
        // Storage permission is the first gate; while it is missing, the tap only requests it.
        click(tools, R.id.collision_icon);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(tools).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // No user_id is stored yet, so the accepted prompt leads to the user profile.
        assertEquals(UserProfile.class.getName(), createNow(tools, R.string.dont_user_profile));
        AppTestRule.prefs().edit().putString("user_id", "7").commit();
        // With a user_id but no saved vehicle, the next gate is the vehicle profile.
        assertEquals(VehicleProfileForm.class.getName(), createNow(tools, R.string.dont_vehicle_profile));
        AppTestRule.saveVehicle("make", "Honda");
        // With both present, the tap starts CollisionInfo directly, with no prompt.
        assertEquals(CollisionInfo.class.getName(), click(tools, R.id.collision_icon).getComponent().getClassName());
    }

    /**
     * Taps the collision icon, checks the prompt's message, accepts it and returns the class name
     * of the activity the positive button started.
     */
    private String createNow(Tools tools, int message) {
        click(tools, R.id.collision_icon);
        assertEquals(s(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        return shadowOf(tools).getNextStartedActivity().getComponent().getClassName();
    }

    /** Calculator, weather, gas prices, Parkopedia and the QR scanner: result 1 scans again; a scan opens its page
     *  and closes the scanner and Tools. */
    @Test
    public void childScreensAndTheirResults() {
        // Camera permission is granted first, so the scanner tap starts the scanner instead of
        // requesting it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Tools tools = tools();
        assertEquals(ToolsCalculator.class.getName(), click(tools, R.id.calculator).getComponent().getClassName());
        assertEquals(WeatherActivity.class.getName(), click(tools, R.id.weather_icon).getComponent().getClassName());
        // The gas price page opens as a view intent; the parking site opens in MyWebView through
        // the website extra.
        Intent gas = click(tools, R.id.gasbuddy);
        assertEquals(Intent.ACTION_VIEW, gas.getAction());
        assertEquals(s(R.string.gasbuddy_website), gas.getDataString());
        Intent parkopedia = click(tools, R.id.img_parkopedia);
        assertEquals(MyWebView.class.getName(), parkopedia.getComponent().getClassName());
        assertEquals("https://en.parkopedia.ca/", parkopedia.getStringExtra("website"));
        Intent scan = click(tools, R.id.qr_scanner_icon);
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // Result code 1 from the scanner makes Tools start the scanner again and stay open.
        shadowOf(tools).receiveResult(scan, 1, null);
        Intent again = shadowOf(tools).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), again.getComponent().getClassName());
        assertFalse(tools.isFinishing());
        // The scanner is built from the relaunch intent and given a decoded QR result directly.
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, again).setup().get();
        scanner.barcodeResult(new BarcodeResult(new Result("https://dealer.example/offer", null, null, BarcodeFormat.QR_CODE), null));
        Intent page = shadowOf(scanner).getNextStartedActivity();
        assertEquals(MyWebView.class.getName(), page.getComponent().getClassName());
        // Both extras are joined into one string: website is the scanned text and from is
        // qrscanner.
        assertEquals("https://dealer.example/offer qrscanner", page.getStringExtra("website") + " " + page.getStringExtra("from"));
        assertTrue(scanner.isFinishing());
        // The code the scanner finished with is handed back to Tools, which then finishes as well.
        shadowOf(tools).receiveResult(again, shadowOf(scanner).getResultCode(), null);
        assertTrue(tools.isFinishing());
    }

    /** Parking marker: the network, then the location permission, then Play services (none on this host). */
    @Test
    public void parkingMarkerGates() {
        // The current network info is kept so it can be restored after going offline.
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo online = network.getActiveNetworkInfo();
        Tools tools = tools();
        // With no active network, the tap starts nothing and only shows the no-internet toast.
        shadowOf(network).setActiveNetworkInfo(null);
        assertEquals(null, click(tools, R.id.parking_marker));
        assertEquals(s(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        shadowOf(network).setActiveNetworkInfo(online);
        // Online again, the location permission is the next gate.
        click(tools, R.id.parking_marker);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(tools).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission granted, the last gate fails because this host has no Play services,
        // so an error dialog appears and nothing starts.
        assertEquals(null, click(tools, R.id.parking_marker));
        assertEquals(s(R.string.google_play_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    // ---- loan calculator ----

    private static final int[] FIELDS = {R.id.amount, R.id.period, R.id.downpay, R.id.tradein, R.id.interest, R.id.hst};

    /**
     * A fresh calculator each time, so no earlier values or results carry over.
     */
    private ToolsCalculator calculator() {
        return Robolectric.buildActivity(ToolsCalculator.class).setup().get();
    }

    /** Types into a field the way a user does: it takes the focus, so the one left is formatted. */
    private static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(field); // the host's record of the focused view
        // The text is set after the focus moves, so this field stays unformatted until a later
        // type call focuses another field.
        field.setText(text);
    }

    private static void fill(ToolsCalculator calc, String... values) {
        // Values fill FIELDS in order: amount, period, down payment, trade-in, interest and tax.
        // Fewer values leave the rest empty.
        for (int i = 0; i < values.length; i++) {
            type(calc, FIELDS[i], values[i]);
        }
    }

    private static String calculate(ToolsCalculator calc) {
        // Idling lets posted work finish before the outputs are read. Two empty outputs read back
        // as a single space.
        calc.findViewById(R.id.calculate).performClick();
        AppTestRule.idle();
        return ((EditText) calc.findViewById(R.id.monthly)).getText() + " " + ((EditText) calc.findViewById(R.id.weekly)).getText();
    }

    /** $12,000 less $1,000 down and a $1,000 trade-in at 6 % over 12 months, plus 13 % tax: $972.55 a
     *  month, $448.87 bi-weekly; home closes with RESULT_OK. */
    @Test
    public void calculatorGivesMonthlyAndBiweeklyPayments() {
        ToolsCalculator calc = calculator();
        fill(calc, "12000", "12", "1000", "1000", "6", "13");
        // The figures match 13 % tax added to the 10,000 financed. 11,300 at 0.5 % a month over 12
        // months is 972.55, and twelve such payments spread over 26 periods is 448.87.
        assertEquals("$972.55 $448.87", calculate(calc));
        // Typing the later fields moved focus off the amount, which now shows a dollar sign and
        // grouping.
        assertEquals("$12,000", ((EditText) calc.findViewById(R.id.amount)).getText().toString());
        calc.findViewById(R.id.home).performClick();
        // Home reports RESULT_OK to the caller before finishing.
        assertEquals(Activity.RESULT_OK, shadowOf(calc).getResultCode());
        assertTrue(calc.isFinishing());
    }

    /** The checks in the code's order, each with its message, then the ranges, a zero period and a "$0" amount. */
    @Test
    public void calculatorChecksItsInputsInOrder() {
        ToolsCalculator calc = calculator();
        // Valid inputs, each typed only after the check that names its field has failed.
        String[] values = {"10000", "12", "0", "0", "6", "13"};
        int[] missing = {R.string.loan_amount, R.string.loan_period, R.string.loan_downpay, R.string.loan_tradein,
                R.string.interest, R.string.hst};
        // Each pass presses calculate with field i and the fields after it empty, and expects the
        // message for field i. This fixes the order as amount, period, down payment, trade-in,
        // interest, tax.
        for (int i = 0; i < FIELDS.length; i++) {
            calculate(calc);
            assertEquals(s(R.string.please_check) + " " + s(missing[i]), ShadowToast.getTextOfLatestToast());
            type(calc, FIELDS[i], values[i]);
        }
        // Interest 150 and then tax 101 pass the empty checks but break the under-100 rules; each
        // is restored before the next case.
        type(calc, R.id.interest, "150");
        calculate(calc);
        assertEquals(s(R.string.int_less_than_hundred), ShadowToast.getTextOfLatestToast());
        type(calc, R.id.interest, "6");
        type(calc, R.id.hst, "101");
        calculate(calc);
        assertEquals(s(R.string.tax_less_than_hundred), ShadowToast.getTextOfLatestToast());
        type(calc, R.id.hst, "13");
        // A period of 0 gets its own no-zero message.
        type(calc, R.id.period, "0");
        calculate(calc);
        assertEquals(s(R.string.loan_period) + " " + s(R.string.no_zero), ShadowToast.getTextOfLatestToast());
        // Amount 0 becomes $0 when focus leaves it. The calculator counts that as missing, fills
        // nothing and names the amount.
        type(calc, R.id.amount, "0");
        type(calc, R.id.period, "12"); // leaving the amount makes it "$0"
        assertEquals(" ", calculate(calc));
        assertEquals(s(R.string.please_check) + " " + s(R.string.loan_amount), ShadowToast.getTextOfLatestToast());
        type(calc, R.id.amount, "12000");
        // A lone point in interest counts as missing.
        type(calc, R.id.interest, "."); // a lone point, still in the focused field
        assertEquals(" ", calculate(calc));
        assertEquals(s(R.string.please_check) + " " + s(R.string.interest), ShadowToast.getTextOfLatestToast());
        // With points in both the amount and interest, only the amount is named, because it is
        // checked first.
        type(calc, R.id.amount, ".");
        assertEquals(" ", calculate(calc));
        assertEquals(s(R.string.please_check) + " " + s(R.string.loan_amount), ShadowToast.getTextOfLatestToast());
    }

    /** A locale that writes 12.000,5 gives the same payments. */
    @Test
    @Config(qualifiers = "de")
    public void calculatorWorksInACommaLocale() {
        ToolsCalculator calc = calculator();
        fill(calc, "12000", "12", "1000", "1000", "6", "13");
        // The inputs and expected text match the default locale; the results keep a dollar sign
        // and a decimal point.
        assertEquals("$972.55 $448.87", calculate(calc));
    }

    /** 0 % divides plainly; down payment, trade-in or both at or above the amount are refused and leave no result. */
    @Test
    public void calculatorResultsAndRefusals() {
        ToolsCalculator calc = calculator();
        fill(calc, "12000", "12", "1000", "1000", "0", "13");
        // At 0 % the 11,300 after tax is split evenly: 11,300 / 12 = 941.67 a month and 11,300 /
        // 26 = 434.62 bi-weekly.
        assertEquals("$941.67 $434.62", calculate(calc));
        // Each row is amount, down payment and trade-in. The down payment equals the amount, the
        // trade-in equals it, or the two sum to it (6,000 + 6,000 = 12,000).
        String[][] refused = {{"12000", "12000", "0"}, {"12000", "0", "12000"}, {"12000", "6000", "6000"}};
        int[] messages = {R.string.loan_downpay_error, R.string.loan_tradein_error, R.string.downpay_tradein_error};
        for (int i = 0; i < refused.length; i++) {
            // A new calculator per row, so no earlier result or formatting remains.
            ToolsCalculator fresh = calculator();
            fill(fresh, refused[i][0], "12", refused[i][1], refused[i][2], "6", "13");
            assertEquals(" ", calculate(fresh));
            assertEquals(s(messages[i]), ShadowToast.getTextOfLatestToast());
        }
    }

    // ---- weather, web page and parking marker ----

    /** A closed web page lets go of its WebView. */
    @Test
    public void closedWebPageLetsGoOfItsView() {
        Intent open = new Intent(app, MyWebView.class).putExtra("website", "https://en.parkopedia.ca/");
        // setup() and then destroy() run the whole lifecycle; after destroy the static webView
        // field is null.
        Robolectric.buildActivity(MyWebView.class, open).setup().destroy();
        assertNull(MyWebView.webView);
    }

    /** Weather: its page is loaded in the WebView; the spinner closes 5 s after the page finished. */
    @Test
    public void weatherLoadsItsPage() {
        WeatherActivity weather = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        WebView page = weather.findViewById(R.id.weather_webview);
        assertEquals(s(R.string.weather_url), shadowOf(page).getLastLoadedUrl());
        // The loading dialog is up while the page loads.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(page).getWebViewClient().onPageFinished(page, s(R.string.weather_url)); // the host finished the page
        // Idling five seconds of main-looper time runs the delayed dismissal.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * The map click listener captured by the proxy; the test calls it to tap the map.
     */
    private zzaj mapTap;

    /** Play services' map, which renders nothing here: it answers with the device fix and keeps the tap listener. */
    private <T> T mapStandIn(Class<T> type, Location fix) {
        // Every call on the proxy is answered here. setOnMapClickListener records its listener and
        // getMyLocation returns the given fix. Calls returning IObjectWrapper get the method name
        // wrapped, boolean calls get false and all others null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getName().equals("setOnMapClickListener")) {
                mapTap = (zzaj) args[0];
            }
            if (method.getName().equals("getMyLocation")) {
                return fix;
            }
            Class<?> r = method.getReturnType();
            return r == IObjectWrapper.class ? ObjectWrapper.wrap(method.getName()) : r == boolean.class ? false : null;
        }));
    }

    /** Parking marker: a fix before the map is drawn once the map is ready; a tap and "park here" store the spot,
     *  directions go from the device to the saved spot, clear resets. */
    @Test
    public void parkingMarkerParksDirectsAndClears() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The device fix; it becomes the start point of the directions.
        Location fix = new Location("gps");
        fix.setLatitude(43.65);
        fix.setLongitude(-79.38);
        // Both static factories are handed proxies before the activity is built.
        BitmapDescriptorFactory.zza(mapStandIn(zze.class, fix));
        CameraUpdateFactory.zza(mapStandIn(ICameraUpdateFactoryDelegate.class, fix));
        ParkingMarker parking = Robolectric.buildActivity(ParkingMarker.class).setup().get();
        // The location arrives before the map is ready, and the park button must be visible once
        // onMapReady has run.
        parking.onLocationChanged(fix);
        parking.onMapReady(new GoogleMap(mapStandIn(IGoogleMapDelegate.class, fix)));
        assertEquals(View.VISIBLE, parking.findViewById(R.id.park_here).getVisibility());
        SharedPreferences spot = app.getSharedPreferences(app.getPackageName(), 0);
        // A tap picks the spot; park here then writes parkingStatus and the spot's coordinates
        // into the package-named preferences.
        mapTap.onMapClick(new LatLng(43.7, -79.4));
        click(parking, R.id.park_here);
        assertTrue(spot.getBoolean("parkingStatus", false));
        assertEquals("43.7 -79.4", spot.getString("latitude", "") + " " + spot.getString("longitude", ""));
        // After parking, the same button reads Clear.
        assertEquals(s(R.string.clear), ((Button) parking.findViewById(R.id.park_here)).getText().toString());
        // A tap after parking does not move the saved spot: the directions still end at the first
        // tap.
        mapTap.onMapClick(new LatLng(44.0, -80.0));
        Intent directions = click(parking, R.id.direction);
        // saddr is the device fix, daddr is the saved spot, and the mode is driving.
        assertEquals("http://maps.google.com/maps?saddr=43.65,-79.38&daddr=43.7,-79.4&mode=driving", directions.getDataString());
        // Pressing the button again as Clear sets parkingStatus to false and zeroes both
        // coordinates.
        click(parking, R.id.park_here);
        assertFalse(spot.getBoolean("parkingStatus", true));
        assertEquals("0.0 0.0", spot.getString("latitude", "") + " " + spot.getString("longitude", ""));
    }
}
