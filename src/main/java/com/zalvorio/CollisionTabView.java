/*
 * Runs a four-tab collision report (accident, other driver, police, additional info) in a
 * FragmentTabHost and decides when each tab's edits are submitted or discarded. Every tab switch
 * goes through onTabChanged. It sends the user back to the first tab whose required input is
 * missing, repaints the tab backgrounds, then submits or asks about pending changes. Dirty and
 * validity flags are static fields on the tab classes, which this activity reads and clears.
 * Server replies arrive in onResponse, which stores the new collision id in preferences and the
 * local database and closes the screen if back or home set finishOnSave.
 */
package com.zalvorio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTabHost;

import com.database.DatabaseHelper;
import com.dorverex.DealershipApplication;
import com.dorverex.R;
import com.support.CrashHandler;
import com.support.CustomToast;
import com.support.WebServiceTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements each tab's save callback and the web task's response listener, so the fragments and
 * submissions report back here.
 */
public class CollisionTabView extends FragmentActivity implements View.OnClickListener, TabHost.OnTabChangeListener, WebServiceTask.ResponseListener, OtherDriverInfoFragment.SaveCompleteListener, AccidentInfo.SaveCallback, AdditionalInfo.SaveCallback, PoliceInfo.PoliceInfoListener {

    private String phoneNumber;
    private Button centerButton, homeButton;
    private TextView titleView;
    private String screenName;
    private FragmentTabHost tabHost;
    private DealershipApplication app;
    /**
     * Assigned to this activity in onCreate and passed to every saveAndSubmit call, so server
     * replies reach onResponse.
     */
    private WebServiceTask.ResponseListener listener;
    private String currentTitle = null;
    private SQLiteDatabase database;
    private DatabaseHelper dataStore;
    /**
     * Rebuilt on every non-null, parseable reply; on success it carries the new id under "Id" into
     * updateCollisionId.
     */
    private static Bundle resultBundle;
    /**
     * Set by back and home; onResponse finishes the activity only when this is true and the result
     * code is 0. onCreate resets it to false.
     */
    private boolean finishOnSave = false;
    private CrashHandler exceptionHandler;
    /**
     * Same object as this; assigned in onCreate and used for preferences and database lookups.
     */
    private CollisionTabView activity;
    /**
     * Constant names match the tab tags added in onCreate exactly, including "additional_nfo".
     * valueOf in onTabChanged throws for any other tag.
     */
    private enum TabName {
        accident_info, other_driver, police_info, additional_nfo
    }

    /**
     * Assumes exactly four tabs exist; getChildAt returns null for a missing index. If activeIndex
     * is already current, TabHost.setCurrentTab returns without firing onTabChanged, so calling
     * this from onTabChanged does not recurse.
     */
    private void setTabBackgrounds(int activeIndex, int res0, int res1, int res2, int res3) {
        tabHost.setCurrentTab(activeIndex);
        tabHost.getTabWidget().getChildAt(0).setBackgroundResource(res0);
        tabHost.getTabWidget().getChildAt(1).setBackgroundResource(res1);
        tabHost.getTabWidget().getChildAt(2).setBackgroundResource(res2);
        tabHost.getTabWidget().getChildAt(3).setBackgroundResource(res3);
    }

    private void openTab(int index, boolean reset) {
        // Thin wrapper; reset true discards the tab's edits and false submits them.
        loadTab(index, reset);
    }

    /**
     * Submits the accident tab without asking, but only if a vehicle was chosen; otherwise it
     * shows a toast and jumps to tab 0. The dirty flag is cleared as soon as the request is handed
     * off, before any reply arrives.
     */
    private void submitAccidentInfo() {
        try {
            if (!AccidentInfo.vehicleChosen) {
                new CustomToast(getBaseContext(), getResources().getString(R.string.select_vehicle_toast));
                tabHost.setCurrentTab(0);
            } else {
                if (DealershipApplication.isNetworkAvailable(this)) {
                    AccidentInfo acc = new AccidentInfo();
                    acc.saveAndSubmit(CollisionTabView.this.listener);
                    AccidentInfo.hasChanges = false;
                } else {
                    new CustomToast(this, getResources().getString(R.string.no_internet));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // Hiding the keyboard needs a focused view with a window token, so without one this
            // does nothing.
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {  e.printStackTrace(); }
    }

    /**
     * ACTION_CALL places the call directly instead of opening the dialer, so the app needs
     * CALL_PHONE permission. phoneNumber is read once in onCreate.
     */
    private void callCollisionCenter() {
        if (DealershipApplication.isSimReady(this)) {
            DealershipApplication.trackEvent("Call Made From Collision", getResources().getString(R.string.call_collision_clicked));
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(callIntent);
        } else {
            new CustomToast(this, getResources().getString(R.string.no_sim));
        }
    }

    /**
     * Gives every tab a centred, white, multi-line title. Tab 0 gets the active background and
     * tabs 1 to 3 the inactive one, matching the first tab selected in onCreate.
     */
    private void styleTabs() {
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            final View view = tabHost.getTabWidget().getChildTabViewAt(i);
            if (view != null) {
                final View child = view.findViewById(android.R.id.title);
                // android.R.id.title is the text view of the default string indicator; tabs
                // without a TextView there keep their styling.
                if (child instanceof TextView) {
                    final TextView tv = (TextView) child;
                    tv.setGravity(Gravity.CENTER);
                    tv.setSingleLine(false);
                    // Letting the title fill the tab's height lets Gravity.CENTER centre it
                    // vertically as well as horizontally.
                    child.getLayoutParams().height = LayoutParams.MATCH_PARENT;
                    child.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
                    if (i == 0) {
                        tv.setGravity(Gravity.CENTER);
                        tabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.tab_active);
                        tv.setTextColor(Color.WHITE);
                        tv.setTextAppearance(this, R.style.collisiontext);
                    } else if (i == 1 || i == 2 || i == 3) {
                        tv.setGravity(Gravity.CENTER);
                        tv.setTextColor(Color.WHITE);
                        tv.setTextAppearance(this, R.style.collisiontext);
                        tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_inactive);
                    }
                }
            }
        }
    }

    @Override
    public void onSaveComplete() {
        // The null check makes this a no-op if it runs before onCreate assigns tabHost. Selecting
        // tab 2 fires onTabChanged, which may still redirect to an incomplete earlier tab.
        if (tabHost != null) {
            tabHost.setCurrentTab(2);
            tabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.tab_inactive);
            tabHost.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.tab_inactive);
            tabHost.getTabWidget().getChildAt(2).setBackgroundResource(R.drawable.tab_active);
            tabHost.getTabWidget().getChildAt(3).setBackgroundResource(R.drawable.tab_inactive);
        }
    }

    /**
     * The dialog cannot be dismissed, so the user must pick Yes or No. Yes submits the given tab;
     * finishActivity is honoured only on No. After Yes, the activity closes only if finishOnSave
     * is set and the server reports success in onResponse.
     */
    public void showSaveDialog(final int tabIndex, final String title, final boolean finishActivity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setMessage(getResources().getString(R.string.save_data_or_not));

        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Yes rechecks the vehicle choice, so no tab is submitted until a vehicle is
                // picked, even if the dialog is for another tab.
                if (!AccidentInfo.vehicleChosen) {
                    new CustomToast(getBaseContext(), getResources().getString(R.string.select_vehicle_toast));
                    tabHost.setCurrentTab(0);
                } else {
                    openTab(tabIndex, false);
                }
                DealershipApplication.trackEvent("button_click", getResources().getString(R.string.home_clicked));
                dialog.cancel();
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No clears the dirty flags of all four tabs, not just this one, so the next back
                // press finishes without asking again.
                AccidentInfo.hasChanges = false;
                OtherDriverInfoFragment.hasEdits = false;
                PoliceInfo.dataChanged = false;
                AdditionalInfo.hasChanges = false;
                dialog.cancel();
                // reset true reloads or clears the tab's data instead of submitting it.
                openTab(tabIndex, true);
                // Stores true under the dialog title as the key.
                DealershipApplication.persistBoolean(title, true);
                if (finishActivity) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (getCurrentFocus() != null) {
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    finish();
                    DealershipApplication.trackEvent("button_click", getResources().getString(R.string.home_clicked));
                }
            }
        });

        builder.create().show();
    }

    // Discards the tab's edits when reset is set, otherwise submits them.
    public void loadTab(int index, boolean reset) {
        // The network check covers both branches. Offline, even a discard does nothing except show
        // the toast.
        if (DealershipApplication.isNetworkAvailable(this)) {
            try {
                switch (index) {
                    case 0: {
                        // Each case builds a new tab instance rather than using the fragment on
                        // screen. The police and additional reset calls are static.
                        AccidentInfo acc = new AccidentInfo();
                        if (reset) acc.loadCollisionData(); else acc.saveAndSubmit(CollisionTabView.this.listener);
                        // The flag is cleared after either a discard or a submit, because neither
                        // leaves unsent edits the dialog should ask about again.
                        AccidentInfo.hasChanges = false;
                        break;
                    }
                    case 1: {
                        OtherDriverInfoFragment of = new OtherDriverInfoFragment();
                        if (reset) of.reloadFromDatabase(); else of.saveAndSubmit(CollisionTabView.this.listener);
                        OtherDriverInfoFragment.hasEdits = false;
                        break;
                    }
                    case 2: {
                        PoliceInfo pi = new PoliceInfo();
                        if (reset) PoliceInfo.loadFromDatabase(); else pi.saveAndSubmit(CollisionTabView.this.listener);
                        PoliceInfo.dataChanged = false;
                        break;
                    }
                    case 3: {
                        AdditionalInfo ai = new AdditionalInfo();
                        if (reset) AdditionalInfo.resetFields(); else ai.saveAndSubmit(CollisionTabView.this.listener);
                        AdditionalInfo.hasChanges = false;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            new CustomToast(this, getResources().getString(R.string.no_internet));
        }
    }
    
    // Keeps the font scale fixed regardless of the system setting.
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        override.fontScale = 1.0f;
        // applyOverrideConfiguration exists from API 17 (JELLY_BEAN_MR1); on older devices the
        // system font scale still applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            applyOverrideConfiguration(override);
        }
    }
    
    @Override
    public void onAdditionalInfoSaved() {
        // Keeps tab 3 selected and marks it active after the additional-info save.
        tabHost.setCurrentTab(3);
        tabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.tab_inactive);
        tabHost.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.tab_inactive);
        tabHost.getTabWidget().getChildAt(2).setBackgroundResource(R.drawable.tab_inactive);
        tabHost.getTabWidget().getChildAt(3).setBackgroundResource(R.drawable.tab_active);
    }
    
    @Override
    public void onResponse(String response) {
        // A null reply is ignored, so nothing is stored and the activity stays open.
        if (response != null) {
        	int result,collID;
            try {
            	 JSONObject rootObject = new JSONObject(response);
                
                // Both fields arrive as strings. A missing key or non-numeric value throws, the
                // exception is only logged, and nothing is stored.
                result = Integer.parseInt(rootObject.getString("resultCode"));
                collID = Integer.parseInt(rootObject.getString("CollisionID"));
                
                resultBundle = new Bundle();
                // A non-zero result code removes the collision stored under id -1 and leaves
                // finishOnSave unused.
                if(result != 0){
                	dataStore.removeCollision(database, -1);
                }else{
	                // Uses the private "com.dealership" preferences file.
	                SharedPreferences pref = activity.getSharedPreferences("com.dealership", MODE_PRIVATE);
	                SharedPreferences.Editor edit = pref.edit();
	                // The previous id is read before it is overwritten; -1 means none was stored.
	                // Example: on a first save with CollisionID "57", previousId is -1, 57 is
	                // committed, and updateCollisionId gets -1 and a bundle with Id 57.
	                int previousId = pref.getInt("collision_id", -1);
	                edit.putInt("collision_id", collID);
	                // commit writes synchronously, so the read on the next line returns the new
	                // id.
	                edit.commit();
	                int collision = pref.getInt("collision_id", 0);
	                
	                resultBundle.putInt("Id", collision);
	                
	                int rows = dataStore.updateCollisionId(database, previousId, resultBundle);
	                // Exactly one updated row counts as success: userId is saved and a toast
	                // shown. Any other count stores a null user_id.
	                if(rows == 1){
	                	edit.putString("user_id", rootObject.getString("userId"));
                		edit.commit();
	                	new CustomToast(activity, getResources().getString(R.string.saved_success));
	                }else{
	                	edit.putString("user_id", null);
                		edit.commit();
	                }
	                
	                
	                 // Reached only when the result code is 0, so a failed submit leaves the
	                 // screen open even after back or home.
	                 if (finishOnSave) {
	                     finish();
	                 }
                }
                
               
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    
    @Override
    public void onAccidentInfoSaved() {
        tabHost.setCurrentTab(1);
        tabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.tab_inactive);
        tabHost.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.tab_active);
        tabHost.getTabWidget().getChildAt(2).setBackgroundResource(R.drawable.tab_inactive);
        tabHost.getTabWidget().getChildAt(3).setBackgroundResource(R.drawable.tab_inactive);
    }
    
    @Override
    public void onPoliceInfoSaved() {
        tabHost.setCurrentTab(3);
        tabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.tab_inactive);
        tabHost.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.tab_inactive);
        tabHost.getTabWidget().getChildAt(2).setBackgroundResource(R.drawable.tab_inactive);
        tabHost.getTabWidget().getChildAt(3).setBackgroundResource(R.drawable.tab_active);
    }

    @Override
    public void onBackPressed() {
        // Set first, so a submit chosen in the dialog closes the activity once the server confirms
        // it.
        finishOnSave = true;
        hideKeyboard();
        DealershipApplication.cleanup();
        handleBackNavigation();
    }

    private void handleBackNavigation() {
        // With no dirty flag on any tab, the screen closes at once. Otherwise only the current tab
        // is offered in the dialog, with finishActivity true.
        if (!AccidentInfo.hasChanges && !OtherDriverInfoFragment.hasEdits && !PoliceInfo.dataChanged && !AdditionalInfo.hasChanges) {
            finish();
        } else {
            int id = tabHost.getCurrentTab();
            if (id == 0) {
                currentTitle = getResources().getString(R.string.accident_info_title);
            } else if (id == 1) {
                currentTitle = getResources().getString(R.string.other_driver_info_title);
            } else if (id == 2) {
                currentTitle = getResources().getString(R.string.police_info_title);
            } else if (id == 3) {
                currentTitle = getResources().getString(R.string.additional_info_title);
            }
            showSaveDialog(tabHost.getCurrentTab(), currentTitle, true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.collision_centerbutton:
                callCollisionCenter();
                break;
            // Home behaves like back except that it skips DealershipApplication.cleanup.
            case R.id.collisionhome:
                finishOnSave = true;
                hideKeyboard();
                handleBackNavigation();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collision_tabview);
        screenName = getResources().getString(R.string.collistion_infor_screen);
        DealershipApplication.onScreenTracked(screenName);
        listener = this;
        activity = this;
        // Replaces the process-wide default uncaught exception handler each time this activity is
        // created.
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler = new CrashHandler(this));

        // Each tab class is constructed with this activity for both arguments; the instances are
        // not kept.
        new AccidentInfo(this, this);
        new OtherDriverInfoFragment(this, this);
        new AdditionalInfo(this, this);
        new PoliceInfo(this, this);

        this.app = (DealershipApplication) getApplicationContext();
        tabHost = findViewById(android.R.id.tabhost);
        // FragmentTabHost must be set up with the fragment manager and content container before
        // any addTab call.
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        titleView = findViewById(R.id.collisiontitle);
        titleView.setText(getResources().getString(R.string.collision_info));
        titleView.setTextColor(Color.WHITE);
        homeButton = findViewById(R.id.collisionhome);
        homeButton.setOnClickListener(this);
        app.applyFontToTextViews(new TextView[]{titleView});
        homeButton.setVisibility(View.VISIBLE);
        centerButton = findViewById(R.id.collision_centerbutton);
        phoneNumber = DatabaseHelper.getDealerValue("collision_no");
        // A null, empty or literal "null" number hides the call button but keeps its layout space.
        if (phoneNumber == null || TextUtils.isEmpty(phoneNumber) || phoneNumber.equalsIgnoreCase("null")) {
            centerButton.setVisibility(View.INVISIBLE);
        } else {
            centerButton.setVisibility(View.VISIBLE);
        }
        centerButton.setOnClickListener(this);

        // Add order fixes the indices 0 to 3 used throughout, and the tags must match TabName and
        // the tag checks in onTabChanged.
        tabHost.addTab(tabHost.newTabSpec("accident_info").setIndicator("Accident Info"), AccidentInfo.class, null);
        tabHost.addTab(tabHost.newTabSpec("other_driver").setIndicator("Other Driver's Info"), OtherDriverInfoFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("police_info").setIndicator("Police Info"), PoliceInfo.class, null);
        tabHost.addTab(tabHost.newTabSpec("additional_nfo").setIndicator("Additional Info"), AdditionalInfo.class, null);

        // The listener is attached after the tabs, so the automatic selection of tab 0 by the
        // first addTab does not run onTabChanged's checks.
        tabHost.setOnTabChangedListener(this);

        styleTabs();
        // Tab 0 is already current here, so this does not fire onTabChanged.
        tabHost.setCurrentTab(0);
        setTabBackgrounds(0, R.drawable.tab_active, R.drawable.tab_inactive, R.drawable.tab_inactive, R.drawable.tab_inactive);
        finishOnSave = false;
        hideKeyboard();
        // onResponse uses database and dataStore, so they must be set before any submit can
        // finish.
        database = DealershipApplication.getDatabase(activity);
		dataStore = DealershipApplication.getDbHelper(activity);
		
    }

    @Override
    protected void onDestroy() {
        // Shared application cleanup runs before the framework's own teardown.
        DealershipApplication.cleanup();
        super.onDestroy();
        hideKeyboard();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideKeyboard();
    }

    @Override
    public void onTabChanged(String tabId) {
        // The static flags are copied at entry, so changes made later in this call (for example by
        // submitAccidentInfo) do not affect the checks below.
        boolean policeChanged = PoliceInfo.dataChanged;
        boolean otherDriverEdited = OtherDriverInfoFragment.hasEdits;
        boolean additionalChanged = AdditionalInfo.hasChanges;
        boolean accidentChanged = AccidentInfo.hasChanges;
        boolean vehicleChosen = AccidentInfo.vehicleChosen;
        boolean otherFilled = OtherDriverInfoFragment.phoneValid;
        boolean policeFilled = PoliceInfo.phoneLengthOk;
        boolean w1Filled = AdditionalInfo.witness1ContactValid;
        boolean w2Filled = AdditionalInfo.witness2ContactValid;

        // Keep the user on the first tab whose required input is still missing.
        if (!vehicleChosen) {
            new CustomToast(getBaseContext(), getResources().getString(R.string.select_vehicle_toast));
            tabHost.setCurrentTab(0);
            return;
        }
        // Each redirect calls setCurrentTab, which fires this method again with the new tag. The
        // tag check lets that second call pass instead of redirecting again. The checks run in tab
        // order and each needs the earlier tabs complete, so the first incomplete tab wins.
        if (!otherFilled && !tabId.equals("other_driver")) {
            new CustomToast(getBaseContext(), getResources().getString(R.string.min_phone_no));
            tabHost.setCurrentTab(1);
            return;
        }
        if (!policeFilled && otherFilled && !tabId.equals("police_info")) {
            new CustomToast(getBaseContext(), getResources().getString(R.string.min_phone_no));
            tabHost.setCurrentTab(2);
            return;
        }
        // Example: with the other-driver and police phones valid but witness 1 missing, tapping
        // Accident Info shows min_phone_no1 and selects tab 3. The repeated call with
        // "additional_nfo" passes every check and paints tab 3 active.
        if (!w1Filled && otherFilled && policeFilled && !tabId.equals("additional_nfo")) {
            new CustomToast(getBaseContext(), getResources().getString(R.string.min_phone_no1));
            tabHost.setCurrentTab(3);
            return;
        }
        if (!w2Filled && otherFilled && policeFilled && !tabId.equals("additional_nfo")) {
            new CustomToast(getBaseContext(), getResources().getString(R.string.min_phone_no2));
            tabHost.setCurrentTab(3);
            return;
        }

        // Reached only once the target tab passes the checks; tabId is one of the four tags added
        // in onCreate.
        final TabName tabName = TabName.valueOf(tabId);
        int activeIndex = 0;
        switch (tabName) {
            case accident_info: {
                setTabBackgrounds(0, R.drawable.tab_active, R.drawable.tab_inactive, R.drawable.tab_inactive, R.drawable.tab_inactive);
                currentTitle = getResources().getString(R.string.accident_info_title);
                break;
            }
            case other_driver: {
                activeIndex = 1;
                currentTitle = getResources().getString(R.string.other_driver_info_title);
                setTabBackgrounds(activeIndex, R.drawable.tab_inactive, R.drawable.tab_active, R.drawable.tab_inactive, R.drawable.tab_inactive);
                break;
            }
            case police_info: {
                activeIndex = 2;
                currentTitle = getResources().getString(R.string.police_info_title);
                setTabBackgrounds(activeIndex, R.drawable.tab_inactive, R.drawable.tab_inactive, R.drawable.tab_active, R.drawable.tab_inactive);
                break;
            }
            case additional_nfo: {
                activeIndex = 3;
                currentTitle = getResources().getString(R.string.additional_info_title);
                setTabBackgrounds(activeIndex, R.drawable.tab_inactive, R.drawable.tab_inactive, R.drawable.tab_inactive, R.drawable.tab_active);
                break;
            }
            default:
                break;
        }

        // Accident changes are submitted without asking. The other tabs prompt only when their own
        // inputs are valid, so several dirty tabs can open several dialogs at once.
        if (accidentChanged) {
            submitAccidentInfo();
        }
        if (otherDriverEdited && otherFilled) {
            showSaveDialog(1, getResources().getString(R.string.other_driver_info_title), false);
        }
        if (policeChanged && policeFilled) {
            showSaveDialog(2, getResources().getString(R.string.police_info_title), false);
        }
        // Both witness contacts must be valid before additional info is offered for saving.
        if (additionalChanged && w1Filled && w2Filled) {
            showSaveDialog(3, getResources().getString(R.string.additional_info_title), false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including returns from the call screen.
        DealershipApplication.onAppStart();
    }
}
