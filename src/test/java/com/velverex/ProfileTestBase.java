package com.velverex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;

import com.database.DatabaseHelper;
import com.dorverex.DealershipApplication;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.DealerServiceStub;

/** A fresh database and the dealer-service stand-in for each test of the profile screens. */
public abstract class ProfileTestBase {

	protected SQLiteDatabase db;
	protected DatabaseHelper helper;
	protected SharedPreferences prefs;

	@Before
	public void startStub() {
		DealershipApplication.database = null;
		DealershipApplication.apiUrl = DealerServiceStub.start(0) + "/api/WebserviceMasterController.php";
		db = DealershipApplication.getDatabase(RuntimeEnvironment.getApplication());
		helper = DealershipApplication.getDbHelper(null);
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.dealership", Context.MODE_PRIVATE);
		UserProfile.hasSavedProfile = false;
	}

	@After
	public void stopStub() {
		DealerServiceStub.stop();
	}

	protected static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** The last request the stand-in got for the method, or null. */
	protected static Map<String, Object> last(String method) {
		List<Map<String, Object>> all = DealerServiceStub.received(method);
		return all.isEmpty() ? null : all.get(all.size() - 1);
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	/** The first row of a cursor as column to value. */
	protected static String value(Cursor cursor, String column) {
		assertTrue("no row", cursor.moveToFirst());
		return cursor.getString(cursor.getColumnIndex(column));
	}
}
