/*
 * Drives the home activity Main under Robolectric against the local dealer-service stub,
 * DealerServiceStub, which runs through the AppTestRule rule. The tests cover the tiles, the push
 * prompt, the dealer sync, the update checks, notifications and the mileage flow. Most tests build
 * Main with setup(), which runs its whole start-up, then use await to poll until background
 * web-service replies reach the database or the prefs. last and DealerServiceStub.received read
 * back the request bodies the stub got. click returns the Intent a tile started, or null when it
 * started nothing, and answer presses a button on the latest alert dialog. State is shared through
 * the app's prefs and database, so each test seeds what its gates need before it starts Main.
 */
package com.home;

import static com.AppTestRule.answer;
import static com.AppTestRule.await;
import static com.AppTestRule.click;
import static com.AppTestRule.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.AppTestRule;
import com.Mileage;
import com.PermissionHelper;
import com.database.DatabaseHelper;
import com.dorverex.DealershipApplication;
import com.dorverex.R;
import com.inventory.InventoryListTab;
import com.news.NewsFeed;
import com.news.NewsTabController;
import com.nornerex.DealerInfo;
import com.support.WebServiceTask;
import com.valdanor.ReferralActivity;
import com.velverex.Settings;
import com.velverex.UserProfile;
import com.velverex.VehicleProfileForm;
import com.zalvorio.CollisionInfo;
import com.zenvira.DealInfo;
import com.zenvira.Deals;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import stubs.DealerServiceStub;

/** The home screen: each tile, prompt and sync, against the stand-in of stubs/, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * As a JUnit rule it wraps every test here, supplying the stub service and the static helpers
     * imported above.
     */
    @Rule
    public final AppTestRule stub = new AppTestRule();
    /**
     * Read per test instance, so it is the Application Robolectric created for the running test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * firstRunPushOptIn checks push_noti both here and through PermissionHelper, and the tests
     * read user_id and online_booking_url from it.
     */
    private final SharedPreferences prefs = AppTestRule.prefs();

    @Before
    public void setUp() {
        // Marks the first-run screen as already seen so Main skips the push dialog in every other
        // test; firstRunPushOptIn sets it back to 0.
        PermissionHelper.putInt(app, "Initial Login Screen", 1); // the push prompt has its own test
    }

    /**
     * Counts a table's rows through DealershipApplication's DatabaseHelper; await polls it to tell
     * when a sync has stored its data.
     */
    private static int rows(String table) {
        return DealershipApplication.getDbHelper(null).getRowCount(table);
    }

    /** Main started and its dealer sync done. */
    private Main startMain() throws InterruptedException {
        // setup() runs create, start, resume and visible, so Main's start-up tasks are already
        // launched when it returns.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // A row in basicinfo marks the dealer sync as done, since DealerInfoLoader writes it from
        // the GetInfo reply.
        await(() -> rows("basicinfo") > 0);
        return main;
    }

    private static void offline() {
        // With no active network on the shadow ConnectivityManager, the app's connectivity check
        // fails and the tiles take their no-internet path.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** The Application sets up prefs, database and notification channel; Main shows its tiles with their labels. */
    @Test
    public void appStartShowsTheTiles() throws Exception {
        // Built without startMain, so nothing waits for the sync; the Application's onCreate has
        // already run by the time get() returns.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertNotNull(DealershipApplication.appContext);
        assertNotNull(DealershipApplication.database);
        // Channel "2" must exist right after start-up, registered by the Application.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("2"));
        // tiles and labels are parallel arrays: tiles[i] must show labels[i], so a new tile needs
        // its label at the same index.
        int[] tiles = {R.id.mainservice, R.id.deals, R.id.information, R.id.news_updates, R.id.tools, R.id.inventory,
                R.id.reward_view, R.id.refferal_view, R.id.livecam_layout, R.id.mileage_layout, R.id.customize};
        String[] labels = {"Service", "Deals", "Information", "News", "Tools", "Inventory", "Rewards", "Referral",
                "Live Cam", "Mileage", "Customize"};
        for (int i = 0; i < tiles.length; i++) {
            View tile = main.findViewById(tiles[i]);
            assertEquals(View.VISIBLE, tile.getVisibility());
            // Checked with contains, because a tile may hold more text than its label; the label
            // doubles as the failure message.
            assertTrue(labels[i], text(tile).contains(labels[i]));
        }
    }

    /**
     * Gathers a view's text depth-first: a TextView gives its own text, a ViewGroup the joined
     * text of its children, and any other view an empty string. For example, a tile holding an
     * ImageView and a TextView reading "Deals" yields "Deals".
     */
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        // The instanceof test sits in the loop condition, so a view that is not a group ends the
        // loop before any cast.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            sb.append(text(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    /** First run: the push opt-in; Don't allow stores push_noti=0 and opens nothing; Allow stores 1 and opens
     *  UserProfile; it is not shown again. */
    @Test
    public void firstRunPushOptIn() throws Exception {
        // Sets the first-run flag back to 0 so this start shows the push opt-in that setUp
        // suppressed.
        PermissionHelper.putInt(app, "Initial Login Screen", 0);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        pushDialog().findViewById(R.id.btn_dont_allow).performClick();
        assertEquals(0, prefs.getInt("push_noti", -1));
        assertEquals(0, PermissionHelper.getInt(app, "push_noti", -1));
        // Don't allow stores the choice but starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());

        // Clears the shown-dialog list so pushDialog cannot return the first run's dialog, then
        // sets the flag back for a second first run.
        ShadowDialog.reset();
        PermissionHelper.putInt(app, "Initial Login Screen", 0);
        main = Robolectric.buildActivity(Main.class).setup().get();
        Dialog push = pushDialog();
        assertNotNull(push);
        push.findViewById(R.id.btn_ok).performClick();
        assertEquals(1, prefs.getInt("push_noti", -1));
        assertEquals(1, PermissionHelper.getInt(app, "push_noti", -1));
        assertEquals(UserProfile.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        ShadowDialog.reset();
        // A third start after Allow: the choice must leave the flag so that no push dialog
        // appears.
        Robolectric.buildActivity(Main.class).setup();
        assertNull(pushDialog());
    }

    /**
     * Returns the first shown dialog that is still showing and has a btn_ok view, or null; dialogs
     * without that view, such as plain alerts, are skipped.
     */
    private static Dialog pushDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.btn_ok) != null) {
                return d;
            }
        }
        return null;
    }

    /** With no dealer data, Main's GetInfoTask fetches GetInfo for the stored version and DealerInfoLoader stores it. */
    @Test
    public void dealerDataSync() throws Exception {
        // The GetInfo request must carry the stored version, 4 here.
        DealershipApplication.setVersionNo("4");
        startMain();
        // last gives the newest request body the stub got for a method, as a map of its fields.
        assertEquals("DorveRex", last("GetInfo").get("db_name"));
        assertEquals("4", last("GetInfo").get("version"));
        assertEquals("Dorverex Motors", DatabaseHelper.getTableData("basicinfo").get(0).get("dealershipName"));
        // Four staff rows and four hours rows, as the stub's dealer data holds them.
        assertEquals(4, rows("staff"));
        assertEquals(4, rows("hoursofoperation"));
    }

    /** The sync's no-data path, and the information tile's offer: No shows the toast, Yes syncs. */
    @Test
    public void informationWithoutDataOffersTheSync() throws Exception {
        DealershipApplication.apiUrl = "http://127.0.0.1:1/"; // nothing listens: GetInfoTask answers null
        // Main is built only after apiUrl points at the dead port, so its first GetInfoTask fails.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // The toast comes from the failed background sync, so await polls for it instead of
        // checking once.
        await(() -> main.getString(R.string.no_data_error).equals(ShadowToast.getTextOfLatestToast()));
        // Reset so the next toast check sees only what the No answer shows.
        ShadowToast.reset();
        // With no dealer data, the information tile starts nothing and raises a warning dialog
        // instead.
        assertNull(click(main, R.id.information));
        assertEquals(main.getString(R.string.warning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(main.getString(R.string.no_data_error), ShadowToast.getTextOfLatestToast());
        // Starts the stub again so the sync that Yes triggers can reach it and fill basicinfo.
        AppTestRule.startStub();
        assertNull(click(main, R.id.information));
        answer(AlertDialog.BUTTON_POSITIVE);
        await(() -> rows("basicinfo") == 1);
    }

    /** The install count is posted once (db_name "dma", the market area); forceUpdateStatus is asked on every start and
     *  ForceUpdateTask stores the latest version and the force flag under the keys Main reads. */
    @Test
    public void installCountOnceAndForceUpdateCheck() throws Exception {
        startMain();
        // Waits for both background results: the install-count post and the latest version name
        // that ForceUpdateTask stores.
        await(() -> last("saveDownloadCounts") != null && "1.0".equals(PermissionHelper.getString(app, "latestappversionname", null)));
        assertEquals("DorveRex", last("forceUpdateStatus").get("db"));
        // The default here is true, so reading false shows that ForceUpdateTask wrote the flag.
        assertFalse(PermissionHelper.getBoolean(app, "forceupdatebooleanvalue", true));
        // The install-count body carries db_name "dma" and dbName with the dealer's database name,
        // checked together in one string.
        assertEquals("dma DorveRex", last("saveDownloadCounts").get("db_name") + " " + last("saveDownloadCounts").get("dbName"));
        assertEquals("android", last("saveDownloadCounts").get("mobile_type"));
        assertTrue(PermissionHelper.getBoolean(app, "flagvalue", false));
        // A second start asks forceUpdateStatus again (two requests) but posts the install count
        // no second time.
        Robolectric.buildActivity(Main.class).setup();
        await(() -> DealerServiceStub.received("forceUpdateStatus").size() == 2);
        assertEquals(1, DealerServiceStub.received("saveDownloadCounts").size());
    }

    /** On restart, only an installed version (1.0) lower than the stored latest one gets the update dialog, and
     *  only when flagged; OK opens the store. */
    @Test
    public void olderVersionGetsTheUpdateDialogOnRestart() {
        DealerServiceStub.stop(); // no forceUpdateStatus reply overwrites the stored values
        // Each case pairs a stored latest version with whether a dialog is expected against the
        // installed 1.0. Equal, lower and empty give none, while 1.0.1 and 1.10 give one; read as
        // a single decimal, 1.10 would equal 1.0 and give none.
        String[][] cases = {{"1.0", "false"}, {"0.9", "false"}, {"1.0.1", "true"}, {"", "false"}, {"1.10", "true"}};
        ActivityController<Main> controller = null;
        for (String[] c : cases) {
            ShadowAlertDialog.reset();
            // A new Main for each case, built while the stub is down.
            controller = Robolectric.buildActivity(Main.class).setup();
            // Written after setup so nothing Main did at creation overwrites them; the restart
            // then reads them.
            PermissionHelper.putBoolean(app, "forceupdatebooleanvalue", true);
            PermissionHelper.saveValue(app, "latestappversionname", c[0]);
            // The check runs on restart, so the activity is walked through pause and stop first.
            controller.pause().stop().restart();
            assertEquals(c[0], Boolean.parseBoolean(c[1]), ShadowAlertDialog.getLatestAlertDialog() != null);
        }
        // The last case, 1.10, left its dialog as the latest one, so its title and OK button are
        // checked here.
        assertEquals("Latest Update Available !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        // OK starts a view intent on the store listing for the app.
        assertEquals("https://play.google.com/store/apps/details?id=YOUR_APP_ID",
                shadowOf(controller.get()).getNextStartedActivity().getDataString());
        ShadowAlertDialog.reset();
        controller = Robolectric.buildActivity(Main.class).setup();
        // With the force flag false, a restart shows no dialog even though 1.10 from the last case
        // is still stored as the latest version.
        PermissionHelper.putBoolean(app, "forceupdatebooleanvalue", false);
        controller.pause().stop().restart();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The booking URL fetched from the stand-in opens from the service tile; rewards and live cam open their pages. */
    @Test
    public void serviceRewardsAndLiveCamOpenTheirPages() throws Exception {
        Main main = startMain();
        // The booking URL comes in after the dealer sync, so it is awaited separately.
        await(() -> prefs.contains("online_booking_url"));
        String booking = prefs.getString("online_booking_url", null);
        // Only the local-host prefix and the /booking end are checked, not the port.
        assertTrue(booking, booking.startsWith("http://127.0.0.1:") && booking.endsWith("/booking"));
        // The service tile opens exactly the URL stored in the prefs.
        assertEquals(booking, click(main, R.id.mainservice).getDataString());
        assertEquals("https://dealer.rewards.example/", click(main, R.id.reward_view).getDataString());
        assertEquals("http://203.0.113.10/view/viewer_index.shtml?id=22793", click(main, R.id.livecam_layout).getDataString());
    }

    /** Before the booking URL has come, the service tile opens nothing. */
    @Test
    public void serviceTileBeforeTheBookingUrlOpensNothing() throws Exception {
        DealershipApplication.bookingServiceUrl = "http://127.0.0.1:1/"; // nothing listens: no URL is stored
        // With no booking URL stored, click returns null.
        assertNull(click(startMain(), R.id.mainservice));
    }

    /** A picked file that is no image decodes to null, which the photo screens take as no picture. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFileThatIsNoImageDecodesToNull() throws Exception {
        // Text content under a .jpg name, so only the decoder decides. Native graphics mode makes
        // BitmapFactory really decode, so the null comes from a failed decode.
        File file = File.createTempFile("photo", ".jpg");
        Files.write(file.toPath(), "no image".getBytes());
        assertNull(DealershipApplication.decodeScaledBitmap(file, 1, 1));
    }

    /** Every tile opens its screen once its gates are met (user_id, a vehicle, the storage permission, data). */
    @Test
    public void tilesOpenTheirScreens() throws Exception {
        // Seeds every gate before Main starts: a user id, a vehicle row and the storage
        // permission.
        prefs.edit().putString("user_id", "1").commit();
        addVehicle("0");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Main main = startMain();
        assertEquals(Settings.class.getName(), click(main, R.id.customize).getComponent().getClassName());
        assertEquals(Deals.class.getName(), click(main, R.id.deals).getComponent().getClassName());
        assertEquals(NewsFeed.class.getName(), click(main, R.id.news_updates).getComponent().getClassName());
        assertEquals(ReferralActivity.class.getName(), click(main, R.id.refferal_view).getComponent().getClassName());
        assertEquals(DealerInfo.class.getName(), click(main, R.id.information).getComponent().getClassName());
        assertEquals(CollisionInfo.class.getName(), click(main, R.id.tools).getComponent().getClassName());
        assertEquals(Mileage.class.getName(), click(main, R.id.mileage_layout).getComponent().getClassName());
        // The inventory tile starts nothing itself and shows the floating menu instead, whose
        // entries carry each make's site.
        assertNull(click(main, R.id.inventory));
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab_menu).getVisibility());
        // fab1 is the Chevrolet entry; its site goes in the chevy_make extra.
        Intent chevrolet = click(main, R.id.fab1);
        assertEquals(InventoryListTab.class.getName(), chevrolet.getComponent().getClassName());
        assertEquals("https://www.dealer-one.example", chevrolet.getStringExtra("chevy_make"));
        // The tile is clicked again so the menu is showing for fab3.
        click(main, R.id.inventory);
        assertEquals("https://www.dealer-two.example", click(main, R.id.fab3).getStringExtra("cadillac_make"));
    }

    /** With the dealer's Facebook or Twitter link stored, news opens the tabbed screen with those links. */
    @Test
    public void newsWithSocialLinksOpensTheTabs() throws Exception {
        Main main = startMain();
        // Written after the sync has filled additionalinfo; the tile reads it when clicked.
        DealershipApplication.database.execSQL("UPDATE additionalinfo SET fb_url=?", new Object[] {"https://facebook.example/dorverex"});
        Intent news = click(main, R.id.news_updates);
        assertEquals(NewsTabController.class.getName(), news.getComponent().getClassName());
        assertEquals("https://facebook.example/dorverex", news.getStringExtra("facebookurl"));
        // Only the stored link goes into the intent, so the twitter extra is absent.
        assertFalse(news.hasExtra("twitter_url"));
        // The third link comes from the app's string resources, not from the database.
        assertEquals(main.getString(R.string.instagram_url), news.getStringExtra("instagram_url"));
    }

    /** The gates' prompts: no user_id → profile prompt → UserProfile; no vehicle → VehicleProfileForm; no storage
     *  permission → the request; offline → the no-internet toast. */
    @Test
    public void tileGatesAndPrompts() throws Exception {
        Main main = startMain();
        // With the storage permission missing, tools yields the platform's permission-request
        // intent, asking for WRITE_EXTERNAL_STORAGE.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", click(main, R.id.tools).getAction());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Now that the permission is granted, each of these tiles, with no user_id stored, shows
        // the welcome prompt, and Yes opens UserProfile.
        for (int tile : new int[] {R.id.deals, R.id.refferal_view, R.id.tools}) {
            assertNull(click(main, tile));
            assertEquals(main.getString(R.string.welcome), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            answer(AlertDialog.BUTTON_POSITIVE);
            assertEquals(UserProfile.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        prefs.edit().putString("user_id", "1").commit();
        // With a user but no vehicle row, tools asks for a vehicle profile.
        assertNull(click(main, R.id.tools));
        assertEquals(main.getString(R.string.dont_vehicle_profile), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(VehicleProfileForm.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Offline from here on: every listed tile shows no_internet and starts nothing; the toast
        // is reset each time so an older one cannot pass.
        offline();
        for (int tile : new int[] {R.id.inventory, R.id.deals, R.id.mileage_layout, R.id.refferal_view, R.id.livecam_layout,
                R.id.reward_view, R.id.news_updates}) {
            ShadowToast.reset();
            assertNull(click(main, tile));
            assertEquals(main.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        }
    }

    /** A deal notification posts the view (dealViewedCustomers) and opens DealInfo with its dealId. */
    @Test
    public void dealNotificationOpensTheDeal() throws Exception {
        prefs.edit().putString("user_id", "1").commit();
        // Main starts with a deal notification's intent, and its start-up opens the deal at once.
        Main main = Robolectric.buildActivity(Main.class, notification("deal", "11")).setup().get();
        Intent deal = shadowOf(main).getNextStartedActivity();
        assertEquals(DealInfo.class.getName(), deal.getComponent().getClassName());
        assertEquals("11", deal.getStringExtra("dealId"));
        // The dealViewedCustomers post goes out in the background, so it is awaited.
        await(() -> last("dealViewedCustomers") != null);
        assertEquals("11", last("dealViewedCustomers").get("dealid"));
        assertEquals("1", last("dealViewedCustomers").get("userId"));
        // viewedFrom "3" is the value this notification path sends.
        assertEquals("3", last("dealViewedCustomers").get("viewedFrom"));
    }

    /** A news notification opens NewsFeed with push_home; any other type opens nothing. */
    @Test
    public void newsNotificationOpensTheNewsFeed() {
        Intent news = shadowOf(Robolectric.buildActivity(Main.class, notification("news", "12")).setup().get()).getNextStartedActivity();
        assertEquals(NewsFeed.class.getName(), news.getComponent().getClassName());
        assertTrue(news.getBooleanExtra("push_home", false));
        // A type other than deal or news, here offer, starts nothing.
        assertNull(shadowOf(Robolectric.buildActivity(Main.class, notification("offer", "12")).setup().get()).getNextStartedActivity());
    }

    /**
     * Builds the intent a push delivers to Main: dealId, type and push_home set to true.
     */
    private static Intent notification(String type, String dealId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Main.class);
        intent.putExtra("dealId", dealId);
        intent.putExtra("type", type);
        intent.putExtra("push_home", true);
        return intent;
    }

    /** Mileage lists the vehicles with their mileage; a new reading goes to ChangeVehicleProfile and the vehicle table. */
    @Test
    public void mileageSavesANewReading() throws Exception {
        prefs.edit().putString("user_id", "1").commit();
        Main main = startMain();
        String[] vehicleId = new String[1];
        // Registers the vehicle with the stub through SubmitVehicleProfile, so the local row can
        // use the id the stub returns.
        new WebServiceTask(main, r -> {
            try {
                vehicleId[0] = new JSONObject(r).getString("vehicleId");
            } catch (Exception e) {
                // Wraps a parse failure so a bad reply surfaces from the callback.
                throw new RuntimeException(e);
            }
        }).execute("{\"webservice\":\"SubmitVehicleProfile\",\"userId\":\"1\",\"make\":\"Chevrolet\",\"model\":\"Malibu\",\"year\":\"2021\"}");
        await(() -> vehicleId[0] != null);
        // Stores the local vehicle row under that id, with mileage 12500.
        addVehicle(vehicleId[0]);
        Intent intent = click(main, R.id.mileage_layout);
        // click only returns Main's intent, so Mileage is built from it separately.
        Mileage mileage = Robolectric.buildActivity(Mileage.class, intent).setup().get();
        ListView list = mileage.findViewById(R.id.vehicle_list);
        // Each item reads year, make and model, then the mileage: here "2021 Chevrolet Malibu:
        // 12500".
        assertEquals("2021 Chevrolet Malibu: 12500", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        AppTestRule.type(mileage, R.id.mileage_reading, "13250");
        mileage.findViewById(R.id.save_mileage).performClick();
        // The save runs in the background, so the new reading in the vehicle table is awaited.
        await(() -> "13250".equals(DatabaseHelper.getTableData("vehicle").get(0).get("mileage")));
        Map<String, Object> sent = last("ChangeVehicleProfile");
        assertEquals(vehicleId[0], sent.get("vehicleId"));
        assertEquals("13250", sent.get("mileage"));
        assertEquals("Malibu", sent.get("model"));
        // The list shows the new reading without the screen being reopened.
        assertEquals("2021 Chevrolet Malibu: 13250", list.getAdapter().getItem(0));
    }

    /**
     * Writes one vehicle row for user 1 with mileage 12500; the tile gates and the Mileage screen
     * read it.
     */
    private static void addVehicle(String vehicleId) {
        AppTestRule.saveVehicle("userid", "1", "vehicleid", vehicleId, "make", "Chevrolet", "model", "Malibu", "year", "2021",
                "mileage", "12500");
    }
}
