/*
 * Asks the server in the background whether an app update is forced, then records the answer in
 * preferences on the main thread. The first execute argument is the request JSON, sent as the
 * db_name/json form with the database name given to the constructor.
 */
package com.support;

import android.content.Context;
import android.os.AsyncTask;

import com.PermissionHelper;
import com.dorverex.DealershipApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the forceUpdateStatus request. On resultCode 0 it stores the reply's
 * versionName and forceUpdate under the keys Main reads.
 */
public class ForceUpdateTask extends AsyncTask<String, Integer, String> {

	private Context context;
	private String dbName;

	public ForceUpdateTask(Context context, String db_name) {
		this.context = context;
		this.dbName = db_name;
	}

	@Override
	protected String doInBackground(String... json) {
		// Only json[0] is used, so execute must receive at least one argument.
		return WebServiceTask.post(DealershipApplication.apiUrl, WebServiceTask.jsonForm(dbName, json[0]));
	}

	@Override
	protected void onPostExecute(String result) {
		// A failed request leaves the stored values unchanged.
		if (result == null)
			return;
		try {
			JSONObject objects = new JSONObject(result);
			// A non-zero code also leaves them unchanged. A missing key throws JSONException,
			// which the catch below absorbs.
			if (objects.getString("resultCode").equals("0")) {
				PermissionHelper.saveValue(context, "latestappversionname", objects.getString("versionName"));
				PermissionHelper.putBoolean(context, "forceupdatebooleanvalue", objects.getBoolean("forceUpdate"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
