/*
 * Drives the service centre activity and the two reminder activities under Robolectric.
 * AppTestRule supplies sign-in, vehicle storage and clicks, and DealerServiceStub records the
 * parameters each form sends. setUp seeds the dealer's service number into the basicinfo table,
 * and the tests expect that number back in call intents and in the service_no extra that reminders
 * pass to the service centre. Tests that need a profile call addUserAndVehicles before opening a
 * tab, since the assertions right after opening expect the form filled. openServiceCentre then
 * picks a tab and idles, so the tab's fragment exists before shownTab looks it up.
 */
package com.service;

import static com.AppTestRule.await;
import static com.AppTestRule.click;
import static com.AppTestRule.submit;
import static com.AppTestRule.submitForDialog;
import static com.AppTestRule.text;
import static com.AppTestRule.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.AppTestRule;
import com.dorverex.DealershipApplication;
import com.dorverex.R;
import com.home.Main;
import com.velverex.UserProfile;
import com.velverex.VehicleProfileForm;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubs.DealerServiceStub;

/** The service centre with its three tabs, and the two reminders. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTestRule.RealTabHost.class, AppTestRule.RealTabSpec.class})
public class ServiceTest {

    // AppTestRule supplies the recorded service and the helpers imported above; @Rule makes JUnit
    // apply it around every test.
    @Rule
    public final AppTestRule stub = new AppTestRule();
    // The application is used for resources, the database and permission grants.
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The dealer row is the source of the service number that the call intent and both
        // reminders' service_no extras are expected to carry.
        SQLiteDatabase db = DealershipApplication.getDatabase(app);
        ContentValues dealer = new ContentValues();
        dealer.put("mainServiceNum", "905-555-0102");
        db.insert("basicinfo", null, dealer);
        // Granted up front so the call button can start ACTION_CALL instead of requesting the
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
    }

    /** A user "Ann" (user_id 1) with two vehicles, the Malibu first. */
    private void addUserAndVehicles() {
        // The two vehicles are saved in this order, so the first saved one comes first in the
        // forms' vehicle lists.
        AppTestRule.signIn("user_id", "1", "fname", "Ann", "lname", "Lee", "phone", "905-555-0199", "email", "ann@example.com");
        AppTestRule.saveVehicle("make", "Chevrolet", "model", "Malibu", "year", "2021", "vin", "1G1ZD5ST0MF000001");
        AppTestRule.saveVehicle("make", "Cadillac", "model", "XT5", "year", "2022", "vin", "1GYKNCRS0NZ000002");
        // The first name and email are also written under the keys userf_name and emailval.
        AppTestRule.prefs().edit().putString("userf_name", "Ann").putString("emailval", "ann@example.com").commit();
    }

    // The number travels as the service_no extra, as the reminders send it. setup() runs the
    // activity through resume, so the tab host exists before a tab is chosen.
    private ServiceTabController openServiceCentre(int tab) {
        Intent intent = new Intent(app, ServiceTabController.class).putExtra("service_no", "905-555-0102");
        ServiceTabController centre = Robolectric.buildActivity(ServiceTabController.class, intent).setup().get();
        ((FragmentTabHost) centre.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
        // Switching tabs queues a fragment transaction; idling the main looper commits it so
        // shownTab finds the new fragment.
        AppTestRule.idle();
        return centre;
    }

    // realtabcontent is the container FragmentTabHost swaps tab fragments into, so the fragment
    // found there is the visible tab.
    private static Fragment shownTab(ServiceTabController centre) {
        return centre.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /** The call button, the three tabs, the booking page over https alone, and the profile and vehicle gates of the
     *  online appointment tab. */
    @Test
    public void serviceCentreCallsAndGatesTheAppointmentTab() {
        // Tab 0 holds the booking WebView.
        ServiceTabController centre = openServiceCentre(0);
        FragmentTabHost tabs = centre.findViewById(android.R.id.tabhost);
        assertEquals(3, tabs.getTabWidget().getTabCount());
        WebView page = shownTab(centre).getView().findViewById(R.id.webview);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://consumer.xtime.com/scheduling/"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
        // click returns the intent the activity started, here the dial intent built from the
        // seeded number.
        Intent call = click(centre, R.id.service_centerbutton);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:905-555-0102", call.getDataString());

        // Child 0 of the tab widget is the online appointment tab, whose clicks are gated.
        View appointmentTab = tabs.getTabWidget().getChildAt(0);
        String[] prompts = {app.getString(R.string.dont_user_profile), app.getString(R.string.dont_vehicle_profile)};
        Class<?>[] forms = {UserProfile.class, VehicleProfileForm.class};
        // Pass 0 runs with no user_id and expects the user-profile prompt. Once user_id is
        // written, pass 1 expects the vehicle-profile prompt, because no vehicle is saved yet.
        // Each positive button starts the matching form.
        for (int i = 0; i < 2; i++) {
            click(centre, appointmentTab);
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(prompts[i], shadowOf(prompt).getMessage().toString());
            Intent form = click(centre, prompt.getButton(AlertDialog.BUTTON_POSITIVE));
            assertEquals(forms[i].getName(), form.getComponent().getClassName());
            // This write is what moves pass 0 on to the vehicle gate; repeating it in pass 1
            // changes nothing.
            AppTestRule.prefs().edit().putString("user_id", "1").commit();
        }
        addUserAndVehicles();
        // Clearing the recorded dialogs means a null below proves the final click showed no
        // prompt.
        ShadowAlertDialog.reset();
        // With a user and vehicles present, the click starts no activity and opens no dialog.
        assertNull(click(centre, appointmentTab));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A request for the chosen vehicle (the first of two) reaches the dealer service stub with that vehicle's VIN. */
    @Test
    public void requestSendsTheChosenVehicle() throws Exception {
        addUserAndVehicles();
        View form = shownTab(openServiceCentre(1)).getView();
        assertEquals("Welcome back Ann!", text(form, R.id.welcome));
        Spinner vehicles = form.findViewById(R.id.vehicle);
        // Two saved vehicles give three spinner entries; position 1 is the first saved vehicle, as
        // the VIN check below confirms.
        assertEquals(3, vehicles.getCount());
        vehicles.setSelection(1);
        type(form, R.id.service, "Oil change");
        // Ticking this box reveals the location field, and the request later sends RequireShuttle
        // as 1.
        form.findViewById(R.id.service_checkBox1).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.locationlayout).getVisibility());
        type(form, R.id.location_Val, "12 Elm Street");
        // The stub is read straight after submitForDialog returns, so the request has reached it
        // by then.
        submitForDialog(form.findViewById(R.id.send));

        // received gives the parameter map of each call by method name; index 0 is the first
        // request.
        Map<String, Object> sent = DealerServiceStub.received("submitApplnInfo").get(0);
        assertEquals("1G1ZD5ST0MF000001", sent.get("vin"));
        assertEquals("Malibu", sent.get("AppointmentModel"));
        assertEquals("Oil change", sent.get("AppointmentService"));
        // String.valueOf accepts the flag whether it was sent as a number or as text.
        assertEquals("1", String.valueOf(sent.get("RequireShuttle")));
        assertEquals("12 Elm Street", sent.get("location"));
        assertEquals("Ann", sent.get("AppointmentFirstName"));
        // The thank-you dialog's title carries the user's first name.
        assertEquals("Thank You Ann!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** Ratings (default Excellent, courtesy set to Poor), comments and the vehicle go as SubmitCustomerFeedback. */
    @Test
    public void feedbackSendsRatingsAndComments() throws Exception {
        addUserAndVehicles();
        // Tab 2 is the feedback form.
        View form = shownTab(openServiceCentre(2)).getView();
        ((Spinner) form.findViewById(R.id.vehicle)).setSelection(2);
        type(form, R.id.service, "Brake inspection");
        type(form, R.id.comment, "Quick and friendly");
        // Clicking box 2 leaves box 5 unticked, so a courtesy rating is a single choice.
        form.findViewById(R.id.courtesyCheckBox2).performClick();
        assertTrue(!((CheckBox) form.findViewById(R.id.courtesyCheckBox5)).isChecked());
        submitForDialog(form.findViewById(R.id.send));

        // courtesy reads Poor from box 2, while the untouched overall rating keeps its default,
        // Excellent.
        Map<String, Object> sent = DealerServiceStub.received("SubmitCustomerFeedback").get(0);
        assertEquals("Poor", sent.get("courtesy"));
        assertEquals("Excellent", sent.get("overall"));
        assertEquals("Cadillac", sent.get("make"));
        assertEquals("Quick and friendly", sent.get("comments"));
        assertEquals("ann@example.com", sent.get("email"));
        // Besides the request, one record is kept in the stub's feedback store.
        assertEquals(1, DealerServiceStub.stored("feedback").size());
        assertEquals(app.getString(R.string.thankyou), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** The reminder shows GetAppointmentDetails; Reschedule opens the service centre; Confirm sends SubmitConfirmation. */
    @Test
    public void appointmentReminderShowsConfirmsAndReschedules() throws Exception {
        // Only user_id is set and no vehicle is saved, so the vehicle line must come from the
        // service reply.
        AppTestRule.prefs().edit().putString("user_id", "1").commit();
        // id is the alert id that Confirm later sends back as alertId.
        Intent intent = new Intent(app, AppointmentReminder.class).putExtra("type", "appointment")
                .putExtra("id", "501").putExtra("push_home", true);
        AppointmentReminder reminder = Robolectric.buildActivity(AppointmentReminder.class, intent).setup().get();
        View root = reminder.getWindow().getDecorView();
        // The details arrive asynchronously, so the test waits for the vehicle line to fill before
        // reading all three fields.
        await(() -> text(root, R.id.vehicleValueReminder).length() > 0);
        // Make, model and year are joined with a comma and a space.
        assertEquals("Chevrolet, Malibu, 2021", text(root, R.id.vehicleValueReminder));
        assertEquals("Oil change and tire rotation", text(root, R.id.descriptionValue));
        assertEquals("2024-06-03 09:00", text(root, R.id.datetimeValueReminder));

        // Reschedule passes the dealer number seeded in setUp as service_no.
        Intent reschedule = click(reminder, R.id.reschedule);
        assertEquals(ServiceTabController.class.getName(), reschedule.getComponent().getClassName());
        assertEquals("905-555-0102", reschedule.getStringExtra("service_no"));

        // Confirm reports success with a toast rather than a dialog.
        submit(reminder, R.id.confirm);
        assertEquals("501", DealerServiceStub.received("SubmitConfirmation").get(0).get("alertId"));
        assertEquals(app.getString(R.string.success_confirmation), ShadowToast.getTextOfLatestToast());
    }

    /** The service reminder shows its text; Schedule opens the service centre with the dealer's number; Home goes to Main. */
    @Test
    public void serviceReminderSchedules() {
        Intent intent = new Intent(app, ServiceReminder.class).putExtra("type", "Your 10,000 km service is due")
                .putExtra("push_home", true);
        ServiceReminder reminder = Robolectric.buildActivity(ServiceReminder.class, intent).setup().get();
        assertEquals("Your 10,000 km service is due", text(reminder.getWindow().getDecorView(), R.id.textView1));
        // The reminder's intent carries no number, so Schedule takes service_no from the seeded
        // dealer row.
        Intent schedule = click(reminder, R.id.schedual);
        assertEquals(ServiceTabController.class.getName(), schedule.getComponent().getClassName());
        assertEquals("905-555-0102", schedule.getStringExtra("service_no"));
        Intent home = click(reminder, R.id.home);
        assertEquals(Main.class.getName(), home.getComponent().getClassName());
    }
}
