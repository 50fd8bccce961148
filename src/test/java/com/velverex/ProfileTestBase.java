/*
 * Gives each profile test a new AppTestRule, the app's database and helper, and the shared
 * preferences. It clears UserProfile's static saved-profile flag before every test so one test's
 * save does not carry into the next.
 */
package com.velverex;

import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.AppTestRule;
import com.database.DatabaseHelper;
import com.dorverex.DealershipApplication;

import org.junit.Before;
import org.junit.Rule;
import org.robolectric.RuntimeEnvironment;

/** A fresh database and the dealer-service stand-in for each test of the profile screens. */
public abstract class ProfileTestBase {

	@Rule
	public final AppTestRule stub = new AppTestRule();
	protected SQLiteDatabase db;
	protected DatabaseHelper helper;
	protected final SharedPreferences prefs = AppTestRule.prefs();

	@Before
	public void openDatabase() {
		db = DealershipApplication.getDatabase(RuntimeEnvironment.getApplication());
		helper = DealershipApplication.getDbHelper(null);
		// hasSavedProfile is static, so without this reset it would keep the value set by an
		// earlier test.
		UserProfile.hasSavedProfile = false;
	}

	/** The first row of a cursor as column to value. */
	protected static String value(Cursor cursor, String column) {
		// Fails with "no row" rather than a cursor index error when the query matched nothing.
		assertTrue("no row", cursor.moveToFirst());
		return cursor.getString(cursor.getColumnIndex(column));
	}
}
