/*
 * JUnit rule for Robolectric tests that points the app at a local stub server for each test and
 * supplies the helpers the tests share. before starts the server, redirects the app's service URLs
 * to it, drops the cached database and registers a media store provider. after stops the server.
 * The static helpers drive screens by clicking, typing and reading text. They wait for replies
 * from AsyncTask threads by idling the main looper, answer alert dialogs, and seed the database
 * and preferences with a signed-in user or vehicles. Nested shadows make tab screens behave as on
 * a device.
 */
package com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.dorverex.DealershipApplication;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabActivity;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.DealerServiceStub;

/** Each test with the stand-in of stubs/ and a fresh database; and the steps the tests share. */
public class AppTestRule extends ExternalResource {

    /** The stand-in's base URL, e.g. http://127.0.0.1:PORT. */
    public String base;

    @Override
    protected void before() {
        // Runs first because the service URLs are static fields. Each test needs them pointing at
        // this run's server before any screen starts.
        base = startStub();
        // Static fields outlive a test within the same JVM, so the cached database reference must
        // be dropped here.
        DealershipApplication.database = null; // a fresh database per test
        // Registers MediaScanner under the media store authority so the app's calls to that
        // authority reach the provider below.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    @Override
    protected void after() {
        // Stops the server so the next test's before starts a new one.
        DealerServiceStub.stop();
    }

    /** Starts the stand-in and points the app's service addresses at it; returns its base URL. */
    public static String startStub() {
        // The returned base carries the port the server listens on, and every URL below is built
        // from it.
        String base = DealerServiceStub.start(0);
        DealershipApplication.apiUrl = base + "/api/WebserviceMasterController.php";
        // Bookings are sent to the same endpoint as the other API calls.
        DealershipApplication.bookingServiceUrl = DealershipApplication.apiUrl;
        DealershipApplication.rewardPointsUrl = base + "/RewardPoints/RewardPoints.aspx";
        DealershipApplication.recentTransactionsUrl = base + "/RecentTransactions/RecentTransactions.aspx";
        return base;
    }

    /** The last request the stand-in got for the method, or null. */
    public static Map<String, Object> last(String method) {
        List<Map<String, Object>> all = DealerServiceStub.received(method);
        // The newest request is the list's last element; an empty list gives null.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    public static void idle() {
        // Runs every task queued on the paused main looper, such as onPostExecute callbacks and
        // posted runnables.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done holds (replies come on AsyncTask threads), at most 10 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of a 10 ms sleep give the 10-second limit. Idling before each check lets
        // main-thread callbacks land before done is tested.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            // Sleeping gives the background thread time to finish and post its result.
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Clicks the view; returns the activity the screen starts next, or null. */
    public static Intent click(Activity activity, View view) {
        // Idling after the click lets any work the click handler posts run before the started
        // intent is read.
        view.performClick();
        idle();
        // getNextStartedActivity also removes the intent it returns, so repeated calls walk
        // through the started activities in order.
        return shadowOf(activity).getNextStartedActivity();
    }

    public static Intent click(Activity activity, int id) {
        return click(activity, activity.findViewById(id));
    }

    /** Clicks the screen's button and waits until the screen has closed (the reply came). */
    public static void submit(Activity screen, int id) throws InterruptedException {
        screen.findViewById(id).performClick();
        // isFinishing becomes true once the screen calls finish.
        await(screen::isFinishing);
    }

    /** Clicks the button and waits until the reply's dialog shows. */
    public static void submitForDialog(View button) throws InterruptedException {
        button.performClick();
        // Any latest alert dialog ends the wait, so a dialog already shown earlier in the test
        // also counts.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    /** Clicks a button of the latest alert dialog. */
    public static void answer(int button) {
        // button is a DialogInterface constant such as BUTTON_POSITIVE.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly without key events; text watchers still fire, but focus does not
     * change.
     */
    public static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * The same prefs file GetInfoTask reads version_no from and signIn writes user_id to.
     */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.dealership", Context.MODE_PRIVATE);
    }

    /** A user row from key, value pairs (user_id among them) and that user_id in the prefs, as a saved profile leaves them. */
    public static void signIn(String... pairs) {
        // The pairs alternate key and value, so ("user_id", "7", "name", "A") gives a bundle
        // holding two strings.
        Bundle user = bundle(pairs);
        DealershipApplication.getDbHelper(null).insertUserProfile(DealershipApplication.getDatabase(RuntimeEnvironment.getApplication()), user);
        // If user_id is not among the pairs, getString returns null, and putString with null
        // removes the key instead of storing it.
        prefs().edit().putString("user_id", user.getString("user_id")).commit();
    }

    /** A vehicle row from key, value pairs. */
    public static void saveVehicle(String... pairs) {
        DealershipApplication.getDbHelper(null).saveVehicle(DealershipApplication.getDatabase(RuntimeEnvironment.getApplication()), bundle(pairs));
    }

    private static Bundle bundle(String... pairs) {
        Bundle bundle = new Bundle();
        // Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < pairs.length; i += 2) {
            bundle.putString(pairs[i], pairs[i + 1]);
        }
        return bundle;
    }

    /** The device's media store in the host's place. For an app that targets SDK 29 or lower, Android has it scan a
     *  camera intent's file:// output and hands the camera the content URI it returns; the camera writes through it. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, new Uri.Builder().scheme("content").authority(MediaStore.AUTHORITY).path(path).build());
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The content URI's path is the host file's path, so reads and writes go straight to
            // that file. A mode string such as "rw" is turned into the matching descriptor flags.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * Query, insert and the other operations return null or 0, so only call and openFile do
         * any work.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    /** Robolectric's TabActivity hands out a detached TabHost; Android's gives the layout's android:id/tabhost. */
    @Implements(TabActivity.class)
    public static class LayoutTabActivity extends ShadowTabActivity {
        /**
         * Robolectric injects the activity this shadow belongs to.
         */
        @RealObject private TabActivity tabActivity;

        @Implementation
        protected TabHost getTabHost() {
            // Looks up the tabhost on the activity, so setContentView must have run first;
            // otherwise the result is null.
            return tabActivity.findViewById(android.R.id.tabhost);
        }
    }

    /** Robolectric's TabHost shadow fires the listener even for the current tab and keeps tabs outside the
     *  TabWidget; with these the real TabHost runs as on a device. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    /**
     * With no methods overridden, TabSpec runs its real code alongside the real TabHost above.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
