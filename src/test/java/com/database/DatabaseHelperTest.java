package com.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.dorverex.DealershipApplication;
import com.support.DealerInfoLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** The store as the screens use it: the keys they write and the columns they read back. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	private SQLiteDatabase db;
	private DatabaseHelper helper;

	@Before
	public void open() {
		DealershipApplication.database = null; // a fresh database per test
		db = DealershipApplication.getDatabase(DealershipApplication.appContext);
		helper = DealershipApplication.getDbHelper(DealershipApplication.appContext);
	}

	private static String text(Cursor cursor, String column) {
		return cursor.getString(cursor.getColumnIndex(column));
	}

	/** A GetInfo reply (each field's value is its own name) stored by the sync, read as DealerInfo and the lookups read it. */
	@Test
	public void dealerSyncReadBackByTableAndKey() throws Exception {
		JSONObject item = new JSONObject();
		for (String field : ("Id dealername physicaladdress website privacyurl tagline dealerdesc m_service_num m_sales_num"
				+ " m_parts_num m_service_email m_sales_email m_parts_email r_email_quote r_emailservice r_emailfeedback"
				+ " roadsideassistance_num roadsideassistance_desc appcontactfirstname appcontactlastname appcontactphone"
				+ " appcontactemail collicenterphone collicenteremail fburl twiturl").split(" "))
			item.put(field, field);
		item.put("hoursofoperation", new JSONArray().put(new JSONObject(
				"{type:Service,mon:'7-6',tue:'7-6',wed:'7-6',thur:'7-6',fri:'7-6',sat:'8-1',sun:Closed}")));
		item.put("staff", new JSONArray().put(new JSONObject(
				"{staff_id:'11',staff_type:sales,name:Ann,position:Manager,email:'ann@x',phone:'555',staffimage:''}")));
		new DealerInfoLoader().loadDealerInfo(
				new JSONObject().put("resultCode", "0").put("getinfo", new JSONArray().put(item)).toString());

		HashMap<String, String> basic = DatabaseHelper.getTableData("basicinfo").get(0);
		assertEquals("dealername", basic.get("dealershipName"));
		assertEquals("m_sales_num", basic.get("mainSalesNum"));
		assertEquals("roadsideassistance_desc", basic.get("roadsideassistancedesc"));
		HashMap<String, String> hours = DatabaseHelper.getTableData("hoursofoperation").get(0);
		assertEquals("Service 7-6 Closed", hours.get("type") + " " + hours.get("monday") + " " + hours.get("sunday"));
		HashMap<String, String> staff = DatabaseHelper.getTableData("staff").get(0);
		assertEquals("11 sales Ann 555", staff.get("id") + " " + staff.get("type") + " " + staff.get("name") + " " + staff.get("phone"));
		assertEquals(1, helper.getRowCount("basicinfo"));

		String[][] keys = { { "service_no", "m_service_num" }, { "sales_no", "m_sales_num" }, { "privacy", "privacyurl" },
				{ "collision_no", "collicenterphone" }, { "collision_email", "collicenteremail" }, { "fb_url", "fburl" },
				{ "twitter_url", "twiturl" } };
		for (String[] key : keys)
			assertEquals(key[0], key[1], DatabaseHelper.getDealerValue(key[0]));
	}

	/** UserProfile inserts then updates under user_id (Settings also puts userId); 1 = saved. */
	@Test
	public void userSavedUpdatedAndRead() {
		Bundle user = new Bundle();
		user.putString("user_id", "42");
		user.putString("fname", "Ann");
		user.putString("zipcode", "10001");
		user.putInt("pushNotiFlag", 1);
		assertEquals(1, helper.insertUserProfile(db, user));
		user.putString("fname", "Anna");
		user.putString("userId", "42");
		assertEquals(1, helper.updateUserProfile(db, user));

		Cursor cursor = helper.getUserProfile(db, "42");
		assertTrue(cursor.moveToNext());
		assertEquals("Anna 10001", text(cursor, "fname") + " " + text(cursor, "zipcode"));
		assertEquals(0, helper.getUserProfile(db, null).getCount());
	}

	/** VehicleProfileForm saves "trans" and "additional" and reads transmission and additional_comments. */
	@Test
	public void vehicleAddedEditedDeleted() {
		Bundle vehicle = new Bundle();
		vehicle.putString("make", "Ford");
		vehicle.putString("trans", "Automatic");
		vehicle.putString("additional", "winter tyres");
		assertEquals(1, helper.saveVehicle(db, vehicle));
		Cursor cursor = helper.getVehicles(db);
		assertTrue(cursor.moveToNext());
		int id = cursor.getInt(cursor.getColumnIndex("_id"));
		assertEquals("Automatic winter tyres", text(cursor, "transmission") + " " + text(cursor, "additional_comments"));

		vehicle.putInt("id", id);
		vehicle.putString("trans", "Manual");
		assertEquals(1, helper.saveVehicle(db, vehicle));
		cursor = helper.getVehicleById(db, id);
		assertTrue(cursor.moveToNext());
		assertEquals("Manual", text(cursor, "transmission"));
		assertEquals(1, helper.getVehicles(db).getCount());

		assertEquals(1, helper.deleteVehicle(db, id));
		assertEquals(0, helper.getVehicles(db).getCount());
	}

	/** LicenseInfo saves driver_exp_date, DriverInfo reads driver_expirydate; InsuranceInfo's first save may be an update. */
	@Test
	public void licenceAndInsuranceStoredAndRead() {
		Bundle licence = new Bundle();
		licence.putString("id", "957");
		licence.putString("driver_license", "ABC 123");
		licence.putString("driver_exp_date", "2030/01/31");
		helper.insertLicense(db, licence);
		licence.putString("driver_exp_date", "2031/01/31");
		helper.updateLicense(db, licence);
		Cursor cursor = helper.getDriverLicenses(db);
		assertTrue(cursor.moveToNext());
		assertEquals("957 ABC 123 2031/01/31", text(cursor, "id") + " " + text(cursor, "driver_license") + " " + text(cursor, "driver_expirydate"));
		helper.deleteLicense(db, "ABC 123");
		assertEquals(0, helper.getDriverLicenses(db).getCount());

		Bundle insurance = new Bundle();
		insurance.putString("userId", "42");
		insurance.putString("vendor", "Acme");
		assertEquals(1, helper.updateInsuranceInfo(db, insurance));
		insurance.putString("vendor", "Acme Mutual");
		assertEquals(1, helper.updateInsuranceInfo(db, insurance));
		cursor = helper.getInsuranceInfo(db, "42");
		assertEquals(1, cursor.getCount());
		assertTrue(cursor.moveToNext());
		assertEquals("Acme Mutual", text(cursor, "vendor"));
	}

	/** The tabs save the report under -1 (PoliceInfo puts Id as a String), the server id re-keys it, CollisionInfo lists and deletes it. */
	@Test
	public void collisionStoredRekeyedAndDeleted() {
		Bundle accident = new Bundle();
		accident.putInt("Id", -1);
		accident.putString("collision_vehicle", "Ford Focus");
		assertEquals(1, helper.insertCollision(db, accident, false));
		Bundle police = new Bundle();
		police.putString("Id", "-1");
		police.putString("collision_police_name", "Officer Lee");
		assertEquals(1, helper.updateCollision(db, police));
		Bundle witness = new Bundle();
		witness.putInt("Id", -1);
		witness.putString("collision_witness1_name", "Bob");
		assertEquals(1, helper.updateCollision(db, witness, false));

		Bundle serverId = new Bundle();
		serverId.putInt("Id", 57);
		assertEquals(1, helper.updateCollisionId(db, -1, serverId));
		Cursor cursor = helper.getCollision(db, 57);
		assertTrue(cursor.moveToNext());
		assertEquals("Ford Focus Officer Lee Bob", text(cursor, "collision_vehicle") + " "
				+ text(cursor, "collision_police_name") + " " + text(cursor, "collision_witness1_name"));
		cursor = helper.getAllCollisions(db);
		assertTrue(cursor.moveToNext());
		assertEquals(57, cursor.getInt(cursor.getColumnIndex("collision_id")));

		helper.insertCollision(db, accident, false);
		assertEquals(1, helper.removeCollision(db, -1));
		assertEquals(1, helper.deleteCollision(db, "57"));
		assertEquals(0, helper.getAllCollisions(db).getCount());
	}
}
