/*
 * Runs the GetInfo request off the main thread and returns the reply to a listener on the main
 * thread, optionally behind a blocking spinner dialog. The version is read on the main thread in
 * onPreExecute and used by the background request. The dialog is dismissed before the listener
 * runs.
 */
package com.support;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.dorverex.DealershipApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests the dealer info ("GetInfo") for the stored version_no and hands the raw reply to the
 * listener, or null when the request fails.
 */
public class GetInfoTask extends AsyncTask<Void, Integer, String> {

	public interface ResultListener {
		void onResult(String json);
	}

	private Activity activity;
	private ResultListener listener;
	private boolean showDialog;
	private LoadingDialog progressDialog;
	private String version;

	public GetInfoTask(Activity activity, ResultListener listener, boolean showDialog) {
		this.activity = activity;
		this.listener = listener;
		this.showDialog = showDialog;
	}

	@Override
	protected void onPreExecute() {
		// Read before the background step starts; a missing version_no is sent as "0".
		version = activity.getSharedPreferences("com.dealership", Context.MODE_PRIVATE).getString("version_no", "0");
		// Without showDialog, progressDialog stays null, which onPostExecute checks.
		if (showDialog) {
			progressDialog = new LoadingDialog(activity);
			progressDialog.show();
		}
	}

	@Override
	protected String doInBackground(Void... unused) {
		JSONObject json = new JSONObject();
		try {
			json.put("webservice", "GetInfo");
			json.put("version", version);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The database name is always DealershipApplication.dbBaseName here, unlike
		// ForceUpdateTask, which takes it from its caller.
		return WebServiceTask.post(DealershipApplication.apiUrl,
				WebServiceTask.jsonForm(DealershipApplication.dbBaseName, json.toString()));
	}

	@Override
	protected void onPostExecute(String result) {
		if (progressDialog != null)
			progressDialog.dismiss();
		// Also called with null when the request fails, so every listener must handle null.
		listener.onResult(result);
	}
}
