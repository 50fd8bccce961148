/*
 * Exercises vehicles from the form through the list to the quote screen. Each action is checked
 * against DealerServiceStub's recorded requests and stored vehicles, and against the local
 * vehicles table. form builds VehicleProfileForm from an intent whose extras choose the mode:
 * direct for the Settings path, vid and pos to edit an existing vehicle, none for a new one. fill
 * types the four fields every save needs, and storeVehicle puts a vehicle in place without going
 * through the form. Most tests first store a user_id in prefs, which the saves send as userId.
 */
package com.velverex;

import static com.AppTestRule.answer;
import static com.AppTestRule.await;
import static com.AppTestRule.idle;
import static com.AppTestRule.last;
import static com.AppTestRule.saveVehicle;
import static com.AppTestRule.signIn;
import static com.AppTestRule.submit;
import static com.AppTestRule.submitForDialog;
import static com.AppTestRule.text;
import static com.AppTestRule.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.dorverex.DealershipApplication;
import com.dorverex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.util.Calendar;
import java.util.Map;

import stubs.DealerServiceStub;

/** Vehicles (list, form, photo) and the vehicle quote. */
@RunWith(RobolectricTestRunner.class)
public class VehicleTest extends ProfileTestBase {

	private VehicleProfileForm form(Intent intent) {
		// setup() takes the activity to resumed, so its views and context-menu handling are ready
		// when the test acts on them.
		return Robolectric.buildActivity(VehicleProfileForm.class, intent).setup().get();
	}

	private void fill(Activity form, String make, String model, String year, String mileage) {
		type(form, R.id.make, make);
		type(form, R.id.model, model);
		type(form, R.id.year, year);
		type(form, R.id.mileage, mileage);
	}

	@Test
	public void addVehicleWithCameraPhoto() throws Exception {
		prefs.edit().putString("user_id", "5").commit();
		// With the camera permission granted up front, choosing to take a photo starts the capture
		// intent rather than asking for permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		Intent direct = new Intent(RuntimeEnvironment.getApplication(), VehicleProfileForm.class)
				.putExtra("direct", true);
		VehicleProfileForm form = form(direct);
		// Calls the context-menu handler directly with a RoboMenuItem, without opening a real
		// menu.
		form.onContextItemSelected(new RoboMenuItem(R.id.take_photo));
		Intent camera = shadowOf(form).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The form chooses the output Uri. The test writes a small 40 by 30 PNG there before
		// returning a result.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) { // the camera app writes the photo
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The result carries no data intent, so the form can only find the photo through the Uri
		// it chose.
		shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
		ImageView image = form.findViewById(R.id.image);
		// The image does not show at once after the result, so the test polls until the ImageView
		// has a drawable.
		await(() -> image.getDrawable() != null);

		fill(form, "Honda", "Civic", "2018", "12500");
		type(form, R.id.vin, "1HGCM82633A004352");
		submit(form, R.id.submit);
		Map<String, Object> sent = last("SubmitVehicleProfile");
		assertEquals("5", sent.get("userId"));
		assertEquals("Civic", sent.get("model"));
		assertEquals("2018", sent.get("year"));
		// The transmission was never typed, so Automatic in the request is the value the form
		// supplies by default.
		assertEquals("Automatic", sent.get("transmission"));
		assertEquals("1HGCM82633A004352", sent.get("VIN"));
		assertEquals(1, DealerServiceStub.stored("vehicles").size());
		assertEquals("Honda", value(helper.getVehicles(db), "make"));
		assertEquals("12500", value(helper.getVehicles(db), "mileage"));
		// The local row keeps the photo's file path, the path part of the output Uri the camera
		// wrote to.
		assertEquals(output.getPath(), value(helper.getVehicles(db), "image"));
		// The first vehicle is stored with id 1. The edit and delete tests later pass and expect
		// that id.
		assertEquals("1", value(helper.getVehicles(db), "vehicleid"));
		// After a direct save the form goes on to the vehicle list.
		assertEquals(VehicleProfile.class.getName(),
				shadowOf(form).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void editAndDeleteVehicleFromTheList() throws InterruptedException {
		prefs.edit().putString("user_id", "5").commit();
		// An empty intent opens the form for a new vehicle.
		VehicleProfileForm add = form(new Intent());
		fill(add, "Honda", "Civic", "2018", "12500");
		submit(add, R.id.submit);

		VehicleProfile list = Robolectric.buildActivity(VehicleProfile.class).setup().get();
		ListView rows = list.findViewById(R.id.vehicleList);
		assertEquals("Vehicle #1 - Civic", rows.getAdapter().getItem(0));
		// Clicking row 0 starts the form with extras that select this vehicle. The test reuses
		// that intent for both the edit form and the delete form.
		shadowOf(rows).performItemClick(0);
		Intent open = shadowOf(list).getNextStartedActivity();
		VehicleProfileForm edit = form(open);
		assertEquals("Honda", text(edit, R.id.make));
		// The mileage is typed with a thousands comma. It is sent as typed, "20,000", but stored
		// locally without the comma, as "20000".
		type(edit, R.id.mileage, "20,000");
		submit(edit, R.id.submit);
		assertEquals("20,000", last("ChangeVehicleProfile").get("mileage"));
		assertEquals("1", last("ChangeVehicleProfile").get("vehicleId"));
		assertEquals("20000", value(helper.getVehicles(db), "mileage"));

		// A new form is built from the same intent, since the edit form was already submitted.
		VehicleProfileForm delete = form(open);
		delete.findViewById(R.id.delete).performClick();
		// Delete asks for confirmation before sending anything.
		answer(AlertDialog.BUTTON_POSITIVE);
		// Waiting for the form to finish means the delete request and the local removal are done
		// before the checks run.
		await(delete::isFinishing);
		assertEquals("1", last("DeleteVehicleProfile").get("vehicleId"));
		assertTrue(DealerServiceStub.stored("vehicles").isEmpty());
		assertEquals(0, helper.getVehicles(db).getCount());
	}

	@Test
	public void failedDeleteThenSaveKeepsTheVehicle() throws InterruptedException {
		prefs.edit().putString("user_id", "5").commit();
		VehicleProfileForm add = form(new Intent());
		fill(add, "Honda", "Civic", "2018", "12500");
		submit(add, R.id.submit);
		// These are the same extras the list would pass for the first vehicle at position 0.
		Intent open = new Intent().putExtra("vid", "1").putExtra("pos", "0");

		VehicleProfileForm edit = form(open);
		// The real URL is kept so it can be put back straight after the delete is sent.
		String api = DealershipApplication.apiUrl;
		DealershipApplication.apiUrl = api + ".gone"; // the delete gets no reply
		edit.findViewById(R.id.delete).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		// The URL is restored before the save, so only the delete goes unanswered.
		DealershipApplication.apiUrl = api;
		type(edit, R.id.mileage, "20000");
		submit(edit, R.id.submit);
		assertEquals("20000", last("ChangeVehicleProfile").get("mileage"));
		// The unanswered delete leaves the local row in place and the form usable. The later save
		// still updates that one vehicle.
		assertEquals(1, helper.getVehicles(db).getCount());
	}

	@Test
	public void newFormAsksForGalleryPermissionsAndSurvivesRotation() {
		prefs.edit().putString("user_id", "5").commit();
		// A first form goes through its whole lifecycle and is destroyed before the form under
		// test is built.
		Robolectric.buildActivity(VehicleProfileForm.class).setup().pause().stop().destroy();
		ActivityController<VehicleProfileForm> form = Robolectric.buildActivity(VehicleProfileForm.class).setup();
		// This test grants no storage permission, so choosing the gallery requests
		// WRITE_EXTERNAL_STORAGE instead of opening a picker.
		form.get().onContextItemSelected(new RoboMenuItem(R.id.choose_gallery));
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(form.get()).getLastRequestedPermission().requestedPermissions[0]);
		// recreate destroys and rebuilds the activity as a rotation does, while the permission
		// request is still pending. idle then runs the main-thread work that was queued.
		form.recreate();
		idle();
		assertFalse(form.get().isFinishing());
	}

	@Test
	public void vehicleFormChecksMakeModelYearAndMileage() {
		prefs.edit().putString("user_id", "5").commit();
		VehicleProfileForm form = form(new Intent());
		// The range message is built from the current year, so the expected text stays right in
		// any year.
		String range = "Enter a Year between for E.g 1900 - " + Calendar.getInstance().get(Calendar.YEAR);
		// Each case breaks one field and keeps the others valid, and its last entry is the toast
		// expected. "201" has only three digits and "1899" is below 1900, so both get the range
		// message; an empty year gets its own.
		String[][] cases = { { "", "Civic", "2018", "1", "Please check Make" },
				{ "Honda", "", "2018", "1", "Please check Model" }, { "Honda", "Civic", "", "1", "Please check Year" },
				{ "Honda", "Civic", "201", "1", range }, { "Honda", "Civic", "1899", "1", range },
				{ "Honda", "Civic", "2018", "", "Please check Mileage" } };
		// One form is reused for all cases. fill overwrites all four fields each time, so no case
		// carries over another's input.
		for (String[] c : cases) {
			fill(form, c[0], c[1], c[2], c[3]);
			form.findViewById(R.id.submit).performClick();
			assertEquals(c[4], ShadowToast.getTextOfLatestToast());
		}
		assertTrue(DealerServiceStub.received("SubmitVehicleProfile").isEmpty());
		assertFalse(form.isFinishing());
	}

	private void storeVehicle(String model) {
		// saveVehicle takes alternating column names and values.
		saveVehicle("make", "Honda", "model", model, "year", "2018", "mileage", "12500");
	}

	@Test
	public void listOffersAnAddRowOnlyBelowThreeVehicles() {
		storeVehicle("Civic");
		storeVehicle("Accord");
		ListView rows = Robolectric.buildActivity(VehicleProfile.class).setup().get().findViewById(R.id.vehicleList);
		assertEquals(3, rows.getAdapter().getCount());
		assertEquals("Add vehicle", rows.getAdapter().getItem(2));
		// With three vehicles the add row is gone. The count stays at three because the third slot
		// now holds the third vehicle.
		storeVehicle("Fit");
		rows = Robolectric.buildActivity(VehicleProfile.class).setup().get().findViewById(R.id.vehicleList);
		assertEquals(3, rows.getAdapter().getCount());
		assertEquals("Vehicle #3 - Fit", rows.getAdapter().getItem(2));
	}

	@Test
	public void quoteForAStoredVehicle() throws InterruptedException {
		// signIn stores the user's profile for the quote's contact fields. The first name and the
		// address are also put in prefs, and the address is sent as location.
		signIn("user_id", "5", "fname", "Jane", "lname", "Driver", "phone", "555-555-1234", "email", "jane@example.com");
		prefs.edit().putString("userf_name", "Jane").putString("address", "12 Main St").commit();
		storeVehicle("Civic");

		MyVehicleQuote quote = Robolectric.buildActivity(MyVehicleQuote.class).setup().get();
		((Spinner) quote.findViewById(R.id.vehicle)).setSelection(1);
		// Selecting position 1 picks the one stored vehicle. The mileage field fills after the
		// selection, so the test waits for it.
		await(() -> "12500".equals(text(quote, R.id.mileage)));
		submitForDialog(quote.findViewById(R.id.send));
		Map<String, Object> sent = last("SubmitQuoteRequest");
		assertEquals("Civic", sent.get("model"));
		assertEquals("2018", sent.get("year"));
		// The mileage shown as 12500 is sent with a thousands separator, as "12,500".
		assertEquals("12,500", sent.get("mileage"));
		assertEquals("Jane", sent.get("firstName"));
		assertEquals("12 Main St", sent.get("location"));
		assertEquals(1, DealerServiceStub.stored("quotes").size());
		// The confirmation dialog's title includes the user's first name.
		assertEquals("Thank You Jane! \uD83D\uDE03", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void quoteWithoutAStoredProfileRowStillNamesTheVehicle() throws InterruptedException {
		// Only a user id is stored here: there is no signIn profile row.
		prefs.edit().putString("user_id", "5").commit();
		storeVehicle("Civic");
		MyVehicleQuote quote = Robolectric.buildActivity(MyVehicleQuote.class).setup().get();
		((Spinner) quote.findViewById(R.id.vehicle)).setSelection(1);
		await(() -> "12500".equals(text(quote, R.id.mileage)));
		submitForDialog(quote.findViewById(R.id.send));
		// Even with no profile row, the vehicle's make, model and year still go into the quote
		// request.
		assertEquals("Honda", last("SubmitQuoteRequest").get("make"));
		assertEquals("Civic", last("SubmitQuoteRequest").get("model"));
		assertEquals("2018", last("SubmitQuoteRequest").get("year"));
	}
}
