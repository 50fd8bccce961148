/*
 * Lists the vehicles returned by the database helper and, while their count is under
 * DealershipApplication.recordLimit, a final row for adding one. The arrays and list are rebuilt
 * in onResume, so they reflect changes made in VehicleProfileForm, which any row opens with its id
 * under request code 111. A RESULT_OK from the form makes this screen finish with RESULT_OK too;
 * the home button does the same after saving the new_vehicle flag, and back finishes cancelled.
 */
package com.velverex;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.BaseActivity;
import com.database.DatabaseHelper;
import com.support.CrashHandler;
import com.dorverex.DealershipApplication;
import com.dorverex.R;

public class VehicleProfile extends BaseActivity implements View.OnClickListener {

	String[] labels;
	String[] ids;
	VehicleListAdapter adapter;
	ListView listView;
	RelativeLayout headerLayout;
	TextView titleView;
	Button backButton;
	Button homeButton;
	DealershipApplication app;
	private CrashHandler exceptionHandler;
	Context context;
	private String screenName;
	/**
	 * 0 when the list has no add row; otherwise the vehicle count plus one, e.g. 3 for two
	 * vehicles. The adapter only tests it against 0.
	 */
	int addItemIndex = 0;
	Cursor cursor;
	private SQLiteDatabase database;
	private DatabaseHelper dbHelper;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
		Configuration override = new Configuration(
				newBase.getResources().getConfiguration());
		override.fontScale = 1.0f;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			applyOverrideConfiguration(override);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 111 is the code used when opening VehicleProfileForm; a RESULT_OK from it closes this
		// list with RESULT_OK as well, while other results leave the list open to be rebuilt in
		// onResume.
		if (requestCode == 111 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		DealershipApplication.cleanup();
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Back keeps RESULT_CANCELED; home switches to RESULT_OK after saving the new_vehicle
		// flag. Other ids return without finishing.
		int result = RESULT_CANCELED;
		switch (v.getId()) {
		case R.id.home:
			DealershipApplication.trackEvent("button_click",
					getResources().getString(R.string.home_clicked));
			DealershipApplication.saveBoolean("new_vehicle", true);
			result = RESULT_OK;
			break;
		case R.id.back:
			DealershipApplication.trackEvent("button_click",
					getResources().getString(R.string.back_clicked));
			break;
		default:
			return;
		}
		setResult(result);
		finish();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vehicle_profile);
		app = (DealershipApplication) getApplicationContext();
		screenName = getResources().getString(R.string.vehicle_profile_list_screen);
		DealershipApplication.onScreenTracked(screenName);
		headerLayout = (RelativeLayout) findViewById(R.id.mainheader);
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(getResources().getString(R.string.vehicle_info));
		backButton = (Button) findViewById(R.id.back);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);
		exceptionHandler = new CrashHandler(this);
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
		headerLayout.setBackgroundResource(R.drawable.settings_top_bg);
		app.applyFontToTextViews(titleView, backButton);
		context = this;
		database = DealershipApplication.getDatabase(this);
		dbHelper = DealershipApplication.getDbHelper(context);

		listView = (ListView) findViewById(R.id.vehicleList);
		
		homeButton = (Button) findViewById(R.id.home);
		homeButton.setVisibility(View.VISIBLE);
		homeButton.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		DealershipApplication.cleanup();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Fetched again because onResume also runs on return from the form, and the list is
		// rebuilt from a fresh query each time.
		database = DealershipApplication.getDatabase(context);
		dbHelper = DealershipApplication.getDbHelper(context);
		cursor = dbHelper.getVehicles(database);
		// Below the vehicle limit an extra "add vehicle" row is appended
		if (cursor.getCount() < DealershipApplication.recordLimit) {
			// For example, two vehicles under a limit of 3 give arrays of length 3 with the add
			// row at index 2 and id "0", and addItemIndex 3; at the limit there is no add row and
			// addItemIndex is 0.
			labels = new String[cursor.getCount() + 1];
			ids = new String[cursor.getCount() + 1];
			labels[cursor.getCount()] = getResources().getString(R.string.add_vehicle);
			ids[cursor.getCount()] = "0";
			addItemIndex = cursor.getCount() + 1;
		} else {
			labels = new String[cursor.getCount()];
			ids = new String[cursor.getCount()];
			addItemIndex = 0;
		}

		// Rows are numbered by position, not by id, e.g. "<vehicle> #1 - <model>"; if moveToNext
		// fails early, the remaining entries stay null.
		for (int i = 0; i < cursor.getCount(); i++) {
			if (cursor.moveToNext()) {
				labels[i] = getResources().getString(R.string.vehicle) + " #"
						+ (i + 1) + " - "
						+ cursor.getString(cursor.getColumnIndex("model"));
				ids[i] = cursor.getLong(cursor.getColumnIndex("_id")) + "";

			}
		}
		adapter = new VehicleListAdapter(this, labels, ids);

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
									int position, long id) {
				// The listener reads the ids field at click time, so it uses the arrays from the
				// latest onResume. The add row sends vid "0", and the position is sent as a
				// string.
				DealershipApplication.onSessionEnded("");
				Intent i = new Intent(getBaseContext(), VehicleProfileForm.class);
				i.putExtra("vid", ids[position]);
				i.putExtra("pos", position + "");
				startActivityForResult(i, 111);

			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		DealershipApplication.onAppStart();
	}

	public class VehicleListAdapter extends ArrayAdapter<String> {
		private final Context context;
		private final String[] labels;
		private final String[] ids;

		/**
		 * Holds the label and id arrays given at construction; onResume builds new arrays and a
		 * new adapter each time instead of changing these.
		 */
		public VehicleListAdapter(Context context, String[] labels, String[] ids) {
			super(context, R.layout.listitem, labels);
			this.context = context;
			this.labels = labels;
			this.ids = ids;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.listitem, parent, false);

			RelativeLayout rl = (RelativeLayout) rowView
					.findViewById(R.id.listRL);
			TextView textView = (TextView) rowView
					.findViewById(R.id.listItemText);
			ImageView addImage = (ImageView) rowView
					.findViewById(R.id.listImageAdd);
			textView.setText(labels[position]);
			textView.setText(labels[position]);

			if (addItemIndex != 0 && position == ids.length - 1) {
				addImage.setVisibility(View.VISIBLE);
				rl.setPadding(5, 3, 5, 3);
				rl.setBackgroundResource(R.drawable.shape_input_box);

			}
			app.applyFontToTextViews(new TextView[]{textView});

			return rowView;
		}

	}
}
