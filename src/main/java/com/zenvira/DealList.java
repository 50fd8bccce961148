package com.zenvira;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.BaseActivity;
import com.PermissionHelper;
import com.support.CrashHandler;
import com.support.CustomToast;
import com.support.ViewedCustomerTask;
import com.support.WebServiceTask;
import com.dorverex.DealershipApplication;
import com.dorverex.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the deals of one category, given by the "type" (category id) and "name" extras. Without
 * "type" no request is sent and the list stays empty. A RESULT_OK from the deal screen, or the
 * home button, closes this screen as well.
 */
public class DealList extends BaseActivity implements View.OnClickListener, WebServiceTask.ResponseListener
{
	private String screenName;
	private CrashHandler exceptionHandler;
	private DealershipApplication app;
	private RelativeLayout headerLayout;
	private Button backButton;
	private Button homeButton;
	private TextView titleView;
	private LinearLayout dealsContainer;
	private Intent intent;
	private SharedPreferences preferences;
	private String userId;
	private Calendar calendar;
	private SimpleDateFormat dateFormat; 
	private String seenDate;
	/**
	 * Below method is used to override font settings of device while running application
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
	     super.attachBaseContext(newBase);
	     // Override font scale
	     Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
	     configuration.fontScale = (float) 1.0; //0.85 small size, 1 normal size, 1,15 big etc
	     // The override applies only on API 17 and above; older devices keep the user's font
	     // scale. It has to happen here, before resources are first read.
	     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
	     	 applyOverrideConfiguration(configuration);
	}	
	@Override
    public void onCreate(final Bundle icicle){
		super.onCreate(icicle);
    	setContentView(R.layout.deal_list);
    	screenName = getResources().getString(R.string.deal_list_screen);
    	DealershipApplication.onScreenTracked(screenName);// Screen tracking
    	exceptionHandler = new CrashHandler(this);
	   	// Replaces the handler for every thread in the process, not only this screen; the last
	   	// activity created sets it.
	   	Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
	   	app = (DealershipApplication) getApplicationContext();
	   	headerLayout = (RelativeLayout) findViewById(R.id.mainheader);
		titleView = (TextView) findViewById(R.id.title);
		backButton = (Button) findViewById(R.id.back);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);
		homeButton = (Button) findViewById(R.id.home);
		homeButton.setVisibility(View.VISIBLE);
		homeButton.setOnClickListener(this);
		calendar=Calendar.getInstance();
		dateFormat = new SimpleDateFormat("dd-MM-yyyy");
	    // Captured once when the screen is created, so every deal opened from this screen is
	    // recorded with this day, even if it is clicked after midnight. The format is a two-digit
	    // day, a two-digit month and a four-digit year, separated by dashes.
	    seenDate = dateFormat.format(calendar.getTime());
		// Get the details of category from intent
		intent = getIntent();
		if(intent.hasExtra("name")) // Display the name of category if available
		{
			String name = intent.getStringExtra("name");
			// Expects a non-empty name. Only the first letter is upper case, e.g. "sUV trucks"
			// becomes "Suv trucks".
			name = name.substring(0,1).toUpperCase()+name.substring(1).toLowerCase();
			titleView.setText(name+" "+getResources().getString(R.string.deals));
		}
		headerLayout.setBackgroundResource(R.drawable.top_bg_deal);
		app.applyFontToTextViews(titleView,backButton);
		dealsContainer = (LinearLayout) findViewById(R.id.dealList);
		if(intent.hasExtra("type"))
		{
			// Create json object with service name, dealerId and category id
			JSONObject dealListObject = new JSONObject();
			try 
			{
				// Adding parameters and values in json object
				dealListObject.put("webservice", DealershipApplication.getDealsMethod);
				dealListObject.put("dealerId", getResources().getString(R.string.dealer_id));
				dealListObject.put("categoryId", intent.getIntExtra("type", 0));
				// Stored before the request is sent, so it is kept even if the request fails.
				PermissionHelper.putInt(getBaseContext(), "dealcategoryvalue", intent.getIntExtra("type", 0)); // Store the selected category
			} 
			catch (JSONException e) 
			{
				// On failure the request is still sent with the fields put so far.
				e.printStackTrace(); 
			}
			// The response arrives later through onResponse; the list fills only then.
			new WebServiceTask(this,this).execute(new String[] { dealListObject.toString() }); // Request web service for getting all deals in particular category
		}
    }
	@Override
	public void onBackPressed() 
    {
		// onDestroy also calls cleanup, so a back press reaches it twice.
		DealershipApplication.cleanup();
        super.onBackPressed();
    }
	@Override
	protected void onStart() 
	{
		super.onStart();
		DealershipApplication.onAppStart();	
	}
	@Override
	protected void onDestroy() 
	{
	    // Clean up any resources including ending threads,
	    DealershipApplication.cleanup();	    
	    super.onDestroy();
	}
	/**
	 * Below method create list of deals dynamically in container
	 * @param deals
	 */
	private void showDeals(JSONArray deals)
	{
		try 
		{
			LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for(int i = 0; i < deals.length(); i++)// Loop for number of deals in category selected
			{
				// A JSONException in any deal ends the loop: rows already added stay, and the
				// remaining deals are not shown.
				JSONObject detail = new JSONObject(deals.getString(i));  // Create json object of each deal
				@SuppressLint("InflateParams") 
				View detailView = inflater.inflate(R.layout.deals_layout, null); //  Create empty view
				RelativeLayout dealLayout = (RelativeLayout) detailView.findViewById(R.id.dealLayout);
				dealLayout.setBackgroundResource(R.drawable.input_box_arrow);
				TextView dealTextView = (TextView) detailView.findViewById(R.id.dealsText); // Get the text view of name of deal 
				String dealName = detail.getString("name");
				// Long names are cut, e.g. 60 characters become the first 45 plus " ...", so 49
				// are shown. Names of 49 or fewer characters pass unchanged.
				if(dealName.length() >= 50) // Check whether length of deal name is greater than 50
				{
					dealName = dealName.substring(0, 45)+" ...";// Get first 45 character from deal name
				}
				dealTextView.setText(dealName); 
				TextView value = (TextView) detailView.findViewById(R.id.dealsValue);// Get the text view of count of deals in category
				// Deal rows show no count, so the count column is hidden.
				value.setVisibility(View.GONE); 
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); // Initialize layout parameters
				// The label is the raw "name" extra plus the deals string, not the deal's own name
				// and not the capitalised title. Every row in the category is therefore tracked
				// under the same label.
				detailView.setOnClickListener(new DealClickListener(detail.getInt("id"),intent.getStringExtra("name")+" "+getResources().getString(R.string.deals)));
				dealsContainer.addView(detailView, params);// Add deals view into container
			}
		} 
		catch (JSONException error) 
		{
			error.printStackTrace();
		}
	}	
	@Override
	public void onClick(View btn) 
	{
		switch (btn.getId())
		{
			case R.id.back: 
					DealershipApplication.trackEvent("Back Pressed", getResources().getString(R.string.back_clicked));// Capture event when user press back button
					// The calling screen stays open.
					setResult(Activity.RESULT_CANCELED);
					finish();
					break;
			case R.id.home: 
					DealershipApplication.trackEvent("Home Pressed", getResources().getString(R.string.home_clicked));// Capture event when user press home button
					// Deals finishes on this result for request 111, so home unwinds both screens.
					setResult(Activity.RESULT_OK);
					finish();
					break;
		}		
	}
    /**
     * Click listener to start that deal information screen
     *
     */
    public class DealClickListener implements android.view.View.OnClickListener
	{
		private final int dealId; //Variable to hold deal id	
		private final String dealName;//Variable to hold deal name	
		
		/**
		 * Constructor to initialize the deal id of each deal in list, 
		 **/
		public DealClickListener(final int id,final String name)
		{
			dealId = id;
			dealName = name;
		}

		@Override	
		public void onClick(final View btn)
		{
			if(DealershipApplication.isNetworkAvailable(DealList.this))
			{
				// Clicking on deal will open other activity to show the information of the deal
				Intent dealInfoIntent = new Intent(getBaseContext(), DealInfo.class); // Initialize intent to start the activity of class deal info
				// The id travels as a string, not an int.
				dealInfoIntent.putExtra("dealId", ""+dealId); // Put key value pairs to pass value of deal between activities
				dealInfoIntent.putExtra("name", dealName);
				// 111 is the request code checked in onActivityResult.
				startActivityForResult(dealInfoIntent,111);// On deal clicked start the activity to show deal information
				DealershipApplication.onScreenTracked(dealName+" Screen");// Screen tracking 
				DealershipApplication.trackEvent(dealName+" Clicked", getResources().getString(R.string.deals_screen));// Deal clicked event tracking
				// Sent only when the network check passed, regardless of whether the detail screen
				// loads.
				recordDealView(dealId);// Web service will get started by below call to record the deal viewed
			}
			else
			{
				new CustomToast(DealList.this,getResources().getString(R.string.no_internet)); // Show toast that no internet available
			}
		}
	}
    /**
     * Below method will get started and will call web service to record deal viewed
     * Web service dealViewedCustomers will be called along with the parameters
     * Parameters consists of webservice name, database name, deal Id, user id, seen date and view source
     * @param dealId
     */
	private void recordDealView(final int dealId)
	{
		JSONObject viewedJsonObject = new JSONObject();  // Initialize json object for getting details of viewed customers		
		preferences = getSharedPreferences("com.dealership", MODE_PRIVATE);	// Define shared preference 	
		// This is null when no user profile is saved. JSONObject.put with a null value removes the
		// key, so the request then carries no userId.
		userId = preferences.getString("user_id", null);// Get the user id from shared preference 		
		String dbName = DealershipApplication.dbBaseName;// Get the database name from application
		try 
		{
			viewedJsonObject.put("webservice", "dealViewedCustomers");// Add webservice name in json object
			viewedJsonObject.put("db", dbName);// Add database name in json object
			viewedJsonObject.put("dealid", dealId);// Add deal id of currently selected deal in json object 
			viewedJsonObject.put("userId", userId);// Add user id in json object
			viewedJsonObject.put("seendate",seenDate);// Add the date the deal was seen in json object
			// Sent as a string value, not a number.
			viewedJsonObject.put("viewedFrom","2");// Add the source the deal was viewed from in json object
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		} 
		new ViewedCustomerTask(DealList.this,dbName).execute(new String[] { viewedJsonObject.toString() });// Call the web service to record the deal viewed  
	}
    
	@Override
	public void onResponse(final String result) 
	{
		// A null result is dropped with no message, and the list stays empty.
		if(result != null)
		{
			handleResponse(result);// Handle the web service response depends on response
		}		
	}
    public void handleResponse(final String result)
    {
    	try
		{
    		JSONObject jsonObject = new JSONObject(result); // Initialize json object of deals with result code and deals in json array format
    		int resultCode = Integer.parseInt(jsonObject.getString("resultCode"));// Get result code from above json object 
    		// Any code other than 0 leaves the container empty.
    		if(resultCode == 0)// Check result code to dynamically create container
    		{
    			JSONArray deals = new JSONArray(jsonObject.getString("deals")); // Get all deals in json array
    			showDeals(deals);// Show the list of deals of currently selected category
    		}
		}
		catch (JSONException error) 
		{
			error.printStackTrace();
		} 
    }	
	 @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 111 && resultCode == Activity.RESULT_OK) // Check result code when returned back from other activity 
		{
			// Passes RESULT_OK upward so Deals closes too.
			setResult(Activity.RESULT_OK);
			DealList.this.finish();
		}
	}
}
