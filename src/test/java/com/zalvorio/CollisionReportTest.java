/*
 * Walks the collision report through real Robolectric activities and fragments: the report list,
 * the four-tab CollisionTabView (accident, other driver, police, additional info) and the map
 * screen, then checks each tab's input rules. setUp gives every test a signed-in user, one stored
 * vehicle, a centre phone and email, and reset statics for edit flags, phone checks and photo
 * paths, so no test inherits another's state. storedReport creates a report through WebServiceTask
 * so DealerServiceStub assigns its CollisionID, writes the matching local row and selects it
 * through prefs. openTab builds CollisionTabView for that id and switches tab; tab and row read
 * back the fragment views and the database row. Tabs run under AppTestRule's TabHost shadows.
 */
package com.zalvorio;

import static com.AppTestRule.answer;
import static com.AppTestRule.await;
import static com.AppTestRule.idle;
import static com.AppTestRule.text;
import static com.AppTestRule.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import org.robolectric.RuntimeEnvironment;

import com.AppTestRule;
import com.database.DatabaseHelper;
import com.dorverex.DealershipApplication;
import com.dorverex.R;
import com.home.Main;
import com.support.WebServiceTask;
import com.tools.MapScreen;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import stubs.DealerServiceStub;

/**
 * The collision report screen by screen, against the stand-in of stubs/; then its rules:
 * the three-report cap, required input per tab, no future date, photo slots.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTestRule.RealTabHost.class, AppTestRule.RealTabSpec.class})
public class CollisionReportTest {

	@Rule
	public final AppTestRule stub = new AppTestRule();
	// The user id put in prefs for every test. serverUserIdKeptWhenNoneWasStored relies on the
	// server's replies carrying it back.
	static final String USER = "u7";
	Application app;
	SQLiteDatabase db;
	DatabaseHelper helper;
	SharedPreferences prefs;
	// The tab host built by the latest openTab call. tab and tabHost always read from it, so views
	// fetched from an earlier build go stale.
	CollisionTabView tabs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		db = DealershipApplication.getDatabase(app);
		helper = DealershipApplication.getDbHelper(app);
		prefs = AppTestRule.prefs();
		// emailval is the address the save-and-email intent is sent to in
		// additionalInfoSavedAndReportEmailed.
		prefs.edit().putString("user_id", USER).putString("emailval", "me@example.com").commit();
		// One stored vehicle, so the accident tab's vehicle spinner has a real entry at position
		// 1, shown as make - model.
		AppTestRule.saveVehicle("make", "Ford", "model", "Focus");
		// The centre's phone and email. The call button dials this phone, and "send collision
		// report" mails this address.
		DatabaseHelper.insertAdditionalInfo("1", "5550100", "centre@dealer.example", "", "");
		// The chained assignment clears all four edit flags, so a tab change or Back asks to save
		// only after the test types something.
		AccidentInfo.hasChanges = OtherDriverInfoFragment.hasEdits = PoliceInfo.dataChanged = AdditionalInfo.hasChanges = false;
		// The phone-validity flags start true, so a tab whose phone was never touched is not
		// refused.
		OtherDriverInfoFragment.phoneValid = PoliceInfo.phoneLengthOk = AdditionalInfo.witness1ContactValid = AdditionalInfo.witness2ContactValid = true;
		// What the app keeps in statics between screens starts empty, as CollisionInfo leaves it for a report.
		DealershipApplication.setCollisionImage1("");
		DealershipApplication.setCollisionImage2("");
		DealershipApplication.setCollisionImage3("");
		DealershipApplication.setCollisionImage4("");
		DealershipApplication.setCollisionImage5("");
		// The vehicle statics are cleared too. The other-driver tab puts its second and third
		// photo paths in the model and year statics, as otherDriverPhotosKeepTheirOwnSlots checks.
		DealershipApplication.setVehicleMake("");
		DealershipApplication.setVehicleModel("");
		DealershipApplication.setVehicleYear("");
		// Storage, camera and location are granted, so photo and map actions proceed without
		// permission prompts.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
				Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/** The next activity the screen starts, waiting for it as await does. */
	static Intent nextStarted(Activity activity) throws InterruptedException {
		// The one-element array lets the lambda keep the intent it polled, since a lambda can only
		// capture effectively final locals.
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the condition must keep it
		// rather than call again afterwards.
		await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** A report the stand-in knows (made with the request AccidentInfo sends) and its local row, opened as CollisionInfo does. */
	int storedReport() throws Exception {
		// The request has no CollisionID, so DealerServiceStub treats it as a new report and
		// answers with a new id.
		String json = "{\"webservice\":\"submitCollisionInfo\",\"userId\":\"" + USER + "\",\"CollisionNo\":\"1\","
				+ "\"CollisionDateTime\":\"2024/05/03 09:05:20\",\"CollisionAddress\":\"12 Main St\"}";
		String[] reply = new String[1];
		// Uses the app's own WebServiceTask so the request reaches DealerServiceStub the way a
		// screen's would. The callback stores the raw reply string.
		new WebServiceTask(app, r -> reply[0] = r).execute(json);
		await(() -> reply[0] != null);
		// CollisionID arrives as a string in the reply JSON. parseInt throws if it is not a whole
		// number.
		int id = Integer.parseInt(new org.json.JSONObject(reply[0]).getString("CollisionID"));
		// The local row's Id must equal the server's id, because the tabs find the row through the
		// id put in prefs below.
		Bundle row = new Bundle();
		row.putInt("Id", id);
		row.putString("collision_address", "12 Main St");
		row.putString("collision_vehicle", "Ford - Focus");
		row.putString("collision_weather", "Rain");
		row.putString("collision_date_time", "2024/05/03 09:05:20");
		// The five accident photo columns start as empty strings, not null.
		for (int i = 1; i <= 5; i++)
			row.putString("collision_image" + i, "");
		helper.insertCollision(db, row);
		// collision_id in prefs is what CollisionTabView opens. It must be set after the row
		// exists.
		prefs.edit().putInt("collision_id", id).commit();
		return id;
	}

	/** Opens the tabs of the report prefs' collision_id names, on one tab; returns that tab's view. */
	View openTab(int index, String tag) {
		tabs = Robolectric.buildActivity(CollisionTabView.class).setup().get();
		// idle runs the pending fragment work, so every tab's fragment is attached before the tab
		// switch.
		idle();
		tabHost().setCurrentTab(index);
		return tab(tag);
	}

	/** Opens a new report on its accident tab. */
	View newReport() {
		// A collision_id of -1 marks a new report, the same value the report list sets for its
		// last row.
		prefs.edit().putInt("collision_id", -1).commit();
		return openTab(0, "accident_info");
	}

	View tab(String tag) {
		// idle first, so the tag lookup sees fragment changes from the latest tab switch and
		// returns the current view.
		idle();
		return tabs.getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	TabHost tabHost() {
		return tabs.findViewById(android.R.id.tabhost);
	}

	/** The first request of a tab's method, checked to be for the report. */
	static Map<String, Object> sentFor(String method, int id) {
		// Only the first request for the method is checked. Tests that save twice read later
		// requests directly.
		Map<String, Object> sent = DealerServiceStub.received(method).get(0);
		// Both sides go through String.valueOf, so the check holds whether the recorded id is a
		// number or a string.
		assertEquals(String.valueOf(id), String.valueOf(sent.get("CollisionID")));
		return sent;
	}

	Cursor row(int id) {
		Cursor cursor = helper.getCollision(db, id);
		// Fails here if no local row has that id.
		assertTrue(cursor.moveToFirst());
		return cursor;
	}

	static String column(Cursor cursor, String name) {
		return cursor.getString(cursor.getColumnIndex(name));
	}

	/** The camera app as the host: writes a picture to EXTRA_OUTPUT and answers OK. */
	static String answerCamera(Activity host) throws Exception {
		Intent camera = shadowOf(host).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The path is taken from the Uri before the write, so the returned path can be compared
		// with what the app stores for the slot.
		File file = new File(output.getPath());
		try (OutputStream out = host.getContentResolver().openOutputStream(output)) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(host).receiveResult(camera, Activity.RESULT_OK, null);
		// idle lets the fragment handle the camera result and fill the slot before the caller
		// checks it.
		idle();
		return file.getAbsolutePath();
	}

	/** Taps a photo slot and takes a picture through the "Add Photo!" dialog. */
	static String takePhoto(Activity host, View slot) throws Exception {
		slot.performClick();
		idle();
		// Item 0 of the "Add Photo!" dialog starts the capture intent that answerCamera then
		// expects.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		return answerCamera(host);
	}

	@Test
	public void reportsListedOpenedNewAndDeleted() throws Exception {
		int id = storedReport();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.tools).performClick();
		Intent toList = shadowOf(main).getNextStartedActivity();
		assertEquals(CollisionInfo.class.getName(), toList.getComponent().getClassName());
		CollisionInfo list = Robolectric.buildActivity(CollisionInfo.class, toList).setup().get();
		ListView reports = list.findViewById(R.id.vehicleList);
		// Two rows: the one stored report plus the row for starting a new one.
		assertEquals(2, reports.getAdapter().getCount());

		// performItemClick with a null view calls the list's click listener directly. Row 0 opens
		// the stored report and puts its id in prefs.
		reports.performItemClick(null, 0, 0);
		assertEquals(CollisionTabView.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertEquals(id, prefs.getInt("collision_id", 0));
		// Clicking the last row starts a new report, marked by -1 in prefs.
		reports.performItemClick(null, 1, 1);
		assertEquals(-1, prefs.getInt("collision_id", 0));

		// The delete button sits inside the row view the adapter builds, and it asks for
		// confirmation first.
		reports.getAdapter().getView(0, null, reports).findViewById(R.id.delete_report).performClick();
		idle();
		answer(AlertDialog.BUTTON_POSITIVE);
		// The list updates only after the delete reply, leaving just the new-report row.
		await(() -> reports.getAdapter().getCount() == 1);
		Map<String, Object> sent = DealerServiceStub.received("DeleteCollisionReport").get(0);
		// The delete sends the id under collisionId, a different key from the tabs' CollisionID,
		// along with the user id.
		assertEquals(String.valueOf(id), String.valueOf(sent.get("collisionId")));
		assertEquals(USER, sent.get("userId"));
		// Both the local row and DealerServiceStub's record are gone.
		assertEquals(0, helper.getAllCollisions(db).getCount());
		assertTrue(DealerServiceStub.stored("collisions").isEmpty());
	}

	@Test
	public void accidentSavedWithPhotoAndRekeyedByTheServerId() throws Exception {
		View accident = newReport();
		Spinner vehicles = accident.findViewById(R.id.vehicle);
		// The spinner gets a touch before the selection, as it would when a user picks from it.
		vehicles.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		vehicles.setSelection(1);
		((Spinner) accident.findViewById(R.id.spinner)).setSelection(2);
		// The second spinner at position 2 is the weather, sent as Rain in the request checked
		// below.
		type(accident, R.id.colli_addr_txt, "12 Main St");
		type(accident, R.id.colli_description, "Rear-ended at the lights");
		// takePhoto returns the path that the first accident photo slot should store.
		String photo = takePhoto(tabs, accident.findViewById(R.id.image1));

		// Save and continue moves to tab 1 only once the reply arrives, hence the wait on the
		// current tab.
		accident.findViewById(R.id.colli_acci_SavCon).performClick();
		await(() -> tabHost().getCurrentTab() == 1);
		Map<String, Object> sent = DealerServiceStub.received("submitCollisionInfo").get(0);
		assertEquals("12 Main St", sent.get("CollisionAddress"));
		// The request names only the make, while the local row keeps "make - model".
		assertEquals("Ford", sent.get("CollisionVehicle"));
		assertEquals("Rain", sent.get("CollisionWeather"));
		// With no CollisionID the save creates a report. The id from the reply replaces -1 in
		// prefs, and no row is left under -1.
		assertFalse(sent.containsKey("CollisionID"));
		int id = prefs.getInt("collision_id", -1);
		assertTrue(DealerServiceStub.stored("collisions").containsKey(String.valueOf(id)));
		Cursor row = row(id);
		assertEquals("Rear-ended at the lights", column(row, "collision_description"));
		assertEquals("Ford - Focus", column(row, "collision_vehicle"));
		assertEquals(photo, column(row, "collision_image1"));
		assertEquals(0, helper.getCollision(db, -1).getCount());
		assertEquals(USER, prefs.getString("user_id", null));
		assertEquals(app.getString(R.string.saved_success), ShadowToast.getTextOfLatestToast());

		// Saving the report again keeps the same id and the user signed in.
		tabHost().setCurrentTab(0);
		// The tab's view is read again after switching back, since the earlier view may have been
		// replaced.
		accident = tab("accident_info");
		type(accident, R.id.colli_addr_txt, "14 Main St");
		accident.findViewById(R.id.colli_acci_SavCon).performClick();
		// The request and the local update are awaited separately because neither is guaranteed to
		// finish first.
		await(() -> DealerServiceStub.received("submitCollisionInfo").size() == 2);
		await(() -> "14 Main St".equals(column(row(id), "collision_address")));
		// The second request carries the id from the first reply, so it updates the report rather
		// than creating another.
		assertEquals(String.valueOf(id), String.valueOf(DealerServiceStub.received("submitCollisionInfo").get(1).get("CollisionID")));
		assertEquals(USER, prefs.getString("user_id", null));
	}

	@Test
	public void otherDriverSavedOnTheSameReport() throws Exception {
		int id = storedReport();
		View other = openTab(1, "other_driver");
		type(other, R.id.colli_1_drivername, "Bob Other");
		type(other, R.id.colli_1_phno, "5550199");
		type(other, R.id.colli_1_driverLic, "D123");
		type(other, R.id.colli_1_Licplate, "ABC123");
		type(other, R.id.colli_1_insuranceComp, "Acme");
		type(other, R.id.colli_1_policy, "P9");
		other.findViewById(R.id.colli_others_saveContinue).performClick();
		// Save and continue on the other-driver tab moves to the police tab once the reply
		// arrives.
		await(() -> tabHost().getCurrentTab() == 2);
		Map<String, Object> sent = sentFor("submitOtherDriverInfo", id);
		assertEquals("Bob Other", sent.get("CollisionOtherDriverName"));
		assertEquals("5550199", sent.get("CollisionOtherDriverPhone"));
		assertEquals("Acme", sent.get("CollisionOtherDriverInsuranceCo"));
		Cursor row = row(id);
		assertEquals("D123", column(row, "collision_other_driverlic"));
		assertEquals("P9", column(row, "collision_other_driver_insurance_no_pic"));
		// The save updates the existing row: the accident address written by storedReport is still
		// there.
		assertEquals("12 Main St", column(row, "collision_address"));
	}

	@Test
	public void policeSavedOnTheSameReport() throws Exception {
		int id = storedReport();
		View police = openTab(2, "police_info");
		type(police, R.id.colli_police_offname, "Sgt Pepper");
		type(police, R.id.colli_police_phno, "5550123");
		type(police, R.id.colli_police_batch, "B77");
		type(police, R.id.colli_police_report, "R-1");
		police.findViewById(R.id.colli_police_saveContinue).performClick();
		await(() -> tabHost().getCurrentTab() == 3);
		Map<String, Object> sent = sentFor("submitPoliceInfo", id);
		assertEquals("B77", sent.get("CollisionPoliceBatch"));
		assertEquals("R-1", sent.get("CollisionPoliceReportNumber"));
		// Saving the police tab adds no second local report.
		assertEquals(1, helper.getAllCollisions(db).getCount());
		assertEquals("Sgt Pepper", column(row(id), "collision_police_name"));
	}

	@Test
	public void additionalInfoSavedAndReportEmailed() throws Exception {
		int id = storedReport();
		View more = openTab(3, "additional_nfo");
		type(more, R.id.colli_addi_witness1, "Wendy");
		type(more, R.id.colli_addi_witness1_phone, "5550111");
		type(more, R.id.colli_addr_notes, "Raining hard");
		// A second witness phone with no name is accepted.
		type(more, R.id.colli_addi_witness2_phone, "5550122");
		more.findViewById(R.id.save_and_email).performClick();
		// The mail intent starts only after the save reply, so nextStarted polls for it.
		Intent email = nextStarted(tabs);
		Map<String, Object> sent = sentFor("submitAddnlInfo", id);
		assertEquals("Wendy", sent.get("CollisionWitness1Name"));
		assertEquals("Raining hard", column(row(id), "collision_notes"));
		assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
		// The mail goes to the user's emailval from setUp, and the body lists the report's fields
		// with their labels.
		assertArrayEquals(new String[] {"me@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		String body = email.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains("Collision Address  : 12 Main St"));
		assertTrue(body, body.contains("Collision Witness 1 Name : Wendy"));

		// "Send collision report" addresses the centre's email from insertAdditionalInfo instead.
		more.findViewById(R.id.send_collision_report).performClick();
		assertArrayEquals(new String[] {"centre@dealer.example"}, nextStarted(tabs).getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void tabChangeOffersSaveOrDiscardAndCallsTheCentre() throws Exception {
		int id = storedReport();
		View police = openTab(2, "police_info");
		type(police, R.id.colli_police_offname, "Sgt Pepper");
		type(police, R.id.colli_police_phno, "5550123");
		// Unsaved police edits make the tab switch raise the police save dialog.
		tabHost().setCurrentTab(3);
		idle();
		assertEquals(app.getString(R.string.police_info_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Yes saves the tab: one submitPoliceInfo request, a success toast and the name in the
		// local row.
		answer(AlertDialog.BUTTON_POSITIVE);
		await(() -> DealerServiceStub.received("submitPoliceInfo").size() == 1);
		await(() -> app.getString(R.string.saved_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Sgt Pepper", column(row(id), "collision_police_name"));
		assertEquals(USER, prefs.getString("user_id", null));

		tabHost().setCurrentTab(2);
		type(tab("police_info"), R.id.colli_police_offname, "Someone Else");
		tabHost().setCurrentTab(3);
		idle();
		// No discards the new name. The tab shows the stored value again, and no second request is
		// sent.
		answer(AlertDialog.BUTTON_NEGATIVE);
		tabHost().setCurrentTab(2);
		assertEquals("Sgt Pepper", text(tab("police_info"), R.id.colli_police_offname));
		assertEquals(1, DealerServiceStub.received("submitPoliceInfo").size());
		assertEquals("Sgt Pepper", column(row(id), "collision_police_name"));

		// The centre button dials the phone stored by insertAdditionalInfo in setUp.
		tabs.findViewById(R.id.collision_centerbutton).performClick();
		Intent call = shadowOf(tabs).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5550100", call.getDataString());
	}

	/** Back, then Yes, on a tab without a phone: the row is kept and the user is told the phone is too short. */
	@Test
	public void saveDialogWithoutAPhoneSaysSo() throws Exception {
		int id = storedReport();
		// Each case gives the tab index, the fragment tag, a name field's id and the column where
		// the name is stored.
		String[][] cases = {{"1", "other_driver", "" + R.id.colli_1_drivername, "collision_other_drivername"},
				{"2", "police_info", "" + R.id.colli_police_offname, "collision_police_name"}};
		for (String[] c : cases) {
			View tab = openTab(Integer.parseInt(c[0]), c[1]);
			type(tab, Integer.parseInt(c[2]), "Sam " + c[0]);
			// Back with unsaved edits raises the save dialog. Yes stores the name even though the
			// empty phone is then reported as too short.
			tabs.onBackPressed();
			answer(AlertDialog.BUTTON_POSITIVE);
			assertEquals(c[1], app.getString(R.string.min_phone_no), ShadowToast.getTextOfLatestToast());
			assertEquals("Sam " + c[0], column(row(id), c[3]));
			// Clearing the toasts lets the next case read only its own toast.
			ShadowToast.reset();
		}
	}

	@Test
	public void mapPlaceGoesBackToTheAccidentTab() throws Exception {
		View accident = newReport();
		accident.findViewById(R.id.mapview).performClick();
		idle();
		// Play services are not installed on this host, so the app offers them from the Play Store.
		assertEquals(app.getString(R.string.google_play_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// The map screen opens with its loading overlay; with no point the host's Geocoder can name, Mark keeps it open.
		MapScreen map = Robolectric.buildActivity(MapScreen.class).setup().get();
		// The map screen starts with its loading overlay visible.
		assertEquals(View.VISIBLE, map.findViewById(R.id.loading).getVisibility());
		map.findViewById(R.id.marklocator).performClick();
		assertFalse(map.isFinishing());
		map.findViewById(R.id.mapback).performClick();
		// The back button finishes the map with RESULT_CANCELED, so nothing reaches the accident
		// tab.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(map).getResultCode());
		assertTrue(map.isFinishing());

		Intent picked = new Intent().putExtra("address", "1 Harbour Rd").putExtra("latitude", 40.0).putExtra("longitude", -75.0);
		// The result is handed straight to the accident fragment with request code 1, carrying the
		// address and coordinates a map pick would return.
		tabs.getSupportFragmentManager().findFragmentByTag("accident_info").onActivityResult(1, Activity.RESULT_OK, picked);
		assertEquals("1 Harbour Rd", text(accident, R.id.colli_addr_txt));
	}

	// ---- rules ----

	@Test
	public void atMostThreeReports() {
		// Each pass adds one row and builds a new list. The row after the last report is at
		// position id, and it offers a new report only while there are fewer than three.
		for (int id = 1; id <= 3; id++) {
			Bundle row = new Bundle();
			row.putInt("Id", id);
			helper.insertCollision(db, row);
			ListView reports = Robolectric.buildActivity(CollisionInfo.class).setup().get().findViewById(R.id.vehicleList);
			View last = reports.getAdapter().getView(id, null, reports);
			boolean offersNew = last.getVisibility() == View.VISIBLE
					&& last.findViewById(R.id.listImageAdd).getVisibility() == View.VISIBLE;
			// With 3 reports, row 3 is either hidden or lacks the add image.
			assertEquals("reports: " + id, id < 3, offersNew);
		}
	}

	@Test
	public void eachTabRefusesItsMissingInput() throws Exception {
		// No vehicle: the accident is not sent and no other tab opens.
		newReport().findViewById(R.id.colli_acci_SavCon).performClick();
		// With no vehicle chosen, the switch to tab 1 is refused and the accident tab stays
		// current.
		tabHost().setCurrentTab(1);
		idle();
		assertEquals(0, tabHost().getCurrentTab());
		assertEquals(app.getString(R.string.select_vehicle_toast), ShadowToast.getTextOfLatestToast());
		// The pause and idle give any request time to arrive, so the empty check can really fail.
		Thread.sleep(300);
		idle();
		assertTrue(DealerServiceStub.received("submitCollisionInfo").isEmpty());
		// The first host is finished before storedReport and openTab build another.
		tabs.finish();

		storedReport();
		// "555" is too short for a phone, so the switch to tab 2 is refused and tab 1 stays
		// current.
		type(openTab(1, "other_driver"), R.id.colli_1_phno, "555");
		tabHost().setCurrentTab(2);
		idle();
		assertEquals(1, tabHost().getCurrentTab());
		tab("other_driver").findViewById(R.id.colli_others_saveContinue).performClick();
		assertEquals(app.getString(R.string.min_phone_no), ShadowToast.getTextOfLatestToast());

		// An empty phone does not block the switch, so clearing it lets the police tab open.
		type(tab("other_driver"), R.id.colli_1_phno, "");
		tabHost().setCurrentTab(2);
		idle();
		// "12" is too short for the police phone, so save and continue shows the same message.
		type(tab("police_info"), R.id.colli_police_phno, "12");
		tab("police_info").findViewById(R.id.colli_police_saveContinue).performClick();
		assertEquals(app.getString(R.string.min_phone_no), ShadowToast.getTextOfLatestToast());

		type(tab("police_info"), R.id.colli_police_phno, "");
		tabHost().setCurrentTab(3);
		idle();
		// A witness phone of "1234" is too short. Leaving the additional tab shows a different
		// message, min_phone_no1, and keeps tab 3 current.
		type(tab("additional_nfo"), R.id.colli_addi_witness1_phone, "1234");
		tabHost().setCurrentTab(0);
		idle();
		assertEquals(3, tabHost().getCurrentTab());
		assertEquals(app.getString(R.string.min_phone_no1), ShadowToast.getTextOfLatestToast());

		Thread.sleep(300);
		idle();
		// None of the three refused tabs sent anything.
		assertTrue(DealerServiceStub.received("submitOtherDriverInfo").isEmpty());
		assertTrue(DealerServiceStub.received("submitPoliceInfo").isEmpty());
		assertTrue(DealerServiceStub.received("submitAddnlInfo").isEmpty());
	}

	@Test
	public void accidentDateCannotBeInTheFuture() {
		newReport().findViewById(R.id.calendar_button).performClick();
		idle();
		DatePickerDialog picker = (DatePickerDialog) tabs.getFragmentManager().findFragmentByTag("Datepickerdialog");
		SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd");
		// The picker's maximum date is today, compared by day only, so no future accident date can
		// be picked.
		assertEquals(day.format(new Date()), day.format(picker.getMaxDate().getTime()));
	}

	@Test
	public void otherDriverPhotosKeepTheirOwnSlots() throws Exception {
		int id = storedReport();
		View other = openTab(1, "other_driver");
		// Photos go into the second and third slots only, leaving the first empty.
		String second = takePhoto(tabs, other.findViewById(R.id.other_image2));
		Thread.sleep(1100); // the camera file is named to the second
		String third = takePhoto(tabs, other.findViewById(R.id.other_image3));
		// The other-driver tab keeps the paths of slots 2 and 3 in the vehicle model and year
		// statics.
		assertEquals(second, DealershipApplication.getVehicleModel());
		assertEquals(third, DealershipApplication.getVehicleYear());

		// The tab's view is made again when it is shown again: each photo comes back in its own slot.
		tabHost().setCurrentTab(0);
		// Switching away and back rebuilds the other-driver view. The save must then still find
		// each photo in its own slot.
		tabHost().setCurrentTab(1);
		other = tab("other_driver");
		type(other, R.id.colli_1_phno, "5550199");
		other.findViewById(R.id.colli_others_saveContinue).performClick();
		await(() -> !DealerServiceStub.received("submitOtherDriverInfo").isEmpty());
		// Slots 1 to 3 map to columns collision_image6 to 8. The untouched first slot stays null.
		assertEquals(null, column(row(id), "collision_image6"));
		assertEquals(second, column(row(id), "collision_image7"));
		assertEquals(third, column(row(id), "collision_image8"));
	}

	// Counts a slot as showing a photo only when its drawable is a BitmapDrawable holding a
	// bitmap.
	static boolean photoShown(View root, int id) {
		android.graphics.drawable.Drawable shown = ((android.widget.ImageView) root.findViewById(id)).getDrawable();
		return shown instanceof android.graphics.drawable.BitmapDrawable && ((android.graphics.drawable.BitmapDrawable) shown).getBitmap() != null;
	}

	/** Photos 2 and 3 stored without a first: they open in their own slots, and again when the tab's edits are discarded. */
	@Test
	public void otherDriverStoredPhotosReloadInTheirSlots() throws Exception {
		Bundle photos = new Bundle();
		photos.putInt("Id", storedReport());
		// Files for slots 2 and 3 only, stored in columns 7 and 8. Column 6 is never set.
		for (int i = 7; i <= 8; i++) {
			File file = new File(app.getFilesDir(), i + ".png");
			try (OutputStream out = new java.io.FileOutputStream(file)) {
				Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			photos.putString("collision_image" + i, file.getAbsolutePath());
		}
		// updateCollision writes the two paths into the row with the given Id.
		helper.updateCollision(db, photos);
		View other = openTab(1, "other_driver");
		await(() -> photoShown(other, R.id.other_image2) && photoShown(other, R.id.other_image3));

		// Back, then No: the tab is filled again from the report.
		type(other, R.id.colli_1_drivername, "Sam");
		tabs.onBackPressed();
		answer(AlertDialog.BUTTON_NEGATIVE);
		// No reloads the tab from the stored report, whose driver name was never set, so the field
		// is empty again.
		assertEquals("", text(other, R.id.colli_1_drivername));
		await(() -> photoShown(other, R.id.other_image2) && photoShown(other, R.id.other_image3));
		// The first slot has no stored photo and shows none after the reload.
		assertFalse(photoShown(other, R.id.other_image1));
	}

	/** Replace, Camera, then the camera cancelled: the slot keeps its photo. */
	@Test
	public void otherDriverReplaceCancelledKeepsThePhoto() throws Exception {
		int id = storedReport();
		View other = openTab(1, "other_driver");
		String photo = takePhoto(tabs, other.findViewById(R.id.other_image2));
		Thread.sleep(1100); // the camera file is named to the second
		// Tapping a slot that already has a photo opens a popup with a replace button.
		other.findViewById(R.id.other_image2).performClick();
		idle();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.replacebutton).performClick();
		idle();
		// Item 1 of the dialog starts the capture that is then cancelled.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		// The cancelled result carries no data, so the slot should keep its earlier photo.
		shadowOf(tabs).receiveResult(shadowOf(tabs).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		Thread.sleep(300);
		idle();
		type(other, R.id.colli_1_phno, "5550199");
		other.findViewById(R.id.colli_others_saveContinue).performClick();
		await(() -> tabHost().getCurrentTab() == 2);
		// The save stores the first photo's path, not one for the cancelled capture.
		assertEquals(photo, column(row(id), "collision_image7"));
	}

	/** The first save when no report id was ever stored: sent as a new report, its row keyed by the server's id. */
	@Test
	public void firstAccidentSaveWithNoStoredId() throws Exception {
		// No collision_id key at all here, unlike newReport, which stores -1.
		assertFalse(prefs.contains("collision_id"));
		View accident = openTab(0, "accident_info");
		Spinner vehicles = accident.findViewById(R.id.vehicle);
		vehicles.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		vehicles.setSelection(1);
		accident.findViewById(R.id.colli_acci_SavCon).performClick();
		await(() -> DealerServiceStub.received("submitCollisionInfo").size() == 1);
		// With no stored id the first save is still sent as a new report, without CollisionID.
		assertFalse(DealerServiceStub.received("submitCollisionInfo").get(0).containsKey("CollisionID"));
		await(() -> tabHost().getCurrentTab() == 1);
		// The local row is found under the id now in prefs, the one the reply gave.
		assertEquals("Ford - Focus", column(row(prefs.getInt("collision_id", -1)), "collision_vehicle"));
		assertEquals(app.getString(R.string.saved_success), ShadowToast.getTextOfLatestToast());
	}

	/** Both the other driver's and the police phone stored too short: the tabs keep the user on the first of them. */
	@Test
	public void twoShortPhonesKeepTheUserOnTheFirst() throws Exception {
		int id = storedReport();
		Bundle phones = new Bundle();
		phones.putInt("Id", id);
		phones.putString("collision_other_driverphone", "555");
		phones.putString("collision_police_phone", "1234");
		// Both short phones go straight into the row, so the tabs load them already invalid.
		helper.updateCollision(db, phones);
		openTab(2, "police_info");
		// Asked twice to show the other-driver tab, the host still ends on tab 1, the first tab
		// with a short phone.
		tabHost().setCurrentTab(1);
		idle();
		tabHost().setCurrentTab(1);
		idle();
		assertEquals(1, tabHost().getCurrentTab());
		// Once both phones are fixed, the switch to tab 3 goes through.
		type(tab("other_driver"), R.id.colli_1_phno, "5550199");
		tabHost().setCurrentTab(2);
		type(tab("police_info"), R.id.colli_police_phno, "5550123");
		tabHost().setCurrentTab(3);
		idle();
		assertEquals(3, tabHost().getCurrentTab());
	}

	/** The older other-driver screen, in a host of its own, saves without a save callback. */
	@Test
	public void olderOtherDriverScreenSaves() throws Exception {
		int id = storedReport();
		// A plain FragmentActivity hosts Other_Driver_Info with no tab host. commitNow attaches it
		// at once, so its view exists on the next line.
		androidx.fragment.app.FragmentActivity host = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new Other_Driver_Info(), "other").commitNow();
		View other = host.getSupportFragmentManager().findFragmentByTag("other").getView();
		type(other, R.id.colli_1_phno, "5550199");
		other.findViewById(R.id.colli_others_saveContinue).performClick();
		await(() -> app.getString(R.string.saved_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("5550199", sentFor("submitOtherDriverInfo", id).get("CollisionOtherDriverPhone"));
	}

	/** A user with no stored id keeps the id the server answers with, from the other driver, police and additional tabs. */
	@Test
	public void serverUserIdKeptWhenNoneWasStored() throws Exception {
		storedReport();
		// user_id is removed only after storedReport has used it. Each save's reply carries the
		// user id back, and the tab stores it again.
		prefs.edit().remove("user_id").commit();
		View other = openTab(1, "other_driver");
		type(other, R.id.colli_1_phno, "5550199");
		other.findViewById(R.id.colli_others_saveContinue).performClick();
		await(() -> tabHost().getCurrentTab() == 2);
		assertEquals(USER, prefs.getString("user_id", null));

		prefs.edit().remove("user_id").commit();
		View police = tab("police_info");
		type(police, R.id.colli_police_phno, "5550123");
		police.findViewById(R.id.colli_police_saveContinue).performClick();
		await(() -> tabHost().getCurrentTab() == 3);
		assertEquals(USER, prefs.getString("user_id", null));

		prefs.edit().remove("user_id").commit();
		// The additional tab is saved with nothing typed. The user id from its reply is still
		// stored.
		tab("additional_nfo").findViewById(R.id.save_and_email).performClick();
		nextStarted(tabs);
		assertEquals(USER, prefs.getString("user_id", null));
	}

	/** Save and email with one witness, another tab opened before the reply. */
	@Test
	public void oneWitnessSaved() throws Exception {
		int id = storedReport();
		View more = openTab(3, "additional_nfo");
		type(more, R.id.colli_addi_witness1, "Wendy");
		type(more, R.id.colli_addi_witness1_phone, "5550111");
		more.findViewById(R.id.save_and_email).performClick();
		// The tab is switched before the reply comes. The save still completes, and the host ends
		// on tab 3 again.
		tabHost().setCurrentTab(2);
		nextStarted(tabs);
		assertEquals("5550111", sentFor("submitAddnlInfo", id).get("CollisionWitness1Contact"));
		assertEquals(3, tabHost().getCurrentTab());
	}
}
