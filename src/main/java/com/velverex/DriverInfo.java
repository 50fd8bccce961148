/*
 * Lists up to three stored driver licenses and routes taps to screens that view, add or set up
 * license data. onResume reloads the license cursor and refills three parallel lists whose index i
 * holds the value, id and expiry of license row i+1, then shows one row per license. onClick reads
 * those lists at the tapped row's position, which works because a row is visible only when its
 * entry exists. Every child screen starts under request code 111, and a RESULT_OK from it is
 * passed upward by finishing with RESULT_OK too.
 */
package com.velverex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.BaseActivity;
import com.database.DatabaseHelper;
import com.support.CustomToast;
import com.support.CrashHandler;
import com.dorverex.DealershipApplication;
import com.dorverex.R;

import java.util.ArrayList;
import java.util.Calendar;

public class DriverInfo extends BaseActivity implements View.OnClickListener
{
	private DatabaseHelper dataStore;
	private SQLiteDatabase database;
	private Context context;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	private RelativeLayout plateRow;
	private RelativeLayout addPlateRow;
	private RelativeLayout licenseRow1;
	private RelativeLayout licenseRow2;
	private RelativeLayout licenseRow3;
	private TextView firstLabel;
	private TextView secondLabel;
	private TextView thirdLabel;
	private Button homeButton;
	private TextView titleView;
	private Button backButton;
	/**
	 * Holds the driver licenses. It is reopened on each resume after the previous cursor is
	 * closed.
	 */
	private Cursor cursor = null;
	/**
	 * Parallel lists are filled in cursor order from the driver_license, id and driver_expirydate
	 * columns; one index always refers to one license.
	 */
	private ArrayList<String> plateValues = null;
	private ArrayList<String> insertIds = null;
	private ArrayList<String> expiryDates = null;
	private RelativeLayout headerLayout;
	private CrashHandler crashHandler;
	private String screenName;

	/**
	 * Pins fontScale to 1.0 before resources are used, so the system font size does not scale this
	 * screen. The override applies only from API 17 upward.
	 */
	@Override
	protected void attachBaseContext(Context newBase)
	{
		super.attachBaseContext(newBase);
		Configuration override = new Configuration(newBase.getResources().getConfiguration());
		override.fontScale = 1.0f;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			applyOverrideConfiguration(override);
		}
	}
	
	/**
	 * RESULT_OK from any child started under code 111 is forwarded so the caller closes as well.
	 * Other results keep this screen open.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 111)
		{
			if(resultCode == RESULT_OK)
			{
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	public void onBackPressed()
	{
		DealershipApplication.cleanup();
		super.onBackPressed();
	}

	public void onClick(View view)
	{
		Intent intent = null;
		switch(view.getId())
		{
		default:
			return;
		// Back and home differ only in the result. RESULT_CANCELED keeps the caller open;
		// RESULT_OK makes a caller that handles 111 like this class close too.
		case R.id.back:
			DealershipApplication.trackEvent("button_click",getResources().getString(R.string.back_clicked));
			setResult(RESULT_CANCELED);
			finish();
			return;
		case R.id.home:
			DealershipApplication.trackEvent("button_click",getResources().getString(R.string.home_clicked));
			setResult(RESULT_OK);
			finish();
			return;
		case R.id.listRL:
			// Numberplate receives its options through shared preferences rather than extras, so
			// they are committed before it starts.
			intent = new Intent(this,Numberplate.class);
			prefsEditor.putBoolean("visible", false);
			prefsEditor.putString("heading", "License Info");
			prefsEditor.commit();
			break;
		case R.id.listRL1:
			// A new license needs a saved license_plate preference. Without one, a toast asks for
			// license info and nothing starts.
			String mNumberplate = prefs.getString("license_plate", "");
			Calendar cal = Calendar.getInstance();
			int h = cal.get(Calendar.HOUR_OF_DAY);
			int m = cal.get(Calendar.MINUTE);
			int s = cal.get(Calendar.SECOND);
			// Concatenates hour, minute and second without padding and parses the result as an
			// int. For example, 14:05:09 gives "14"+"5"+"9" = 1459, and 9:30:45 gives 93045.
			int inSertId = Integer.parseInt(String.valueOf(h)+String.valueOf(m)+String.valueOf(s));
			if(mNumberplate.length()>0)
			{
				intent = new Intent(this,LicenseInfo.class);
				// A new entry passes an empty value, the literal texts "null" and "Nill", and
				// visible false; the existing rows below pass true.
				intent.putExtra("info_values", "");
				intent.putExtra("heading", "null");
				intent.putExtra("expiry", "Nill");
				intent.putExtra("visible", false);
				intent.putExtra("insertId", String.valueOf(inSertId));
			}
			else
			{
				new CustomToast(getBaseContext(),getResources().getString(R.string.create_license_info));
				return;
			}
			break;
		case R.id.listRL01:
			intent = new Intent(this,LicenseInfo.class);
			// Row n reads index n-1 of the three lists and passes n as the heading.
			intent.putExtra("info_values", plateValues.get(0));
			intent.putExtra("heading", "1");
			intent.putExtra("insertId", insertIds.get(0));
			intent.putExtra("expiry", expiryDates.get(0));
			intent.putExtra("visible", true);
			break;
		case R.id.listRL02:
			intent = new Intent(this,LicenseInfo.class);
			intent.putExtra("info_values", plateValues.get(1));
			intent.putExtra("heading", "2");   
			intent.putExtra("insertId", insertIds.get(1));
			intent.putExtra("expiry", expiryDates.get(1));
			intent.putExtra("visible", true);
			break;
		case R.id.listRL03:
			intent = new Intent(this,LicenseInfo.class);
			intent.putExtra("info_values", plateValues.get(2));
			intent.putExtra("insertId", insertIds.get(2));
			intent.putExtra("expiry", expiryDates.get(2));
			intent.putExtra("heading", "3");
			intent.putExtra("visible", true);
			break;
		}
		// Unknown ids return early in default, so intent is set whenever this line is
		// reached.
		startActivityForResult(intent,111);
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_info);
		screenName = getResources().getString(R.string.driver_info_screen);
		DealershipApplication.onScreenTracked(screenName);
		this.titleView = ((TextView)findViewById(R.id.title));
		this.titleView.setText(getResources().getString(R.string.driver_info));
		
		Thread.setDefaultUncaughtExceptionHandler(this.crashHandler = new CrashHandler(DriverInfo.this));
		this.prefs = getSharedPreferences("com.dealership", Context.MODE_PRIVATE);
		this.prefsEditor = this.prefs.edit();
		plateValues = new ArrayList<String>();
		insertIds = new ArrayList<String>();
		expiryDates = new ArrayList<String>();
		headerLayout = (RelativeLayout)findViewById(R.id.mainheader);
		headerLayout.setBackgroundResource(R.drawable.settings_top_bg);
		plateRow = (RelativeLayout)findViewById(R.id.listRL);
		plateRow.setVisibility(View.VISIBLE);
		addPlateRow = (RelativeLayout)findViewById(R.id.listRL1);
		addPlateRow.setVisibility(View.VISIBLE);
		licenseRow1 = ((RelativeLayout)findViewById(R.id.listRL01));
		licenseRow2 = ((RelativeLayout)findViewById(R.id.listRL02));
		licenseRow3 = ((RelativeLayout)findViewById(R.id.listRL03));
		firstLabel = ((TextView) findViewById(R.id.first));
		secondLabel = ((TextView) findViewById(R.id.second));
		thirdLabel = ((TextView) findViewById(R.id.third));
		this.homeButton = ((Button)findViewById(R.id.home));
		this.homeButton.setVisibility(View.VISIBLE);
		this.homeButton.setOnClickListener(this);
		backButton = ((Button)findViewById(R.id.back));
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);
		licenseRow1.setOnClickListener(this);
		licenseRow2.setOnClickListener(this);
		licenseRow3.setOnClickListener(this);
		this.database = DealershipApplication.getDatabase(this.context);
		this.dataStore = DealershipApplication.getDbHelper(this.context);
		this.prefs = getSharedPreferences("com.dealership", Context.MODE_PRIVATE);
		plateRow.setOnClickListener(this);
		addPlateRow.setOnClickListener(this);

	}

	protected void onDestroy()
	{
		DealershipApplication.cleanup();
		super.onDestroy();
	}

	protected void onResume()
	{
		super.onResume();
		if (this.cursor != null)
			this.cursor.close();
		// Clearing before refilling stops repeated resumes from appending duplicates.
		this.cursor = dataStore.getDriverLicenses(this.database);
		plateValues.clear();
		insertIds.clear();
		expiryDates.clear();
		// Only a count from one to three fills the lists and shows rows. Zero or more than three
		// hides rows one and two and leaves the lists empty. Both cases then fall through to hide
		// row three and show the add row.
		if(this.cursor.getCount() > 0 && this.cursor.getCount() <=3)
		{
			while(this.cursor.moveToNext())
			{
				plateValues.add(this.cursor.getString(this.cursor.getColumnIndex("driver_license")));
				insertIds.add(this.cursor.getString(this.cursor.getColumnIndex("id")));
				expiryDates.add(this.cursor.getString(this.cursor.getColumnIndex("driver_expirydate")));
			}

			// One license shows row one and hides row two; two licenses show rows one and two.
			// Both cases fall through to hide row three and show the add row.
			if (this.cursor.getCount() == 1) {
				licenseRow1.setVisibility(View.VISIBLE);
				firstLabel.setText("License Plate #1- "+plateValues.get(0));
				licenseRow2.setVisibility(View.GONE);
			}
			else if (this.cursor.getCount() == 2) {
				firstLabel.setText("License Plate #1- "+plateValues.get(0));
				secondLabel.setText("License Plate #2- "+plateValues.get(1));
				licenseRow1.setVisibility(View.VISIBLE);
				licenseRow2.setVisibility(View.VISIBLE);
			}
			else if (this.cursor.getCount() == 3)
			{
				// With three licenses every row is shown and the add row hidden. The early return
				// skips the lines below, which would undo both.
				firstLabel.setText("License Plate #1- "+plateValues.get(0));
				secondLabel.setText("License Plate #2- "+plateValues.get(1));
				thirdLabel.setText("License Plate #3- "+plateValues.get(2));
				licenseRow1.setVisibility(View.VISIBLE);
				licenseRow2.setVisibility(View.VISIBLE);
				licenseRow3.setVisibility(View.VISIBLE);
				addPlateRow.setVisibility(View.GONE);
				return;
			}
		}
		else
		{
			licenseRow1.setVisibility(View.GONE);
			licenseRow2.setVisibility(View.GONE);
		}
		licenseRow3.setVisibility(View.GONE);
		addPlateRow.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		DealershipApplication.onAppStart();
	}
}
