/*
 * Shows the roadside-assistance screen: a header with back and home buttons, a description and a
 * toll-free number button, both read from the launching intent. Tapping the number goes through a
 * CALL_PHONE permission flow, using a flag in shared preferences to tell a first request from a
 * permanent denial, and then places the call. Back and home finish the screen with different
 * result codes, and a RESULT_OK from request 111 is passed up the same way.
 */
package com.nornerex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.BaseActivity;
import com.support.CrashHandler;
import com.dorverex.DealershipApplication;
import com.dorverex.R;

public class DealerRoadside extends BaseActivity implements View.OnClickListener {

	private Intent intent;
	private TextView titleView, roadsideDescriptionView;
	private Button backButton,homeButton,tollFreeButton;
	private RelativeLayout headerLayout;
private String screenName,tollFreeNo;
private DealershipApplication app;
/**
 * Request code sent with every CALL_PHONE permission request made from onClick.
 */
private static int callPermissionRequestCode=101;
/**
 * Holds the "call_perission" flag, which is set to true after the first direct request, so a later
 * tap can tell that request apart from a permanent denial.
 */
private static SharedPreferences permissionPrefs;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dealer_roadside);
		
		screenName=DealerRoadside.this.getResources().getString(R.string.dealer_roadside_screen);
        DealershipApplication.onScreenTracked(screenName);
		//Setting the default App Exception handler
		CrashHandler exceptionHandler = new CrashHandler(this);
		// Replaces the default uncaught-exception handler for every thread in the process, not
		// only this screen's.
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
		intent = this.getIntent();
		app = (DealershipApplication) this.getApplicationContext();
		headerLayout = (RelativeLayout) findViewById(R.id.mainheader);
		titleView = (TextView) findViewById(R.id.title);
	    backButton = (Button) findViewById(R.id.back);
	    backButton.setVisibility(View.VISIBLE);
	    backButton.setOnClickListener(this);
	    homeButton = (Button) findViewById(R.id.home);
	    homeButton.setVisibility(View.VISIBLE);
	    homeButton.setOnClickListener(this);
	    titleView.setText(getResources().getString(R.string.roadside));
	    headerLayout.setBackgroundResource(R.drawable.top_bg_info);
	    app.applyFontToTextViews(titleView, backButton);

		roadsideDescriptionView = (TextView) findViewById(R.id.roadsideDes);
		tollFreeButton = (Button) findViewById(R.id.tollFreeNo);
		tollFreeButton.setOnClickListener(this);
		// Opened before the extras are read because onClick reads the flag on every tap.
		permissionPrefs=getSharedPreferences("call_perission_pref",Context.MODE_PRIVATE);
		
		if (intent != null) {
			if (intent.hasExtra("roadsidedescription")) {
				// The description view is shown only when the extra exists; it is hidden when the
				// extra or the intent is missing.
				roadsideDescriptionView.setText(intent.getStringExtra("roadsidedescription").toString());
			} else {roadsideDescriptionView.setVisibility(View.GONE)	;}
			 // May be null when the extra is absent; the button then has no text, and onClick
			 // makes the check.
			 tollFreeNo = intent.getStringExtra("roadsideno");
			tollFreeButton.setText(tollFreeNo);
		} else {roadsideDescriptionView.setVisibility(View.GONE)	;}
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.tollFreeNo:
			// Null, an empty string and the literal text "null" all count as no number; in those
			// cases the tap hides the button and nothing is dialed.
			if(tollFreeNo!=null&&!TextUtils.isEmpty(tollFreeNo)&&!tollFreeNo.equalsIgnoreCase("null")){
tollFreeButton.setVisibility(View.VISIBLE);
				if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
					
					// Permission is not granted
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CALL_PHONE)) {
						ActivityCompat.requestPermissions(this,
								new String[] { android.Manifest.permission.CALL_PHONE }, callPermissionRequestCode);
					} else {
						
						// Rationale is false both before the first request and after a permanent
						// denial; the stored flag tells these apart, and here it sends the user to
						// settings.
						if(permissionPrefs.getBoolean("call_perission",false)){
							// permission was already requested once; the user has to enable it manually
							openAppSettings();
							Toast.makeText(this, "Call permission denied.Please enable it manually!!!", Toast.LENGTH_LONG).show();
							
						}else{
						// directly request for required permission.

						ActivityCompat.requestPermissions(this,
								new String[] { android.Manifest.permission.CALL_PHONE }, callPermissionRequestCode);

						
						// Written only after the first direct request, so the settings path can
						// run only on a later tap.
						SharedPreferences.Editor editor = permissionPrefs.edit();
						editor.putBoolean("call_perission", true);
						editor.apply();
						}
					}
				} else {	
		        
				// ACTION_CALL dials right away with no dialer step, so it runs only after the
				// permission check above; the number is appended as it stands after "tel:".
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + tollFreeNo));
				startActivity(callIntent);
				}
			}else{
				tollFreeButton.setVisibility(View.GONE);
			}

		break;
		case R.id.back:
			DealershipApplication.trackEvent("Back Pressed", getResources().getString(R.string.back_clicked));
			// RESULT_CANCELED for back and RESULT_OK for home, so a caller that finishes on
			// RESULT_OK closes too, as onActivityResult here does.
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.home:
			DealershipApplication.trackEvent("Home Pressed", getResources().getString(R.string.home_clicked));
			setResult(RESULT_OK);
			finish();
			break;
		}

	}
	@Override
	public void onBackPressed() {
		// Cleanup runs both here and in onDestroy, so it happens however the screen is closed.
		DealershipApplication.cleanup();
	    super.onBackPressed();
	}
	@Override
	protected void onStart() {
		super.onStart();
		DealershipApplication.onAppStart();
	}

	@Override
	protected void onDestroy() {
		DealershipApplication.cleanup();
		super.onDestroy();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);

		// A copy of the configuration with fontScale fixed at 1.0 keeps the system font-size
		// setting from scaling this screen's text; it is applied only on API 17 and above.
		final Configuration override = new Configuration(newBase.getResources().getConfiguration());
		override.fontScale = 1.0F;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			applyOverrideConfiguration(override);
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_OK from request 111 closes this screen with RESULT_OK as well, so a home press
		// travels back up the stack.
		if (requestCode == 111  && resultCode ==  RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
