/*
 * Robolectric tests of the payment flow. They cover PaymentActivity's list from getPaymentList and
 * its offline copy, TransactionDetailsActivity, and the card form of PaymentWebviewActivity with
 * its checks. They also cover the hand-over of the payment to the page's JavaScript, the page's
 * reply through the PaymentFunction interface, and PaymentConfirmationActivity. The card page
 * never reaches a server here: what it sends is read back as the last URL its web view loaded, and
 * its reply is simulated by calling the JavaScript interface from another thread.
 */
package com.payment;

import static com.AppTestRule.await;
import static com.AppTestRule.click;
import static com.AppTestRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.AppTestRule;
import com.dorverex.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import stubs.DealerServiceStub;

/** The payment list, the card page and the confirmation. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    @Rule
    public final AppTestRule stub = new AppTestRule();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The list request sends this user id; commit makes it visible before any activity starts.
        AppTestRule.prefs().edit().putString("user_id", "1").commit();
    }

    private ListView openPayments() {
        return Robolectric.buildActivity(PaymentActivity.class).setup().get().findViewById(R.id.paymnetlist);
    }

    /**
     * A null NetworkInfo makes the device look offline to code that asks ConnectivityManager for
     * the active network.
     */
    private void setNetwork(NetworkInfo network) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    /**
     * The extras match those that Pay now on the details screen passes, so the card page starts as
     * it would from there.
     */
    private PaymentWebviewActivity openCardPage() {
        Intent intent = new Intent(app, PaymentWebviewActivity.class).putExtra("payment_id", 1)
                .putExtra("payment_ref_number", "RO-1001").putExtra("payment_user_id", 1).putExtra("payment_amount", "$125.50");
        return Robolectric.buildActivity(PaymentWebviewActivity.class, intent).setup().get();
    }

    /** Fills the card form: holder, number, Visa, the given expiry month (1-12) and next year. */
    private static void fillCard(PaymentWebviewActivity page, String holder, String number, int month) {
        AppTestRule.type(page, R.id.cardholdername, holder);
        AppTestRule.type(page, R.id.cardholdernumber, number);
        ((Spinner) page.findViewById(R.id.cardtype)).setSelection(0);
        ((Spinner) page.findViewById(R.id.payment_expiry_month)).setSelection(month - 1);
        ((Spinner) page.findViewById(R.id.payment_expiry_year)).setSelection(1);
        // Spinner selection callbacks can be posted to the main looper, so idling lets them run
        // before the caller clicks Pay now.
        AppTestRule.idle();
    }

    private static String lastPageCall(PaymentWebviewActivity page) {
        // The web view's shadow keeps the last loadUrl, which is how the javascript: call into the
        // page is observed.
        return shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /** The user's payments from getPaymentList; a row leads to its details, and Pay now to the card page with its extras. */
    @Test
    public void paymentListLeadsToTheCardPage() throws Exception {
        ListView list = openPayments();
        // The adapter is set only once the reply has arrived, so a non-null adapter means the list
        // has loaded.
        await(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("1", DealerServiceStub.received("getPaymentList").get(0).get("userId"));
        // A click at position 0 with no view is enough for the item listener to start the details
        // screen for the first payment.
        list.performItemClick(null, 0, 0);
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(TransactionDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(1, details.getIntExtra("payment_id", 0));

        TransactionDetailsActivity detail = Robolectric.buildActivity(TransactionDetailsActivity.class, details).setup().get();
        assertEquals("RO-1001", text(detail, R.id.payment_ref_number));
        assertEquals("Oil change and tire rotation", text(detail, R.id.payment_description));
        // click returns the intent Pay now started; openCardPage supplies these same extras.
        Intent pay = click(detail, R.id.pay);
        assertEquals(PaymentWebviewActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(1, pay.getExtras().getInt("payment_id"));
        assertEquals("RO-1001", pay.getStringExtra("payment_ref_number"));
        assertEquals(1, pay.getExtras().getInt("payment_user_id"));
        assertEquals("$125.50", pay.getStringExtra("payment_amount"));
    }

    /** Offline, the list last received is shown again; with none kept, the empty view. */
    @Test
    public void offlineShowsTheKeptList() throws Exception {
        // The current network is saved so it can be restored after the first case, offline with
        // nothing kept, has been checked.
        NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        setNetwork(null);
        PaymentActivity none = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        assertEquals(View.VISIBLE, none.findViewById(R.id.empty).getVisibility());
        setNetwork(network);
        // This single online load both fills the kept copy and makes the only getPaymentList call,
        // which is counted at the end.
        ListView online = openPayments();
        await(() -> online.getAdapter() != null);

        setNetwork(null);
        // Offline again, the list is present at once without waiting and the request count stays
        // at one, so the rows came from the kept copy.
        ListView offline = openPayments();
        assertEquals(2, offline.getAdapter().getCount());
        assertEquals("RO-0987", ((Transaction) offline.getAdapter().getItem(1)).getRefNumber());
        assertEquals(1, DealerServiceStub.received("getPaymentList").size());
    }

    /** A valid card goes to the page's JavaScript with a two-digit expiry month; saved details, without the card
     *  number, come back. */
    @Test
    public void payNowHandsThePaymentToThePage() throws Exception {
        PaymentWebviewActivity page = openCardPage();
        assertEquals("$125.50", text(page, R.id.cardamount));
        fillCard(page, "Ann Lee", "4111111111111111", 10);
        ((CheckBox) page.findViewById(R.id.payment_privacy)).setChecked(true);
        ((CheckBox) page.findViewById(R.id.save_details)).setChecked(true);
        click(page, R.id.paynow);

        String call = lastPageCall(page);
        assertTrue(call, call.startsWith("javascript:callFromActivity('"));
        // The payment is passed as a JSON literal inside single quotes; cutting between the first
        // and last quote yields the object, as long as no field contains a quote.
        JSONObject payment = new JSONObject(call.substring(call.indexOf('\'') + 1, call.lastIndexOf('\'')));
        assertEquals("10", payment.getString("cardEM"));
        // The year goes out as two digits: next year modulo 2000, which keeps the last two digits
        // for any year from 2000 to 2099.
        assertEquals((Calendar.getInstance().get(Calendar.YEAR) + 1) % 2000, payment.getInt("cardEY"));
        // The amount is sent without the currency sign that the page shows.
        assertEquals("125.50", payment.getString("amount"));
        assertEquals(1, payment.getInt("pId"));
        assertEquals(1, payment.getInt("uId"));
        assertEquals("RO-1001", payment.getString("rn"));
        assertEquals("Ann Lee", payment.getString("cardName"));

        // The card number must be absent from the saved values even though Save details was
        // checked.
        assertFalse(app.getSharedPreferences("card_details", Context.MODE_PRIVATE).getAll().containsValue("4111111111111111"));
        PaymentWebviewActivity again = openCardPage();
        assertEquals("Ann Lee", ((EditText) again.findViewById(R.id.cardholdername)).getText().toString());
        assertEquals("", text(again, R.id.cardholdernumber));
        // Position 9 on the zero-based month spinner is month 10, the month filled in earlier.
        assertEquals(9, ((Spinner) again.findViewById(R.id.payment_expiry_month)).getSelectedItemPosition());
        assertTrue(((CheckBox) again.findViewById(R.id.save_details)).isChecked());
    }

    /** Card checks: holder name, card number, privacy box (each stops the payment), and an expiry month already past. */
    @Test
    public void cardChecksStopThePayment() throws Exception {
        PaymentWebviewActivity page = openCardPage();
        // Each case gives the holder, the number, the privacy box state and the expected toast;
        // each breaks only one check and keeps the other fields valid.
        String[][] cases = {
            {"", "4111111111111111", "true", app.getString(R.string.validate_card_name)},
            {"Ann@Lee", "4111111111111111", "true", app.getString(R.string.validate_card_name)},
            {"Ann Lee", "4111111111111112", "true", app.getString(R.string.validate_card_number)},
            {"Ann Lee", "41111", "true", app.getString(R.string.validate_card_number)},
            {"Ann Lee", "4111111111111111", "false", app.getString(R.string.validate_terms_privacy)},
        };
        for (String[] c : cases) {
            // Month 3 with next year's entry is used, so expiry never fails inside this loop.
            fillCard(page, c[0], c[1], 3);
            ((CheckBox) page.findViewById(R.id.payment_privacy)).setChecked(Boolean.parseBoolean(c[2]));
            click(page, R.id.paynow);
            // Holder and number form the failure message, so a failing case names itself.
            assertEquals(c[0] + " " + c[1], c[3], ShadowToast.getTextOfLatestToast());
        }
        // None of the rejected cases reached the page's JavaScript.
        assertFalse(lastPageCall(page).startsWith("javascript:"));

        // PaymentValidator takes its reference day as an argument, so expiry is tested against a
        // fixed day in month 6: month 5 of the same year is past, while month 6 still counts as
        // valid.
        Calendar june2024 = Calendar.getInstance();
        june2024.set(2024, Calendar.JUNE, 15);
        assertFalse(new PaymentValidator("Ann Lee", "4111111111111111", 5, 2024, "Visa", june2024).isExpiryValid());
        assertTrue(new PaymentValidator("Ann Lee", "4111111111111111", 6, 2024, "Visa", june2024).isValid());
    }

    /** The page's reply, from the page's thread: a failure shows its message; a success opens the confirmation for
     *  request 100. Each closes the loading dialog. */
    @Test
    public void pageReplyLeadsToTheConfirmation() throws Exception {
        PaymentWebviewActivity page = openCardPage();
        fillCard(page, "Ann Lee", "4111111111111111", 10);
        ((CheckBox) page.findViewById(R.id.payment_privacy)).setChecked(true);
        // The interface object is read from the shadow, where the page registered it under
        // PaymentFunction, so the test can call it the way the page's script would.
        PaymentWebviewActivity.PaymentJsInterface reply = (PaymentWebviewActivity.PaymentJsInterface)
                shadowOf((WebView) page.findViewById(R.id.webView)).getJavascriptInterface("PaymentFunction");
        click(page, R.id.paynow);
        // Pay now shows the loading dialog, and each reply below must close it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The page calls back on its own thread, not the main thread; fromPage reproduces that.
        fromPage(() -> reply.paymentResult(false, "Card declined"));
        assertEquals("Card declined", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        click(page, R.id.paynow);
        fromPage(() -> reply.paymentResult(true, "PC-20240612-01"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The confirmation is started for a result; the request code it carries is checked below.
        ShadowActivity.IntentForResult confirmation = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(PaymentConfirmationActivity.class.getName(), confirmation.intent.getComponent().getClassName());
        assertEquals("PC-20240612-01", confirmation.intent.getStringExtra("payment_confirmation"));
        assertEquals(100, confirmation.requestCode);
    }

    /**
     * Runs the call on a new thread, waits for it to finish, then idles the main looper so that
     * anything the reply posted to the UI thread has run before the assertions.
     */
    private static void fromPage(Runnable call) throws InterruptedException {
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
        AppTestRule.idle();
    }

    /** The confirmation number; Back to payments returns result 1 and closes. */
    @Test
    public void confirmationReturnsToTheHistory() {
        Intent intent = new Intent(app, PaymentConfirmationActivity.class).putExtra("payment_confirmation", "PC-20240612-01");
        PaymentConfirmationActivity confirmation = Robolectric.buildActivity(PaymentConfirmationActivity.class, intent).setup().get();
        assertEquals("PC-20240612-01", text(confirmation, R.id.payment_confirmation_no));
        click(confirmation, R.id.return_history);
        assertEquals(1, shadowOf(confirmation).getResultCode());
        assertTrue(confirmation.isFinishing());
    }
}
