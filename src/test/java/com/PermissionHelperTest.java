package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

	@Test
	public void valuesRoundTripInAStoreApartFromTheAppPrefs() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(0, PermissionHelper.getInt(context, "Initial Login Screen", 0));
		PermissionHelper.putInt(context, "Initial Login Screen", 1);
		PermissionHelper.putBoolean(context, "flagvalue", true);
		PermissionHelper.saveValue(context, "pushviewedcustomerid", "31");
		assertEquals(1, PermissionHelper.getInt(context, "Initial Login Screen", 0));
		assertTrue(PermissionHelper.getBoolean(context, "flagvalue", false));
		assertEquals("31", PermissionHelper.getString(context, "pushviewedcustomerid", ""));
		assertFalse(context.getSharedPreferences("com.dealership", 0).contains("flagvalue"));
	}
}
