/*
 * Covers the driver-info screens on top of ProfileTestBase, whose prefs, db, helper and value
 * serve here. The licence is entered through Numberplate, and plates through LicenseInfo. Plates
 * live in the local license table and in DealerServiceStub's "drivers" record for user 5, as
 * PlateNo1 to PlateNo3 with PlateExp1 to PlateExp3. Deleting a plate shifts the later ones up a
 * slot. Insurance goes out as submitInsuranceProfile, is kept locally and shown again, and its
 * agent phone must pass format and length checks.
 */
package com.velverex;

import static com.AppTestRule.answer;
import static com.AppTestRule.await;
import static com.AppTestRule.click;
import static com.AppTestRule.last;
import static com.AppTestRule.submit;
import static com.AppTestRule.text;
import static com.AppTestRule.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import com.dorverex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.DealerServiceStub;

/** Driver's licence, licence plates and insurance. */
@RunWith(RobolectricTestRunner.class)
public class DriverInsuranceTest extends ProfileTestBase {

	@Before
	public void signIn() {
		// User id 5 is the key every request sends and the key serverDriver reads.
		prefs.edit().putString("user_id", "5").commit();
	}

	/**
	 * Clears the license table, then inserts plates in order with ids from 101 and an expiry whose
	 * day is i + 1, so position is recoverable from the expiry. With ten or more plates the day
	 * would gain a third digit.
	 */
	private void storePlates(String... plates) {
		db.delete("license", null, null);
		for (int i = 0; i < plates.length; i++) {
			Bundle plate = new Bundle();
			plate.putString("id", String.valueOf(101 + i));
			plate.putString("driver_license", plates[i]);
			plate.putString("driver_exp_date", "2030/01/0" + (i + 1));
			helper.insertLicense(db, plate);
		}
	}

	private List<String> storedPlates() {
		List<String> plates = new ArrayList<String>();
		// Plates are read in cursor order, which is the order the lists in the assertions expect.
		Cursor cursor = helper.getDriverLicenses(db);
		while (cursor.moveToNext())
			plates.add(cursor.getString(cursor.getColumnIndex("driver_license")));
		return plates;
	}

	private Map<String, Object> serverDriver() {
		return DealerServiceStub.stored("drivers").get("5");
	}

	@Test
	public void driversLicenceAndExpiry() throws InterruptedException {
		DriverInfo driver = Robolectric.buildActivity(DriverInfo.class).setup().get();
		Intent open = click(driver, R.id.listRL);
		Numberplate licence = Robolectric.buildActivity(Numberplate.class, open).setup().get();
		type(licence, R.id.license_plate, "d1234-56789");
		// The month argument is zero-based, so 2 is stored as month 03. The date is written as
		// yyyy/MM/dd with zero padding, and the licence is upper-cased before sending.
		licence.onDateSet(null, 2027, 2, 7); // the host picks the date in the calendar's picker
		submit(licence, R.id.update_driver);
		assertEquals("D1234-56789", serverDriver().get("DriverLicense"));
		assertEquals("2027/03/07", serverDriver().get("LicenseExpiration"));
		// The licence and its expiry are also kept in prefs under license_plate and
		// license_plate_explanation.
		assertEquals("D1234-56789", prefs.getString("license_plate", null));
		assertEquals("2027/03/07", prefs.getString("license_plate_explanation", null));
	}

	@Test
	public void addAndEditLicencePlates() throws InterruptedException {
		prefs.edit().putString("license_plate", "D1234").commit();
		storePlates("AAA111", "BBB222");
		DriverInfo driver = Robolectric.buildActivity(DriverInfo.class).setup().get();
		// listRL1 is the add row; with two plates stored, the new plate fills slot 3.
		LicenseInfo add = Robolectric.buildActivity(LicenseInfo.class, click(driver, R.id.listRL1)).setup().get();
		type(add, R.id.driver_license, "CCC333");
		add.onDateSet(null, 2028, 0, 15);
		submit(add, R.id.submitlicense);
		assertEquals("CCC333", serverDriver().get("PlateNo3"));
		// Month 0 becomes 01 in the sent expiry.
		assertEquals("2028/01/15", serverDriver().get("PlateExp3"));
		// Plates already stored are sent again unchanged with the new one.
		assertEquals("AAA111", serverDriver().get("PlateNo1"));
		assertEquals("[AAA111, BBB222, CCC333]", storedPlates().toString());

		driver = Robolectric.buildActivity(DriverInfo.class).setup().get();
		// With three plates the add row is hidden, so at most three plates can exist.
		assertEquals(View.GONE, driver.findViewById(R.id.listRL1).getVisibility());
		// listRL02 opens the second plate prefilled for editing.
		LicenseInfo edit = Robolectric.buildActivity(LicenseInfo.class, click(driver, R.id.listRL02)).setup().get();
		assertEquals("BBB222", text(edit, R.id.driver_license));
		type(edit, R.id.driver_license, "BBB999");
		submit(edit, R.id.submitlicense);
		assertEquals("BBB999", serverDriver().get("PlateNo2"));
		// Editing plate 2 leaves plate 3 untouched on the server and locally.
		assertEquals("CCC333", serverDriver().get("PlateNo3"));
		assertEquals("[AAA111, BBB999, CCC333]", storedPlates().toString());
	}

	/**
	 * Confirms the delete dialog and waits for the screen to finish, since the deletion completes
	 * asynchronously.
	 */
	private void deletePlate(int row) throws InterruptedException {
		DriverInfo driver = Robolectric.buildActivity(DriverInfo.class).setup().get();
		LicenseInfo plate = Robolectric.buildActivity(LicenseInfo.class, click(driver, row)).setup().get();
		plate.findViewById(R.id.driverdelete).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		await(plate::isFinishing);
	}

	@Test
	public void deletingPlateOneOrTwoOfThreeRemovesThatPlate() throws InterruptedException {
		storePlates("AAA111", "BBB222", "CCC333");
		// Deleting the first of three moves plates 2 and 3 up a slot and sends an empty PlateNo3.
		deletePlate(R.id.listRL01);
		assertEquals("BBB222", serverDriver().get("PlateNo1"));
		assertEquals("CCC333", serverDriver().get("PlateNo2"));
		assertEquals("", serverDriver().get("PlateNo3"));
		assertEquals("[BBB222, CCC333]", storedPlates().toString());

		storePlates("AAA111", "BBB222", "CCC333");
		deletePlate(R.id.listRL02);
		assertEquals("AAA111", serverDriver().get("PlateNo1"));
		assertEquals("CCC333", serverDriver().get("PlateNo2"));
		// The expiry moves with its plate: the third plate's expiry, whose day is 03, is now
		// PlateExp2.
		assertEquals("2030/01/03", serverDriver().get("PlateExp2"));
		assertEquals("", serverDriver().get("PlateNo3"));
		assertEquals("[AAA111, CCC333]", storedPlates().toString());
	}

	/**
	 * Fills all five fields but does not submit, so each caller chooses submit or a bare click.
	 */
	private InsuranceInfo fillInsurance(String phone) {
		InsuranceInfo screen = Robolectric.buildActivity(InsuranceInfo.class).setup().get();
		type(screen, R.id.policy_vendor, "Acme Insurance");
		type(screen, R.id.policy_no, "POL-77");
		type(screen, R.id.agent_name, "Sam Agent");
		type(screen, R.id.agent_phone, phone);
		type(screen, R.id.agent_mail, "sam@acme.com");
		return screen;
	}

	@Test
	public void insuranceIsSentStoredAndShownAgain() throws InterruptedException {
		InsuranceInfo screen = fillInsurance("555-555-1234");
		submit(screen, R.id.update);
		// last returns the most recent submitInsuranceProfile request.
		Map<String, Object> sent = last("submitInsuranceProfile");
		assertEquals("Acme Insurance", sent.get("InsuranceVendor"));
		assertEquals("555-555-1234", sent.get("InsuranceAgentPhone"));
		assertEquals("sam@acme.com", sent.get("InsuranceAgentEmail"));
		assertEquals("5", sent.get("userId"));
		// The local insurance record for user 5 keeps the policy number.
		assertEquals("POL-77", value(helper.getInsuranceInfo(db, "5"), "policy_number"));
		assertEquals("5", prefs.getString("user_id", null));

		// A newly built screen is filled from the stored record.
		InsuranceInfo again = Robolectric.buildActivity(InsuranceInfo.class).setup().get();
		assertEquals("Sam Agent", text(again, R.id.agent_name));
		assertEquals("555-555-1234", text(again, R.id.agent_phone));
	}

	@Test
	public void agentPhoneMustBeADashedNumber() throws InterruptedException {
		// Rejected forms are digits with no dashes, a wrong group size and spaces in place of
		// dashes. The toast text is a literal here, not a resource.
		for (String bad : new String[] { "5555555555", "555-55-1234", "555 555 1234" }) {
			fillInsurance(bad).findViewById(R.id.update).performClick();
			assertEquals("Enter a valid Phone No", ShadowToast.getTextOfLatestToast());
		}
		// A four-character number gets the minimum-length message instead of the format message.
		InsuranceInfo shortPhone = fillInsurance("1234");
		shortPhone.findViewById(R.id.update).performClick();
		assertEquals(shortPhone.getString(R.string.min_phone_no), ShadowToast.getTextOfLatestToast());
		// None of the rejected attempts reached the service.
		assertTrue(DealerServiceStub.received("submitInsuranceProfile").isEmpty());

		// The seven-digit dashed form is accepted and sent unchanged.
		InsuranceInfo good = fillInsurance("555-1234");
		submit(good, R.id.update);
		assertEquals("555-1234", last("submitInsuranceProfile").get("InsuranceAgentPhone"));
	}
}
