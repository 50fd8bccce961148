/*
 * Sends an HTTP form POST on a background thread and hands the reply body to the listener on the
 * main thread. The two-argument constructor targets apiUrl and builds the form at execute time
 * from dbBaseName and the JSON string passed to execute. The four-argument constructor sends a
 * prepared form to any URL, and execute's arguments are then ignored. Other tasks in the package
 * call jsonForm and post directly from their own background step.
 */
package com.support;

import android.content.Context;
import android.os.AsyncTask;

import com.dorverex.DealershipApplication;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * POSTs a form and hands the reply body to the listener on the main thread, or null when the
 * request fails. With a JSON argument the form is db_name and json, sent to
 * DealershipApplication.apiUrl; otherwise the given form is sent to the given URL.
 */
public class WebServiceTask extends AsyncTask<String, Integer, String> {

	public interface ResponseListener {
		void onResponse(String response);
	}

	private ResponseListener listener;
	private List<BasicNameValuePair> params;
	private String url;

	public WebServiceTask(Context context, ResponseListener listener) {
		// apiUrl is read when the task is constructed, so a later change to it does not affect
		// this task.
		this(context, listener, null, DealershipApplication.apiUrl);
	}

	public WebServiceTask(Context context, ResponseListener listener, List<BasicNameValuePair> params, String url) {
		this.listener = listener;
		this.params = params;
		this.url = url;
	}

	@Override
	protected String doInBackground(String... json) {
		// The form is built only when none was passed in, and only then must json[0] be given.
		if (params == null)
			params = jsonForm(DealershipApplication.dbBaseName, json[0]);
		return post(url, params);
	}

	@Override
	protected void onPostExecute(String result) {
		// Receives null on any failure, so every listener must check for it.
		listener.onResponse(result);
	}

	static List<BasicNameValuePair> jsonForm(String dbName, String json) {
		List<BasicNameValuePair> form = new ArrayList<BasicNameValuePair>();
		form.add(new BasicNameValuePair("db_name", dbName));
		form.add(new BasicNameValuePair("json", json));
		return form;
	}

	/**
	 * Returns the reply body, or null on an error status or when the request cannot be made.
	 */
	static String post(String url, List<BasicNameValuePair> form) {
		try {
			HttpPost httpPost = new HttpPost(url);
			// Values are percent-encoded as UTF-8, so the JSON text arrives intact as one form
			// field.
			httpPost.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			// A new client is made per call, so no connection or cookie carries over between
			// requests.
			HttpResponse response = new DefaultHttpClient().execute(httpPost);
			// Any status other than 200, including other 2xx codes, counts as failure and gives
			// null.
			if (response.getStatusLine().getStatusCode() != 200)
				return null;
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
