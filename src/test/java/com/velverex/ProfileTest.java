/*
 * Drives the profile-related screens under Robolectric and checks two things after each action:
 * what reaches DealerServiceStub, and what lands in the local database and shared preferences.
 * saveProfile is the shared entry point. It seeds a push token, fills the account form and submits
 * it, so tests that need a signed-in user call it first and then read the user_id it leaves in
 * prefs. The Settings tests build a new Settings activity after changing prefs or the database, so
 * each build sees the new state. Every test starts from the state ProfileTestBase prepares.
 */
package com.velverex;

import static com.AppTestRule.answer;
import static com.AppTestRule.await;
import static com.AppTestRule.click;
import static com.AppTestRule.last;
import static com.AppTestRule.saveVehicle;
import static com.AppTestRule.submit;
import static com.AppTestRule.text;
import static com.AppTestRule.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.database.DatabaseHelper;
import com.dorverex.R;
import com.valdanor.SelectSalesRepresentative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import stubs.DealerServiceStub;

/** Account info, the referral rep picker and Settings (gates, privacy link, push switch). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends ProfileTestBase {

	/** Fills and saves the account form, with the device's push token stored; returns the screen. */
	private UserProfile saveProfile(String first, String last) throws InterruptedException {
		// The token is written before the activity is built so the saved request can carry it.
		// commit writes synchronously, so the value is already there when UserProfile reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("pushtokenpref", Context.MODE_PRIVATE).edit()
				.putString("notification_token", "tok-123").commit();
		// setup() takes the activity through create, start and resume, so the form's views exist
		// before anything is typed.
		UserProfile screen = Robolectric.buildActivity(UserProfile.class).setup().get();
		type(screen, R.id.firstname, first);
		type(screen, R.id.lastname, last);
		// The ten digits end up as the dashed 555-555-1234 that createThenEditProfile asserts,
		// both in the request and in the local row.
		for (char digit : "5555551234".toCharArray()) // typed key by key: the field adds the dashes
			((EditText) screen.findViewById(R.id.phone)).getText().append(digit);
		// The mixed-case email and the lower-case postal code let the test see the form normalise
		// them. The request carries the email lower-cased and the postal code upper-cased.
		type(screen, R.id.email, "Jane@Example.com");
		type(screen, R.id.address, "12 Main St");
		type(screen, R.id.postalcode, "a1b 2c3");
		submit(screen, R.id.submit);
		return screen;
	}

	@Test
	public void createThenEditProfile() throws InterruptedException {
		saveProfile("Jane", "Driver");
		// last gives the recorded request for createOrUpdateProfile as a map of field names to
		// values.
		Map<String, Object> sent = last("createOrUpdateProfile");
		assertEquals("Jane", sent.get("firstName"));
		assertEquals("jane@example.com", sent.get("email"));
		assertEquals("A1B 2C3", sent.get("postalCode"));
		assertEquals("555-555-1234", sent.get("phoneNumber"));
		assertEquals("tok-123", sent.get("token"));
		// The save leaves the user's id in prefs. Both DealerServiceStub's users and the local
		// profile row are then looked up by that same id.
		String userId = prefs.getString("user_id", null);
		assertTrue(DealerServiceStub.stored("users").containsKey(userId));
		assertEquals("555-555-1234", value(helper.getUserProfile(db, userId), "phone"));

		// Saving again with user_id already in prefs takes the edit path. The request reuses the
		// stored userId, and the new last name replaces the old one on both sides.
		UserProfile edit = saveProfile("Jane", "Rider");
		assertEquals(2, shadowOf(edit).getResultCode());
		assertEquals(userId, last("createOrUpdateProfile").get("userId"));
		assertEquals("Rider", DealerServiceStub.stored("users").get(userId).get("lastName"));
		assertEquals("Rider", value(helper.getUserProfile(db, userId), "lname"));
		// A count of 1 shows the edit updated the existing profile row rather than adding a second
		// row for the same id.
		assertEquals(1, helper.getUserProfile(db, userId).getCount());
	}

	@Test
	public void invalidProfileFieldsShowTheirMessageAndSendNothing() {
		UserProfile screen = Robolectric.buildActivity(UserProfile.class).setup().get();
		// Each submit fixes the field that failed before and breaks the next one, so the toast
		// shows which check ran. The order is first name, then phone, then email.
		type(screen, R.id.firstname, "J@ne");
		type(screen, R.id.lastname, "Driver");
		// Here the phone is typed as a whole, already-dashed string, unlike the key-by-key entry
		// in saveProfile.
		type(screen, R.id.phone, "555-555-1234");
		type(screen, R.id.email, "jane@example.com");
		screen.findViewById(R.id.submit).performClick();
		assertEquals("Please check first name", ShadowToast.getTextOfLatestToast());
		type(screen, R.id.firstname, "Jane");
		// "555-12" is too short to pass the phone check, even though the first name is now valid.
		type(screen, R.id.phone, "555-12");
		screen.findViewById(R.id.submit).performClick();
		assertEquals("Please check phone number", ShadowToast.getTextOfLatestToast());
		type(screen, R.id.phone, "555-555-1234");
		type(screen, R.id.email, "jane@");
		screen.findViewById(R.id.submit).performClick();
		// The email message comes from a string resource rather than a literal, so the test reads
		// it through the activity.
		assertEquals(screen.getString(R.string.invalid), ShadowToast.getTextOfLatestToast());
		// After three rejected submits, no request reached DealerServiceStub and the form stayed
		// open.
		assertTrue(DealerServiceStub.received("createOrUpdateProfile").isEmpty());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void pickedSalesRepFillsTheReferralField() {
		// One staff row in each of two departments, so the picker must show both groups.
		DatabaseHelper.insertStaff("11", "sales", "Ann Seller", "Manager", "ann@x", "555", "");
		DatabaseHelper.insertStaff("12", "service", "Bob Wrench", "Advisor", "bob@x", "556", "");
		UserProfile profile = Robolectric.buildActivity(UserProfile.class).setup().get();
		// Tapping the referral field starts SelectSalesRepresentative instead of editing text. The
		// test captures that intent and builds the picker from it.
		profile.findViewById(R.id.referral_rep_name).performClick();
		Intent pick = shadowOf(profile).getNextStartedActivity();
		assertEquals(SelectSalesRepresentative.class.getName(), pick.getComponent().getClassName());

		SelectSalesRepresentative reps = Robolectric.buildActivity(SelectSalesRepresentative.class, pick).setup().get();
		ListView list = reps.findViewById(R.id.select_rep_list);
		assertEquals(4, list.getAdapter().getCount()); // Sales, Ann, Service, Bob
		// Position 3 is the last row. Clicking the row view itself runs the adapter's own click
		// handling, not a ListView item click.
		list.getAdapter().getView(3, null, list).performClick();
		assertEquals(99, shadowOf(reps).getResultCode());
		// Robolectric does not deliver activity results on its own. The test hands the picker's
		// result intent back to the profile screen, with the same intent it started and the code
		// the picker set.
		shadowOf(profile).receiveResult(pick, 99, shadowOf(reps).getResultIntent());
		assertEquals("Bob Wrench", text(profile, R.id.referralText));
	}

	@Test
	public void settingsRowsAreGatedOnAStoredProfile() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		// With no user_id in prefs, each gated row starts nothing, so click returns null, and a
		// dialog appears instead. Answering it positively sends the user to UserProfile to create
		// an account.
		for (int row : new int[] { R.id.vehicle_profile, R.id.driver_info, R.id.insurance_info }) {
			assertNull(click(settings, row));
			answer(AlertDialog.BUTTON_POSITIVE);
			Intent create = shadowOf(settings).getNextStartedActivity();
			assertEquals(UserProfile.class.getName(), create.getComponent().getClassName());
		}
		// The account row itself is not gated and opens UserProfile straight away.
		assertEquals(UserProfile.class.getName(), click(settings, R.id.user_profile).getComponent().getClassName());

		// A stored user_id is all the gate checks. Settings is built again so the new activity
		// reads the changed prefs.
		prefs.edit().putString("user_id", "7").commit();
		settings = Robolectric.buildActivity(Settings.class).setup().get();
		assertEquals(DriverInfo.class.getName(), click(settings, R.id.driver_info).getComponent().getClassName());
		assertEquals(InsuranceInfo.class.getName(), click(settings, R.id.insurance_info).getComponent().getClassName());
		Intent form = click(settings, R.id.vehicle_profile);
		assertEquals(VehicleProfileForm.class.getName(), form.getComponent().getClassName());
		// With no vehicle saved yet, the vehicle row opens the form directly and marks it with the
		// direct extra.
		assertTrue(form.getBooleanExtra("direct", false));
		saveVehicle("make", "Honda");
		// Once a vehicle exists, the same Settings instance opens the vehicle list instead, so the
		// choice is made on each click rather than at setup.
		assertEquals(VehicleProfile.class.getName(), click(settings, R.id.vehicle_profile).getComponent().getClassName());
	}

	@Test
	public void privacyRowOpensTheDealersLink() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		// With no basic info stored, the privacy row is hidden.
		assertEquals(android.view.View.GONE, settings.findViewById(R.id.policy).getVisibility());
		// insertBasicInfo takes 23 string fields. All are empty except index 4, which the privacy
		// row then uses as the link it opens.
		String[] basic = new String[23];
		java.util.Arrays.fill(basic, "");
		basic[4] = "https://dealer.example/privacy";
		DatabaseHelper.insertBasicInfo(basic);
		settings = Robolectric.buildActivity(Settings.class).setup().get();
		assertEquals(android.view.View.VISIBLE, settings.findViewById(R.id.policy).getVisibility());
		Intent open = click(settings, R.id.policy);
		assertEquals("https://dealer.example/privacy", open.getDataString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the loading dialog closes
	}

	@Test
	public void pushSwitchSendsTheDeviceTokenAndStoresTheChoice() throws InterruptedException {
		// saveProfile supplies both the user id and the push token that the switch sends.
		saveProfile("Jane", "Driver");
		String userId = prefs.getString("user_id", null);
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		CheckBox push = settings.findViewById(R.id.pushNotiCheck);
		// The box starts unchecked because push_noti has not been stored yet.
		assertFalse(push.isChecked());

		push.performClick();
		// The request and the preference write are not finished when performClick returns, so
		// await polls until prefs record 1. The default 0 keeps the wait going while the key is
		// missing.
		await(() -> prefs.getInt("push_noti", 0) == 1);
		Map<String, Object> sent = last("ChangePersonalProfile");
		assertEquals("tok-123", sent.get("token"));
		assertEquals(true, sent.get("pushNotifFlag"));
		assertEquals(userId, sent.get("userId"));

		push.performClick();
		// The default 1 keeps the wait from passing on a missing key. It ends only once 0 has
		// actually been written.
		await(() -> prefs.getInt("push_noti", 1) == 0);
		assertEquals(false, last("ChangePersonalProfile").get("pushNotifFlag"));
	}
}
