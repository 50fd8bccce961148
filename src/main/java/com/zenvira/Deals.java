package com.zenvira;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.database.DatabaseHelper;
import com.support.CrashHandler;
import com.support.CustomToast;
import com.support.WebServiceTask;
import com.dorverex.DealershipApplication;
import com.dorverex.R;
import com.velverex.MyVehicleQuote;
import com.velverex.UserProfile;
import com.velverex.VehicleProfileForm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to provide the list of deal categories along with count on each category
 * User can select any of the deal category to see the individual deal of that particular category
 *
 */
public class Deals extends Activity implements View.OnClickListener, WebServiceTask.ResponseListener
{
	private String screenName;
	private CrashHandler exceptionHandler;
	private DealershipApplication app;
	private RelativeLayout headerLayout;
	private Button homeButton;
	private TextView titleView;
	private LinearLayout categoriesContainer;
    private Button myQuoteButton;
    private SharedPreferences preferences;
    private String userId;
    /**
     * Loaded in initViews and reloaded on each quote click; the prompts read whichever cursor was
     * loaded last.
     */
    private Cursor vehicleCursor;
    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;
    /**
	 * Below method is used to override font settings of device while running application
	 */
    @Override
	protected void attachBaseContext(Context newBase) {
	     super.attachBaseContext(newBase);
	     // Override font scale
	     Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
	     configuration.fontScale = (float) 1.0; //0.85 small size, 1 normal size, 1,15 big etc
	     // The override applies only on API 17 and above, and must happen before resources are
	     // first read.
	     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
	     	 applyOverrideConfiguration(configuration);
	}	
    @Override
    public void onCreate(final Bundle icicle){
		super.onCreate(icicle);
    	setContentView(R.layout.deals);
    	app = (DealershipApplication) getApplicationContext();
    	screenName = getResources().getString(R.string.deals_screen);
    	DealershipApplication.onScreenTracked(screenName);// Screen tracking
    	exceptionHandler = new CrashHandler(this);
	   	// Replaces the handler for every thread in the process; the last activity created sets it.
	   	Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
    	initViews();
    }
	@Override
	public void onBackPressed() 
    {
		DealershipApplication.cleanup();
        super.onBackPressed();
    }
	@Override
	protected void onStart() 
	{
		super.onStart();
		DealershipApplication.onAppStart();	
	}
    public class CategoryClickListener implements android.view.View.OnClickListener
	{
		private final int categoryId; //Variable to hold category id	
		private final String categoryName;//Variable to hold category name	
		private final int dealCount;
		/**
		 * Constructor to initialize the category id of each category in list, 
		 * deals count against each category and category name
		 **/
		public CategoryClickListener(final int id,final String name,final String number)
		{
			categoryId = id;
			categoryName = name;
			// Parsed once, when the row is built; "number" must hold an integer string.
			dealCount = Integer.parseInt(number);
		}

		@Override	
		public void onClick(final View btn)
		{
			// A zero count shows a toast and never opens the list; the network is not checked in
			// that case.
			if(dealCount != 0) // Check whether deals count is not zero in category
			{
				if(DealershipApplication.isNetworkAvailable(Deals.this)) // Check whether internet connectivity available
				{
					// Clicking on category will open other activity to show the list of all deals in particular category
					Intent dealListIntent = new Intent(getBaseContext(), DealList.class); // Initialize intent to start the activity of class deal list
					dealListIntent.putExtra("type", categoryId); // Put key value pairs to pass value of category between activities
					// Passes the raw server name; DealList capitalises it itself.
					dealListIntent.putExtra("name", categoryName);
					startActivityForResult(dealListIntent,111);// On category clicked start the activity to show deal list
				}
				else
				{
					new CustomToast(Deals.this,getResources().getString(R.string.no_internet));// Toast to show that internet connection not available
				}
			}
			else
			{
				// The name is lower-cased here, e.g. "New Cars" appears as "new cars".
				new CustomToast(getBaseContext(),getResources().getString(R.string.no_deal)+" "+categoryName.toLowerCase()); // Toast to show no deals available in category
			}
		}
	}
    /**
     * Below method will initialize views and request all the categories of deal
     */
    private void initViews()
    {
    	headerLayout = (RelativeLayout) findViewById(R.id.mainheader);
		titleView = (TextView) findViewById(R.id.title);
		homeButton = (Button) findViewById(R.id.home);
		homeButton.setVisibility(View.VISIBLE);
		homeButton.setOnClickListener(this);
		titleView.setText(getResources().getString(R.string.deals));
		headerLayout.setBackgroundResource(R.drawable.top_bg_deal);
		app.applyFontToTextViews(new TextView[] { titleView });
		database = DealershipApplication.getDatabase(this);
		dbHelper = DealershipApplication.getDbHelper(this);
		categoriesContainer = (LinearLayout) findViewById(R.id.deals);
		myQuoteButton = (Button) findViewById(R.id.my_quote);
		myQuoteButton.setOnClickListener(this);
		preferences = getSharedPreferences("com.dealership", MODE_PRIVATE); // Define shared preference 
		userId = preferences.getString("user_id", null); // Get the user id from shared preference 
		// Loaded up front; the quote click loads it again before any check.
		vehicleCursor  = dbHelper.getVehicles(database);
		JSONObject dealCategoryObject = new JSONObject();// Create json object with service name, dealerId
		try 
		{
			dealCategoryObject.put("webservice", DealershipApplication.getDealCategoriesMethod);// Adding service name in json object
			dealCategoryObject.put("dealerId", getResources().getString(R.string.dealer_id)); // Adding dealer id in json object
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		// The response arrives later through onResponse; categories appear only then.
		new WebServiceTask(this,this).execute(new String[] { dealCategoryObject.toString() }); // Call the web service to get all category and deals count
    }
	@Override
	public void onResponse(final String result) 
	{
		if(result != null)
		{
			handleResponse(result); // Handle the web service response depends on response
		}	
	}
	 @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// All child screens here use request code 111, so RESULT_OK from any of them closes this
		// screen, which sets no result of its own.
		if(requestCode == 111 && resultCode == Activity.RESULT_OK) // Check result code when returned back from other activity 
		{
			Deals.this.finish();
		}
	}
    public void handleResponse(final String result)
    {
    	try
		{
    		JSONObject jsonObject = new JSONObject(result); // Initialize json object of categories of deals with  result code and categories in json array format
    		// Only code 0 builds the list; any other code leaves it empty.
    		int resultCode = Integer.parseInt(jsonObject.getString("resultCode")); // Get result code from above json object 
    		if(resultCode == 0) // Check result code to dynamically create container
    		{
    			JSONArray categories = new JSONArray(jsonObject.getString("categories")); // Get all categories in json array
    			showCategories(categories);
    		}
		}
		catch (JSONException error) 
		{
			error.printStackTrace();
		}
    }
	/**
	 * Below method create list of categories with count dynamically
	 * @param categories
	 */
	private void showCategories(JSONArray categories)
	{
		try 
		{
			LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for(int i = 0; i < categories.length(); i++)
			{
				JSONObject detail = new JSONObject(categories.getString(i)); // Create json object of each category
				@SuppressLint("InflateParams") 
				View detailView = inflater.inflate(R.layout.deals_layout, null); // Create empty view
				TextView dealTextView = (TextView) detailView.findViewById(R.id.dealsText); // Get the text view of name of category
				String categoryName = detail.getString("name");
				// Expects a non-empty name, e.g. "nEW cars" is shown as "New cars".
				categoryName = categoryName.substring(0, 1).toUpperCase()+categoryName.substring(1).toLowerCase(); // Big 1st letter of category
				dealTextView.setText(categoryName);
				TextView value = (TextView) detailView.findViewById(R.id.dealsValue); // Get the text view of count of deals in category
				// The count is shown exactly as the server sent it.
				value.setText(detail.getString("number"));
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); // Initialize layout parameters
				// A 5-pixel margin on every side; deal rows in DealList have none.
				params.setMargins(5, 5, 5, 5);
				// The raw, uncapitalised name is handed on, not the displayed one.
				detailView.setOnClickListener(new CategoryClickListener(detail.getInt("id"),detail.getString("name"),detail.getString("number")));// Click listener to click on each category
				categoriesContainer.addView(detailView, params); // Add view in container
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
			case R.id.home: 
					DealershipApplication.trackEvent("Home Pressed", getResources().getString(R.string.home_clicked));// Capture event when user press home button
					setResult(Activity.RESULT_OK);
					finish();
					break;
			case R.id.my_quote:
						// Re-read on every click so that a profile created since this screen
						// opened is seen.
						database = DealershipApplication.getDatabase(this);
						dbHelper = DealershipApplication.getDbHelper(this);
						vehicleCursor  = dbHelper.getVehicles(database);
						preferences = getSharedPreferences("com.dealership", MODE_PRIVATE); // Define shared preference 
						userId = preferences.getString("user_id", null); // Get the user id from shared preference 
						// The user profile is checked first; without one, the vehicle profile
						// check is never reached.
						if(userId == null) // Check whether user id is missing
						{
							showUserProfilePrompt(getResources().getString(R.string.dont_user_profile)); // Alert Dialog to ask user to create user profile
						}
						else if(vehicleCursor.getCount() == 0) // Check cursor is empty
						{
							showVehicleProfilePrompt(getResources().getString(R.string.dont_vehicle_profile)); // Alert dialog to ask user to create vehicle profile
						}
						else
						{
							Intent quoteIntent = new Intent(getBaseContext(), MyVehicleQuote.class); // Show vehicle Quotes
							startActivityForResult(quoteIntent,111);
						}
					break;	
		}
		
	}
	/**
	 * Alert dialog to show confirmation to user to create vehicle profile before requesting for quote
	 * @param displayMessage
	 */
	private  void showVehicleProfilePrompt(String displayMessage)
	{
		// When no first name is saved, the title has nothing between "Hi " and "!".
		String userName = preferences.getString("userf_name", "");// Initialize the variable to hold user name
		AlertDialog.Builder builder = new AlertDialog.Builder(this);// Create new instance of Alert Dialog 
		builder.setTitle("Hi "+userName+"!");
		// Back and outside touches are ignored; only the two buttons close the dialog.
		builder.setCancelable(false);
		builder.setMessage(displayMessage);
		builder.setPositiveButton(getResources().getString(R.string.create_now), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.cancel();
				// Uses the cursor loaded on the last quote click; the prompt itself is shown only
				// when that count was zero.
				if(vehicleCursor.getCount() == 0)// Check that no vehicle profile exists
				{
					DealershipApplication.onSessionEnded("");
					Intent profileForm = new Intent(Deals.this,VehicleProfileForm.class);// Start activity of vehicle create form
					startActivityForResult(profileForm,111);
				}
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.cancel();// Cancel the dialog on clicking on cancel button
			}
		});
		builder.create().show();
	}
	/**
	 * Alert dialog to show confirmation to user to create user profile before requesting for quote
	 * @param displayMessage
	 */
	private  void showUserProfilePrompt(String displayMessage)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);// Create new instance of Alert Dialog 
		builder.setTitle(getResources().getString(R.string.welcome));
		builder.setCancelable(false);
		builder.setMessage(displayMessage);
		builder.setPositiveButton(getResources().getString(R.string.create_now), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int id) 
			{
				Intent profileForm;
				// userId is the value read on the quote click. This prompt is shown only when it
				// was null, so the user profile form is the one started.
				if(userId == null)
				{
					profileForm = new Intent(getBaseContext(), UserProfile.class); // Start activity of user create form
					profileForm.putExtra("view","dealinfo"); // Put extra "dealinfo" with intent
				}	
				else
				{
					DealershipApplication.onSessionEnded("");
					profileForm = new Intent(getBaseContext(), VehicleProfileForm.class); // Start activity of vehicle create form
				}
				dialog.dismiss();
				// Started with 111, so a RESULT_OK from the form closes this screen.
				startActivityForResult(profileForm,111);
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.dismiss();// Dismiss the dialog on clicking on cancel button
			}
		});
		builder.create().show();
	}
	@Override
	protected void onDestroy() 
	{
	    // Clean up any resources including ending threads,
	    DealershipApplication.cleanup();	    
	    super.onDestroy();
	}
}
