package com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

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

	@Test
	public void rationaleThenRequestsWithTheGivenCode() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PermissionHelper.showPermissionRationale(activity, Manifest.permission.CAMERA, 3453);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(3453, request.requestCode);
		assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
	}
}
