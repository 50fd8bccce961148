/*
 * Robolectric tests of the dealer information screens, reached the way a user reaches them. Main
 * is started, the test waits until its sync has put rows in the basicinfo table, and the
 * information tile's intent is used to start DealerInfo. From there each button's intent leads
 * into DealerTeam and DealerTeamMembers, DealerRoadside and DealerLocation; the tests check the
 * text shown, the dial and mail intents, and the result that Home returns. Two shadows stand in
 * for host services Robolectric lacks: PlayServicesPresent reports Play services as available, and
 * HostGeocoder answers every lookup with one fixed coordinate and records which thread asked.
 */
package com.nornerex;

import static com.AppTestRule.await;
import static com.AppTestRule.click;
import static com.AppTestRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.AppTestRule;
import com.PermissionHelper;
import com.dorverex.DealershipApplication;
import com.dorverex.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.home.Main;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTabHost;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Dealer information, team, roadside and location, reached from Main's information tile. */
@RunWith(RobolectricTestRunner.class)
public class DealerInfoTest {

    @Rule
    public final AppTestRule stub = new AppTestRule();
    /**
     * The application whose shadow records granted permissions, installed packages and started
     * activities for these tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The address the stubbed dealer data carries; the location test also uses it as the address
     * whose coordinates are cached.
     */
    private static final String ADDRESS = "100 Sample Road, Springfield, ON A1A 1A1";

    /** The host has Google Play services (Robolectric has none). */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesPresent {
        @Implementation
        public static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Before
    public void setUp() {
        // Stored before every test builds Main, so the value is already in place at Main's first
        // launch.
        PermissionHelper.putInt(app, "Initial Login Screen", 1);
        // ACTION_CALL needs this permission, and the call buttons below are expected to start
        // exactly that action.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
    }

    /** Main syncs the dealer data, its information tile opens DealerInfo. */
    private DealerInfo openDealerInfo() throws InterruptedException {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Main's sync fills the database asynchronously, so DealerInfo is opened only once
        // basicinfo has at least one row of the stubbed dealer data.
        await(() -> DealershipApplication.getDbHelper(null).getRowCount("basicinfo") > 0);
        // click returns the intent the tile started, and DealerInfo is built from that intent just
        // as the system would build it.
        Intent intent = click(main, R.id.information);
        return Robolectric.buildActivity(DealerInfo.class, intent).setup().get();
    }

    /** Name, address, tagline, description, the four blocks of hours; call, e-mail and website buttons. */
    @Test
    public void showsTheDealerAndItsContacts() throws Exception {
        DealerInfo info = openDealerInfo();
        assertEquals("Dorverex Motors", text(info, R.id.dealer_name));
        assertEquals(ADDRESS, text(info, R.id.address));
        assertEquals("Your neighbourhood dealer since 1985", text(info, R.id.tagline_text));
        assertEquals("New and used vehicles, certified service and genuine parts.", text(info, R.id.descText));
        assertEquals("9:00 - 20:00", text(info, R.id.sales_hour_monday));
        assertEquals("8:00 - 14:00", text(info, R.id.service_hour_saturday));
        assertEquals("Closed", text(info, R.id.parts_hour_saturday));
        assertEquals("8:00 - 16:00", text(info, R.id.body_hour_friday));
        // The three arrays run in parallel: index i gives one department's call button, mail
        // button and address prefix. The tel numbers end in i + 1, so service ends in 1, sales in
        // 2 and parts in 3.
        int[] calls = {R.id.service_No, R.id.sales_No, R.id.parts_no};
        int[] mails = {R.id.service_email, R.id.sales_email, R.id.parts_email};
        String[] who = {"service", "sales", "parts"};
        for (int i = 0; i < 3; i++) {
            Intent call = click(info, calls[i]);
            assertEquals(Intent.ACTION_CALL, call.getAction());
            assertEquals("tel:905-555-010" + (i + 1), call.getDataString());
            // The mail button starts a chooser, so the ACTION_SEND intent is the one wrapped
            // inside EXTRA_INTENT.
            Intent mail = click(info, mails[i]).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertEquals(who[i] + "@dealer.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        }
        assertEquals("https://www.dealership.example/", click(info, R.id.website).getDataString());
        assertEquals("https://www.dealership.example/Why-Choose-Us", click(info, R.id.chooseus_btn).getDataString());
        // Home sets RESULT_OK, and isFinishing shows that finish was also called, not just that a
        // result was set.
        click(info, R.id.home);
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        assertTrue(info.isFinishing());
    }

    /** The team: tabs All, Management, Sales, Service; each tab's list (started as the host starts tab
     *  content) shows its members, whose phone icon calls them. */
    @Test
    @Config(shadows = AppTestRule.LayoutTabActivity.class)
    public void teamTabsByStaffType() throws Exception {
        // The team intent carries parallel staff arrays; a length of four means every stubbed
        // member was passed on.
        Intent intent = click(openDealerInfo(), R.id.team);
        assertEquals(4, intent.getStringArrayExtra("staff_name").length);
        DealerTeam team = Robolectric.buildActivity(DealerTeam.class, intent).setup().get();
        String[] labels = {"All", "Management", "Sales", "Service"};
        // Expected names for each tab, in list order: All keeps every member, and each typed tab
        // keeps only its one member.
        String[][] names = {{"Dana Price", "Sam Lee", "Riley Chen", "Jordan Blake"}, {"Dana Price"}, {"Sam Lee"}, {"Riley Chen"}};
        ListView list = null;
        for (int i = 0; i < 4; i++) {
            ShadowTabHost.ShadowTabSpec tab = shadowOf(shadowOf(team.getTabHost()).getSpecByTag(labels[i]));
            assertEquals(labels[i], ((TextView) tab.getIndicatorAsView().findViewById(R.id.text)).getText().toString());
            // Instead of the host starting the tab's content, the tab's content intent builds
            // DealerTeamMembers directly, the same intent the host would launch.
            DealerTeamMembers members = Robolectric.buildActivity(DealerTeamMembers.class, tab.getContentAsIntent()).setup().get();
            list = members.findViewById(R.id.memberList);
            assertEquals(names[i].length, list.getAdapter().getCount());
            for (int j = 0; j < names[i].length; j++) {
                assertEquals(names[i][j], ((DealerTeamMembers.TeamMember) list.getAdapter().getItem(j)).getName());
            }
            // Only the Service tab's first row is dialled; the call is started by the members
            // activity, so its shadow is the one read.
            if (i == 3) {
                list.getAdapter().getView(0, null, list).findViewById(R.id.phoneImage).performClick();
                assertEquals("tel:905-555-0112", shadowOf(members).getNextStartedActivity().getDataString());
            }
        }
    }

    /** Staff of no known type (not management, sales or service) are listed under one header, not left out; so is a
     *  member without a name. */
    @Test
    @Config(shadows = AppTestRule.LayoutTabActivity.class)
    public void staffOfOtherTypesAreListed() {
        // The team intent is built by hand with one member of type Parts, which matches none of
        // the tab types.
        Intent intent = new Intent(app, DealerTeam.class);
        intent.putExtra("staff_ids", new String[] {"4"});
        intent.putExtra("staff_type", new String[] {"Parts"});
        intent.putExtra("staff_name", new String[] {"Jordan Blake"});
        intent.putExtra("staff_email", new String[] {"jordan@dealer.example"});
        intent.putExtra("staff_phone", new String[] {"905-555-0113"});
        intent.putExtra("staff_position", new String[] {"Parts Manager"});
        intent.putExtra("staff_image", new String[] {""});
        DealerTeam team = Robolectric.buildActivity(DealerTeam.class, intent).setup().get();
        // DealerTeam starts its tab content itself, so the first activity it started is the
        // members list for the single header.
        Intent members = shadowOf(team).getNextStartedActivity();
        // The default of -1 makes a missing type extra fail the assertion instead of passing by
        // chance.
        assertEquals(1, members.getIntExtra("type", -1));
        ListView list = Robolectric.buildActivity(DealerTeamMembers.class, members).setup().get().findViewById(R.id.memberList);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Jordan Blake", ((DealerTeamMembers.TeamMember) list.getAdapter().getItem(0)).getName());
        // The same members intent, with the name replaced by a null entry, checks that the row
        // still renders and still shows the member's position.
        members.putExtra("staff_name", new String[] {null});
        list = Robolectric.buildActivity(DealerTeamMembers.class, members).setup().get().findViewById(R.id.memberList);
        assertEquals("Parts Manager", text(list.getAdapter().getView(0, null, list), R.id.memberTeam));
    }

    /** Roadside: its description and the call button; Home closes it and DealerInfo with RESULT_OK. */
    @Test
    public void roadsideAssistance() throws Exception {
        DealerInfo info = openDealerInfo();
        // The roadside intent is kept so that it can be handed back to DealerInfo together with
        // the result below.
        Intent intent = click(info, R.id.roadside);
        DealerRoadside roadside = Robolectric.buildActivity(DealerRoadside.class, intent).setup().get();
        assertEquals("Roadside assistance 24 hours a day: towing, boosts, flat tires and lockouts.", text(roadside, R.id.roadsideDes));
        assertEquals("800-555-0199", text(roadside, R.id.tollFreeNo));
        Intent call = click(roadside, R.id.tollFreeNo);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:800-555-0199", call.getDataString());
        click(roadside, R.id.home);
        assertEquals(Activity.RESULT_OK, shadowOf(roadside).getResultCode());
        // Robolectric does not pass a child's result back on its own; receiveResult delivers
        // RESULT_OK to DealerInfo as if DealerRoadside had closed, and DealerInfo is expected to
        // finish as well.
        shadowOf(info).receiveResult(intent, Activity.RESULT_OK, null);
        assertTrue(info.isFinishing());
    }

    /** The host's geocoder; it notes whether it was asked on the main thread. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        /**
         * Null until a lookup happens; volatile because the lookup may run on a worker thread
         * while the test thread reads the field.
         */
        static volatile Boolean onMainThread;

        /**
         * Reports a geocoder backend as present so that the geocoding path is taken.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Comparing loopers tells whether the caller is on the main thread.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            // One fixed result for any name, so the test can check the longitude that ends up in
            // the intent.
            Address found = new Address(Locale.CANADA);
            found.setLatitude(43.2557);
            found.setLongitude(-79.8711);
            return Collections.singletonList(found);
        }
    }

    /** The map button sends the dealer's name, address and coordinates to DealerLocation: geocoded off the main
     *  thread, or the cached ones of this address; its Home returns RESULT_OK. */
    @Test
    @Config(shadows = {PlayServicesPresent.class, HostGeocoder.class})
    public void dealerLocationGetsTheCoordinates() throws Exception {
        // A package with the Play services name is installed so that package manager lookups for
        // it succeed alongside the PlayServicesPresent shadow.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        // Granted up front so the location permission check passes without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The field is static, so it is reset to drop any value left by an earlier test.
        HostGeocoder.onMainThread = null;
        DealerInfo geocoded = openDealerInfo();
        Intent[] found = new Intent[1];
        // The map button is clicked until the intent it starts carries dealer_location, since
        // clicks made before geocoding finishes may lack it. The one-element array lets the lambda
        // hand out the last intent.
        await(() -> (found[0] = click(geocoded, R.id.dealerLocation)).hasExtra("dealer_location"));
        // Unboxing a null here throws, so the test also fails if the geocoder was never asked.
        assertFalse(HostGeocoder.onMainThread);
        assertEquals(-79.8711, found[0].getBundleExtra("dealer_location").getDouble("lng"), 1e-9);

        // With the stored address equal to the dealer's and coordinates saved for it, the button
        // is expected to reuse those coordinates; they differ from HostGeocoder's, so the two
        // sources can be told apart.
        DealershipApplication.setDealerAddress(ADDRESS); // the geocode cache of this address
        DealershipApplication.setDealerLatitude("43.6532");
        DealershipApplication.setDealerLongitude("-79.3832");
        Intent intent = click(openDealerInfo(), R.id.dealerLocation);
        assertEquals(DealerLocation.class.getName(), intent.getComponent().getClassName());
        Bundle location = intent.getBundleExtra("dealer_location");
        assertEquals(43.6532, location.getDouble("lat"), 1e-9);
        assertEquals(-79.3832, location.getDouble("lng"), 1e-9);
        // DealerLocation is built from the button's intent and shows the name and address passed
        // in through it.
        DealerLocation map = Robolectric.buildActivity(DealerLocation.class, intent).setup().get();
        assertEquals("Dorverex Motors", text(map, R.id.dealer_name));
        assertEquals(ADDRESS, text(map, R.id.address));
        click(map, R.id.home);
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        assertTrue(map.isFinishing());
    }
}
