/*
 * Runs a vehicle inventory search screen with four spinners: make, model, year and price range.
 * loadOptions requests the makes and every year, then resets each spinner to a single "all" entry
 * at position 0. Each WebServiceTask answers through onResponse and then handleResponse, which
 * passes the array to one populate method. Picking a make requests that make's models and years,
 * and picking a model narrows the years. The selected* fields hold the current filters and are
 * sent to InventoryListTab when the user searches.
 */
package com.inventory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.BaseActivity;
import com.support.CrashHandler;
import com.support.CustomToast;
import com.support.WebServiceTask;
import com.dorverex.DealershipApplication;
import com.dorverex.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InventorySearch extends BaseActivity implements View.OnClickListener, View.OnTouchListener, WebServiceTask.ResponseListener
{
	private DealershipApplication application;
	private Spinner makeSpinner, modelSpinner, yearSpinner, priceSpinner;
	private Button homeBtn, searchBtn, clearBtn;
	private ArrayAdapter<String> makeadapter, modeladapter, yearadapter, priceadapter;
	private List<String> makeList, modelList, yearList, priceList;
	/**
	 * An empty string means no filter on that field. The search button adds only the non-empty
	 * values as extras.
	 */
	private String selectedMake="", selectedModel="", selectedYear="", selectedPrice="";
	private RelativeLayout headerBar;
	private TextView headerTitle;
	/**
	 * Set only by a real touch on the make spinner. Setting a new adapter on a spinner fires a
	 * position-0 selection. Without this flag, that event from the new make adapter would call
	 * loadOptions again, which sets another adapter, and so on.
	 */
	private boolean isMakeTouched = false;
	/**
	 * Price choices come from this resource array, not from a request.
	 */
	private String[] priceRangeValues;
	private CrashHandler crashHandler;
	/**
	 * While false, a position-0 year event leaves selectedYear unchanged.
	 */
	private boolean allowYearReset = true;
	private String screenName;
	/**
	 * Holds this activity and is passed to every WebServiceTask, so it must be set before
	 * loadOptions runs.
	 */
	private WebServiceTask.ResponseListener callback;
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
		// Copies the current configuration with fontScale fixed at 1.0, so the system font-size
		// setting does not resize the layout. Below API 17 the override is skipped and the system
		// scale stays.
		final Configuration override = new Configuration(newBase.getResources().getConfiguration());
		override.fontScale = 1.0f;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			applyOverrideConfiguration(override);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inventory_search);
		screenName= getResources().getString(R.string.inventory_search_screen);
		DealershipApplication.onScreenTracked(screenName);
		application = (DealershipApplication) getApplicationContext();
		crashHandler = new CrashHandler(this);
		// Installs the crash handler as the default handler for every thread in the process.
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);
		headerBar = (RelativeLayout )findViewById(R.id.mainheader);
		headerTitle = (TextView )findViewById(R.id.title);
		headerTitle.setText(getResources().getString(R.string.inventory));
		homeBtn = (Button )findViewById(R.id.home);
		homeBtn.setVisibility(View.VISIBLE);
		homeBtn.setOnClickListener(this);
		callback=this;
		headerBar.setBackgroundResource(R.drawable.top_bg_inv);
		application.applyFontToTextViews(new TextView[]{headerTitle});
		isMakeTouched=false;
		makeSpinner = (Spinner )findViewById(R.id.make);
		modelSpinner = (Spinner )findViewById(R.id.model);
		yearSpinner = (Spinner )findViewById(R.id.year);
		priceSpinner = (Spinner )findViewById(R.id.priceRange);
		searchBtn = (Button )findViewById(R.id.searchBtn);
		clearBtn = (Button )findViewById(R.id.clearBtn);
	
		// loadOptions has not run yet, so modelList is still null and the model spinner starts out
		// not clickable. It becomes clickable once a real make is selected.
		if(modelList == null)
			modelSpinner.setClickable(false);
		
		priceRangeValues = getResources().getStringArray(R.array.price_range_values);
		// Must run after priceRangeValues and callback are assigned, because it uses both.
		loadOptions();
		searchBtn.setOnClickListener(this);
		clearBtn.setOnClickListener(this);
		
		makeSpinner.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				isMakeTouched = true;
				// Returning false lets the spinner handle the touch normally.
				return false;
			}
		});
		
		makeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			JSONObject modelsobj;
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,int pos, long id) 
			{
				// Position 0 is the "all" entry. Any other position starts two requests: one for
				// the make's models, and one for its years with "%" as the model.
				if(pos!=0)
				{
					modelSpinner.setClickable(true);
					modelsobj=new JSONObject();
					try {
						modelsobj.put("webservice", DealershipApplication.getModelMethod);
						// selectedMake is set before both requests because the years request
						// reuses it.
						selectedMake = makeList.get(pos);
						modelsobj.put("cMake", selectedMake);
					} catch (JSONException e) {
						e.printStackTrace();
					}
						new WebServiceTask(InventorySearch.this, callback).execute(modelsobj.toString());
					JSONObject yearsobj=new JSONObject();
					try {
						yearsobj.put("webservice", DealershipApplication.getYearsMethod);
						yearsobj.put("cMake", selectedMake);
						yearsobj.put("sModel", "%");
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
						new WebServiceTask(InventorySearch.this, callback).execute(yearsobj.toString());
					
				}
				else
				{
					selectedMake = makeList.get(pos);
					// Position 0 clears the make and model filters.
					selectedMake = "";
					modelSpinner.setSelection(0);
					selectedModel = "";
					// A model reload happens only if the user chose "all" by touch, not on the
					// position-0 event from a freshly set adapter.
					if(isMakeTouched)
					{
						loadOptions();
						// With allowYearReset false, the position-0 event from the rebuilt year
						// adapter keeps selectedYear, so populateYears can reselect it; populateYears
						// sets it back to true.
						allowYearReset = false;
						isMakeTouched = false;
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) 
			{
				
			}
		});
		
		modelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
			JSONObject yearsobj;
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int pos,
					long id) 
			{
				// A real model selection narrows the years to that make and model. Choosing "all"
				// models requests the make's years again with "%" as the model, but only if a make
				// is set.
				if(pos!=0)
				{
					selectedModel = modelList.get(pos);
					yearsobj=new JSONObject();
					try {
						yearsobj.put("webservice", DealershipApplication.getYearsMethod);
						yearsobj.put("cMake", selectedMake);
						yearsobj.put("sModel", selectedModel);
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
						new WebServiceTask(InventorySearch.this, callback).execute(yearsobj.toString());
						
				}
				else
				{
					selectedModel = "";
					if(!TextUtils.isEmpty(selectedMake)) {
						yearsobj=new JSONObject();
						try {
							yearsobj.put("webservice",  DealershipApplication.getYearsMethod);
							yearsobj.put("cMake", selectedMake);
							yearsobj.put("sModel", "%");
						}
						catch(JSONException e)
						{
							e.printStackTrace();
						}
							new WebServiceTask(InventorySearch.this, callback).execute(yearsobj.toString());
					}
				}
			}

			
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) 
			{
				
			}
		});
		// onTouch checks this tag together with the view id.
		modelSpinner.setTag("MODEL");
		modelSpinner.setOnTouchListener(this);
		yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int pos, long id) 
			{
				if(pos!=0)
				{
					selectedYear = yearList.get(pos);
					yearSpinner.setSelection(pos);
				}
				else
				{
					// After a make reset, allowYearReset is false, so selectedYear survives the
					// "all" event from the rebuilt year adapter.
					if(allowYearReset)
						selectedYear = "";
					yearSpinner.setSelection(0);
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				
			}
		});
		
		priceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int pos, long id) 
			{
				if(pos!=0)
				{
					selectedPrice = priceList.get(pos);
				}
				else
				{
					selectedPrice = "";
					priceSpinner.setSelection(0);
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				
			}
		});
	}
	/**
	 * Load option in spinner 
	 */
	private void loadOptions()
	{
		JSONObject makeobj=new JSONObject();
		JSONObject yearsobj=new JSONObject();
		try {
			makeobj.put("webservice", DealershipApplication.getMakeMethod);
			yearsobj.put("webservice", DealershipApplication.getAllYearsMethod);
		} catch (JSONException e) {
			e.printStackTrace();
		}
			new WebServiceTask(InventorySearch.this, callback).execute(makeobj.toString());
			new WebServiceTask(InventorySearch.this, callback).execute(yearsobj.toString());
		
		
			makeList = new ArrayList<String>();
			makeList.add(getResources().getString(R.string.all));
			makeadapter = new ArrayAdapter<String>(InventorySearch.this, android.R.layout.simple_spinner_item, makeList);
			makeadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			makeSpinner.setAdapter(makeadapter);
			// No model request is sent here; models load only when a make is picked.
			modelList = new ArrayList<String>();
			modelList.add(getResources().getString(R.string.all));
			modeladapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, modelList);
			modeladapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			modelSpinner.setAdapter(modeladapter);
			yearList = new ArrayList<String>();
			yearList.add(getResources().getString(R.string.all));
			yearadapter = new ArrayAdapter<String>(InventorySearch.this, android.R.layout.simple_spinner_item, yearList);
			yearadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			yearSpinner.setAdapter(yearadapter);
			priceList = new ArrayList<String>();
			priceList.add(getResources().getString(R.string.all));
			int selectedPriceIndex = 0;
			for(int i=0;i<priceRangeValues.length;i++){
				if(!TextUtils.isEmpty(selectedPrice) && selectedPrice.equalsIgnoreCase(priceRangeValues[i]))
					selectedPriceIndex = i+1;
				priceList.add(priceRangeValues[i]);
			}
			priceadapter = new ArrayAdapter<String>(InventorySearch.this, android.R.layout.simple_spinner_item, priceList);
			priceadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			priceSpinner.setAdapter(priceadapter);
			// Clears selectedPrice when it matched no entry, so the filter agrees with the "all"
			// position shown.
			if(selectedPriceIndex == 0)
				selectedPrice = "";
			priceSpinner.setSelection(selectedPriceIndex);
	}
	@Override
	public void onResponse(String result) {
		// Null or empty responses are dropped without any change.
		if(result!= null && !TextUtils.isEmpty(result))
			handleResponse(result);
	}	
	/**
	 * Populate Make list
	 */

	public void populateMakes(String response)
	{
		JSONObject json;
		makeList = new ArrayList<String>();
		makeList.add(getResources().getString(R.string.all));
		selectedMake="";
		selectedModel="";
		modelSpinner.setSelection(0);
		try 
		{
			JSONArray jarr=new JSONArray(response);
			for(int i=0; i<jarr.length(); i++)
			{	
				json = new JSONObject(jarr.getString(i));
				makeList.add(json.getString("c_make"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		makeadapter = new ArrayAdapter<String>(InventorySearch.this, android.R.layout.simple_spinner_item, makeList);
		makeadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		makeSpinner.setAdapter(makeadapter);
		
		
	}
	/**
	 * Populate Model list 
	 */
	public void populateModels(String response)
	{
		JSONObject json;

		// Reads "s_model" from each element and clears selectedModel. The new adapter puts the
		// model spinner back at "all".
		modelList = new ArrayList<String>();
		modelList.add(getResources().getString(R.string.all));
		selectedModel="";
		try 
		{
			JSONArray jarr=new JSONArray(response);
			for(int i=0; i<jarr.length(); i++)
			{	
				json = new JSONObject(jarr.getString(i));
				modelList.add(json.getString("s_model"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		modeladapter = new ArrayAdapter<String>(InventorySearch.this, android.R.layout.simple_spinner_item, modelList);
		modeladapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		modelSpinner.setAdapter(modeladapter);
	}
	/**
	 * Populate Price list
	 */
	public void populatePrices(String response)
	{
		JSONObject json;
		// Reads "list" from each element and clears selectedPrice, replacing the resource-based
		// price list.
		priceList = new ArrayList<String>();
		priceList.add(getResources().getString(R.string.all));
		selectedPrice="";
		
		try 
		{
			JSONArray jarr=new JSONArray(response);
			for(int i=0; i<jarr.length(); i++)
			{	
				json = new JSONObject(jarr.getString(i));
				priceList.add(json.getString("list"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		priceadapter = new ArrayAdapter<String>(InventorySearch.this, android.R.layout.simple_spinner_item, priceList);
		priceadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		priceSpinner.setAdapter(priceadapter);
	}
	/**
	 * Populate  Year list 
	 */
	public void populateYears(String response)
	{
		// Reselects selectedYear if it appears in the response; otherwise it clears it. Example:
		// if selectedYear equals the year at array index 2, selectedYearIndex becomes 3, one past
		// the index because of the "all" entry. Restoring allowYearReset to true at the end ends
		// the protection started by a make reset.
		JSONObject json;
		yearList = new ArrayList<String>();
		yearList.add(getResources().getString(R.string.all));
		int selectedYearIndex = 0;
		yearSpinner.setEnabled(true);
		try 
		{
			JSONArray jarr=new JSONArray(response);
			for(int i=0; i<jarr.length(); i++)
			{	
				json = new JSONObject(jarr.getString(i));
				yearList.add(json.getString("year"));
				if(!TextUtils.isEmpty(selectedYear) && selectedYear.equalsIgnoreCase(json.getString("year")))
				 selectedYearIndex = i+1;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		yearadapter = new ArrayAdapter<String>(InventorySearch.this, android.R.layout.simple_spinner_item, yearList);
		yearadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		yearSpinner.setAdapter(yearadapter);
		if(selectedYearIndex == 0)
			selectedYear = "";
		yearSpinner.setSelection(selectedYearIndex);
		allowYearReset = true;
	}
	/**
	 * Parses the JSON result of the web service tasks and populates the make, model, year or price spinner values
	 * @param result
	 */
	public void handleResponse(String result)
	{
		// resultCode arrives as a string and is parsed as an int. Only 0 is handled, and only the
		// first key found, in the order cmake, smodel, years, lists, is populated.
		try {
			JSONObject resObj = new JSONObject(result);
			int resultCode = Integer.parseInt(resObj.getString("resultCode"));
			if(resultCode == 0)
			{
				if(resObj.has("cmake"))
					populateMakes(resObj.getString("cmake"));
				else if(resObj.has("smodel"))
					populateModels(resObj.getString("smodel"));
				else if(resObj.has("years"))
					populateYears(resObj.getString("years"));
				else if(resObj.has("lists"))
					populatePrices(resObj.getString("lists"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 102 reloads the filter options. Code 111 is the list screen started by
		// search: a stored "search" flag of true is cleared and this screen finishes regardless of
		// resultCode; otherwise it finishes only on RESULT_OK.
		if(requestCode == 102)
		{
			loadOptions();
		}
		else if(requestCode == 111)
		{
			if(DealershipApplication.getBoolean("search")){
				DealershipApplication.saveBoolean("search", false);
			}
			else if(resultCode != Activity.RESULT_OK)
				return;
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
	@Override
	public void onBackPressed() {
		// Calls the application cleanup before leaving, as onDestroy also does.
		DealershipApplication.cleanup();
		super.onBackPressed();
	}
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) {
		case R.id.searchBtn:
			if(DealershipApplication.isNetworkAvailable(InventorySearch.this))
			{
				DealershipApplication.trackEvent("button_click", getResources().getString(R.string.inventory_search_btn));
				Intent listIntent=new Intent(getBaseContext(),InventoryListTab.class);
				// If any filter is set, each non-empty one goes in as its own extra. If none is
				// set, only "all"=true is sent.
				if(!TextUtils.isEmpty(selectedMake) || !TextUtils.isEmpty(selectedModel) || !TextUtils.isEmpty(selectedYear) || !TextUtils.isEmpty(selectedPrice))
				{
					
					if(!TextUtils.isEmpty(selectedMake))
					{
						listIntent.putExtra("make", selectedMake);
					}
					if(!TextUtils.isEmpty(selectedModel))
					{
						listIntent.putExtra("model", selectedModel);

					}
					if(!TextUtils.isEmpty(selectedYear))
					{
						listIntent.putExtra("year", selectedYear);
					}
					if(!TextUtils.isEmpty(selectedPrice))
					{
						listIntent.putExtra("price", selectedPrice);
					}
				}
				else
				{
					listIntent.putExtra("all", true);
				}
				// Code 111 is the code onActivityResult checks.
				this.startActivityForResult(listIntent, 111);
			}
			else
				new CustomToast(InventorySearch.this, getResources().getString(R.string.no_internet));
			break;
		
		case R.id.clearBtn:
			if(DealershipApplication.isNetworkAvailable(InventorySearch.this))
			{
				DealershipApplication.trackEvent("button_click", getResources().getString(R.string.inventory_search_clear));
				// clearFilters must run before loadOptions so that selectedPrice is empty and the
				// price spinner falls back to index 0.
				clearFilters();
				loadOptions();
			}
			else
				new CustomToast(InventorySearch.this, getResources().getString(R.string.no_internet));
			break;
		case R.id.home:
			DealershipApplication.trackEvent("button_click", getResources().getString(R.string.back_clicked));
			this.onBackPressed();
			break;
		default:
			break;
		}
	}
	/**
	 * clearFilters method is used to clear all the operations done on search operation
	 */
	private void clearFilters()
	{
		// Empties every filter value and moves each spinner to position 0, the "all" entry.
		selectedMake="";
		selectedModel="";
		selectedYear="";
		selectedPrice="";
		makeSpinner.setSelection(0);
		makeSpinner.setEnabled(true);
		modelSpinner.setSelection(0);
		yearSpinner.setSelection(0);
		priceSpinner.setSelection(0);
	}
	@Override
	protected void onDestroy() {
		DealershipApplication.cleanup();
		super.onDestroy();
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touching the model spinner with no make chosen shows a hint. Returning false still lets
		// the spinner open.
		if(v.getId() == R.id.model && v.getTag().equals("MODEL")) {
			if(TextUtils.isEmpty(selectedMake))
				new CustomToast(InventorySearch.this, getResources().getString(R.string.select_make_to_search));
		}
		return false;
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Reports the start to the application each time the activity becomes visible.
		DealershipApplication.onAppStart();
	}
}
