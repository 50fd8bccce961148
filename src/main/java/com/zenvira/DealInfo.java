/*
 * Loads one deal's details from the server and shows its name, description and valid-to date.
 * onCreate builds the screen, sets the title from the extras and posts a GetDealDetails request
 * with the app's dealer id and the deal id. onResponse fills the three text views when the reply
 * succeeds. The Home button sets RESULT_OK and closes the screen.
 */
package com.zenvira;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.BaseActivity;
import com.support.WebServiceTask;
import com.dorverex.DealershipApplication;
import com.dorverex.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one deal, given by the "dealId" extra (and "name" for the title), as GetDealDetails
 * returns it. Home returns RESULT_OK so DealList and Deals close too.
 */
public class DealInfo extends BaseActivity implements View.OnClickListener, WebServiceTask.ResponseListener
{
	private TextView titleView;
	private TextView nameView;
	private TextView descriptionView;
	private TextView validToView;

	@Override
	public void onCreate(final Bundle icicle){
		super.onCreate(icicle);
		setContentView(R.layout.deal_info);
		RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.mainheader);
		headerLayout.setBackgroundResource(R.drawable.top_bg_deal);
		titleView = (TextView) findViewById(R.id.title);
		Button homeButton = (Button) findViewById(R.id.home);
		homeButton.setOnClickListener(this);
		nameView = (TextView) findViewById(R.id.dealName);
		descriptionView = (TextView) findViewById(R.id.dealDescription);
		validToView = (TextView) findViewById(R.id.dealValidTo);
		// A deal push starts this screen with the id only.
		if(getIntent().hasExtra("name"))
		{
			titleView.setText(getIntent().getStringExtra("name"));
		}
		else
		{
			// Without a name, the generic deals title is shown.
			titleView.setText(getResources().getString(R.string.deals));
		}
		JSONObject dealObject = new JSONObject();
		try 
		{
			dealObject.put("webservice", DealershipApplication.getDealDetailsMethod);
			dealObject.put("dealerId", getResources().getString(R.string.dealer_id));
			// getStringExtra returns null if dealId is missing or was stored as another type.
			// JSONObject.put with a null value removes the key, so the request would then carry no
			// dealId.
			dealObject.put("dealId", getIntent().getStringExtra("dealId"));
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		// The reply comes back on the main thread through onResponse, so the views can be set
		// there directly.
		new WebServiceTask(this,this).execute(new String[] { dealObject.toString() });
	}
	@Override
	public void onResponse(final String result) 
	{
		// A null result means the request failed, and the fields then keep their layout text.
		if(result != null)
		{
			try
			{
				JSONObject jsonObject = new JSONObject(result);
				// Only resultCode 0 fills the views; any other code leaves them as they are.
				if(Integer.parseInt(jsonObject.getString("resultCode")) == 0)
				{
					// deal holds a JSON array as a string, and only its first element is shown. An
					// empty array throws into the catch below.
					JSONObject deal = new JSONArray(jsonObject.getString("deal")).getJSONObject(0);
					nameView.setText(deal.getString("name"));
					// The name is required, since getString throws when it is absent, while the
					// description and valid-to date fall back to empty text.
					descriptionView.setText(deal.optString("description"));
					validToView.setText("Valid Till: "+deal.optString("dealvalidto"));
				}
			}
			catch (JSONException error) 
			{
				error.printStackTrace();
			}
		}
	}
	@Override
	public void onClick(View btn) 
	{
		if(btn.getId() == R.id.home)
		{
			DealershipApplication.trackEvent("Home Pressed", getResources().getString(R.string.home_clicked));
			// The result is set before finish so the calling screen receives it.
			setResult(RESULT_OK);
			finish();
		}
	}
}
