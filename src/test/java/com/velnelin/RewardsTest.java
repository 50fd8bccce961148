/*
 * Exercises the rewards flow. RewardForm posts RewardPoints with DealershipID 63, stores the
 * member in SharedPreferences and opens PointView. PointView shows the stored member and fetches
 * RecentTransactions into TransactionHistory. TransactionHistory lists a JSON array passed as an
 * intent extra, and RewardDetails shows one entry. The helpers build each screen directly: card
 * seeds the preferences the way a login does, while history and transactions build the extra. Rule
 * tests cover the field checks, remember me, the lock-out after three failures, and grouping of
 * points and formatting of dates.
 */
package com.velnelin;

import static com.AppTestRule.await;
import static com.AppTestRule.text;
import static com.AppTestRule.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.AppTestRule;
import com.dorverex.R;

import org.json.JSONArray;
import org.json.JSONObject;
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

/** Rewards: login against the stand-in, the member card, history, details, then the rules. */
@RunWith(RobolectricTestRunner.class)
public class RewardsTest {

    @Rule
    public final AppTestRule stub = new AppTestRule();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One preferences instance is shared by the card helper and the assertions, so seeded and
     * stored values are read from the same place.
     */
    private final SharedPreferences prefs = AppTestRule.prefs();

    /**
     * Builds a fresh form, fills both fields and clicks submit. It returns without waiting, so
     * callers can read a validation toast at once or await the started activity.
     */
    private static RewardForm login(String username, String password) {
        RewardForm form = Robolectric.buildActivity(RewardForm.class).setup().get();
        type(form, R.id.username, username);
        type(form, R.id.password, password);
        form.findViewById(R.id.submit).performClick();
        return form;
    }

    /** The member as RewardForm stores it after a login, the card PointView shows. */
    private PointView card(String points) throws Exception {
        // The keys uid, username, password and rewardjson mirror what a login stores. Points is
        // passed as a string so that grouping is done by the card.
        prefs.edit().putString("uid", "U1001").putString("username", "pat@rewards.example").putString("password", "secret1")
                .putString("rewardjson", new JSONObject().put("FirstName", "Pat").put("LastName", "Taylor").put("Points", points)
                        .put("MemberID", "M-0001").put("MemberSince", "2019").put("UID", "U1001").toString()).commit();
        return Robolectric.buildActivity(PointView.class).setup().get();
    }

    private static TransactionHistory history(JSONArray transactions) {
        // The array travels as the "transaction_details" string extra, the same extra PointView
        // puts on the intent it starts.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransactionHistory.class)
                .putExtra("transaction_details", transactions.toString());
        return Robolectric.buildActivity(TransactionHistory.class, intent).setup().get();
    }

    /**
     * Takes date/points pairs, so i steps by 2 and descriptions read "Visit 0", "Visit 2" and so
     * on. An odd argument count makes dateAndPoints[i + 1] throw ArrayIndexOutOfBoundsException.
     */
    private static JSONArray transactions(String... dateAndPoints) throws Exception {
        JSONArray all = new JSONArray();
        for (int i = 0; i < dateAndPoints.length; i += 2) {
            all.put(new JSONObject().put("Description", "Visit " + i).put("TranDate", dateAndPoints[i])
                    .put("PointsEarned", dateAndPoints[i + 1]));
        }
        return all;
    }

    /** Row i of the history list: "date | points". */
    private static String row(TransactionHistory history, int i) {
        ListView list = history.findViewById(R.id.transactionList);
        // A null convertView makes the adapter inflate a fresh row, so the texts read are those
        // bound for position i.
        android.view.View row = list.getAdapter().getView(i, null, list);
        return text(row, R.id.transdate) + " | " + text(row, R.id.ponitsearned);
    }

    // ---- login, member card and history ----

    /** Login: the form is posted to the rewards stand-in; the member is stored and PointView opens. Without
     *  "remember me" the password is not stored: the card gets it for its history request. */
    @Test
    public void loginStoresTheMemberAndOpensTheCard() throws Exception {
        RewardForm form = login("pat@rewards.example", "secret1");
        // The login reply arrives asynchronously, so the test waits for the started activity.
        await(() -> shadowOf(form).peekNextStartedActivity() != null);
        Intent opened = shadowOf(form).getNextStartedActivity();
        assertEquals(PointView.class.getName(), opened.getComponent().getClassName());
        assertTrue(form.isFinishing());
        Map<String, Object> sent = DealerServiceStub.received("RewardPoints").get(0);
        assertEquals("63 pat@rewards.example secret1", sent.get("DealershipID") + " " + sent.get("Username") + " " + sent.get("Password"));
        // Without remember me the stored password reads null while uid and username are kept.
        assertEquals("U1001 pat@rewards.example null", prefs.getString("uid", "") + " " + prefs.getString("username", "")
                + " " + prefs.getString("password", null));
        assertEquals("Pat", new JSONObject(prefs.getString("rewardjson", "{}")).getString("FirstName"));
        // Prefs hold no password, yet the history request below carries it, so the card gets the
        // password from the login rather than from the preferences.
        Robolectric.buildActivity(PointView.class, opened).setup().get().findViewById(R.id.viewhistory).performClick();
        await(() -> !DealerServiceStub.received("RecentTransactions").isEmpty());
        assertEquals("secret1", DealerServiceStub.received("RecentTransactions").get(0).get("Password"));
    }

    /** Remember me: kept only with both fields filled, and the next form is filled in from it. */
    @Test
    public void rememberMeFillsTheNextForm() throws Exception {
        RewardForm empty = Robolectric.buildActivity(RewardForm.class).setup().get();
        // With both fields empty, ticking remember me only toasts and leaves "remember" false.
        empty.findViewById(R.id.checkSave).performClick();
        assertEquals(app.getString(R.string.enter_correct_uname_pass), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("remember", false));
        RewardForm form = Robolectric.buildActivity(RewardForm.class).setup().get();
        type(form, R.id.username, "pat@rewards.example");
        type(form, R.id.password, "secret1");
        // With both fields filled, the tick is accepted and confirmed by a toast.
        form.findViewById(R.id.checkSave).performClick();
        assertEquals(app.getString(R.string.user_name_saved), ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.submit).performClick();
        await(() -> shadowOf(form).peekNextStartedActivity() != null);
        // A new form built after the successful login is prefilled from the remembered values and
        // shows the box ticked.
        RewardForm next = Robolectric.buildActivity(RewardForm.class).setup().get();
        assertEquals("pat@rewards.example secret1", text(next, R.id.username) + " " + text(next, R.id.password));
        assertTrue(((android.widget.CheckBox) next.findViewById(R.id.checkSave)).isChecked());
    }

    /** First time user? and Enroll open pages of the rewards site. */
    @Test
    public void firstTimeUserAndEnrollOpenTheRewardsSite() {
        RewardForm form = Robolectric.buildActivity(RewardForm.class).setup().get();
        // Both buttons must start an ACTION_VIEW on an https URI for the rewards host.
        for (int button : new int[] {R.id.txtFirstTimeUser, R.id.enroll}) {
            form.findViewById(button).performClick();
            Intent open = shadowOf(form).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals("https rewards.example.com", open.getData().getScheme() + " " + open.getData().getHost());
        }
    }

    /** Member card: the stored member; history brings the stand-in's transactions to TransactionHistory; logout. */
    @Test
    public void memberCardHistoryAndLogout() throws Exception {
        PointView card = card("12500");
        // The card prefixes the member id with "MEMBER # : " and the year with "Member Since ",
        // and groups the balance with commas padded by two spaces on each side, so 12500 is shown
        // as "  12,500  ".
        assertEquals("Pat|Taylor|MEMBER # : M-0001|Member Since 2019|  12,500  |U1001", String.join("|", text(card, R.id.firstname),
                text(card, R.id.lastname), text(card, R.id.member), text(card, R.id.membersince), text(card, R.id.balance),
                text(card, R.id.uid)));
        card.findViewById(R.id.viewhistory).performClick();
        await(() -> shadowOf(card).peekNextStartedActivity() != null);
        Intent history = shadowOf(card).getNextStartedActivity();
        assertEquals(TransactionHistory.class.getName(), history.getComponent().getClassName());
        // The transactions are those in DealerServiceStub's RecentTransactions reply, handed on
        // unchanged as the extra.
        JSONArray transactions = new JSONArray(history.getStringExtra("transaction_details"));
        assertEquals("Service visit: oil change", transactions.getJSONObject(0).getString("Description"));
        // The request's UID comes from the stored uid preference.
        assertEquals("U1001", DealerServiceStub.received("RecentTransactions").get(0).get("UID"));
        // Logout removes uid, shows a toast, opens RewardForm and finishes the card.
        card.findViewById(R.id.logout).performClick();
        assertNull(prefs.getString("uid", null));
        assertEquals(app.getString(R.string.logged_out_succesfully), ShadowToast.getTextOfLatestToast());
        assertEquals(RewardForm.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());
        assertTrue(card.isFinishing());
    }

    /** History: one unparseable date keeps the list; a tap opens RewardDetails with points, date and description. */
    @Test
    public void historyKeepsEveryRowAndOpensDetails() throws Exception {
        // The second date cannot be parsed, yet both rows stay in the list.
        TransactionHistory history = history(transactions("2024-04-12T10:15:00", "125", "last spring", "600"));
        assertEquals(2, ((ListView) history.findViewById(R.id.transactionList)).getAdapter().getCount());
        // An unparseable date is shown as given, and the points are suffixed with " Points".
        assertEquals("last spring | 600 Points", row(history, 1));
        ListView list = history.findViewById(R.id.transactionList);
        // A null view is enough, because the click handler only uses the position.
        list.performItemClick(null, 0, 0);
        Intent details = shadowOf(history).getNextStartedActivity();
        assertEquals(RewardDetails.class.getName(), details.getComponent().getClassName());
        RewardDetails shown = Robolectric.buildActivity(RewardDetails.class, details).setup().get();
        // The ISO date with a "T" separator is shown as dd-MMM-yyyy; the description "Visit 0"
        // comes from index 0 of the helper.
        assertEquals("125 Points|12-Apr-2024|Visit 0", String.join("|", text(shown, R.id.ponitsearned),
                text(shown, R.id.transdate), text(shown, R.id.descriptionn)));
    }

    // ---- the rules ----

    /** Username: empty, then neither e-mail nor up to 16 digits, then no password; digits are accepted and posted. */
    @Test
    public void loginChecksTheFields() throws Exception {
        // Each round fails one check only, since the password "x" is non-empty: an empty username;
        // "pat", which is neither an e-mail nor digits; 17 digits, one over the 16-digit limit;
        // then a valid ten-digit name with an empty password.
        String[][] form = {{"", "x"}, {"pat", "x"}, {"12345678901234567", "x"}, {"9055550177", ""}};
        int[] messages = {R.string.enter_uname_pass, R.string.enter_validemail, R.string.enter_validemail, R.string.enter_password};
        for (int i = 0; i < form.length; i++) {
            login(form[i][0], form[i][1]);
            assertEquals(app.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }
        // A digits-only username passes and is posted as Username unchanged.
        RewardForm phone = login("9055550177", "secret2");
        await(() -> shadowOf(phone).peekNextStartedActivity() != null);
        assertEquals("9055550177", DealerServiceStub.received("RewardPoints").get(0).get("Username"));
    }

    /** A wrong password is told twice, the third failure shows the lock-out dialog; an empty reply is no failure. */
    @Test
    public void thirdFailedLoginShowsTheLockOut() throws Exception {
        RewardForm form = login("pat@rewards.example", "wrong");
        // One failed login gives exactly one toast, so the count tracks failures.
        await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(app.getString(R.string.enter_correct_uname_pass), ShadowToast.getTextOfLatestToast());
        // Replies fed straight in as "" and "null" must count as no failure and add no toast. Had
        // either toasted, the count would pass 2 before the second real failure.
        form.onResponse("");
        form.onResponse("null");
        form.findViewById(R.id.submit).performClick();
        await(() -> ShadowToast.shownToastCount() == 2);
        // After two failures there is still no dialog, only toasts.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        form.findViewById(R.id.submit).performClick();
        // The third failure shows the lock-out dialog instead of a toast.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog lockOut = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.login_failed), shadowOf(lockOut).getTitle().toString());
        assertEquals(app.getString(R.string.login_attempts_failed), shadowOf(lockOut).getMessage().toString());
        // Only the three clicks reached the service; the direct onResponse calls posted nothing.
        assertEquals(3, DealerServiceStub.received("RewardPoints").size());
    }

    /** Points are grouped on the card, in the history rows and in the details; dates in both server forms. */
    @Test
    public void pointsAreGroupedAndDatesFormatted() throws Exception {
        // Seven digits give two group separators, still padded by two spaces on each side.
        assertEquals("  1,234,567  ", text(card("1234567"), R.id.balance));
        // Dates in both server forms, with a space or a "T" between date and time, give the same
        // dd-MMM-yyyy output.
        TransactionHistory history = history(transactions("2024-04-12 10:15:00", "1234567", "2023-11-02T16:40:00", "600"));
        assertEquals("12-Apr-2024 | 1,234,567 Points", row(history, 0));
        assertEquals("02-Nov-2023 | 600 Points", row(history, 1));
        Intent intent = new Intent(app, RewardDetails.class).putExtra("points", "1234567").putExtra("date", "12-Apr-2024")
                .putExtra("desc", "Oil change|Tires");
        RewardDetails details = Robolectric.buildActivity(RewardDetails.class, intent).setup().get();
        assertEquals("1,234,567 Points", text(details, R.id.ponitsearned));
        assertEquals("Oil change\n\nTires", text(details, R.id.descriptionn));
    }
}
