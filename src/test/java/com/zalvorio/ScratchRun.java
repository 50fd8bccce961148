package com.zalvorio;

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
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.database.DatabaseHelper;
import com.dorverex.DealershipApplication;
import com.dorverex.R;
import com.home.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import stubs.DealerServiceStub;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {ScratchRun.RealTabHost.class, ScratchRun.RealTabSpec.class})
public class ScratchRun {

	@org.robolectric.annotation.Implements(TabHost.class)
	public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
	}
	@org.robolectric.annotation.Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}


	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	static void waitFor(BooleanSupplier c) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!c.getAsBoolean() && System.currentTimeMillis() < end) { idle(); Thread.sleep(20); }
		idle();
	}

	static void dump(String what, Cursor c) {
		System.out.println("== " + what + " rows=" + c.getCount());
		while (c.moveToNext()) {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < c.getColumnCount(); i++) if (c.getString(i) != null) b.append(c.getColumnName(i)).append('=').append(c.getString(i)).append("; ");
			System.out.println("   " + b);
		}
	}

	static void camera(Activity host, Intent camera) throws Exception {
		android.net.Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File f = new File(out.getPath());
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o); }
		shadowOf(host).receiveResult(camera, Activity.RESULT_OK, null);
		idle();
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String base = DealerServiceStub.start(0);
		DealershipApplication.apiUrl = base + "/api/WebserviceMasterController.php";
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
		SQLiteDatabase db = DealershipApplication.getDatabase(app);
		DatabaseHelper h = DealershipApplication.getDbHelper(app);
		SharedPreferences prefs = app.getSharedPreferences("com.dealership", 0);
		prefs.edit().putString("user_id", "u1").putString("emailval", "me@example.com").commit();
		Bundle v = new Bundle(); v.putString("make", "Ford"); v.putString("model", "Focus"); h.saveVehicle(db, v);
		DatabaseHelper.insertAdditionalInfo("1", "5550100", "centre@dealer.example", "", "");

		Main main = Robolectric.buildActivity(Main.class).setup().get();
		idle();
		main.findViewById(R.id.tools).performClick();
		idle();
		Intent toList = shadowOf(main).getNextStartedActivity();
		System.out.println("Main tools -> " + toList);
		CollisionInfo list = Robolectric.buildActivity(CollisionInfo.class, toList).setup().get();
		ListView lv = list.findViewById(R.id.vehicleList);
		System.out.println("list count " + lv.getAdapter().getCount() + " first=" + lv.getAdapter().getItem(0));
		lv.performItemClick(null, 0, 0);
		Intent toTabs = shadowOf(list).getNextStartedActivity();
		System.out.println("list -> " + toTabs + " collision_id=" + prefs.getInt("collision_id", 99));
		final CollisionTabView tabs0 = Robolectric.buildActivity(CollisionTabView.class, toTabs).setup().get();
		CollisionTabView tabs = tabs0;
		idle();
		TabHost th = tabs.findViewById(android.R.id.tabhost);
		Fragment acc = tabs.getSupportFragmentManager().findFragmentByTag("accident_info");
		View av = acc.getView();
		Spinner veh = av.findViewById(R.id.vehicle);
		System.out.println("vehicles: " + veh.getAdapter().getCount() + " " + veh.getAdapter().getItem(0) + " | " + veh.getAdapter().getItem(1));
		// date
		av.findViewById(R.id.calendar_button).performClick();
		idle();
		com.wdullaer.materialdatetimepicker.date.DatePickerDialog dpd = (com.wdullaer.materialdatetimepicker.date.DatePickerDialog) tabs.getFragmentManager().findFragmentByTag("Datepickerdialog");
		System.out.println("date picker " + dpd + " max=" + (dpd == null ? null : dpd.getMaxDate().getTime()));
		((AccidentInfo) acc).onDateSet(dpd, 2024, 4, 3);
		idle();
		com.wdullaer.materialdatetimepicker.time.TimePickerDialog tpd = (com.wdullaer.materialdatetimepicker.time.TimePickerDialog) tabs.getFragmentManager().findFragmentByTag("TIME PICKER");
		System.out.println("time picker " + tpd);
		((AccidentInfo) acc).onTimeSet(null, 9, 5, 0);
		System.out.println("date field: " + ((EditText) av.findViewById(R.id.colli_date_time)).getText());
		// vehicle chosen by touch
		veh.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		veh.setSelection(1);
		idle();
		((Spinner) av.findViewById(R.id.spinner)).setSelection(2);
		((EditText) av.findViewById(R.id.colli_addr_txt)).setText("12 Main St");
		((EditText) av.findViewById(R.id.colli_description)).setText("Rear-ended at the lights");
		// map
		av.findViewById(R.id.mapview).performClick();
		idle();
		System.out.println("after map tap: next=" + shadowOf(tabs).getNextStartedActivity() + " dialog=" + (ShadowAlertDialog.getLatestAlertDialog() == null ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		// photo via camera
		av.findViewById(R.id.image1).performClick();
		idle();
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("photo dialog: " + shadowOf(choose).getTitle());
		shadowOf(choose).clickOnItem(0);
		idle();
		Intent cam = shadowOf(tabs).getNextStartedActivity();
		System.out.println("camera intent: " + cam);
		camera(tabs, cam);
		System.out.println("holder1=" + DealershipApplication.getCollisionImage1());
		av.findViewById(R.id.colli_acci_SavCon).performClick();
		waitFor(() -> th.getCurrentTab() == 1);
		System.out.println("received accident: " + DealerServiceStub.received("submitCollisionInfo"));
		System.out.println("tab=" + th.getCurrentTab() + " collision_id=" + prefs.getInt("collision_id", 99) + " user_id=" + prefs.getString("user_id", "NULL") + " toast=" + ShadowToast.getTextOfLatestToast());
		int id = prefs.getInt("collision_id", 99);
		dump("after accident", h.getCollision(db, id));

		// other driver
		idle();
		Fragment od = tabs.getSupportFragmentManager().findFragmentByTag("other_driver");
		View ov = od.getView();
		((EditText) ov.findViewById(R.id.colli_1_drivername)).setText("Bob Other");
		((EditText) ov.findViewById(R.id.colli_1_phno)).setText("5550199");
		((EditText) ov.findViewById(R.id.colli_1_driverLic)).setText("D123");
		((EditText) ov.findViewById(R.id.colli_1_Licplate)).setText("ABC123");
		((EditText) ov.findViewById(R.id.colli_1_insuranceComp)).setText("Acme");
		((EditText) ov.findViewById(R.id.colli_1_policy)).setText("P9");
		for (int slot : new int[] {R.id.other_image2, R.id.other_image3}) {
			ov.findViewById(slot).performClick();
			idle();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			idle();
			camera(tabs, shadowOf(tabs).getNextStartedActivity());
			Thread.sleep(1100);
		}
		System.out.println("stash make/model/year: " + DealershipApplication.getVehicleMake() + " | " + DealershipApplication.getVehicleModel() + " | " + DealershipApplication.getVehicleYear());
		ov.findViewById(R.id.colli_others_saveContinue).performClick();
		waitFor(() -> th.getCurrentTab() == 2);
		System.out.println("received other: " + DealerServiceStub.received("submitOtherDriverInfo"));
		System.out.println("tab=" + th.getCurrentTab() + " toast=" + ShadowToast.getTextOfLatestToast());

		// police
		idle();
		View pv = tabs.getSupportFragmentManager().findFragmentByTag("police_info").getView();
		((EditText) pv.findViewById(R.id.colli_police_offname)).setText("Sgt Pepper");
		((EditText) pv.findViewById(R.id.colli_police_phno)).setText("5550123");
		((EditText) pv.findViewById(R.id.colli_police_batch)).setText("B77");
		((EditText) pv.findViewById(R.id.colli_police_report)).setText("R-2024-1");
		pv.findViewById(R.id.colli_police_saveContinue).performClick();
		waitFor(() -> th.getCurrentTab() == 3);
		System.out.println("received police: " + DealerServiceStub.received("submitPoliceInfo"));
		System.out.println("tab=" + th.getCurrentTab() + " toast=" + ShadowToast.getTextOfLatestToast());

		// additional + email me
		idle();
		View xv = tabs.getSupportFragmentManager().findFragmentByTag("additional_nfo").getView();
		((EditText) xv.findViewById(R.id.colli_addi_witness1)).setText("Wendy");
		((EditText) xv.findViewById(R.id.colli_addi_witness1_phone)).setText("5550111");
		((EditText) xv.findViewById(R.id.colli_addi_witness2)).setText("Walt");
		((EditText) xv.findViewById(R.id.colli_addi_witness2_phone)).setText("5550122");
		((EditText) xv.findViewById(R.id.colli_addr_notes)).setText("Raining");
		xv.findViewById(R.id.save_and_email).performClick();
		final Intent[] mail = new Intent[1];
		waitFor(() -> (mail[0] = shadowOf(tabs0).getNextStartedActivity()) != null);
		System.out.println("received addnl: " + DealerServiceStub.received("submitAddnlInfo"));
		System.out.println("mail: " + mail[0]);
		if (mail[0] != null) {
			System.out.println("  to=" + java.util.Arrays.toString(mail[0].getStringArrayExtra(Intent.EXTRA_EMAIL)) + " subj=" + mail[0].getStringExtra(Intent.EXTRA_SUBJECT));
			System.out.println("  streams=" + mail[0].getParcelableArrayListExtra(Intent.EXTRA_STREAM));
			System.out.println("  text=\n" + mail[0].getStringExtra(Intent.EXTRA_TEXT));
		}
		dump("after all tabs", h.getCollision(db, id));
		// centre
		xv.findViewById(R.id.send_collision_report).performClick();
		waitFor(() -> (mail[0] = shadowOf(tabs0).getNextStartedActivity()) != null);
		System.out.println("centre mail to=" + (mail[0] == null ? null : java.util.Arrays.toString(mail[0].getStringArrayExtra(Intent.EXTRA_EMAIL))));
		// call button
		tabs.findViewById(R.id.collision_centerbutton).performClick();
		System.out.println("call: " + shadowOf(tabs).getNextStartedActivity() + " visible=" + tabs.findViewById(R.id.collision_centerbutton).getVisibility());
		tabs.findViewById(R.id.collisionhome).performClick();
		idle();
		System.out.println("home -> finishing=" + tabs.isFinishing());

		// reopen
		list = Robolectric.buildActivity(CollisionInfo.class, toList).setup().get();
		lv = list.findViewById(R.id.vehicleList);
		System.out.println("list count " + lv.getAdapter().getCount());
		for (int i = 0; i < lv.getAdapter().getCount(); i++) System.out.println("  row " + i + " " + lv.getAdapter().getItem(i));
		lv.performItemClick(null, 0, 0);
		toTabs = shadowOf(list).getNextStartedActivity();
		System.out.println("reopen collision_id=" + prefs.getInt("collision_id", 99));
		tabs = Robolectric.buildActivity(CollisionTabView.class, toTabs).setup().get();
		idle();
		av = tabs.getSupportFragmentManager().findFragmentByTag("accident_info").getView();
		System.out.println("reopened: addr=" + ((EditText) av.findViewById(R.id.colli_addr_txt)).getText() + " desc=" + ((EditText) av.findViewById(R.id.colli_description)).getText()
				+ " vehicle=" + ((Spinner) av.findViewById(R.id.vehicle)).getSelectedItem() + " weather=" + ((Spinner) av.findViewById(R.id.spinner)).getSelectedItem()
				+ " date=" + ((EditText) av.findViewById(R.id.colli_date_time)).getText());
		TabHost th2 = tabs.findViewById(android.R.id.tabhost);
		th2.setCurrentTab(1);
		waitFor(() -> true);
		ov = tabs.getSupportFragmentManager().findFragmentByTag("other_driver").getView();
		System.out.println("reopened other: tab=" + th2.getCurrentTab() + " name=" + ((EditText) ov.findViewById(R.id.colli_1_drivername)).getText());
		tabs.finish();

		// delete
		list = Robolectric.buildActivity(CollisionInfo.class, toList).setup().get();
		lv = list.findViewById(R.id.vehicleList);
		View row = lv.getAdapter().getView(0, null, lv);
		row.findViewById(R.id.delete_report).performClick();
		idle();
		AlertDialog del = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("delete dialog: " + shadowOf(del).getMessage());
		del.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final ListView lvf = lv;
		waitFor(() -> !DealerServiceStub.received("DeleteCollisionReport").isEmpty() && lvf.getAdapter().getCount() == 1);
		System.out.println("received delete: " + DealerServiceStub.received("DeleteCollisionReport") + " toast=" + ShadowToast.getTextOfLatestToast());
		System.out.println("list after delete " + lv.getAdapter().getCount() + " rows in db " + h.getAllCollisions(db).getCount() + " stub=" + DealerServiceStub.stored("collisions"));
		DealerServiceStub.stop();
	}
}
