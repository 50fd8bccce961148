/*
 * Posts db_name and a JSON string to the application's API URL on a background task, then reads
 * the reply for a viewed customer id. When resultCode is 0 and the reply carries viewedCustomerID,
 * the id is saved through PermissionHelper under the key "pushviewedcustomerid". The save happens
 * on the background thread; onPostExecute only logs, and its result is always null.
 */
package com.support;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.PermissionHelper;
import com.dorverex.DealershipApplication;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewedCustomerTask extends AsyncTask<String, Integer, String> {

	private String dbName;
	private List<BasicNameValuePair> params;
	/**
	 * Used only by PermissionHelper.saveValue in parseJson.
	 */
	private Context context;
	public ViewedCustomerTask(Context context,String db_name) {
		this.context=context;
		this.dbName = db_name;
	}

	@Override
	protected String doInBackground(String... json) {

		try {

			String apiUrl = DealershipApplication.apiUrl;

			HttpClient httpClient = new DefaultHttpClient();

			HttpPost httpPost = new HttpPost(apiUrl);

			params = new ArrayList<BasicNameValuePair>();

			params.add(new BasicNameValuePair("db_name", dbName));

			params.add(new BasicNameValuePair("json", json[0]));

			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			HttpResponse response = httpClient.execute(httpPost);

			String stringResponse = EntityUtils.toString(response.getEntity());

			Log.d("result", "success" + stringResponse);
			
			// Reached only when the post returned a body; reply text that is not JSON ends in
			// parseJson's JSONException catch.
			parseJson(stringResponse);

		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();

		} catch (ClientProtocolException e) {

			e.printStackTrace();

		} catch (IOException e) {

			e.printStackTrace();

		}

		return null;

	}
	
	private void parseJson(String output)
	{
		try {
			JSONObject objects;
			objects = new JSONObject(output);
			// resultCode arrives as a string and is parsed, so "0" becomes 0.
			int iResultCode = Integer.parseInt(objects.getString("resultCode"));
			if (iResultCode == 0) {
				if (objects.has("viewedCustomerID"))
				{
					String id=objects.getString("viewedCustomerID");
					Log.d("viewedCustomerID", id);
					PermissionHelper.saveValue(context,"pushviewedcustomerid",id);
				}
					
			
			}
			// Code 2 is only logged, and any code other than 0 or 2 is ignored.
			if (iResultCode == 2) {
				Log.d("respon", "failure");
			
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		try {

			Log.d("result", "success" + result);

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

}
