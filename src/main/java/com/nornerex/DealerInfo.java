/*
 * Shows a dealership's details screen: name, address, description, contact numbers and emails,
 * four sets of weekly opening hours and a staff team, all read from the local tables basicinfo,
 * hoursofoperation and staff. onCreate binds the views and calls loadData, which copies the table
 * rows into fields and then calls updateViews to show, hide and fill each section from those
 * fields. onResume fetches fresh data when online, and onResult(String) hands the response to
 * DealerInfoLoader and reruns loadData a second later. Map coordinates for the address come from
 * values saved in DealershipApplication, from a Geocoder lookup on a worker thread, or from the
 * JSON array given to onResult(JSONArray), which also saves them. Taps go through onClick to child
 * screens, the browser, mail, the phone and the map, with call and location permissions requested
 * on demand and tracked in shared preferences.
 */
package com.nornerex;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CALL_PHONE;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.BaseActivity;
import com.database.DatabaseHelper;
import com.google.android.gms.maps.model.LatLng;
import com.support.CustomToast;
import com.support.DealerInfoLoader;
import com.support.DialogHelper;
import com.support.GetInfoTask;
import com.support.JsonLoader;
import com.dorverex.DealershipApplication;
import com.dorverex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.browser.BrowserDescriptor;
import net.openid.appauth.browser.BrowserSelector;
import net.openid.appauth.browser.CustomTabManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity behind the dealer information screen. It is the click listener for every tappable view
 * registered in onCreate. The two onResult overloads take a raw JSON string and a parsed JSON
 * array from the two callback interfaces it implements. Nearly all state sits in plain fields that
 * loadData fills and updateViews reads.
 */
@SuppressLint("InlinedApi")
public class DealerInfo extends BaseActivity implements View.OnClickListener, GetInfoTask.ResultListener, JsonLoader.ResultCallback {
    /**
     * Built once in onCreate from the application context and used only by geocodeAddress, which
     * runs on worker threads started by updateViews.
     */
    Geocoder geocoder;
    /**
     * Static, so the last geocoded position outlives this instance and is shared by every
     * DealerInfo; geocodeAddress writes both from a worker thread.
     */
    public static Double dealerLongitude, dealerLatitude;
    /**
     * Bound in onCreate; updateViews fills the text ones and toggles their visibility. The four
     * groups of seven each hold one day of the sales, service, parts and collision hours.
     */
    private TextView title, dealerName, addressLabel, address, taglineText, descText,
            salesHourSunday, salesHourMonday, salesHourTuesday, salesHourWednesday,
            salesHourThursday, salesHourFriday, salesHourSaturday, serviceHourSunday,
            serviceHourMonday, serviceHourTuesday, serviceHourWednesday, serviceHourThursday,
            serviceHourFriday, serviceHourSaturday, partsHourSunday, partsHourMonday,
            partsHourTuesday, partsHourWednesday, partsHourThursday, partsHourFriday,
            partsHourSaturday, bodyHourSunday, bodyHourMonday, bodyHourTuesday,
            bodyHourWednesday, bodyHourThursday, bodyHourFriday, bodyHourSaturday;
    /**
     * Row containers whose visibility updateViews decides; teamLayout and roadsideLayout are also
     * click targets handled in onClick.
     */
    private RelativeLayout mainHeader, teamLayout, roadsideLayout, websiteLayout;
    private ImageButton dealerLocationButton;
    /**
     * Each button is registered in onCreate with this activity as listener and dispatched by its
     * view id in onClick.
     */
    private Button websiteButton, serviceEmailButton,
            partsEmailButton, salesEmailButton,
            serviceNoButton, partsNoButton, salesNoButton,
            homeButton, chooseUsButton;
    /**
     * Section containers shown or hidden by updateViews; hiding a container also hides the buttons
     * and texts inside it.
     */
    private LinearLayout emailLayoutView, phoneLayoutView, salesContactLayout, salesHoursLayout,
            serviceHoursLayout, partsHoursLayout, bodyHoursLayout, serviceContactLayout,
            partsContactLayout;
    /**
     * Copied from the basicinfo table by loadData. Any of them may be null, empty or the literal
     * text "null"; updateViews treats all three as absent, and for the phone numbers and the
     * roadside number "0" also counts as absent.
     */
    private String dealershipName, physicalAddress, websiteUrl, mainServiceNum, mainSalesNum,
            mainPartsNum, mainServiceEmail, mainSalesEmail, mainPartsEmail,
            roadsideNumber, roadsideDescription, description, tagline;
    /**
     * Raw rows from DatabaseHelper.getTableData, one map of column name to value per row; loadData
     * uses it only as the source of its loop.
     */
    private ArrayList<HashMap<String, String>> basicInfoList;
    /**
     * Array copies of the staff lists, rebuilt by updateViews and passed to DealerTeam as intent
     * extras. They are parallel: index i of every array describes the same staff row.
     */
    private String[] staffIdArray, staffNameArray, staffEmailArray, staffImageArray,
            staffPositionArray, staffPhoneArray, staffTypeArray;
    /**
     * Parallel lists filled by loadData, one entry per staff row with a usable type; updateViews
     * copies them into the arrays above.
     */
    private ArrayList<String> staffIds, staffTypes, staffNames, staffEmails, staffPhones,
            staffImages, staffPositions;
    /**
     * Raw rows of the hoursofoperation and staff tables, in the same column-to-value form as
     * basicInfoList.
     */
    private ArrayList<HashMap<String, String>> hoursList, staffList;
    /**
     * Scratch value holding the type of the row being examined in the hours loop of loadData.
     */
    private String hoursType;
    /**
     * Sales hours per day. This block and the three below are filled by loadData from the
     * hoursofoperation row whose type matches, and stay null when no such row exists.
     */
    private String salesMondayHours, salesTuesdayHours, salesWednesdayHours, salesThursdayHours,
            salesFridayHours, salesSaturdayHours, salesSundayHours;
    private String serviceMondayHours, serviceTuesdayHours, serviceWednesdayHours,
            serviceThursdayHours, serviceFridayHours, serviceSaturdayHours, serviceSundayHours;
    private String partsMondayHours, partsTuesdayHours, partsWednesdayHours, partsThursdayHours,
            partsFridayHours, partsSaturdayHours, partsSundayHours;
    private String bodyMondayHours, bodyTuesdayHours, bodyWednesdayHours, bodyThursdayHours,
            bodyFridayHours, bodySaturdayHours, bodySundayHours;
    private double dealerLat, dealerLng;
    private DealershipApplication app;
    /**
     * Each file holds one boolean recording that the matching permission has already been
     * requested once; dialPhone and openDealerLocation use it to tell a first request from a later
     * refusal.
     */
    private SharedPreferences callPermissionPrefs, locationPermissionPrefs;
    /**
     * Created in onClick right before openWebsite, which dismisses customTabDialog through this
     * helper after starting the browser.
     */
    private LoadingDialogHelper customTabHelper;
    private Dialog customTabDialog = null;
    /**
     * Position passed on to DealerLocation; written on the main thread by updateViews and
     * onResult(JSONArray), and on a worker thread by geocodeAddress.
     */
    private LatLng dealerLatLng;

    /**
     * Builds the Custom Tabs intent that openWebsite uses when the chosen browser supports custom
     * tabs. Static and stateless, so it only needs a Context to resolve the colour and animation
     * resources.
     */
    public static CustomTabsIntent buildCustomTabIntent(Context context) {
        // An empty Uri array is passed, so the builder is given no candidate URIs ahead of the
        // launch.
        CustomTabsIntent.Builder builder = new CustomTabManager(context).createTabBuilder(new Uri[0]);
        builder.setToolbarColor(
                ContextCompat.getColor(
                        context,
                        R.color.black
                )
        );
        // Hides the page title, so the toolbar shows only the address of the page.
        builder.setShowTitle(false);
        // Start and exit use the same pair of slide animations, so the tab slides in and out in
        // the same direction.
        builder.setStartAnimations(
                context,
                R.anim.anim_slide_in_left,
                R.anim.anim_slide_out_left
        );
        builder.setExitAnimations(
                context,
                R.anim.anim_slide_in_left,
                R.anim.anim_slide_out_left
        );
        return builder.build();
    }

    /**
     * Copies the three local tables into fields and then refreshes the screen through updateViews.
     * Runs from onCreate and again one second after each non-empty response in onResult(String). A
     * table that comes back null or empty leaves its fields as they were, so a refresh with an
     * empty table keeps the previously shown values.
     */
    private void loadData() {
        basicInfoList = DatabaseHelper.getTableData("basicinfo");
        if (basicInfoList != null && basicInfoList.size() > 0) {
            // Every row overwrites all thirteen fields, so when the table holds several rows the
            // last row's values win; with rows for two dealers, only the second is shown.
            for (int i = 0; i < basicInfoList.size(); i++) {
                dealershipName = basicInfoList.get(i).get("dealershipName");
                physicalAddress = basicInfoList.get(i).get("physicalAddress");
                websiteUrl = basicInfoList.get(i).get("website");
                mainServiceNum = basicInfoList.get(i).get("mainServiceNum");
                mainSalesNum = basicInfoList.get(i).get("mainSalesNum");
                mainPartsNum = basicInfoList.get(i).get("mainPartsNum");
                mainServiceEmail = basicInfoList.get(i).get("mainServiceEmail");
                mainSalesEmail = basicInfoList.get(i).get("mainSalesEmail");
                mainPartsEmail = basicInfoList.get(i).get("mainPartsEmail");
                roadsideNumber = basicInfoList.get(i).get("roadsideassistancenumber");
                roadsideDescription = basicInfoList.get(i).get("roadsideassistancedesc");
                description = basicInfoList.get(i).get("description");
                tagline = basicInfoList.get(i).get("tagline");
            }
        }
        // Hours rows are sorted by their type into four groups of seven day fields.
        hoursList = DatabaseHelper.getTableData("hoursofoperation");
        if (hoursList != null && hoursList.size() > 0) {
            for (int i = 0; i < hoursList.size(); i++) {
                hoursType = hoursList.get(i).get("type");
                // Rows whose type is null, empty or the literal "null" are skipped. Matching
                // ignores case, so "SALES" fills the sales fields; types other than the four below
                // are ignored, and a later row of the same type overwrites an earlier one.
                if (hoursType != null && !TextUtils.isEmpty(hoursType) && !hoursType.equalsIgnoreCase("null")) {
                    if (hoursType.equalsIgnoreCase("Sales")) {
                        salesMondayHours = hoursList.get(i).get("monday");
                        salesTuesdayHours = hoursList.get(i).get("tuesday");
                        salesWednesdayHours = hoursList.get(i).get("wednesday");
                        salesThursdayHours = hoursList.get(i).get("thursday");
                        salesFridayHours = hoursList.get(i).get("friday");
                        salesSaturdayHours = hoursList.get(i).get("saturday");
                        salesSundayHours = hoursList.get(i).get("sunday");
                    } else if (hoursType.equalsIgnoreCase("Service")) {
                        serviceMondayHours = hoursList.get(i).get("monday");
                        serviceTuesdayHours = hoursList.get(i).get("tuesday");
                        serviceWednesdayHours = hoursList.get(i).get("wednesday");
                        serviceThursdayHours = hoursList.get(i).get("thursday");
                        serviceFridayHours = hoursList.get(i).get("friday");
                        serviceSaturdayHours = hoursList.get(i).get("saturday");
                        serviceSundayHours = hoursList.get(i).get("sunday");
                    } else if (hoursType.equalsIgnoreCase("Parts")) {
                        partsMondayHours = hoursList.get(i).get("monday");
                        partsTuesdayHours = hoursList.get(i).get("tuesday");
                        partsWednesdayHours = hoursList.get(i).get("wednesday");
                        partsThursdayHours = hoursList.get(i).get("thursday");
                        partsFridayHours = hoursList.get(i).get("friday");
                        partsSaturdayHours = hoursList.get(i).get("saturday");
                        partsSundayHours = hoursList.get(i).get("sunday");
                    } else if (hoursType.equalsIgnoreCase("Collision")) {
                        bodyMondayHours = hoursList.get(i).get("monday");
                        bodyTuesdayHours = hoursList.get(i).get("tuesday");
                        bodyWednesdayHours = hoursList.get(i).get("wednesday");
                        bodyThursdayHours = hoursList.get(i).get("thursday");
                        bodyFridayHours = hoursList.get(i).get("friday");
                        bodySaturdayHours = hoursList.get(i).get("saturday");
                        bodySundayHours = hoursList.get(i).get("sunday");
                    }
                }
            }
        }

        staffList = DatabaseHelper.getTableData("staff");
        if (staffList != null && staffList.size() > 0) {
            // Fresh lists on each load, so a refresh replaces the staff entries instead of
            // appending to those of the previous load.
            staffIds = new ArrayList<String>();
            staffTypes = new ArrayList<String>();
            staffNames = new ArrayList<String>();
            staffEmails = new ArrayList<String>();
            staffPhones = new ArrayList<String>();
            staffEmails = new ArrayList<String>();
            staffImages = new ArrayList<String>();
            staffPositions = new ArrayList<String>();
            for (int i = 0; i < staffList.size(); i++) {
                String type = staffList.get(i).get("type");
                // Same filter as the hours loop. A kept row adds one entry to each of the seven
                // lists in the same step, which keeps the lists index-aligned.
                if (type != null && !TextUtils.isEmpty(type) && !type.equalsIgnoreCase("null")) {
                    staffTypes.add(type);
                    staffIds.add(staffList.get(i).get("id"));
                    staffNames.add(staffList.get(i).get("name"));
                    staffEmails.add(staffList.get(i).get("email"));
                    staffImages.add(staffList.get(i).get("staffimage"));
                    staffPhones.add(staffList.get(i).get("phone"));
                    staffPositions.add(staffList.get(i).get("position"));
                }
            }
        }
        // Runs even when all three tables were empty, so the screen always reflects the fields as
        // they now stand.
        updateViews();
    }

    /**
     * Asks for at most one match. updateViews calls it on a worker thread, as the lookup blocks.
     * Runs only while online and when a Geocoder backend is present.
     * Any failure, including an empty or missing result, is caught and leaves dealerLatitude,
     * dealerLongitude and dealerLatLng as they were.
     */
    private void geocodeAddress() {
        try {
            if (DealershipApplication.isNetworkAvailable(this)) {
                if (Geocoder.isPresent()) {
                    List<Address> location = null;
                    try {
                        location = geocoder.getFromLocationName(physicalAddress, 1);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Address address = location.get(0);
                    // The result goes into the static fields and dealerLatLng, but unlike
                    // onResult(JSONArray) nothing is saved through DealershipApplication, so a
                    // later updateViews for the same address geocodes again unless saved values
                    // exist.
                    dealerLatitude = address.getLatitude();
                    dealerLongitude = address.getLongitude();
                    dealerLatLng = new LatLng(dealerLatitude, dealerLongitude);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the DealerLocation map screen once fine location permission is held. Until then each
     * tap only drives the permission flow, and the map opens on a later tap.
     */
    private void openDealerLocation() {
        if (ContextCompat.checkSelfPermission(DealerInfo.this, ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // A rationale is due when the user refused once before without blocking further
            // prompts, and the request is simply made again under request code 12.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    DealerInfo.this, ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(
                        DealerInfo.this,
                        new String[]{ACCESS_FINE_LOCATION},
                        12);
            } else {
                // shouldShowRequestPermissionRationale returns false both before the first request
                // and after the user chose not to be asked again. The stored flag tells these
                // apart: unset means first request, set means send the user to the app settings.
                if (locationPermissionPrefs.getBoolean("location_perission", false)) {
                    openAppSettings();
                    Toast.makeText(DealerInfo.this, "Please enable the location permission manually!!!", Toast.LENGTH_SHORT).show();
                } else {
                    ActivityCompat.requestPermissions(
                            DealerInfo.this,
                            new String[]{ACCESS_FINE_LOCATION},
                            12);
                    // Set after the first request so the next refusal without rationale goes to
                    // settings instead of asking again.
                    SharedPreferences.Editor editor = locationPermissionPrefs.edit();
                    editor.putBoolean("location_perission", true);
                    editor.apply();
                }
            }
        } else {
            // The analytics event is recorded only on the path that actually opens the map.
            DealershipApplication.trackEvent(
                    "Dealer Location Clicked",
                    getResources().getString(R.string.dealer_information_location));
            Intent i = new Intent(getBaseContext(), DealerLocation.class);
            if (dealershipName != null) {
                i.putExtra("dealername", dealershipName);
            }
            if (physicalAddress != null) {
                i.putExtra("dealeraddress", physicalAddress);
            }
            // Coordinates are attached only when dealerLatLng has been set, from the saved values,
            // the geocoder or the geocoding JSON result.
            if (dealerLatLng != null) {
                Bundle b = new Bundle();
                b.putDouble("lat", dealerLatLng.latitude);
                b.putDouble("lng", dealerLatLng.longitude);
                i.putExtra("dealer_location", b);
            }
            // Request code 111 is shared with the team and roadside screens; onActivityResult
            // closes this screen when any of them returns RESULT_OK.
            startActivityForResult(i, 111);
        }
    }

    /**
     * Shows, hides and fills every section from the fields loadData set, and as side effects
     * starts staff image downloads and address geocoding. The whole body sits in one try block, so
     * an exception in one section skips every section after it and leaves their views as they
     * were.
     */
    private void updateViews() {
        try {
            // The team row appears only when at least one staff entry exists; null lists mean the
            // staff table has not yet returned rows.
            if (staffTypes != null) {
                if (staffTypes.size() > 0) {
                    teamLayout.setVisibility(View.VISIBLE);
                    // Arrays are sized from staffTypes; the other six lists have the same length
                    // because loadData adds to all seven together.
                    staffIdArray = new String[staffTypes.size()];
                    staffTypeArray = new String[staffTypes.size()];
                    staffNameArray = new String[staffTypes.size()];
                    staffEmailArray = new String[staffTypes.size()];
                    staffImageArray = new String[staffTypes.size()];
                    staffPositionArray = new String[staffTypes.size()];
                    staffPhoneArray = new String[staffTypes.size()];
                    for (int i = 0; i < staffTypes.size(); i++) {
                        staffIdArray[i] = staffIds.get(i);
                        staffTypeArray[i] = staffTypes.get(i);
                        staffNameArray[i] = staffNames.get(i);
                        staffEmailArray[i] = staffEmails.get(i);
                        staffImageArray[i] = staffImages.get(i);
                        staffPositionArray[i] = staffPositions.get(i);
                        staffPhoneArray[i] = staffPhones.get(i);
                        // Only entries with a non-empty image URL are processed. The URL is
                        // rewritten by normalizeImageUrl, and a null result is stored as "" so
                        // DealerTeam receives an empty string for that person.
                        if (!TextUtils.isEmpty(staffImageArray[i])) {
                            staffImageArray[i] = DealershipApplication.normalizeImageUrl(staffImageArray[i]);
                            if (staffImageArray[i] != null) {
                                // The file name joins staff name and id with an underscore, so
                                // name "Sales Desk" with id "7" gives "Sales Desk_7.png".
                                File img = new File(
                                        DealershipApplication.externalStoragePath
                                                + "/"
                                                + getResources().getString(R.string.app_name)
                                                + "/.dealerteam/"
                                                + staffNameArray[i] + "_" + staffIdArray[i] + ".png");
                                // An existing file of that name is removed before a new download
                                // is started.
                                if (img.exists()) {
                                    img.delete();
                                }

                                // From API 11 on, plain execute() runs tasks one at a time, so the
                                // thread pool executor lets several staff images download in
                                // parallel. Both branches start a download only when the network
                                // is available.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    if (DealershipApplication.isNetworkAvailable(this)) {
                                        new ImageDownloadTask().executeOnExecutor(
                                                AsyncTask.THREAD_POOL_EXECUTOR,
                                                staffImageArray[i],
                                                staffNameArray[i] + "_" + staffIdArray[i]);
                                    }
                                } else {
                                    if (DealershipApplication.isNetworkAvailable(this)) {
                                        new ImageDownloadTask().execute(staffImageArray[i],
                                                staffNameArray[i] + "_" + staffIdArray[i]);
                                    }
                                }
                            } else {
                                staffImageArray[i] = "";
                            }
                        }
                    }
                } else {
                    teamLayout.setVisibility(View.GONE);
                }
            } else {
                teamLayout.setVisibility(View.GONE);
            }
            // Name, description and tagline follow the same rule: shown only when non-null,
            // non-empty and not the text "null" in any letter case.
            if (dealershipName != null) {
                if (!TextUtils.isEmpty(dealershipName) && !dealershipName.equalsIgnoreCase("null")) {
                    dealerName.setVisibility(View.VISIBLE);
                    dealerName.setText(dealershipName);
                } else {
                    dealerName.setVisibility(View.GONE);
                }
            } else {
                dealerName.setVisibility(View.GONE);
            }
            // A usable address shows the map button and the address rows and also makes sure
            // coordinates will exist for the map.
            if (physicalAddress != null) {
                if (!TextUtils.isEmpty(physicalAddress) && !physicalAddress.equalsIgnoreCase("null")) {
                    dealerLocationButton.setVisibility(View.VISIBLE);
                    addressLabel.setVisibility(View.VISIBLE);
                    address.setVisibility(View.VISIBLE);
                    address.setText(physicalAddress);
                    String savedAddress = DealershipApplication.getDealerAddress();
                    // Saved coordinates are reused only when they were saved for this same
                    // address, compared ignoring case.
                    if (savedAddress != null && savedAddress.equalsIgnoreCase(physicalAddress)) {
                        String lat = DealershipApplication.getDealerLatitude();
                        String lng = DealershipApplication.getDealerLongitude();
                        // The isDigitsOnly test rejects values made only of digits: "12.97" or
                        // "-33.8" contain '.' or '-' and are parsed, while "12" leads to a new
                        // geocode.
                        if (lat != null && lng != null && !TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng) &&
                                !TextUtils.isDigitsOnly(lat) && !TextUtils.isDigitsOnly(lng)) {
                            dealerLatLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                        } else {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    geocodeAddress();
                                }
                            }).start();
                        }
                    } else {
                        // A different or missing saved address always leads to a fresh lookup.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                geocodeAddress();
                            }
                        }).start();
                    }
                } else {
                    dealerLocationButton.setVisibility(View.GONE);
                    addressLabel.setVisibility(View.GONE);
                    address.setVisibility(View.GONE);
                }
            } else {
                dealerLocationButton.setVisibility(View.GONE);
                addressLabel.setVisibility(View.GONE);
                address.setVisibility(View.GONE);
            }
            if (description != null) {
                if (!TextUtils.isEmpty(description) && !description.equalsIgnoreCase("null")) {
                    descText.setVisibility(View.VISIBLE);
                    descText.setText(description);
                } else {
                    descText.setVisibility(View.GONE);
                }
            } else {
                descText.setVisibility(View.GONE);
            }
            if (tagline != null) {
                if (!TextUtils.isEmpty(tagline) && !tagline.equalsIgnoreCase("null")) {
                    taglineText.setVisibility(View.VISIBLE);
                    taglineText.setText(tagline);
                } else {
                    taglineText.setVisibility(View.GONE);
                }
            } else {
                taglineText.setVisibility(View.GONE);
            }
            // The roadside row is shown for any number other than null, empty, "null" or "0"; the
            // number itself is only read when the row is tapped.
            if (roadsideNumber != null) {
                if (!TextUtils.isEmpty(roadsideNumber) && !roadsideNumber.equalsIgnoreCase("null")
                        && !roadsideNumber.equalsIgnoreCase("0")) {
                    roadsideLayout.setVisibility(View.VISIBLE);
                } else {
                    roadsideLayout.setVisibility(View.GONE);
                }
            } else {
                roadsideLayout.setVisibility(View.GONE);
            }
            // Only the presence of websiteUrl is checked here; onClick does not read it.
            if (websiteUrl != null) {
                if (!TextUtils.isEmpty(websiteUrl) && !websiteUrl.equalsIgnoreCase("null")) {
                    websiteLayout.setVisibility(View.VISIBLE);
                } else {
                    websiteLayout.setVisibility(View.GONE);
                }
            } else {
                websiteLayout.setVisibility(View.GONE);
            }
            // The phone section needs all three numbers non-null. It is hidden when all three are
            // empty, all three are "null" or all three are "0"; otherwise each row is decided on
            // its own. For sales "0", service "5551234" and parts "null", the section shows with
            // only the service row.
            if (mainSalesNum != null && mainServiceNum != null && mainPartsNum != null) {
                if (TextUtils.isEmpty(mainSalesNum) && TextUtils.isEmpty(mainServiceNum) && TextUtils.isEmpty(mainPartsNum)) {
                    phoneLayoutView.setVisibility(View.GONE);
                } else {
                    if (mainSalesNum.equalsIgnoreCase("null") && mainServiceNum.equalsIgnoreCase("null") && mainPartsNum.equalsIgnoreCase("null")) {
                        phoneLayoutView.setVisibility(View.GONE);
                    } else {
                        if (mainSalesNum.equalsIgnoreCase("0") && mainServiceNum.equalsIgnoreCase("0") && mainPartsNum.equalsIgnoreCase("0")) {
                            phoneLayoutView.setVisibility(View.GONE);
                        } else {
                            phoneLayoutView.setVisibility(View.VISIBLE);
                            if (mainSalesNum != null) {
                                if (!TextUtils.isEmpty(mainSalesNum) && !mainSalesNum.equalsIgnoreCase("null") && !mainSalesNum.equalsIgnoreCase("0")) {
                                    salesContactLayout.setVisibility(View.VISIBLE);
                                    salesNoButton.setText(mainSalesNum);
                                } else {
                                    salesContactLayout.setVisibility(View.GONE);
                                }
                            }
                            if (mainServiceNum != null) {
                                if (!TextUtils.isEmpty(mainServiceNum) && !mainServiceNum.equalsIgnoreCase("null") && !mainServiceNum.equalsIgnoreCase("0")) {
                                    serviceContactLayout.setVisibility(View.VISIBLE);
                                    serviceNoButton.setText(mainServiceNum);
                                } else {
                                    serviceContactLayout.setVisibility(View.GONE);
                                }
                            }
                            if (mainPartsNum != null) {
                                if (!TextUtils.isEmpty(mainPartsNum) && !mainPartsNum.equalsIgnoreCase("null") && !mainPartsNum.equalsIgnoreCase("0")) {
                                    partsContactLayout.setVisibility(View.VISIBLE);
                                    partsNoButton.setText(mainPartsNum);
                                } else {
                                    partsContactLayout.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }
            } else {
                phoneLayoutView.setVisibility(View.GONE);
            }

            // Same scheme as the phone section, except that "0" is not treated as absent for email
            // addresses; each button's address is read from the fields when it is tapped.
            if (mainSalesEmail != null && mainServiceEmail != null && mainPartsEmail != null) {
                if (TextUtils.isEmpty(mainSalesEmail) && TextUtils.isEmpty(mainServiceEmail) && TextUtils.isEmpty(mainPartsEmail)) {
                    emailLayoutView.setVisibility(View.GONE);
                } else {
                    if (mainSalesEmail.equalsIgnoreCase("null") && mainServiceEmail.equalsIgnoreCase("null") &&
                            mainPartsEmail.equalsIgnoreCase("null")) {
                        emailLayoutView.setVisibility(View.GONE);
                    } else {
                        emailLayoutView.setVisibility(View.VISIBLE);
                        if (mainSalesEmail != null) {
                            if (!TextUtils.isEmpty(mainSalesEmail) && !mainSalesEmail.equalsIgnoreCase("null")) {
                                salesEmailButton.setVisibility(View.VISIBLE);
                            } else {
                                salesEmailButton.setVisibility(View.GONE);
                            }
                        }
                        if (mainServiceEmail != null) {
                            if (!TextUtils.isEmpty(mainServiceEmail) && !mainServiceEmail.equalsIgnoreCase("null")) {
                                serviceEmailButton.setVisibility(View.VISIBLE);
                            } else {
                                serviceEmailButton.setVisibility(View.GONE);
                            }
                        }
                        if (mainPartsEmail != null) {
                            if (!TextUtils.isEmpty(mainPartsEmail) && !mainPartsEmail.equalsIgnoreCase("null")) {
                                partsEmailButton.setVisibility(View.VISIBLE);
                            } else {
                                partsEmailButton.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            } else {
                emailLayoutView.setVisibility(View.GONE);
            }

            // An hours block needs all seven days non-null and at least one non-empty day; a block
            // with some empty days still shows, with those days set to empty text. The service,
            // parts and collision blocks below follow the same rule.
            if (salesSundayHours != null &&
                    salesMondayHours != null && salesTuesdayHours != null &&
                    salesWednesdayHours != null && salesThursdayHours != null &&
                    salesFridayHours != null && salesSaturdayHours != null) {
                salesHoursLayout.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(salesSundayHours) && TextUtils.isEmpty(salesMondayHours) &&
                        TextUtils.isEmpty(salesTuesdayHours) && TextUtils.isEmpty(salesWednesdayHours) &&
                        TextUtils.isEmpty(salesThursdayHours) && TextUtils.isEmpty(salesFridayHours) &&
                        TextUtils.isEmpty(salesSaturdayHours)) {
                    salesHoursLayout.setVisibility(View.GONE);
                } else {
                    salesHourSunday.setText(salesSundayHours);
                    salesHourMonday.setText(salesMondayHours);
                    salesHourTuesday.setText(salesTuesdayHours);
                    salesHourWednesday.setText(salesWednesdayHours);
                    salesHourThursday.setText(salesThursdayHours);
                    salesHourFriday.setText(salesFridayHours);
                    salesHourSaturday.setText(salesSaturdayHours);
                }
            } else {
                salesHoursLayout.setVisibility(View.GONE);
            }

            if (serviceSundayHours != null &&
                    serviceMondayHours != null && serviceTuesdayHours != null &&
                    serviceWednesdayHours != null && serviceThursdayHours != null &&
                    serviceFridayHours != null && serviceSaturdayHours != null) {
                serviceHoursLayout.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(serviceSundayHours) && TextUtils.isEmpty(serviceMondayHours) &&
                        TextUtils.isEmpty(serviceTuesdayHours) && TextUtils.isEmpty(serviceWednesdayHours) &&
                        TextUtils.isEmpty(serviceThursdayHours) && TextUtils.isEmpty(serviceFridayHours) &&
                        TextUtils.isEmpty(serviceSaturdayHours)) {
                    serviceHoursLayout.setVisibility(View.GONE);
                } else {
                    serviceHourSunday.setText(serviceSundayHours);
                    serviceHourMonday.setText(serviceMondayHours);
                    serviceHourTuesday.setText(serviceTuesdayHours);
                    serviceHourWednesday.setText(serviceWednesdayHours);
                    serviceHourThursday.setText(serviceThursdayHours);
                    serviceHourFriday.setText(serviceFridayHours);
                    serviceHourSaturday.setText(serviceSaturdayHours);
                }
            } else {
                serviceHoursLayout.setVisibility(View.GONE);
            }

            if (partsSundayHours != null &&
                    partsMondayHours != null && partsTuesdayHours != null &&
                    partsWednesdayHours != null && partsThursdayHours != null &&
                    partsFridayHours != null && partsSaturdayHours != null) {
                partsHoursLayout.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(partsSundayHours) && TextUtils.isEmpty(partsMondayHours) &&
                        TextUtils.isEmpty(partsTuesdayHours) && TextUtils.isEmpty(partsWednesdayHours) &&
                        TextUtils.isEmpty(partsThursdayHours) && TextUtils.isEmpty(partsFridayHours) &&
                        TextUtils.isEmpty(partsSaturdayHours)) {
                    partsHoursLayout.setVisibility(View.GONE);
                } else {
                    partsHourSunday.setText(partsSundayHours);
                    partsHourMonday.setText(partsMondayHours);
                    partsHourTuesday.setText(partsTuesdayHours);
                    partsHourWednesday.setText(partsWednesdayHours);
                    partsHourThursday.setText(partsThursdayHours);
                    partsHourFriday.setText(partsFridayHours);
                    partsHourSaturday.setText(partsSaturdayHours);
                }
            } else {
                partsHoursLayout.setVisibility(View.GONE);
            }

            if (bodySundayHours != null &&
                    bodyMondayHours != null && bodyTuesdayHours != null &&
                    bodyWednesdayHours != null && bodyThursdayHours != null &&
                    bodyFridayHours != null && bodySaturdayHours != null) {
                bodyHoursLayout.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(bodySundayHours) && TextUtils.isEmpty(bodyMondayHours) &&
                        TextUtils.isEmpty(bodyTuesdayHours) && TextUtils.isEmpty(bodyWednesdayHours) &&
                        TextUtils.isEmpty(bodyThursdayHours) && TextUtils.isEmpty(bodyFridayHours) &&
                        TextUtils.isEmpty(bodySaturdayHours)) {
                    bodyHoursLayout.setVisibility(View.GONE);
                } else {
                    bodyHourSunday.setText(bodySundayHours);
                    bodyHourMonday.setText(bodyMondayHours);
                    bodyHourTuesday.setText(bodyTuesdayHours);
                    bodyHourWednesday.setText(bodyWednesdayHours);
                    bodyHourThursday.setText(bodyThursdayHours);
                    bodyHourFriday.setText(bodyFridayHours);
                    bodyHourSaturday.setText(bodySaturdayHours);
                }
            } else {
                bodyHoursLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Places a call to phoneNo once CALL_PHONE is held, using the same request, rationale and
     * settings flow as openDealerLocation, with request code 11 and its own stored flag. A tap
     * that only requests the permission does not dial; the next tap does.
     */
    private void dialPhone(String phoneNo) {
        if (ContextCompat.checkSelfPermission(DealerInfo.this, CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    DealerInfo.this, CALL_PHONE)) {
                ActivityCompat.requestPermissions(
                        DealerInfo.this,
                        new String[]{CALL_PHONE},
                        11);
            } else {
                if (callPermissionPrefs.getBoolean("call_perission", false)) {
                    openAppSettings();
                    Toast.makeText(
                            DealerInfo.this, "Call permission denied.Please enable it manually!!!",
                            Toast.LENGTH_LONG)
                            .show();
                } else {
                    ActivityCompat.requestPermissions(
                            DealerInfo.this,
                            new String[]{CALL_PHONE},
                            11);
                    SharedPreferences.Editor editor = callPermissionPrefs.edit();
                    editor.putBoolean("call_perission", true);
                    editor.apply();
                }
            }
        } else {
            if (phoneNo != "" && phoneNo != null) {
                // ACTION_CALL starts the call directly instead of opening the dialer for
                // confirmation, which is why CALL_PHONE must be held first.
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNo));
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(callIntent);
            }
        }
    }

    /**
     * Opens url in the browser chosen by BrowserSelector with AppAuth's default matcher, as a
     * custom tab when that browser supports them and as a plain ACTION_VIEW intent otherwise. A
     * null url does nothing.
     */
    public void openWebsite(Context context, final String url) {
        if (url != null) {
            // When no browser is selected, the ACTION_VIEW intent goes out without a package and
            // the system resolves it.
            BrowserDescriptor browser = BrowserSelector.select(context, AppAuthConfiguration.DEFAULT.getBrowserMatcher());
            Uri uri = Uri.parse(url);
            Intent intent;
            if (browser != null && browser.useCustomTab) {
                intent = buildCustomTabIntent(context).intent;
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
            }
            // With a selected browser the intent is pinned to its package, so only that app can
            // handle it.
            if (browser != null) {
                intent.setPackage(browser.packageName);
            }
            intent.setData(uri);
            intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 0);
            context.startActivity(intent);
            // customTabHelper must already hold the helper that showed customTabDialog; both
            // onClick callers set the two fields just before calling.
            customTabHelper.dismissAfterDelay(customTabDialog);
        }
    }

    /**
     * Copies the incoming configuration with fontScale forced to 1, so text on this screen ignores
     * the system font size setting. The override is applied only on API 17 and above; older
     * devices keep the system scale.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
        configuration.fontScale = 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            applyOverrideConfiguration(configuration);
        }
    }

    /**
     * Only request code 111 is acted on. A RESULT_OK from DealerLocation, DealerTeam or
     * DealerRoadside is passed up and this screen closes too, so a RESULT_OK several screens deep
     * unwinds through each screen following this pattern. Codes 1 and 2 from the email chooser are
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 111) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // cleanup runs here and again in onDestroy, so a back press can end the session twice
        // for a single onStart.
        DealershipApplication.cleanup();
        DealerInfo.super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        Intent emailIntent;
        Intent i;
        String url;
        switch (v.getId()) {
            // The map needs both Play services checks to pass and a network connection; either
            // failed check shows the same error dialog, and a missing connection shows a toast.
            case R.id.dealerLocation:
                if (DealershipApplication.isPlayServicesAvailable(this)) {
                    if (DealershipApplication.hasGooglePlayServices(this)) {
                        if (DealershipApplication.isNetworkAvailable(this)) {
                            openDealerLocation();
                        } else {
                            new CustomToast(getBaseContext(), getResources().getString(R.string.no_internet));
                        }
                    } else {
                        new DialogHelper().showDialog(
                                DealerInfo.this,
                                getResources().getString(R.string.google_play_error),
                                getResources().getString(R.string.google_play_error_two));
                    }
                } else {
                    new DialogHelper().showDialog(
                            DealerInfo.this,
                            getResources().getString(R.string.google_play_error),
                            getResources().getString(R.string.google_play_error_two));
                }
                break;
            case R.id.website:
                if (DealershipApplication.isNetworkAvailable(this)) {
                    DealershipApplication.trackEvent(
                            "Dealer Website Clicked",
                            getResources().getString(R.string.dealer_information_website));
                    // The loading dialog is shown before the browser starts and cannot be closed
                    // by touching outside it; openWebsite dismisses it after a delay.
                    customTabHelper = new LoadingDialogHelper(this);
                    customTabDialog = customTabHelper.showLoadingDialog();
                    customTabDialog.setCanceledOnTouchOutside(false);
                    // This fixed address is opened, not websiteUrl, which only decides in
                    // updateViews whether this row is visible.
                    url = "https://www.dealership.example/";
                    openWebsite(this, url);
                } else {
                    new CustomToast(getBaseContext(), getResources().getString(R.string.no_internet));
                }
                break;
            // The seven parallel staff arrays go as extras. The team row is hidden whenever they
            // are unset or empty, so this case only runs once updateViews has built them.
            case R.id.team:
                i = new Intent(DealerInfo.this, DealerTeam.class);
                i.putExtra("staff_ids", staffIdArray);
                i.putExtra("staff_type", staffTypeArray);
                i.putExtra("staff_name", staffNameArray);
                i.putExtra("staff_email", staffEmailArray);
                i.putExtra("staff_phone", staffPhoneArray);
                i.putExtra("staff_position", staffPositionArray);
                i.putExtra("staff_image", staffImageArray);
                startActivityForResult(i, 111);
                break;
            // The description is added only when usable; the number is always added and may be
            // null.
            case R.id.roadside:
                i = new Intent(getBaseContext(), DealerRoadside.class);
                if (roadsideDescription != null) {
                    if (!TextUtils.isEmpty(roadsideDescription)
                            && !roadsideDescription.equalsIgnoreCase("null")) {
                        i.putExtra("roadsidedescription", roadsideDescription);
                    }
                }
                i.putExtra("roadsideno", roadsideNumber);
                startActivityForResult(i, 111);
                break;
            // Service email; the sales and parts cases below differ only in address, subject and
            // request code. A network connection is required, otherwise a toast is shown.
            case R.id.service_email:
                if (DealershipApplication.isNetworkAvailable(this)) {
                    DealershipApplication.trackEvent(
                            "Email CLicked in Service Information",
                            getResources().getString(R.string.dealer_infor_service_email));
                    emailIntent = new Intent(Intent.ACTION_SEND);
                    // setType is called twice and the second call replaces the first, so the
                    // intent goes out as message/rfc822.
                    emailIntent.setType("plain/text");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mainServiceEmail});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Service Enquiry");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                    emailIntent.setType("message/rfc822");
                    startActivityForResult(Intent.createChooser(emailIntent, ""), 1);
                } else {
                    new CustomToast(getBaseContext(), getResources().getString(R.string.no_internet));
                }
                break;
            case R.id.sales_email:
                if (DealershipApplication.isNetworkAvailable(this)) {
                    DealershipApplication.trackEvent(
                            "Email CLicked in Sales Information",
                            getResources().getString(R.string.dealer_infor_sales_email));
                    emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("plain/text");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mainSalesEmail});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Sales Enquiry");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                    emailIntent.setType("message/rfc822");
                    startActivityForResult(Intent.createChooser(emailIntent, ""), 2);
                } else {
                    new CustomToast(getBaseContext(), getResources().getString(R.string.no_internet));
                }
                break;
            case R.id.parts_email:
                if (DealershipApplication.isNetworkAvailable(this)) {
                    DealershipApplication.trackEvent(
                            "Email CLicked in Parts Information",
                            getResources().getString(R.string.dealer_infor_parts_email));
                    emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("plain/text");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mainPartsEmail});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Parts Enquiry");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                    emailIntent.setType("message/rfc822");
                    startActivityForResult(Intent.createChooser(emailIntent, ""), 2);
                } else {
                    new CustomToast(getBaseContext(), getResources().getString(R.string.no_internet));
                }
                break;
            // Closes this screen with RESULT_OK, the same signal onActivityResult uses to close
            // this screen when a child returns it.
            case R.id.home:
                DealershipApplication.trackEvent("Home Pressed", getResources().getString(R.string.home_clicked));
                setResult(RESULT_OK);
                finish();
                break;
            // Each number button dials the field's current value, not the button text, though
            // updateViews sets both to the same number.
            case R.id.sales_No:
                dialPhone(mainSalesNum);
                break;
            case R.id.service_No:
                dialPhone(mainServiceNum);
                break;
            case R.id.parts_no:
                dialPhone(mainPartsNum);
                break;
            // Same flow as the website case, for the why-choose-us page; the analytics label
            // reuses the website string resource.
            case R.id.chooseus_btn:
                if (DealershipApplication.isNetworkAvailable(this)) {
                    DealershipApplication.trackEvent(
                            "Dealer Why Choose Us Clicked",
                            getResources().getString(R.string.dealer_information_website));
                    customTabHelper = new LoadingDialogHelper(this);
                    customTabDialog = customTabHelper.showLoadingDialog();
                    customTabDialog.setCanceledOnTouchOutside(false);
                    url = "https://www.dealership.example/Why-Choose-Us";
                    openWebsite(this, url);
                } else {
                    new CustomToast(getBaseContext(), getResources().getString(R.string.no_internet));
                }
                break;
        }
    }

    /**
     * Sets up the screen in the order it needs: the layout before any findViewById, the preference
     * files before any tap can reach dialPhone or openDealerLocation, then the listeners, the
     * geocoder and finally loadData.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dealer_info);
        getResources().getString(R.string.dealer_information_screen);
        app = (DealershipApplication) getApplicationContext();

        callPermissionPrefs = getSharedPreferences("call_perission_pref", MODE_PRIVATE);
        locationPermissionPrefs = getSharedPreferences("location_perission_pref", MODE_PRIVATE);
        getSharedPreferences("lat_perission_pref", MODE_PRIVATE);
        getSharedPreferences("lng_perission_pref", MODE_PRIVATE);

        mainHeader = (RelativeLayout) findViewById(R.id.mainheader);
        mainHeader.setBackgroundResource(R.drawable.top_bg_info);
        title = (TextView) findViewById(R.id.title);
        dealerName = (TextView) findViewById(R.id.dealer_name);
        addressLabel = (TextView) findViewById(R.id.addressText);
        address = (TextView) findViewById(R.id.address);
        taglineText = (TextView) findViewById(R.id.tagline_text);
        descText = (TextView) findViewById(R.id.descText);
        salesHourSunday = (TextView) findViewById(R.id.sales_hour_sunday);
        salesHourMonday = (TextView) findViewById(R.id.sales_hour_monday);
        salesHourTuesday = (TextView) findViewById(R.id.sales_hour_tuesday);
        salesHourWednesday = (TextView) findViewById(R.id.sales_hour_wednesday);
        salesHourThursday = (TextView) findViewById(R.id.sales_hour_thursday);
        salesHourFriday = (TextView) findViewById(R.id.sales_hour_friday);
        salesHourSaturday = (TextView) findViewById(R.id.sales_hour_saturday);
        serviceHourSunday = (TextView) findViewById(R.id.service_hour_sunday);
        serviceHourMonday = (TextView) findViewById(R.id.service_hour_monday);
        serviceHourTuesday = (TextView) findViewById(R.id.service_hour_tuesday);
        serviceHourWednesday = (TextView) findViewById(R.id.service_hour_wednesday);
        serviceHourThursday = (TextView) findViewById(R.id.service_hour_thursday);
        serviceHourFriday = (TextView) findViewById(R.id.service_hour_friday);
        serviceHourSaturday = (TextView) findViewById(R.id.service_hour_saturday);
        partsHourSunday = (TextView) findViewById(R.id.parts_hour_sunday);
        partsHourMonday = (TextView) findViewById(R.id.parts_hour_monday);
        partsHourTuesday = (TextView) findViewById(R.id.parts_hour_tuesday);
        partsHourWednesday = (TextView) findViewById(R.id.parts_hour_wednesday);
        partsHourThursday = (TextView) findViewById(R.id.parts_hour_thursday);
        partsHourFriday = (TextView) findViewById(R.id.parts_hour_friday);
        partsHourSaturday = (TextView) findViewById(R.id.parts_hour_saturday);
        bodyHourSunday = (TextView) findViewById(R.id.body_hour_sunday);
        bodyHourMonday = (TextView) findViewById(R.id.body_hour_monday);
        bodyHourTuesday = (TextView) findViewById(R.id.body_hour_tuesday);
        bodyHourWednesday = (TextView) findViewById(R.id.body_hour_wednesday);
        bodyHourThursday = (TextView) findViewById(R.id.body_hour_thursday);
        bodyHourFriday = (TextView) findViewById(R.id.body_hour_friday);
        bodyHourSaturday = (TextView) findViewById(R.id.body_hour_saturday);

        title.setText(getResources().getString(R.string.information));
        // The custom font is applied to the title only.
        app.applyFontToTextViews(new TextView[]{title});
        teamLayout = (RelativeLayout) findViewById(R.id.team);
        roadsideLayout = (RelativeLayout) findViewById(R.id.roadside);
        dealerLocationButton = (ImageButton) findViewById(R.id.dealerLocation);
        websiteButton = (Button) findViewById(R.id.website);
        serviceEmailButton = (Button) findViewById(R.id.service_email);
        partsEmailButton = (Button) findViewById(R.id.parts_email);
        salesEmailButton = (Button) findViewById(R.id.sales_email);
        serviceNoButton = (Button) findViewById(R.id.service_No);
        partsNoButton = (Button) findViewById(R.id.parts_no);
        salesNoButton = (Button) findViewById(R.id.sales_No);
        homeButton = (Button) findViewById(R.id.home);
        chooseUsButton = (Button) findViewById(R.id.chooseus_btn);
        emailLayoutView = (LinearLayout) findViewById(R.id.email_entire_view);
        phoneLayoutView = (LinearLayout) findViewById(R.id.phone_layout);
        salesContactLayout = (LinearLayout) findViewById(R.id.sales_contact_no);
        salesHoursLayout = (LinearLayout) findViewById(R.id.sales_hours_view);
        serviceHoursLayout = (LinearLayout) findViewById(R.id.service_hours_view);
        partsHoursLayout = (LinearLayout) findViewById(R.id.parts_hours_view);
        bodyHoursLayout = (LinearLayout) findViewById(R.id.body_hours_view);
        serviceContactLayout = (LinearLayout) findViewById(R.id.service_contact_no);
        partsContactLayout = (LinearLayout) findViewById(R.id.parts_contact_no);
        RelativeLayout chooseUsLayout = (RelativeLayout) findViewById(R.id.chooseus_layout);
        websiteLayout = (RelativeLayout) findViewById(R.id.website_layout);

        homeButton.setVisibility(View.VISIBLE);

        homeButton.setOnClickListener(this);
        websiteButton.setOnClickListener(this);
        teamLayout.setOnClickListener(this);
        roadsideLayout.setOnClickListener(this);
        serviceEmailButton.setOnClickListener(this);
        salesEmailButton.setOnClickListener(this);
        partsEmailButton.setOnClickListener(this);
        dealerLocationButton.setOnClickListener(this);
        salesNoButton.setOnClickListener(this);
        serviceNoButton.setOnClickListener(this);
        partsNoButton.setOnClickListener(this);
        chooseUsButton.setOnClickListener(this);
        new EmptyPlaceholder();
        // Must exist before loadData, because updateViews may start a thread that calls
        // geocodeAddress, which uses this field.
        geocoder = new Geocoder(getApplicationContext());
        loadData();
    }

    /**
     * Ends the application session that onStart begins with onAppStart.
     */
    @Override
    protected void onDestroy() {
        DealershipApplication.cleanup();
        DealerInfo.super.onDestroy();
    }

    /**
     * Code 11 comes from dialPhone and 12 from openDealerLocation; both methods check the
     * permission afresh on the next tap.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 11:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else if (grantResults.length > 0) {
                }
                break;
            case 12:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else if (grantResults.length > 0) {

                }
                break;
        }
    }

    /**
     * Each resume, including the return from any child screen, starts a new GetInfoTask when
     * online, with this activity passed as context and as listener.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (DealershipApplication.isNetworkAvailable(this)) {
            GetInfoTask task = new GetInfoTask(this, this, false);
            task.execute();
        }
    }

    /**
     * Starts the application session that onDestroy and onBackPressed end through cleanup.
     */
    @Override
    protected void onStart() {
        DealerInfo.super.onStart();
        DealershipApplication.onAppStart();
    }

    /**
     * A null or empty response is ignored and the screen keeps its values. Otherwise the JSON goes
     * to DealerInfoLoader.loadDealerInfo, and loadData reruns to redraw from the tables.
     */
    @Override
    public void onResult(String json) {
        if (json != null && !TextUtils.isEmpty(json)) {
            DealerInfoLoader loader = new DealerInfoLoader();
            loader.loadDealerInfo(json);
            // The Handler posts to the looper of the thread that called onResult, and the reload
            // waits a fixed 1000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadData();
                }
            }, 1000);
        }
    }

    /**
     * Reads coordinates from the first entry of a geocoding response shaped as
     * results[0].geometry.location with lat and lng. For lat 12.5 and lng -3.25, getString yields
     * "12.5" and "-3.25", both pass the digits-only test, and dealerLatLng is set and saved. Any
     * JSON error is printed and nothing changes.
     */
    @Override
    public void onResult(JSONArray results) {
        try {
            if (results != null && results.length() > 0) {
                JSONObject resultObject = results.getJSONObject(0);
                if (resultObject.has("geometry")) {
                    JSONObject aGeoObject = resultObject.getJSONObject("geometry");
                    if (aGeoObject != null && aGeoObject.length() > 0) {
                        JSONObject aLocObject = aGeoObject.getJSONObject("location");
                        String lat = aLocObject.getString("lat");
                        String lng = aLocObject.getString("lng");
                        // Same acceptance test as the saved-value path in updateViews.
                        if (lat != null && lng != null && !TextUtils.isEmpty(lat)
                                && !TextUtils.isEmpty(lng) && !TextUtils.isDigitsOnly(lat)
                                && !TextUtils.isDigitsOnly(lng)) {
                            dealerLatLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                            // The address is saved with the coordinates because updateViews reuses
                            // them only when the saved address matches the current one.
                            DealershipApplication.setDealerAddress(physicalAddress);
                            DealershipApplication.setDealerLatitude(lat);
                            DealershipApplication.setDealerLongitude(lng);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads one image on a background thread and writes it to the image cache on the main
     * thread. execute takes two strings: the image URL and the file name without extension.
     */
    private class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
        String imageUrl;
        String fileName;

        @Override
        protected Bitmap doInBackground(String... params) {
            // fileName is kept on the task so saveBitmap can still use it after the download
            // finishes.
            imageUrl = params[0];
            fileName = params[1];
            Bitmap bm = null;
            try {
                URL aURL = new URL(imageUrl);
                // Any failure, such as a malformed URL or a network error, leaves bm null;
                // decodeStream also returns null for data it cannot decode.
                bm = BitmapFactory.decodeStream(aURL.openStream());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap image) {
            // onPostExecute runs on the main thread, so saveBitmap does its file work there.
            saveBitmap(image);
        }

        /**
         * Writes the bitmap as fileName.png in the app's .imagecache folder on external storage,
         * replacing any file of that name. Nothing happens for a null image or when external
         * storage is not mounted.
         */
        public void saveBitmap(Bitmap image) {
            if (image != null && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File root = new File(
                        DealershipApplication.externalStoragePath
                                + "/"
                                + getResources().getString(R.string.app_name)
                                + "/.imagecache/");
                // Creates the folder and any missing parents on first use.
                if (!root.exists()) {
                    root.mkdirs();
                }
                File imageFile = new File(root, fileName + ".png");
                if (imageFile.exists()) {
                    imageFile.delete();
                }
                try {
                    FileOutputStream out = new FileOutputStream(imageFile);
                    int width = image.getWidth();
                    int height = image.getHeight();
                    Bitmap newbmp = null;
                    // Scaled to exactly 80 by 80 only when both sides exceed 80, without keeping
                    // the aspect ratio: 300x200 becomes 80x80, while 120x60 is saved unchanged
                    // because its height is not above 80.
                    if (width > 80 && height > 80) {
                        newbmp = Bitmap.createScaledBitmap(image, 80, 80, true);
                    } else {
                        newbmp = image;
                    }
                    // PNG is lossless, so the quality argument of 100 has no effect on the output.
                    newbmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
