/*
 * Runs the app's home screen: a set of tiles whose taps are routed through onClick to open other
 * activities, open web pages in a Custom Tab or browser, or ask the user to create a user or
 * vehicle profile first. onCreate wires the tiles and three floating action menus and shows a
 * first-launch notification prompt. It then starts background work: routing from launch extras, a
 * one-time download-count post, a force-update check, and a Volley request that stores the online
 * booking URL for the service tile to read later. onResume starts GetInfoTask whenever the
 * basicinfo table is empty, and the reply comes back through onResult. Tiles that open a web page
 * set loadingHelper and loadingDialog before calling openInCustomTab, which dismisses that dialog.
 */
package com.home;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.BaseActivity;
import com.Mileage;
import com.PermissionHelper;
import com.zalvorio.CollisionInfo;
import com.database.DatabaseHelper;
import com.nornerex.DealerInfo;
import com.nornerex.LoadingDialogHelper;
import com.zenvira.DealInfo;
import com.zenvira.Deals;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.inventory.InventoryListTab;
import com.support.CrashHandler;
import com.support.CustomToast;
import com.support.DealerInfoLoader;
import com.support.ForceUpdateTask;
import com.support.GetInfoTask;
import com.support.PostWithDialogTask;
import com.support.VersionComparator;
import com.support.ViewedCustomerTask;
import com.news.NewsFeed;
import com.news.NewsTabController;
import com.dorverex.DealershipApplication;
import com.dorverex.R;
import com.valdanor.ReferralActivity;
import com.velverex.Settings;
import com.velverex.UserProfile;
import com.velverex.VehicleProfileForm;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.browser.BrowserDescriptor;
import net.openid.appauth.browser.BrowserSelector;
import net.openid.appauth.browser.CustomTabManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the home tiles and as the GetInfoTask result listener. Most
 * fields hold views found once in onCreate, or state shared between the click handlers and the
 * dialogs they open.
 */
public class Main extends BaseActivity implements OnClickListener, GetInfoTask.ResultListener {

    /**
     * Tile containers found in onCreate; each uses this activity as its click listener, and
     * onClick tells them apart by view id.
     */
    private RelativeLayout mainServiceLayout;
    private RelativeLayout dealsLayout;
    private RelativeLayout informationLayout;
    private RelativeLayout newsLayout;
    private RelativeLayout toolsLayout;
    private RelativeLayout inventoryLayout;
    private RelativeLayout rewardsLayout;
    private RelativeLayout referralLayout;
    private RelativeLayout liveCamLayout;
    private RelativeLayout mileageLayout;

    /**
     * Floating menus start invisible; showInventoryMenu reveals inventoryMenu, and each menu's
     * toggle listener hides it again when it closes.
     */
    private FloatingActionMenu inventoryMenu;
    private FloatingActionMenu cadillacMenu;
    private FloatingActionMenu chevroletMenu;

    /**
     * Menu buttons whose labels and colour are set in code in onCreate; the click listeners tell
     * them apart by comparing the clicked view with these fields.
     */
    private FloatingActionButton cadillacInventoryButton;
    private FloatingActionButton chevroletInventoryButton;
    private FloatingActionButton chevroletNewButton;
    private FloatingActionButton chevroletUsedButton;
    private FloatingActionButton cadillacNewButton;
    private FloatingActionButton cadillacUsedButton;

    /**
     * Database handle from DealershipApplication, assigned near the end of onCreate and passed to
     * dbHelper.getVehicles by the click handlers.
     */
    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;
    /**
     * The "com.dealership" preferences file; several methods reopen the same file by name, so
     * reads through either handle see the same values.
     */
    private SharedPreferences preferences;
    private String screenName;
    private Button customizeButton;
    /**
     * Set to true by saveDownloadCounts and static, so it lasts for the process; the persisted
     * "flagvalue" is what keeps the post from repeating on later launches.
     */
    public static boolean downloadCountsSaved;
    /**
     * Read from "flagvalue" in onCreate; false makes onCreate call saveDownloadCounts.
     */
    boolean downloadCountsFlag;
    /**
     * Replaced with a new Volley queue each time fetchOnlineBookingUrl runs.
     */
    RequestQueue requestQueue;
    /**
     * Vehicle rows refreshed by several click handlers; showVehicleProfilePrompt reads its count
     * when the user confirms, so it must be set before that dialog appears.
     */
    private Cursor vehicleCursor;
    /**
     * Saved user id, or null when no user profile exists; handlers reload it before deciding
     * whether to prompt, and showUserProfilePrompt checks it again on confirm.
     */
    private String userId;
    /**
     * Set together with loadingDialog just before each openInCustomTab call, which uses both to
     * dismiss the spinner.
     */
    LoadingDialogHelper loadingHelper;
    Dialog loadingDialog;
    private CrashHandler exceptionHandler;
    private SimpleDateFormat dateFormat;
    private Calendar calendar;
    /**
     * Today's date as day-month-year text, computed once in onCreate and sent as the seen date by
     * recordDealView.
     */
    private String currentDate;
    /**
     * Passed to PostWithDialogTask along with the download-count payload.
     */
    String marketArea = "dma";

    /**
     * Wraps an already built Dialog so it can be managed as a DialogFragment; onCreateDialog hands
     * back whatever setDialog stored, which is null if setDialog was never called.
     */
    @SuppressLint("NewApi")
    public static class DialogFragmentHolder extends DialogFragment {

        private Dialog dialog = null;

        @SuppressLint("NewApi")
        public DialogFragmentHolder() {
            super();
        }

        public void setDialog(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return dialog;
        }
    }

    /**
     * Builds the Custom Tab intent through AppAuth's CustomTabManager, with an empty list of
     * likely URIs, a black toolbar, the page title hidden, and the same slide animation pair for
     * opening and closing.
     */
    public static CustomTabsIntent buildCustomTabsIntent(Context context) {

        final CustomTabManager tabManager = new CustomTabManager(context);
        CustomTabsIntent.Builder builder = tabManager.createTabBuilder(new Uri[0]);
        int toolbarColor = ContextCompat.getColor(context,
                R.color.black);
        builder.setToolbarColor(toolbarColor);
        builder.setShowTitle(false);
        builder.setStartAnimations(context, R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        builder.setExitAnimations(context, R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        return builder.build();
    }


    /**
     * Shows a non-cancellable alert, so the user must press a button. With syncMessage true, the
     * positive button starts GetInfoTask when the network is up (a no-internet toast otherwise),
     * and a negative button is added that only shows the no-data toast. With it false, only the
     * positive button exists and it just dismisses.
     */
    private void showConfirmDialog(String title, String message, final boolean syncMessage, String positiveTitle, String negativeTitle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (syncMessage) {
                    if (DealershipApplication.isNetworkAvailable(Main.this)) {
                        // Main is passed in both leading arguments; it implements
                        // GetInfoTask.ResultListener through onResult.
                        new GetInfoTask(Main.this, Main.this, true).execute();
                    } else {
                        new CustomToast(Main.this, getResources().getString(R.string.no_internet));
                    }
                }
            }
        });
        if (syncMessage) {
            builder.setNegativeButton(negativeTitle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    new CustomToast(Main.this, getResources().getString(R.string.no_data_error));
                }
            });
        }
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Handles the second make's new and used buttons: each shows the loading dialog, then opens
     * that make's page through openInCustomTab. Whichever button fired, the menu is then closed
     * with animation and set to GONE.
     */
    private OnClickListener cadillacClickListener() {
        return new OnClickListener() {
            public void onClick(View v) {
                if (v == cadillacNewButton) {
                    // loadingHelper and loadingDialog must be set before openInCustomTab, because
                    // it dismisses this dialog after the page is launched.
                    loadingHelper = new LoadingDialogHelper(Main.this);
                    loadingDialog = loadingHelper.showLoadingDialog();
                    loadingDialog.setCanceledOnTouchOutside(false);
                    String cadillacUrl = "https://www.dealer-two.example/new/";
                    openInCustomTab(Main.this, cadillacUrl);

                } else if (v == cadillacUsedButton) {
                    loadingHelper = new LoadingDialogHelper(Main.this);
                    loadingDialog = loadingHelper.showLoadingDialog();
                    loadingDialog.setCanceledOnTouchOutside(false);
                    String cadillacUsedUrl = "https://www.dealer-two.example/used/";
                    openInCustomTab(Main.this, cadillacUsedUrl);
                }
                cadillacMenu.close(true);
                cadillacMenu.setVisibility(View.GONE);
            }
        };
    }

    /**
     * Asks a user with no saved vehicle to create one. The title greets by the "userf_name"
     * preference, so a missing name gives "Hi !". On confirm the vehicle count is checked again,
     * and only an empty result ends the session and opens VehicleProfileForm with request code
     * 111, the same code the user-profile form uses.
     */
    private void showVehicleProfilePrompt(String message) {

        String firstName = preferences.getString("userf_name", "");
        AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
        builder.setTitle("Hi " + firstName + "!");
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(getResources().getString(R.string.create_now), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // vehicleCursor comes from the handler that showed this dialog; it is not queried
                // again here.
                if (vehicleCursor.getCount() == 0) {
                    DealershipApplication.onSessionEnded("");
                    Intent intent = new Intent(Main.this, VehicleProfileForm.class);
                    startActivityForResult(intent, 111);
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * Same pattern as the other make's listener, for the first make's new and used pages: loading
     * dialog first, then openInCustomTab, then this menu is closed and hidden.
     */
    private OnClickListener chevroletClickListener() {
        return new OnClickListener() {
            public void onClick(View v) {
                if (v == chevroletNewButton) {
                    loadingHelper = new LoadingDialogHelper(Main.this);
                    loadingDialog = loadingHelper.showLoadingDialog();
                    loadingDialog.setCanceledOnTouchOutside(false);
                    String inventoryNewUrl = "https://www.dealer-one.example/new/";
                    openInCustomTab(Main.this, inventoryNewUrl);
                } else if (v == chevroletUsedButton) {
                    loadingHelper = new LoadingDialogHelper(Main.this);
                    loadingDialog = loadingHelper.showLoadingDialog();
                    loadingDialog.setCanceledOnTouchOutside(false);
                    String inventoryUsedUrl = "https://www.dealer-one.example/used/";
                    openInCustomTab(Main.this, inventoryUsedUrl);
                }

                chevroletMenu.close(true);
                chevroletMenu.setVisibility(View.GONE);
            }
        };
    }

    /**
     * Posts a dealViewedCustomers record for a deal opened from a notification. It carries the
     * database base name, the deal id, the saved user id (possibly null) and today's date. A
     * JSONException while building is only printed, and the task still runs with whatever fields
     * were added.
     */
    private void recordDealView(String dealId) {
        JSONObject jobj = new JSONObject();
        String dbName = DealershipApplication.dbBaseName;
        userId = preferences.getString("user_id", null);
        try {
            jobj.put("webservice", "dealViewedCustomers");
            jobj.put("db", dbName);
            jobj.put("dealid", dealId);
            jobj.put("userId", userId);
            jobj.put("seendate", currentDate);
            jobj.put("viewedFrom", "3");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // ViewedCustomerTask receives the JSON as text; nothing here waits for its outcome.
        new ViewedCustomerTask(Main.this, dbName).execute(jobj.toString());
    }

    /**
     * Routes a launch that carries extras. Type "deal" or "deals" in any case opens DealInfo with
     * the deal id and records the view. Type "news", trimmed and case-sensitive, opens NewsFeed
     * marked as a push arrival. Any other type returns without starting anything, and a launch
     * with no extras does nothing.
     */
    private void handleNotificationIntent() {
        Intent launchIntent = this.getIntent();
        Bundle bundle = launchIntent.getExtras();
        if (bundle != null) {
            String dealId = bundle.getString("dealId");
            String type = bundle.getString("type");
            Intent intent = null;
            if (type.equalsIgnoreCase("deal") || type.equalsIgnoreCase("deals")) {
                intent = new Intent(Main.this, DealInfo.class);
                intent.putExtra("dealId", dealId);
                // recordDealView reads currentDate, which onCreate sets before calling this
                // method.
                this.recordDealView(dealId);
            } else if (type.trim().equals("news")) {
                intent = new Intent(Main.this, NewsFeed.class);
                intent.putExtra("push_home", true);
            } else {
                return;
            }
            startActivity(intent);
        }
    }

    /**
     * Non-cancellable welcome prompt used by the deals, referral and tools tiles when no user id
     * is saved. Confirming opens UserProfile for a result with request code 111, but only if
     * userId is still null at that moment; cancel just closes it.
     */
    private void showUserProfilePrompt(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
        builder.setTitle(getResources().getString(R.string.welcome));
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(getResources().getString(R.string.create_now), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                if (userId == null) {
                    Intent intent = new Intent(Main.this, UserProfile.class);
                    startActivityForResult(intent, 111);
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Asks the booking service for the online booking URL with a GET whose query carries the
     * database name and the request JSON as plain text; for example, the json part is
     * {"webservice":"GetInfo","version":"0","getOnlineBookingUrl":true}. Only spaces are escaped,
     * as %20. On success the reply's onlineBookingUrl is saved as "online_booking_url". A reply
     * without that key, or a network error, shows a toast and leaves any earlier value in place.
     */
    private void fetchOnlineBookingUrl() {
        requestQueue = Volley.newRequestQueue(Main.this);
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("webservice", "GetInfo");
            jobj.put("version", "0");
            jobj.put("getOnlineBookingUrl", true);
            String jsonStr = jobj.toString();
            String dbName = DealershipApplication.dbBaseName;
            String url = DealershipApplication.bookingServiceUrl + "?db_name=" + dbName + "&json=" + jsonStr;
            url = url.replaceAll(" ", "%20");
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                    Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("val", "JSON Response" + response.toString());
                            try {
                                // parsing json object response
                                // response will be a json object
                                String obUrl = response.getString("onlineBookingUrl");
                                // Shadows the field but opens the same "com.dealership" file;
                                // apply updates the in-memory copy at once and writes to disk in
                                // the background.
                                SharedPreferences preferences = getSharedPreferences("com.dealership", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("online_booking_url", obUrl);
                                editor.apply();

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(),
                                        "Error: " + e.getMessage(),
                                        Toast.LENGTH_LONG).show();
                            }

                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d("Err", "Error: " + error.getMessage());
                    Toast.makeText(getApplicationContext(),
                            error.getMessage(),
                            Toast.LENGTH_SHORT).show();
                }
            });
            requestQueue.add(jsonObjReq);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Custom-layout prompt for notification consent, shown by onCreate on the first launch. Each
     * button stores the choice as "push_noti" (1 for allow, 0 for don't allow) twice: through
     * PermissionHelper and in the activity's preferences with a synchronous commit. Allow also
     * opens UserProfile. The message view is filled but hidden, so only the title text shows.
     */
    private void showPushPermissionDialog(String message) {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // The editor is taken from preferences, so preferences must already be set; onCreate
        // assigns it before calling this.
        SharedPreferences.Editor editor = preferences.edit();
        View confirmDialog = layoutInflater.inflate(R.layout.initial_layout, null);
        TextView titleText = (TextView) confirmDialog.findViewById(R.id.txt_title);
        TextView messageText = (TextView) confirmDialog.findViewById(R.id.txt_message);
        titleText.setText(R.string.nursechev_would_like_to_send_notifications);
        messageText.setText(message);
        messageText.setVisibility(View.GONE);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        View okButton = confirmDialog.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionHelper.putInt(Main.this, "push_noti", 1);
                editor.putInt("push_noti", 1);
                editor.commit();
                dialog.dismiss();
                Intent i = new Intent(Main.this, UserProfile.class);
                startActivity(i);
            }
        });
        View dontAllowButton = confirmDialog.findViewById(R.id.btn_dont_allow);
        dontAllowButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionHelper.putInt(Main.this, "push_noti", 0);
                editor.putInt("push_noti", 0);
                editor.commit();
                dialog.dismiss();
            }
        });
        dialog.setView(confirmDialog);
        dialog.show();
        // Although it is set after show, it still stops the back key from dismissing the dialog,
        // which leaves the two buttons as the only way out.
        dialog.setCancelable(false);
    }

    /**
     * Each inventory button opens InventoryListTab with a make-specific extra holding that make's
     * site, plus the dealer "service_no" when one is stored. Only the first make's button also
     * logs a tracking event. userId and vehicleCursor are refreshed first, and after either button
     * the menu is closed and hidden.
     */
    private OnClickListener inventoryClickListener() {
        return new OnClickListener() {
            public void onClick(View v) {
                if (v == chevroletInventoryButton) {
                    userId = preferences.getString("user_id", null);
                    vehicleCursor = dbHelper.getVehicles(database);
                    DealershipApplication.trackEvent("Service Menu Clicked", getResources().getString(R.string.service_menu_clicked));
                    Intent intent = new Intent(Main.this, InventoryListTab.class);
                    String url = "https://www.dealer-one.example";
                    intent.putExtra("chevy_make", url);
                    String serviceNumber = DatabaseHelper.getDealerValue("service_no");
                    // The service number is passed only when it is non-null, non-empty and not the
                    // literal text "null" in any case; for example, a stored "NULL" is skipped,
                    // while a digit string is passed.
                    if (serviceNumber != null) {
                        if (!TextUtils.isEmpty(serviceNumber) && !serviceNumber.equalsIgnoreCase("null")) {
                            intent.putExtra("service_no", serviceNumber);
                        }
                    }
                    startActivity(intent);

                } else if (v == cadillacInventoryButton) {
                    userId = preferences.getString("user_id", null);
                    vehicleCursor = dbHelper.getVehicles(database);
                    Intent intent = new Intent(Main.this, InventoryListTab.class);
                    String url = "https://www.dealer-two.example";
                    intent.putExtra("cadillac_make", url);
                    String serviceNumber = DatabaseHelper.getDealerValue("service_no");
                    if (serviceNumber != null) {
                        if (!TextUtils.isEmpty(serviceNumber) && !serviceNumber.equalsIgnoreCase("null")) {
                            intent.putExtra("service_no", serviceNumber);
                        }
                    }
                    startActivity(intent);
                }

                inventoryMenu.close(true);
                inventoryMenu.setVisibility(View.GONE);
            }
        };
    }

    /**
     * Makes the hidden menu visible before opening it with animation; the toggle listener set in
     * onCreate makes it invisible again once it closes.
     */
    private void showInventoryMenu() {
        inventoryMenu.setVisibility(View.VISIBLE);
        inventoryMenu.open(true);
        inventoryMenu.setBackgroundColor(getResources().getColor(R.color.color_White));
    }

    /**
     * Dispatches tile taps by view id. Most tiles that reach the network check it first and show a
     * no-internet toast when it is down. Deals and referral first need a saved user id, and tools
     * needs storage permission, a user id and at least one vehicle. Tiles that open web pages show
     * the loading dialog before calling openInCustomTab.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.customize: {
                DealershipApplication.trackEvent("Customize Menu Clicked", getResources().getString(R.string.customize_menu_clicked));
                Intent intent = new Intent(Main.this, Settings.class);
                startActivity(intent);
            }
            break;
            case R.id.inventory:
                if (DealershipApplication.isNetworkAvailable(this)) {
                    DealershipApplication.trackEvent("Inventory Menu Clicked", getResources().getString(R.string.inventory_menu_clicked));
                    showInventoryMenu();
                } else {
                    new CustomToast(this, getResources().getString(R.string.no_internet));
                }
                break;
            case R.id.deals:
                // This local preferences shadows the field but reads the same file.
                SharedPreferences preferences = getSharedPreferences("com.dealership", Context.MODE_PRIVATE);
                userId = preferences.getString("user_id", null);

                // Without a user id, the profile prompt appears instead of the deals screen,
                // whatever the network state.
                if (userId == null) {
                    showUserProfilePrompt(getResources().getString(R.string.dont_user_profile));
                    break;
                } else {
                    if (DealershipApplication.isNetworkAvailable(this)) {
                        DealershipApplication.trackEvent("Deals Menu Clicked", getResources().getString(R.string.deals_menu_clicked));
                        Intent intent = new Intent(Main.this, Deals.class);
                        startActivity(intent);
                    } else {
                        new CustomToast(this, getResources().getString(R.string.no_internet));
                    }
                    break;
                }
            case R.id.reward_view:
                if (DealershipApplication.isNetworkAvailable(Main.this)) {
                    DealershipApplication.trackEvent("Rewards Points Clicked", getResources().getString(R.string.reward_point_screen));
                    loadingHelper = new LoadingDialogHelper(Main.this);
                    loadingDialog = loadingHelper.showLoadingDialog();
                    loadingDialog.setCanceledOnTouchOutside(false);
                    String yourAutoAwardsUrl = "https://dealer.rewards.example/";
                    openInCustomTab(Main.this, yourAutoAwardsUrl);
                } else {
                    new CustomToast(getBaseContext(), getResources().getString(R.string.no_internet));
                }
                break;
            case R.id.mileage_layout:
                if (DealershipApplication.isNetworkAvailable(Main.this)) {
                    DealershipApplication.trackEvent("Mileage Menu Clicked", getResources().getString(R.string.mileage_menu_clicked));
                    Intent intent = new Intent(getBaseContext(), Mileage.class);
                    startActivity(intent);
                } else {
                    new CustomToast(getBaseContext(), getResources().getString(R.string.no_internet));
                }
                break;
            case R.id.news_updates:
                DealershipApplication.trackEvent("News Menu Clicked", getResources().getString(R.string.news_menu_clicked));
                // Chooses between the tabbed news screen and the plain feed. Tabs are used only
                // when both stored URLs are non-null and at least one is non-empty. For example,
                // an empty Facebook URL with a Twitter URL set gives tabs with only the Twitter
                // extra; if both are empty, or either is missing, openNewsFeed runs.
                String facebookUrl = DatabaseHelper.getDealerValue("fb_url");
                String twitterUrl = DatabaseHelper.getDealerValue("twitter_url");
                String instaUrl = getString(R.string.instagram_url);
                Intent intent = new Intent(Main.this.getBaseContext(), NewsFeed.class);
                intent.putExtra("header", true);

                if (facebookUrl != null && twitterUrl != null && (!TextUtils.isEmpty(facebookUrl) || !TextUtils.isEmpty(twitterUrl))) {
                    intent = new Intent(Main.this.getBaseContext(), NewsTabController.class);
                    intent.putExtra("header", false);
                    if (!TextUtils.isEmpty(facebookUrl)) {
                        intent.putExtra("facebookurl", facebookUrl);
                    }
                    if (!TextUtils.isEmpty(twitterUrl)) {
                        intent.putExtra("twitter_url", twitterUrl);
                    }
                    intent.putExtra("instagram_url", instaUrl);
                    intent.putExtra("yt_url", "https://www.youtube.com/channel/CHANNEL_ID/playlists");
                    // The network is checked only after the tabbed intent is built; openNewsFeed
                    // makes its own check in the other branch.
                    if (DealershipApplication.isNetworkAvailable(Main.this)) {
                        startActivity(intent);
                    } else {
                        new CustomToast(Main.this, getResources().getString(R.string.no_internet));
                        break;
                    }
                } else {
                    openNewsFeed();
                    break;
                }
                break;
            case R.id.refferal_view:
                SharedPreferences referralPreferences = getSharedPreferences("com.dealership", Context.MODE_PRIVATE);
                userId = referralPreferences.getString("user_id", null);

                if (userId == null) {
                    showUserProfilePrompt(getResources().getString(R.string.dont_user_profile));
                    break;
                } else {
                    if (DealershipApplication.isNetworkAvailable(this)) {
                        DealershipApplication.trackEvent("Referral Menu Clicked", getResources().getString(R.string.referrl_menu_clicked));
                        intent = new Intent(getBaseContext(),
                                ReferralActivity.class);

                        startActivity(intent);
                    } else {
                        new CustomToast(this, getResources().getString(R.string.no_internet));
                    }
                    break;
                }
            case R.id.livecam_layout:
                if (DealershipApplication.isNetworkAvailable(this)) {
                    DealershipApplication.trackEvent("LiveCam Clicked", getResources().getString(R.string.livecam_clicked));
                    loadingHelper = new LoadingDialogHelper(this);
                    loadingDialog = loadingHelper.showLoadingDialog();
                    loadingDialog.setCanceledOnTouchOutside(false);
                    String liveCamUrl = "http://203.0.113.10/view/viewer_index.shtml?id=22793";
                    openInCustomTab(Main.this, liveCamUrl);
                } else {
                    new CustomToast(Main.this.getBaseContext(), getResources().getString(R.string.no_internet));
                }
                break;
            case R.id.information:
                // An empty basicinfo table means no dealer data is stored, so a confirm dialog
                // offering a sync appears instead of DealerInfo.
                if (dbHelper.getRowCount("basicinfo") != 0) {
                    DealershipApplication.trackEvent("Information Menu Clicked", getResources().getString(R.string.information_menu_clicked));
                    intent = new Intent(Main.this, DealerInfo.class);
                    startActivity(intent);
                } else {
                    String message = getResources().getString(R.string.data_sync_now);
                    showConfirmDialog(getResources().getString(R.string.warning), message, true, getResources().getString(R.string.yes), getResources().getString(R.string.no));
                }

                break;

            case R.id.mainservice:
                userId = this.preferences.getString("user_id", null);
                vehicleCursor = dbHelper.getVehicles(database);

                DealershipApplication.trackEvent("Service Menu Clicked", getResources().getString(R.string.service_menu_clicked));
                // The loading dialog is shown before the stored URL is read, because
                // openInCustomTab is the step that dismisses it.
                loadingHelper = new LoadingDialogHelper(this);
                loadingDialog = loadingHelper.showLoadingDialog();
                loadingDialog.setCanceledOnTouchOutside(false);
                SharedPreferences servicePreferences = Main.this.getSharedPreferences("com.dealership", Context.MODE_PRIVATE);
                // Until the booking URL request started in onCreate has stored a value, this reads
                // null, and openInCustomTab opens nothing (the loading dialog closes itself).
                String url = servicePreferences.getString("online_booking_url", null);
                openInCustomTab(Main.this, url);
                break;
            case R.id.tools:
                // Storage permission comes first: when needsPermission reports it missing, the
                // request is made and nothing else happens on this tap. After that a user id is
                // required, then at least one vehicle, and only then does CollisionInfo open.
                boolean needsStoragePermission =
                        needsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (needsStoragePermission) {
                    requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    SharedPreferences toolsPreferences = getSharedPreferences("com.dealership", Context.MODE_PRIVATE);
                    userId = toolsPreferences.getString("user_id", null);
                    vehicleCursor = dbHelper.getVehicles(database);
                    if (userId == null) {
                        showUserProfilePrompt(getResources().getString(R.string.dont_user_profile));
                        break;
                    } else {
                        if (vehicleCursor.getCount() == 0) {
                            showVehicleProfilePrompt(getResources().getString(R.string.dont_vehicle_profile));
                            break;
                        } else {
                            DealershipApplication.trackEvent("button_click", getResources().getString(R.string.collistion_menu_clicked));
                            intent = new Intent(Main.this.getBaseContext(), CollisionInfo.class);
                            startActivity(intent);
                            break;
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // dbHelper is needed by onResume and the tiles, so it is fetched before anything else.
        dbHelper = DealershipApplication.getDbHelper(this);
        screenName = getResources().getString(R.string.home_screen_clicked);
        exceptionHandler = new CrashHandler(Main.this);
        // Every uncaught exception on a thread without its own handler now goes to CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
        DealershipApplication application = (DealershipApplication) getApplicationContext();
        preferences = getSharedPreferences("com.dealership", Context.MODE_PRIVATE);

        mainServiceLayout = (RelativeLayout) findViewById(R.id.mainservice);

        dealsLayout = (RelativeLayout) findViewById(R.id.deals);
        informationLayout = (RelativeLayout) findViewById(R.id.information);
        newsLayout = (RelativeLayout) findViewById(R.id.news_updates);
        toolsLayout = (RelativeLayout) findViewById(R.id.tools);
        inventoryLayout = (RelativeLayout) findViewById(R.id.inventory);
        rewardsLayout = (RelativeLayout) findViewById(R.id.reward_view);
        referralLayout = (RelativeLayout) findViewById(R.id.refferal_view);
        liveCamLayout = (RelativeLayout) findViewById(R.id.livecam_layout);
        mileageLayout = (RelativeLayout) findViewById(R.id.mileage_layout);

        TextView mainServiceText = (TextView) findViewById(R.id.serviceText);
        TextView dealsText = (TextView) findViewById(R.id.dealsText);
        TextView infoText = (TextView) findViewById(R.id.infoText);
        TextView newsText = (TextView) findViewById(R.id.newsText);
        TextView toolsText = (TextView) findViewById(R.id.toolsText);
        TextView inventoryText = (TextView) findViewById(R.id.inventoryText);
        TextView rewardsText = (TextView) findViewById(R.id.rewards_text);
        TextView refferalText = (TextView) findViewById(R.id.refferal_text);

        customizeButton = (Button) findViewById(R.id.customize);
        customizeButton.setVisibility(View.VISIBLE);

        // "flagvalue" records whether saveDownloadCounts has already run; it is read here and
        // acted on at the end of onCreate.
        downloadCountsFlag = PermissionHelper.getBoolean(Main.this, "flagvalue", false);

        calendar = Calendar.getInstance();
        dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        currentDate = dateFormat.format(calendar.getTime());
        DealershipApplication.onScreenTracked(screenName);

        if (!DealershipApplication.isNetworkAvailable(Main.this)) {
            new CustomToast(Main.this, getResources().getString(R.string.no_internet));
        }

        // 0 means the notification prompt has never been shown. The value is set to 1 right after
        // the dialog is shown, not when the user answers, so leaving mid-prompt still prevents it
        // from appearing again.
        int loginScreenShown = PermissionHelper.getInt(this, "Initial Login Screen", 0);
        if (loginScreenShown == 0) {
            String alertMessage = getString(R.string.notification_alert);
            showPushPermissionDialog(alertMessage);
            PermissionHelper.putInt(this, "Initial Login Screen", 1);
        }

        mainServiceLayout.setOnClickListener(this);
        customizeButton.setOnClickListener(this);
        dealsLayout.setOnClickListener(this);
        informationLayout.setOnClickListener(this);
        newsLayout.setOnClickListener(this);
        toolsLayout.setOnClickListener(this);
        inventoryLayout.setOnClickListener(this);
        rewardsLayout.setOnClickListener(this);
        mileageLayout.setOnClickListener(this);
        referralLayout.setOnClickListener(this);
        liveCamLayout.setOnClickListener(this);

        // All three menus start invisible and ignore outside touches; they close only through
        // their buttons or a tap on the menu itself.
        inventoryMenu = (FloatingActionMenu) findViewById(R.id.fab_menu);
        inventoryMenu.setVisibility(View.INVISIBLE);
        inventoryMenu.setClosedOnTouchOutside(false);

        cadillacMenu = (FloatingActionMenu) findViewById(R.id.cadillac_fab_menu);
        cadillacMenu.setVisibility(View.INVISIBLE);
        cadillacMenu.setClosedOnTouchOutside(false);

        chevroletMenu = (FloatingActionMenu) findViewById(R.id.chevrolet_fab_menu);
        chevroletMenu.setVisibility(View.INVISIBLE);
        chevroletMenu.setClosedOnTouchOutside(false);

        cadillacInventoryButton = (FloatingActionButton) findViewById(R.id.fab3);
        cadillacInventoryButton.setLabelText("Cadillac Inventory");
        cadillacInventoryButton.setColorNormalResId(R.color.fab_menu_color);

        chevroletInventoryButton = (FloatingActionButton) findViewById(R.id.fab1);
        chevroletInventoryButton.setLabelText("Chevrolet Inventory");
        chevroletInventoryButton.setColorNormalResId(R.color.fab_menu_color);

        chevroletNewButton = (FloatingActionButton) findViewById(R.id.che_fab1);
        chevroletNewButton.setLabelText("Chevrolet New");
        chevroletNewButton.setColorNormalResId(R.color.fab_menu_color);

        chevroletUsedButton = (FloatingActionButton) findViewById(R.id.che_fab3);
        chevroletUsedButton.setLabelText("Chevrolet Used");
        chevroletUsedButton.setColorNormalResId(R.color.fab_menu_color);

        cadillacNewButton = (FloatingActionButton) findViewById(R.id.cad_fab1);
        cadillacNewButton.setLabelText("Cadillac New");
        cadillacNewButton.setColorNormalResId(R.color.fab_menu_color);

        cadillacUsedButton = (FloatingActionButton) findViewById(R.id.cad_fab3);
        cadillacUsedButton.setLabelText("Cadillac Used");
        cadillacUsedButton.setColorNormalResId(R.color.fab_menu_color);

        // Each button gets its own listener instance, and the listener picks a branch by comparing
        // the view with the button fields, so those fields must be assigned first, as they are
        // just above.
        cadillacInventoryButton.setOnClickListener(inventoryClickListener());
        chevroletInventoryButton.setOnClickListener(inventoryClickListener());
        chevroletNewButton.setOnClickListener(chevroletClickListener());
        chevroletUsedButton.setOnClickListener(chevroletClickListener());
        cadillacNewButton.setOnClickListener(cadillacClickListener());
        cadillacUsedButton.setOnClickListener(cadillacClickListener());

        // Closing, by any route, ends with the menu made invisible; showInventoryMenu makes it
        // visible again.
        inventoryMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                if (!opened) {
                    inventoryMenu.setVisibility(View.INVISIBLE);
                }
            }
        });
        // A tap on the menu's own area closes an open menu; since outside touches are ignored,
        // this is the other way to close it.
        inventoryMenu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inventoryMenu.isOpened()) {
                    inventoryMenu.close(true);
                }
            }
        });

        cadillacMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                if (!opened) {
                    cadillacMenu.setVisibility(View.INVISIBLE);
                }
            }
        });
        cadillacMenu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cadillacMenu.isOpened()) {
                    cadillacMenu.close(true);
                }
            }
        });

        chevroletMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                if (!opened) {
                    chevroletMenu.setVisibility(View.INVISIBLE);
                }
            }
        });
        chevroletMenu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chevroletMenu.isOpened()) {
                    chevroletMenu.close(true);
                }
            }
        });
        // database is assigned after the listeners are set, but taps are handled on the main
        // thread only after onCreate returns, so the handlers see it set.
        database = DealershipApplication.getDatabase(this);
        preferences.edit().commit();
        // Routing from launch extras runs after currentDate and preferences are set, because
        // recordDealView reads both.
        handleNotificationIntent();
        // Runs only while flagvalue is false; saveDownloadCounts stores it as true.
        if (!downloadCountsFlag)
            saveDownloadCounts();
        checkForceUpdate();
        // Started on every create, so the booking URL is fetched again on each launch; until the
        // reply arrives, the service tile reads the previously stored URL, or null.
        fetchOnlineBookingUrl();
    }

    /**
     * Opens the plain NewsFeed with the header flag set, or shows a no-internet toast; the news
     * tile uses it when the social URLs do not qualify for tabs.
     */
    private void openNewsFeed() {
        if (DealershipApplication.isNetworkAvailable(Main.this)) {
            Intent intent = new Intent(Main.this.getBaseContext(), NewsFeed.class);
            intent.putExtra("header", true);
            startActivity(intent);
        } else {
            new CustomToast(Main.this, getResources().getString(R.string.no_internet));
        }
    }

    /**
     * Launches url in the browser chosen by AppAuth's BrowserSelector: as a Custom Tab when that
     * browser supports them, otherwise as a plain VIEW intent. A null url does nothing.
     * loadingHelper and loadingDialog must already be set, because the caller's spinner is
     * dismissed after a delay once the page has started.
     */
    public void openInCustomTab(Context context, String url) {
        if (url != null) {
            // Determine whether a Custom Tab-capable browser exists on the system.
            final BrowserDescriptor browser =
                    BrowserSelector.select(context, AppAuthConfiguration.DEFAULT.getBrowserMatcher());

            // Parse the url.
            Uri uri = Uri.parse(url);
            Intent customTabsIntent;
            // Create a normal Intent to be fired if a Custom Tab-capable browser does not exist
            // on the system.
            if (browser != null && browser.useCustomTab) {
                customTabsIntent = buildCustomTabsIntent(context).intent;
            } else {
                customTabsIntent = new Intent(Intent.ACTION_VIEW);
            }
            // In both cases the package is pinned to the selected browser, so even the VIEW intent
            // goes to that browser; with no browser found, the system resolves the intent.
            if (browser != null) {
                customTabsIntent.setPackage(browser.packageName);
            }
            customTabsIntent.setData(uri);
            // Sets the title-visibility extra to 0, matching what setShowTitle(false) sets for
            // Custom Tabs; it is added to the plain VIEW intent as well.
            customTabsIntent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 0);
            context.startActivity(customTabsIntent);
            loadingHelper.dismissAfterDelay(loadingDialog);
        }
    }

    /**
     * Pins fontScale to 1.0, so text sizes ignore the system font-size setting. The override is a
     * copy of the incoming configuration and is applied only on API 17 and later; on older
     * versions the system scale stays in effect.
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
     * Receives the dealer-info JSON. A non-null reply is loaded through DealerInfoLoader, and 500
     * ms later the basicinfo table is checked: rows present log a tracking event, and none shows
     * the no-data toast.
     */
    @Override
    public void onResult(String json) {
        if (json != null) {
            // A null reply shows the no-data toast straight away, without loading anything.
            DealerInfoLoader loader = new DealerInfoLoader();
            loader.loadDealerInfo(json);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (dbHelper.getRowCount("basicinfo") != 0) {
                        DealershipApplication.trackEvent("button_click", getResources().getString(R.string.information_menu_clicked));
                    } else {
                        new CustomToast(Main.this, getResources().getString(R.string.no_data_error));
                    }
                }
            }, 500);
        } else {
            new CustomToast(Main.this, getResources().getString(R.string.no_data_error));
        }
    }

    /**
     * Compares the installed versionName with the stored "latestappversionname" (empty by default)
     * using VersionComparator. Only a LESSER result shows a non-cancellable dialog whose single OK
     * button opens the store listing. A missing package record is only logged.
     */
    public void checkAppVersion() {
        String latestAppVersionName = PermissionHelper.getString(this, "latestappversionname", "");
        String currentAppVersionName = null;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            currentAppVersionName = packageInfo.versionName;
            VersionComparator.CompareResult compareResult = VersionComparator.compare(currentAppVersionName, latestAppVersionName);
            if (compareResult == VersionComparator.CompareResult.LESSER) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
                builder.setMessage("Your phone didn't have the latest version of Dealer App, Click OK to Update the app from playstore");
                builder.setPositiveButton(
                        Html.fromHtml("<font color='#000000'>OK</font>"), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                Intent updateIntent = new Intent(Intent.ACTION_VIEW);
                                updateIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=YOUR_APP_ID"));
                                startActivity(updateIntent);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.setTitle("Latest Update Available !");
                alert.setCancelable(false);
                alert.show();
            }
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends a forceUpdateStatus request for this database through ForceUpdateTask on every
     * onCreate; onRestart separately reads "forceupdatebooleanvalue" to decide whether to call
     * checkAppVersion.
     */
    public void checkForceUpdate() {
        JSONObject jobj = new JSONObject();
        String dbName = DealershipApplication.dbBaseName;
        try {
            jobj.put("webservice", "forceUpdateStatus");
            jobj.put("db", dbName);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        new ForceUpdateTask(Main.this, dbName).execute(jobj.toString());
    }

    /**
     * Reports an android download count for this database through PostWithDialogTask with
     * marketArea. Both the static flag and the persisted "flagvalue" are set before the task runs,
     * so onCreate will not call this again whether or not the post succeeds.
     */
    public void saveDownloadCounts() {
        JSONObject jobj = new JSONObject();
        String dbName = DealershipApplication.dbBaseName;
        try {
            jobj.put("webservice", "saveDownloadCounts");
            jobj.put("mobile_type", "android");
            jobj.put("dbName", dbName);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        downloadCountsSaved = true;
        PermissionHelper.putBoolean(Main.this, "flagvalue", true);
        Log.d("boolean", downloadCountsSaved + "");
        new PostWithDialogTask(Main.this, marketArea).execute(jobj.toString());
    }

    @Override
    public void onBackPressed() {
        // DealershipApplication.cleanup runs before the default back handling, and onDestroy calls
        // it again if the activity is then destroyed.
        DealershipApplication.cleanup();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        DealershipApplication.cleanup();
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        // Only a stored true for "forceupdatebooleanvalue" triggers the version check, and the
        // check runs before super.onRestart.
        boolean forceUpdate = PermissionHelper.getBoolean(this, "forceupdatebooleanvalue", false);
        if (forceUpdate) {
            checkAppVersion();
        }
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On every resume, an empty basicinfo table starts GetInfoTask with no network check, so
        // the fetch is tried again on each resume until data is stored.
        if (dbHelper.getRowCount("basicinfo") == 0) {
            new GetInfoTask(Main.this, Main.this, true).execute();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on each onStart, including returns from other activities.
        DealershipApplication.onAppStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Returns true only when Google Play services reports SUCCESS. Otherwise the platform's error
     * dialog for that code, when one exists, is put into a DialogFragmentHolder, and false is
     * returned.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        } else {
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0);
            if (errorDialog != null) {
                DialogFragmentHolder errorFragment = new DialogFragmentHolder();
                errorFragment.setDialog(errorDialog);
            }
            return false;
        }
    }

    /**
     * Public with a single View parameter, the shape of an android:onClick handler; it only runs
     * the Play services check.
     */
    public void onUnregisterByPendingIntentClicked(View v) {
        this.checkPlayServices();
    }

    /**
     * Builds a one-element list holding geofence id "1" and runs the Play services check.
     */
    public void onUnregisterGeofence1Clicked(View v) {
        List<String> geofenceIds = Collections.singletonList("1");
        this.checkPlayServices();
    }

    /**
     * Same as the handler above, with geofence id "2".
     */
    public void onUnregisterGeofence2Clicked(View v) {
        List<String> geofenceIds = Collections.singletonList("2");
        this.checkPlayServices();
    }
}
