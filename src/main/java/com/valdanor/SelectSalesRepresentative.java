/*
 * Shows staff names grouped under department headers so the referral screen can pick a sales
 * representative. loadStaffList reads the department lists and the current name that
 * ReferralActivity puts in the launching Intent, then builds rows in the order Sales, Management,
 * Service, Parts. It also checks case-insensitively whether the current name matches any staff
 * member and hands the rows and that flag to SalesRepAdapter. The home button finishes with
 * RESULT_OK, which makes the referral screen finish too, while back returns RESULT_CANCELED; both
 * reset the temporary rep position to the committed one.
 */
package com.valdanor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.BaseActivity;
import com.dorverex.DealershipApplication;
import com.dorverex.R;

import java.util.ArrayList;

public class SelectSalesRepresentative extends BaseActivity implements View.OnClickListener {

	private RelativeLayout headerLayout;
	private TextView titleView;
	private Button homeButton, backButton;
	private DealershipApplication app;
	private String screenName;
	private Intent intent;
	private String staffName;
	private ListView staffListView;
	private ArrayList<String> mgmtStaffs, serviceStaffs, salesStaffs, partsStaffs, allStaffs;
	/**
	 * Header rows and name rows mixed in display order; a department with a null or empty list
	 * gets no header. Example: sales [A, B] and parts [C] give Sales, A, B, Parts, C.
	 */
	private ArrayList<RepListItem> rows = new ArrayList<RepListItem>();
	private boolean repPreselected;

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_sales_rep);
		loadStaffList();
	}
	
	private void resetSoftInputMode() {
		try {
			// Keeps the soft keyboard hidden when this window is shown again.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED); 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void loadStaffList() {
		intent = getIntent();
		screenName = getResources().getString(R.string.referrl_sales_rep_screen);
		DealershipApplication.onScreenTracked(screenName);
		headerLayout 	= (RelativeLayout) findViewById(R.id.mainheader);
		headerLayout.setBackgroundResource(R.drawable.topbg_referral);
		// May be null or empty when the referral form has no rep yet; the match check below then
		// leaves repPreselected false.
		staffName = intent.getStringExtra("staff_name");
		app 					= (DealershipApplication) getApplicationContext();
		titleView 				= (TextView) findViewById(R.id.title);
		titleView.setText(getString(R.string.sales_rep_title));
		staffListView			= (ListView) findViewById(R.id.select_rep_list);
		homeButton				= (Button) findViewById(R.id.home);
		homeButton.setVisibility(View.VISIBLE);	
		homeButton.setOnClickListener(this);
		backButton				= (Button) findViewById(R.id.back);
		backButton.setVisibility(View.VISIBLE);	
		backButton.setOnClickListener(this);
		app.applyFontToTextViews(titleView, backButton);
		
		
		
		salesStaffs 			= intent.getStringArrayListExtra("sales_staffs");
		serviceStaffs 			= intent.getStringArrayListExtra("service_staffs");
		mgmtStaffs 				= intent.getStringArrayListExtra("mgmt_staffs");
		partsStaffs 			= intent.getStringArrayListExtra("parts_staffs");
		allStaffs 				= intent.getStringArrayListExtra("all_staffs");
		
		
		if(salesStaffs != null){
			if(salesStaffs.size() > 0){
				rows.add(new SectionHeaderItem("Sales"));
				for(int i= 0; i < salesStaffs.size(); i++){
					rows.add(new SalesRepItem(salesStaffs.get(i)));
				}
			}
		}

		if (mgmtStaffs != null) {
			if (mgmtStaffs.size() > 0) {
				rows.add(new SectionHeaderItem("Management"));
				for(int i= 0; i < mgmtStaffs.size(); i++){
					rows.add(new SalesRepItem(mgmtStaffs.get(i)));
				}
			}
		}
		
		if(serviceStaffs != null){
			if(serviceStaffs.size() > 0){
				rows.add(new SectionHeaderItem("Service"));
				for(int i= 0; i < serviceStaffs.size(); i++){
					rows.add(new SalesRepItem(serviceStaffs.get(i)));
				}
			}
		}
		
		if(partsStaffs != null){
			if(partsStaffs.size() > 0){
				rows.add(new SectionHeaderItem("Parts"));
				for(int i= 0; i < partsStaffs.size(); i++){
					rows.add(new SalesRepItem(partsStaffs.get(i)));
				}
			}
		}
		
		// Example: a current name of jane doe matches Jane Doe and sets the flag; an empty name or
		// no match leaves it false.
		if (!TextUtils.isEmpty(staffName)) {
			if (allStaffs != null) {
				if (allStaffs.size() > 0) {
					for (int i = 0; i < allStaffs.size(); i++) {
						if (staffName.equalsIgnoreCase(allStaffs.get(i))) {
							repPreselected = true;
							break;
						}
					}
				}
			}
		}
		
		SalesRepAdapter repAdapter = new SalesRepAdapter(this, rows, repPreselected);
		staffListView.setAdapter(repAdapter);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		DealershipApplication.cleanup();
		setResult(Activity.RESULT_CANCELED);
		// Copies the committed position back to the temporary key, as both buttons below also do.
		DealershipApplication.saveInt("ref_sales_rep_temp_position", DealershipApplication.getInt("ref_sales_rep_position"));
		resetSoftInputMode();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		DealershipApplication.cleanup();
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.home:
			DealershipApplication.trackEvent("button_click", getResources().getString(R.string.home_clicked));
			resetSoftInputMode();
			DealershipApplication.saveInt("ref_sales_rep_temp_position", DealershipApplication.getInt("ref_sales_rep_position"));
			// ReferralActivity answers RESULT_OK on request 12 by finishing itself as well.
			setResult(Activity.RESULT_OK);
			finish();
			break;
		case R.id.back:
			DealershipApplication.trackEvent("button_click", getResources().getString(R.string.back_clicked));
			resetSoftInputMode();
			DealershipApplication.saveInt("ref_sales_rep_temp_position", DealershipApplication.getInt("ref_sales_rep_position"));
			// The referral screen does nothing for this result, so the form stays open with its
			// rep field unchanged.
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		default:
			break;
		}
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		DealershipApplication.onAppStart();
	}
}
