/*
 * Posts a form with db_name and json fields to the application's API URL on a background task and
 * only logs the reply. Nothing reaches the caller: doInBackground always returns null, and
 * onPostExecute only logs that null.
 */
package com.support;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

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

public class PostRequestTask extends AsyncTask<String, Integer, String> {

	private String dbName;
	private List<BasicNameValuePair> params;

	public PostRequestTask(Context context, String db_name) {
		this.dbName = db_name;
	}

	@Override
	protected String doInBackground(String... json) {

		try {

			// Read when the task runs, not when it is constructed.
			String apiUrl = DealershipApplication.apiUrl;

			HttpClient httpClient = new DefaultHttpClient();

			HttpPost httpPost = new HttpPost(apiUrl);

			params = new ArrayList<BasicNameValuePair>();

			params.add(new BasicNameValuePair("db_name", dbName));

			// Only execute's first argument is sent; calling execute with no argument throws on
			// this index.
			params.add(new BasicNameValuePair("json", json[0]));

			// UTF-8, as the service reads the form; the library's default would be ISO-8859-1.
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			HttpResponse response = httpClient.execute(httpPost);

			String stringResponse = EntityUtils.toString(response.getEntity());

			Log.d("result", "success" + stringResponse);

		} catch (UnsupportedEncodingException e) {

			// Encoding, protocol and IO failures are printed and swallowed, so success and failure
			// look the same from outside.
			e.printStackTrace();

		} catch (ClientProtocolException e) {

			e.printStackTrace();

		} catch (IOException e) {

			e.printStackTrace();

		}

		return null;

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
