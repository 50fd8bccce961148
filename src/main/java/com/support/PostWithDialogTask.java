/*
 * Posts db_name and a JSON string as a UTF-8 form to the application's API URL while a loading
 * dialog is shown, and only logs the reply. onPreExecute shows the dialog on the main thread
 * before the request starts, and onPostExecute dismisses it, so the context passed in must be able
 * to show a dialog.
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

public class PostWithDialogTask extends AsyncTask<String, Integer, String> {

	private LoadingDialog progressDialog;
	private String dbName;
	private List<BasicNameValuePair> params;
	private Context context;

	public PostWithDialogTask(Context context, String db_name) {
		this.context = context;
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

			// Only execute's first argument is sent; calling execute with no argument throws here.
			params.add(new BasicNameValuePair("json", json[0]));

			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			HttpResponse response = httpClient.execute(httpPost);

			String stringResponse = EntityUtils.toString(response.getEntity());

			Log.d("result", "success" + stringResponse);

		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();

		} catch (ClientProtocolException e) {

			e.printStackTrace();

		} catch (IOException e) {

			e.printStackTrace();

		}

		// Always null, so nothing from the reply reaches the caller.
		return null;

	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		// The IO failures caught in doInBackground still let this run, so the dialog also closes
		// after a failed post.
		progressDialog.dismiss();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		progressDialog = new LoadingDialog(context);
		progressDialog.show();

	}
}
