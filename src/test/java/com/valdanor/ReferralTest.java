/*
 * Drives the referral screen end to end under Robolectric. A local contacts provider answers the
 * contact picker. The sales-rep picker is built from the intent the referral screen starts, and
 * its result is fed back. Submitting posts SubmitReferral, which DealerServiceStub records, and
 * then shows the thank-you dialog. setUp signs a user in and inserts one Sales and one Service
 * staff row so the picker has data. The second test walks the form checks in their fixed order by
 * correcting one field per round and reading the latest toast after each submit.
 */
package com.valdanor;

import static com.AppTestRule.answer;
import static com.AppTestRule.await;
import static com.AppTestRule.click;
import static com.AppTestRule.text;
import static com.AppTestRule.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import com.AppTestRule;
import com.database.DatabaseHelper;
import com.dorverex.DealershipApplication;
import com.dorverex.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubs.DealerServiceStub;

/** Referral: contact, sales rep, the checks, SubmitReferral to the stand-in and the thank-you dialog. */
@RunWith(RobolectricTestRunner.class)
public class ReferralTest {

    @Rule
    public final AppTestRule stub = new AppTestRule();
    /**
     * Used to grant the contacts permission and to read string resources, so expected messages
     * match the app's own text.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The contacts provider, answering the picked contact with one phone number and one e-mail. */
    public static class Contacts extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; the test reaches the phone
         * cursor through this field to check that the screen closed it.
         */
        static Cursor phones;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            String path = uri.getPath();
            MatrixCursor c = new MatrixCursor(path.startsWith("/contacts")
                    ? new String[] {"_id", "display_name", "has_phone_number"} : new String[] {"data1"});
            c.addRow(path.startsWith("/contacts") ? new Object[] {5, "Alex Kim", "1"}
                    : new Object[] {path.endsWith("phones") ? "+1 (905) 555-0123" : "alex@friend.example"});
            // Only the phones cursor is kept; the contact and e-mail cursors are not tracked.
            if (path.endsWith("phones")) phones = c;
            return c;
        }
        /**
         * The screen only reads, so the write and type operations just return null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // Arguments alternate key and value. The user id and names signed in here come back in the
        // SubmitReferral body as user_id, referee_name ("first last") and referee_email.
        AppTestRule.signIn("user_id", "7", "fname", "Sam", "lname", "Lee", "phone", "9055550100", "email", "sam@me.example");
        // The first name is also stored under userf_name; both places hold the same value, so the
        // thank-you title matches whichever one the screen reads.
        AppTestRule.prefs().edit().putString("userf_name", "Sam").commit();
        // Department names matter: the picker lists a "Sales" header at row 0 with this staff
        // member at row 1.
        DatabaseHelper.insertStaff("1", "Sales", "Dana Reyes", "", "", "", "");
        DatabaseHelper.insertStaff("2", "Service", "Lou Park", "", "", "", "");
    }

    /** The host answers the contact picker, the rep picker answers 99, the stand-in gets SubmitReferral. */
    @Test
    public void referralReachesTheServiceAndThanks() throws Exception {
        // The grant comes before the activity is built, so the contact lookup runs with
        // READ_CONTACTS held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registering under ContactsContract.AUTHORITY routes every contacts URI the screen
        // queries to the Contacts class above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        ReferralActivity referral = Robolectric.buildActivity(ReferralActivity.class).setup().get();

        // click returns the intent the screen started, which must be a pick request.
        Intent pick = click(referral, R.id.pick_refereral_name);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The returned data URI ends in 5, matching the _id the provider reports for the contact.
        shadowOf(referral).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "5")));
        // The phone is shown as digits only: the plus, spaces, brackets and dash are dropped,
        // leaving eleven digits that begin with the country code 1.
        assertEquals("Alex Kim 19055550123 alex@friend.example", text(referral, R.id.refereral_name) + " "
                + text(referral, R.id.refereral_phoneno) + " " + text(referral, R.id.refereral_email));
        // Passes only if the screen closed the phone cursor after reading it.
        assertTrue(Contacts.phones.isClosed());

        assertEquals(View.VISIBLE, referral.findViewById(R.id.btn_pick_rep_name).getVisibility());
        Intent reps = click(referral, R.id.btn_pick_rep_name);
        // The picker is built from the very intent the referral screen started, so any extras it
        // carries reach the picker.
        SelectSalesRepresentative picker = Robolectric.buildActivity(SelectSalesRepresentative.class, reps).setup().get();
        ListView list = picker.findViewById(R.id.select_rep_list);
        list.getAdapter().getView(1, null, list).performClick(); // row 0 is the "Sales" header
        // The picker reports the custom result code 99 rather than RESULT_OK, and the referral
        // screen must accept that code.
        assertEquals(99, shadowOf(picker).getResultCode());
        // Delivers the picker's result intent back as the answer to the reps request.
        shadowOf(referral).receiveResult(reps, 99, shadowOf(picker).getResultIntent());
        assertEquals("Dana Reyes", text(referral, R.id.refereral_sales_rep));

        type(referral, R.id.refereral_comments, "Looking for a hybrid");
        click(referral, R.id.btn_submit_refferal);
        // Submission finishes asynchronously, so the test polls until the dialog exists before
        // reading the recorded request.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        Map<String, Object> sent = DealerServiceStub.received("SubmitReferral").get(0);
        // The picked contact fills the referrer_* fields and the signed-in user fills referee_*;
        // the phone goes out in its digits-only form. Joining with "|" lets one assertion show
        // every field at once.
        assertEquals("7|Alex Kim|19055550123|alex@friend.example|Sam Lee|sam@me.example|Dana Reyes|Looking for a hybrid",
                String.join("|", String.valueOf(sent.get("user_id")), String.valueOf(sent.get("referrer_name")),
                        String.valueOf(sent.get("referrer_phone")), String.valueOf(sent.get("referrer_email")),
                        String.valueOf(sent.get("referee_name")), String.valueOf(sent.get("referee_email")),
                        String.valueOf(sent.get("sales_rep")), String.valueOf(sent.get("referrer_notes"))));
        assertEquals("Thank You Sam! \ud83d\ude03", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The stored position 1 is the list row clicked in the picker, header included.
        assertEquals(1, DealershipApplication.getInt("ref_sales_rep_position"));
        // Confirming the dialog finishes the referral activity.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(referral.isFinishing());
    }

    /** The checks in order: name, phone digits, e-mail present, e-mail form, phone length; an empty phone passes. */
    @Test
    public void referralChecksInOrder() throws Exception {
        // No contacts provider or permission is set up here, because every field is typed
        // directly.
        ReferralActivity referral = Robolectric.buildActivity(ReferralActivity.class).setup().get();
        // Each round fixes the field that failed before and breaks the next check. Round 0 has an
        // empty name; round 1 has a dashed phone that is not all digits; round 2 has no e-mail;
        // round 3 has an e-mail without a domain; round 4 has a four-digit phone with a valid
        // e-mail, so length is checked after the e-mail. The fourth column is never typed.
        String[][] form = {{"", "905-555", "", ""}, {"Alex", "905-555", "", ""}, {"Alex", "9055550123", "", ""},
                {"Alex", "9055550123", "alex@", ""}, {"Alex", "1234", "alex@friend.example", ""}};
        // The third expected message is two resources joined by a space.
        String[] messages = {app.getString(R.string.enter_valid_username), app.getString(R.string.enter_valid_phone_no),
                app.getString(R.string.please_check) + " " + app.getString(R.string.email), app.getString(R.string.invalid),
                app.getString(R.string.min_phone_no)};
        for (int i = 0; i < form.length; i++) {
            type(referral, R.id.refereral_name, form[i][0]);
            type(referral, R.id.refereral_phoneno, form[i][1]);
            type(referral, R.id.refereral_email, form[i][2]);
            click(referral, R.id.btn_submit_refferal);
            assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
        }
        // An empty phone skips both the digit check and the length check, so this submit goes
        // through and sends referrer_phone as an empty string.
        type(referral, R.id.refereral_phoneno, "");
        click(referral, R.id.btn_submit_refferal);
        await(() -> !DealerServiceStub.received("SubmitReferral").isEmpty());
        assertEquals("", DealerServiceStub.received("SubmitReferral").get(0).get("referrer_phone"));
    }
}
