/*
 * Builds the SQLite schema on first open and offers row helpers for the user's own data and for
 * the dealer tables. Instance methods take the database from the caller and map Bundles to rows
 * through toValues, which renames some screen keys and stores every value as text. The static
 * dealer methods use the application's shared database through db() and write String arrays
 * position by position against BASIC, HOURS, ADDITIONAL and STAFF. Lookups return open Cursors the
 * caller must close, except getTableData and getDealerValue, which close their own.
 */
package com.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorverex.DealershipApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The app's SQLite store: the dealer tables the GetInfo sync fills (basicinfo, hoursofoperation,
 * additionalinfo, staff) and the user's own profile, vehicles, licence plates, insurance and
 * collision reports. There is no prebuilt copy to ship, so onCreate makes the schema.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Dealer table columns, in the order DealerInfoLoader passes the values. The names DealerInfo
	 * reads back are kept; privacy and the additionalinfo columns carry the getDealerValue keys.
	 */
	private static final String[] BASIC = { "id", "dealershipName", "physicalAddress", "website", "privacy",
			"tagline", "description", "mainServiceNum", "mainSalesNum", "mainPartsNum", "mainServiceEmail",
			"mainSalesEmail", "mainPartsEmail", "quoteEmail", "serviceRequestEmail", "feedbackEmail",
			"roadsideassistancenumber", "roadsideassistancedesc", "contactFirstName", "contactLastName",
			"contactPhone", "contactEmail", "extra" };
	/**
	 * Column i receives the i-th value passed to insertHoursOfOperation or updateHoursOfOperation.
	 */
	private static final String[] HOURS = { "dealerId", "type", "monday", "tuesday", "wednesday", "thursday",
			"friday", "saturday", "sunday" };
	/**
	 * Every name here, id included, makes getDealerValue read additionalinfo instead of basicinfo.
	 */
	private static final String[] ADDITIONAL = { "id", "collision_no", "collision_email", "fb_url", "twitter_url" };
	private static final String[] STAFF = { "id", "type", "name", "position", "email", "phone", "staffimage" };

	public DatabaseHelper(Context context) {
		// Version 1. onCreate runs only when the database file does not exist yet.
		super(context, DealershipApplication.dbFileName, null, 1);
	}

	/** Opening the database once creates it with its schema. */
	public void createDataBase() throws IOException {
		// getWritableDatabase runs onCreate when the file is new. The returned handle is dropped,
		// and nothing in this body throws IOException.
		getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The columns have no declared type, so SQLite stores whatever is given. The dealer tables
		// take their column names from the arrays above.
		db.execSQL("CREATE TABLE basicinfo (" + TextUtils.join(",", BASIC) + ")");
		db.execSQL("CREATE TABLE hoursofoperation (" + TextUtils.join(",", HOURS) + ")");
		db.execSQL("CREATE TABLE additionalinfo (" + TextUtils.join(",", ADDITIONAL) + ")");
		db.execSQL("CREATE TABLE staff (" + TextUtils.join(",", STAFF) + ")");
		db.execSQL("CREATE TABLE user (user_id, userId, fname, lname, phone, email, referralName, address,"
				+ " zipcode, username, password, pushNotiFlag)");
		// Only vehicle and collision have an autoincrement _id. The other tables have no primary
		// key, so they accept duplicate rows.
		db.execSQL("CREATE TABLE vehicle (_id INTEGER PRIMARY KEY AUTOINCREMENT, userid, vehicleid, make, model,"
				+ " year, transmission, mileage, vin, additional_comments, image)");
		db.execSQL("CREATE TABLE license (id, driver_license, driver_expirydate)");
		db.execSQL("CREATE TABLE insurance (userId, vendor, policy_number, agent_name, agent_no, agent_email)");
		db.execSQL("CREATE TABLE collision (_id INTEGER PRIMARY KEY AUTOINCREMENT, collision_id, userId,"
				+ " collision_date_time, collision_address, collision_description, collision_vehicle,"
				+ " collision_weather, collision_image1, collision_image2, collision_image3, collision_image4,"
				+ " collision_image5, collision_image6, collision_image7, collision_image8, collision_value,"
				+ " collision_other_drivername, collision_other_driverphone, collision_other_driverlic,"
				+ " collision_other_driver_plate_pic, collision_other_driver_insurance_co,"
				+ " collision_other_driver_insurance_no_pic, collision_police_name, collision_police_phone,"
				+ " collision_police_batch, collision_report_no, collision_witness1_name,"
				+ " collision_witness1_contact, collision_witness2_name, collision_witness2_contact,"
				+ " collision_notes)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * A Bundle as a table row. Keys a screen writes under another name than the column it reads
	 * back are joined here; values are stored as text (PoliceInfo puts Id as a String, the others
	 * as an int).
	 */
	private static ContentValues toValues(Bundle bundle) {
		ContentValues values = new ContentValues();
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			// For example, trans=Manual and additional=none become transmission=Manual and
			// additional_comments=none. Unlisted keys are used as column names unchanged, and
			// SQLite rejects a key that names no column.
			String column = key.equals("Id") ? "collision_id" : key.equals("driver_exp_date") ? "driver_expirydate"
					: key.equals("trans") ? "transmission" : key.equals("additional") ? "additional_comments" : key;
			// An int 5 is stored as the text 5, and a null value stays NULL.
			values.put(column, value == null ? null : value.toString());
		}
		return values;
	}

	/** All rows of the table, or those whose column equals the value when a column is given. */
	private static Cursor query(SQLiteDatabase db, String table, String column, Object value) {
		if (column == null)
			return db.query(table, null, null, null, null, null, null);
		// The value goes through String.valueOf, so an int 7 is bound as 7 and a null value is
		// bound as the text null.
		return db.query(table, null, column + "=?", new String[] { String.valueOf(value) }, null, null, null);
	}

	/** 1 when the row was inserted, 0 when not. */
	private static int insert(SQLiteDatabase db, String table, Bundle bundle) {
		// SQLiteDatabase.insert returns -1 on failure and the new row id otherwise, folded here to
		// 0 or 1.
		return db.insert(table, null, toValues(bundle)) == -1 ? 0 : 1;
	}

	/** The number of rows updated. */
	private static int update(SQLiteDatabase db, String table, Bundle bundle, String column, Object value) {
		// Returns zero when no row has that value, and no insert is attempted.
		return db.update(table, toValues(bundle), column + "=?", new String[] { String.valueOf(value) });
	}

	/* user */

	public Cursor getUserProfile(SQLiteDatabase db, String userId) {
		return query(db, "user", "user_id", userId);
	}

	public int insertUserProfile(SQLiteDatabase db, Bundle user) {
		return insert(db, "user", user);
	}

	public int updateUserProfile(SQLiteDatabase db, Bundle user) {
		// The key is the user_id in the same Bundle, which is also written back unchanged.
		return update(db, "user", user, "user_id", user.get("user_id"));
	}

	/* vehicles */

	public Cursor getVehicles(SQLiteDatabase db) {
		return query(db, "vehicle", null, null);
	}

	public Cursor getVehicleById(SQLiteDatabase db, int id) {
		return query(db, "vehicle", "_id", id);
	}

	/** Inserts the vehicle, or updates the row whose _id the form puts under "id"; 1 = saved. */
	public int saveVehicle(SQLiteDatabase db, Bundle vehicle) {
		// A Bundle without id is a new vehicle, and AUTOINCREMENT assigns its _id.
		if (!vehicle.containsKey("id"))
			return insert(db, "vehicle", vehicle);
		ContentValues values = toValues(vehicle);
		// The vehicle table has no id column, so the key is taken out before the update. For
		// example, id=3 with mileage=1200 sets only mileage on the row whose _id is 3.
		values.remove("id");
		return db.update("vehicle", values, "_id=?", new String[] { String.valueOf(vehicle.get("id")) });
	}

	public int deleteVehicle(SQLiteDatabase db, int id) {
		return db.delete("vehicle", "_id=?", new String[] { String.valueOf(id) });
	}

	public int deleteVehicleByModel(SQLiteDatabase db, String model) {
		// Removes every vehicle with that model, not just one.
		return db.delete("vehicle", "model=?", new String[] { model });
	}

	/* collision reports, keyed by collision_id (-1 = not yet sent to the server) */

	public Cursor getCollision(SQLiteDatabase db, int collisionId) {
		return query(db, "collision", "collision_id", collisionId);
	}

	public Cursor getAllCollisions(SQLiteDatabase db) {
		return query(db, "collision", null, null);
	}

	public int insertCollision(SQLiteDatabase db, Bundle report) {
		return insert(db, "collision", report);
	}

	public int updateCollision(SQLiteDatabase db, Bundle report) {
		// The where value is the report's own Id, which toValues also writes into collision_id.
		return update(db, "collision", report, "collision_id", report.get("Id"));
	}

	/** Each screen writes only its own keys, so the other-driver flag changes nothing. */
	public int insertCollision(SQLiteDatabase db, Bundle report, boolean otherDriver) {
		return insertCollision(db, report);
	}

	public int updateCollision(SQLiteDatabase db, Bundle report, boolean otherDriver) {
		return updateCollision(db, report);
	}

	/** Re-keys the report stored under collisionId with the server id in "Id"; 1 = done. */
	public int updateCollisionId(SQLiteDatabase db, int collisionId, Bundle report) {
		// For example, a report stored with collision_id -1 and a Bundle with Id=57 gets
		// collision_id 57. Every row still at -1 is re-keyed by the same call.
		return update(db, "collision", report, "collision_id", collisionId);
	}

	public int removeCollision(SQLiteDatabase db, int collisionId) {
		// Converted to text for the where argument. All reports with that id are deleted.
		return deleteCollision(db, String.valueOf(collisionId));
	}

	public int deleteCollision(SQLiteDatabase db, String collisionId) {
		return db.delete("collision", "collision_id=?", new String[] { collisionId });
	}

	/* insurance, keyed by userId */

	public Cursor getInsuranceInfo(SQLiteDatabase db, String userId) {
		return query(db, "insurance", "userId", userId);
	}

	public int insertInsuranceInfo(SQLiteDatabase db, Bundle insurance) {
		return insert(db, "insurance", insurance);
	}

	/** InsuranceInfo updates once a user_id is known, also when no insurance row exists yet. */
	public int updateInsuranceInfo(SQLiteDatabase db, Bundle insurance) {
		int rows = update(db, "insurance", insurance, "userId", insurance.get("userId"));
		// When zero rows are updated this falls back to an insert and returns the insert's 0 or 1
		// instead.
		return rows > 0 ? rows : insertInsuranceInfo(db, insurance);
	}

	/* licence plates */

	public Cursor getDriverLicenses(SQLiteDatabase db) {
		return query(db, "license", null, null);
	}

	public int insertLicense(SQLiteDatabase db, Bundle license) {
		return insert(db, "license", license);
	}

	public int updateLicense(SQLiteDatabase db, Bundle license) {
		// Keyed by id. A Bundle without id binds the text null and updates nothing.
		return update(db, "license", license, "id", license.get("id"));
	}

	public int deleteLicense(SQLiteDatabase db, String licenseNo) {
		// Every row with that licence number is removed.
		return db.delete("license", "driver_license=?", new String[] { licenseNo });
	}

	/* dealer tables */

	private static SQLiteDatabase db() {
		// The static methods always use the application-wide database, whichever database an
		// instance method was given.
		return DealershipApplication.getDatabase(DealershipApplication.appContext);
	}

	public int getRowCount(String table) {
		// queryNumEntries returns a long, narrowed here to int.
		return (int) DatabaseUtils.queryNumEntries(db(), table);
	}

	/** Every row of the table as column name to value. */
	public static ArrayList<HashMap<String, String>> getTableData(String table) {
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		Cursor cursor = query(db(), table, null, null);
		while (cursor.moveToNext()) {
			HashMap<String, String> row = new HashMap<String, String>();
			for (int i = 0; i < cursor.getColumnCount(); i++)
				row.put(cursor.getColumnName(i), cursor.getString(i));
			rows.add(row);
		}
		cursor.close();
		return rows;
	}

	/**
	 * A dealer value by the key the screens pass: "service_no" and "sales_no" are the main service
	 * and sales numbers, the other keys are column names of basicinfo or additionalinfo.
	 */
	public static String getDealerValue(String key) {
		// For example, service_no reads mainServiceNum from basicinfo, and fb_url reads fb_url
		// from additionalinfo.
		String column = key.equals("service_no") ? "mainServiceNum" : key.equals("sales_no") ? "mainSalesNum" : key;
		Cursor cursor = db().query(Arrays.asList(ADDITIONAL).contains(column) ? "additionalinfo" : "basicinfo",
				new String[] { column }, null, null, null, null, null);
		// Only the first row is read, and an empty table gives null.
		String value = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return value;
	}

	public static void clearTable(String table) {
		// A null where clause deletes every row.
		db().delete(table, null, null);
	}

	/** Hours rows are keyed by their type, the other dealer rows by their id. */
	private static String keyColumn(String table) {
		return table.equals("hoursofoperation") ? "type" : "id";
	}

	public static boolean hasRecord(String key, String table) {
		// For staff, hasRecord(k, "staff") counts rows whose id equals k. For hoursofoperation the
		// type column is matched instead.
		return DatabaseUtils.queryNumEntries(db(), table, keyColumn(table) + "=?", new String[] { key }) > 0;
	}

	private static void save(String table, String[] columns, String[] values, boolean update) {
		ContentValues row = new ContentValues();
		// values[i] fills columns[i]. Fewer values than columns throws
		// ArrayIndexOutOfBoundsException, and extra values are ignored.
		for (int i = 0; i < columns.length; i++)
			row.put(columns[i], values[i]);
		String key = keyColumn(table);
		if (update)
			db().update(table, row, key + "=?", new String[] { row.getAsString(key) });
		else
			db().insert(table, null, row);
	}

	public static void insertBasicInfo(String... values) {
		save("basicinfo", BASIC, values, false);
	}

	public static void updateBasicInfo(String... values) {
		save("basicinfo", BASIC, values, true);
	}

	public static void insertHoursOfOperation(String... values) {
		save("hoursofoperation", HOURS, values, false);
	}

	public static void updateHoursOfOperation(String... values) {
		save("hoursofoperation", HOURS, values, true);
	}

	public static void insertAdditionalInfo(String... values) {
		save("additionalinfo", ADDITIONAL, values, false);
	}

	public static void updateAdditionalInfo(String... values) {
		save("additionalinfo", ADDITIONAL, values, true);
	}

	public static void insertStaff(String... values) {
		save("staff", STAFF, values, false);
	}

	public static void updateStaff(String... values) {
		save("staff", STAFF, values, true);
	}
}
