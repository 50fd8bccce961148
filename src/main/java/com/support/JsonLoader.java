/*
 * Fetches JSON from a URL with an HTTP GET on a background task and hands the "results" array to a
 * callback on the main thread, optionally under a loading dialog. The constructor starts the task
 * immediately, so creating a loader is the whole call. onPreExecute shows the dialog,
 * doInBackground fills responseText, and onPostExecute parses it, calls back and dismisses the
 * dialog.
 */
package com.support;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonLoader {

	public interface ResultCallback {

		public void onResult(JSONArray results);
	}

	/**
	 * Called once the task finishes, receiving null when fetching or parsing failed.
	 */
	private ResultCallback callback;
	private JSONObject responseJson;
	private JSONArray results;
	private Context context;
	private InputStream responseStream = null;
	/**
	 * The text stays empty if the request fails. Parsing it in onPostExecute then throws, and the
	 * callback gets null.
	 */
	private String responseText = "";
	/**
	 * The same flag guards creating the dialog in onPreExecute and dismissing it in onPostExecute,
	 * which keeps the two paired.
	 */
	private boolean showProgress = true;

	public JsonLoader(Context context, ResultCallback callback, String mapUrl,
			String businessid,boolean showdialog) {

		try {
			this.context = context;
			this.callback = callback;
			this.showProgress=showdialog;
			new JsonFetchTask().execute(mapUrl);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private class JsonFetchTask extends AsyncTask<String, Void, Void> {

		LoadingDialog progressDialog;

		@Override
		protected Void doInBackground(String... url) {
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			try {
				DefaultHttpClient httpclient = new DefaultHttpClient();
				URI uri = new URI(url[0]);
				HttpGet httpget = new HttpGet();
				httpget.setURI(uri);
				HttpResponse response = httpclient.execute(httpget);
				HttpEntity entity = response.getEntity();
				responseStream = entity.getContent();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(responseStream));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					// readLine strips line endings, so a newline is added back after each line;
					// JSON parsing ignores it.
					sb.append(line + "\n");
				}
				responseStream.close();
				// Assigned only after the whole body is read, so a failure mid-stream leaves the
				// text empty rather than partial.
				responseText = sb.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			try {
				responseJson = new JSONObject(responseText);

				if (responseJson != null) {
					// getJSONArray throws when "results" is missing or not an array, which leaves
					// results null for the callback.
					results = responseJson.getJSONArray("results");
				}

			} catch (JSONException ex) {
				ex.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();

			}
			// Reached after the parse attempt whether or not it succeeded.
			callback.onResult(results);

			if(showProgress)
				progressDialog.dismiss();

		}

		protected void onPreExecute() {

			if(showProgress){
				progressDialog = new LoadingDialog(context);
				progressDialog.show();
			}
			super.onPreExecute();
		}
	}

}
