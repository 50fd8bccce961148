/*
 * Hosts inventory results in a "new" tab and a "used" tab, each running MyWebView on the page
 * given in its "website" extra. onCreate builds those URLs from a make extra or from make, model,
 * year and price query filters and adds both tabs. populateTabs can also add tabs from a JSON
 * web-service response delivered through onResponse. The header buttons and a request-111
 * RESULT_OK set this activity's result and finish it, while the Back key first steps back in the
 * shared MyWebView.webView when that view has focus and history.
 */
package com.inventory;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.support.WebServiceTask;
import com.dorverex.DealershipApplication;
import com.dorverex.R;
import com.tools.MyWebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InventoryListTab extends TabActivity implements WebServiceTask.ResponseListener, android.view.View.OnClickListener
{

	private TabHost tabHost;
	String currentTab;
	private Intent intent;
	private String makeName;
	private RelativeLayout headerLayout;
	private TextView titleView;

	private Button backButton,homeButton;

	private DealershipApplication app;
    private String screenName;

	/**
	 * Inflates the inv_tab indicator. The management label gets a fixed width of 115 dp, converted
	 * to pixels by display density, e.g. 230 px at density 2.0.
	 */
	private static View createTabView(final Context context, final String text, int invSize)
	{
		View view = LayoutInflater.from(context).inflate(R.layout.inv_tab, null);
		if (text.equals(context.getResources().getString(R.string.management)))
		{
			float floatValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 115, context.getResources().getDisplayMetrics());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)floatValue, LinearLayout.LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(params);
		}
		TextView tv = (TextView) view.findViewById(R.id.text);
		TextView inv = (TextView) view.findViewById(R.id.invValue);
		
		// The count view is hidden, so invSize is set as text but never seen.
		inv.setVisibility(View.GONE);
			inv.setText("" + invSize);	
		tv.setText(text);
		return view;
	}

	/**
	 * The label is also the tab tag. The second setContent replaces the factory, so the tab shows
	 * the activity started by tabIntent, not content.
	 */
	private void addTab(final View content, final String label, Intent tabIntent, int invSize)
	{

		View tabview = createTabView(tabHost.getContext(), label, invSize);

		{
			TabHost.TabSpec tabSpec = tabHost.newTabSpec(label).setIndicator(tabview).setContent(new TabHost.TabContentFactory()
			{	
				@Override
				public View createTabContent(String tag)
				{

					return content;
				}
			});
			tabSpec.setContent(tabIntent);
			tabHost.addTab(tabSpec);
		}

	}

	
	@Override
	protected void attachBaseContext(Context newBase) {
	    super.attachBaseContext(newBase);
	    // Copies the current configuration with fontScale forced to 1, so the system text size
	    // does not enlarge this screen. applyOverrideConfiguration exists only from API 17, so
	    // older devices keep the user's scale.
	    Configuration config = new Configuration( newBase.getResources().getConfiguration() );
	    config.fontScale = 1;
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	    	applyOverrideConfiguration(config);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Uses the same request code 111 as InventoryList, so a finished detail flow closes every
		// screen above the caller.
		if (resultCode == RESULT_OK && requestCode == 111) {

			setResult(RESULT_OK);

			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		// cleanup runs on every Back press, even when the key only moves back in web history.
		DealershipApplication.cleanup();
		if (MyWebView.webView.isFocused() && MyWebView.webView.canGoBack()) {
			MyWebView.webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onClick(final View view) {

		switch(view.getId()){
		case R.id.back:	
			
			DealershipApplication.trackEvent("button_click", getResources().getString(R.string.back_clicked));

			// The result is set before the web-view check. If the web view goes back instead, the
			// activity stays open with RESULT_CANCELED already set.
			setResult(RESULT_CANCELED);

			if (MyWebView.webView.isFocused() && MyWebView.webView.canGoBack()) {
				MyWebView.webView.goBack();
				return ;
			}
			break;
		case R.id.home:

			DealershipApplication.trackEvent("button_click", getResources().getString(R.string.home_clicked));

			// RESULT_OK tells a caller waiting on request 111, such as InventoryList, to finish as
			// well.
			setResult(RESULT_OK);

			break;
		default:
			// Clicks from any other view return here so that finish is not reached.
			return;
		}
		finish();
	}

	@Override
	public void onResponse(String response)
	{
		// A null or empty response is ignored and no tabs are added.
		if (response != null && !TextUtils.isEmpty(response)) {

			populateTabs(response);
		}
	}
	
	public void populateTabs(String response)
	{
		JSONObject dataObject;
		
		try
		{
			dataObject = new JSONObject(response);
			
			// resultCode arrives as a string. Non-numeric text throws NumberFormatException, which
			// the general catch prints, and only 0 builds tabs.
			int resultCode = Integer.parseInt(dataObject.getString("resultCode"));
			
			if (resultCode == 0)
			{
				JSONArray carArray = new JSONArray(dataObject.getString("inventory"));
				
				int newCarCount = 0;
				int usedCarCount = 0;
				
				// Entries whose stock type is neither new nor used are counted in neither total.
				for (int i = 0 ; i <carArray.length(); i++)
				{
					JSONObject carObject = new JSONObject(carArray.getString(i));
					
					if (carObject.getString("stock_type").toUpperCase().equals("NEW") || carObject.getString("stock_type").toUpperCase().equals("N"))
					{
						newCarCount = newCarCount + 1;
					}
					
					if (carObject.getString("stock_type").toUpperCase().equals("USED") || carObject.getString("stock_type").toUpperCase().equals("U"))
					{
						usedCarCount = usedCarCount + 1;
					}
				}
				
				Intent newCarsIntent = new Intent(this, InventoryList.class);
				
				newCarsIntent.putExtra("type", 1);
				
				newCarsIntent.putExtra("data", dataObject.getString("inventory"));
				
				Intent newIntent = new Intent(this, MyWebView.class);

				newIntent.putExtra("website", "http://www.autodealer.example/new-inventory/index.htm");

				newIntent.putExtra("from", "inventory");

				Intent usedIntent = new Intent(this, MyWebView.class);

				usedIntent.putExtra("website", "http://www.autodealer.example/used-inventory/index.htm");

				usedIntent.putExtra("from", "inventory");

				if (carArray.length() == 1)
				{
					dataObject  = new JSONObject(carArray.getString(0));

					String stockNumberStr = dataObject.getString("stock_number");

					String yearStr = dataObject.getString("year");

					String makeStr = dataObject.getString("c_make");

					String modelStr = dataObject.getString("model_type");

					if (stockNumberStr != null && yearStr != null && makeStr != null && modelStr != null
							&& (!stockNumberStr.equalsIgnoreCase("null") || !yearStr.equalsIgnoreCase("null")
							|| !makeStr.equalsIgnoreCase("null") || !modelStr.equalsIgnoreCase("null"))
							&& TextUtils.isEmpty(stockNumberStr) && TextUtils.isEmpty(modelStr) && TextUtils.isEmpty(makeStr)) {

						TextUtils.isEmpty(yearStr);
					}
				}

				// The counts go to the tab indicators, where createTabView hides them.
				addTab(new TextView(this), getResources().getString(R.string.new_txt), newIntent, newCarCount);
				addTab(new TextView(this), getResources().getString(R.string.used), usedIntent, usedCarCount);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inventory_list_tab);

        screenName = getResources().getString(R.string.inventory_list_screen);

        DealershipApplication.onScreenTracked(screenName);

		// The cast requires the manifest's application class to be DealershipApplication.
		app = (DealershipApplication) getApplicationContext();

		intent = getIntent();

		headerLayout = (RelativeLayout) findViewById(R.id.mainheader);
		
		titleView = (TextView) findViewById(R.id.title);

		backButton = (Button) findViewById(R.id.back);

		backButton.setVisibility(View.VISIBLE);

		backButton.setOnClickListener(this);

		homeButton = (Button) findViewById(R.id.home);

		homeButton.setVisibility(View.VISIBLE);

		homeButton.setOnClickListener(this);

		app.applyFontToButtons(new Button[]{backButton});

		titleView.setText(getResources().getString(R.string.inventory_result));
		
		headerLayout.setBackgroundResource(R.drawable.top_bg_inv);

		app.applyFontToTextViews(new TextView[]{titleView});
		
		tabHost = getTabHost();

		tabHost.setup();

		{
			if (intent != null) {

				// chevy_make wins when both extras are present. If neither is present (InventorySearch),
				// makeName stays null and the tabs open the inventory pages filtered by the search extras.
				if (intent.hasExtra("chevy_make")) {

					makeName = intent.getStringExtra("chevy_make");

				} else if (intent.hasExtra("cadillac_make")) {

					makeName = intent.getStringExtra("cadillac_make");

				}
			}
		}

		// Filters keep the fixed order make, model, year, price, each value URI-encoded. For
		// example, make "A B" and year "2018" give "?make=A%20B&year=2018".
		String filters = "";
		for (String key : new String[]{"make", "model", "year", "price"}) {
			if (intent.hasExtra(key)) {
				filters += (filters.length() == 0 ? "?" : "&") + key + "=" + Uri.encode(intent.getStringExtra(key));
			}
		}

		Intent newIntent = new Intent(this, MyWebView.class);

		// With a make, the URL is makeName + "/new/" and the filters are not appended.
		newIntent.putExtra("website", makeName != null ? makeName+"/new/" : "http://www.autodealer.example/new-inventory/index.htm" + filters);

		newIntent.putExtra("from", "inventory");

		Intent usedIntent = new Intent(this, MyWebView.class);

		usedIntent.putExtra("website", makeName != null ? makeName+"/used/" : "http://www.autodealer.example/used-inventory/index.htm" + filters);

		usedIntent.putExtra("from", "inventory");

		addTab(new TextView(this), getResources().getString(R.string.new_txt), newIntent, 0);
		// The invSize values 0 and 1 only reach the hidden count view.
		addTab(new TextView(this), getResources().getString(R.string.used), usedIntent, 1);

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String tabId)
			{

				// Stores the tab index as text, e.g. "1" when the used tab is selected.
				currentTab = "" + tabHost.getCurrentTab();
			}
		});
		TabWidget tabWidget = tabHost.getTabWidget();

		int count = tabWidget.getChildCount();
	}
	
	@Override
	protected void onDestroy() {
		// cleanup also runs when the activity is destroyed, not only on Back.
		DealershipApplication.cleanup();
		super.onDestroy();
	}

	
	@Override
	protected void onStart() {
		super.onStart();
		// Reports an app start each time this screen becomes visible.
		DealershipApplication.onAppStart();
	}
	
}
