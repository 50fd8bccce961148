/*
 * Shows a weather page in a WebView whose address comes from a string resource. A loading dialog
 * opens before the load starts. The inner client keeps followed links in the same WebView and
 * closes the dialog on a delay after a page finishes.
 */
package com.tools;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.BaseActivity;
import com.support.LoadingDialog;
import com.dorverex.DealershipApplication;
import com.dorverex.R;

/**
 * WeatherActivity is to perform weather feed operation.
 */
public class WeatherActivity extends BaseActivity {

	//Declaration
	WebView webView;
	private String feedTitle;
	private Context context;
	private LoadingDialog loadingDialog;
	private WebSettings webSettings;
	
	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weather);
		
		context = this;
		
		webView = (WebView) findViewById(R.id.weather_webview);
		webSettings = webView.getSettings();
		// JavaScript is enabled for the loaded page.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		// Overview mode and a wide viewport together scale the page to fit the screen width.
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webView.setWebViewClient(new WeatherWebViewClient());
		
		feedTitle = getResources().getString(R.string.weather_feed_screen);	
		DealershipApplication.onScreenTracked(feedTitle);
		
		loadingDialog = new LoadingDialog(context);
		// The dialog is shown before loadUrl, so it covers the screen from the start of the load.
		loadingDialog.show();
		
		webView.loadUrl(getResources().getString(R.string.weather_url));	
		
	}
	
	// ===========================================================
	// Methods
	// ===========================================================
	
	private class WeatherWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading in the same view and returning true keeps followed links inside this WebView
			// rather than handing them to another app.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) { 
			super.onPageFinished(view, url);

			// The dialog closes five seconds after a page finishes, unless the screen is gone by
			// then. onPageFinished can fire more than once, and each call schedules another dismiss.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					// isDestroyed guards the dismiss after the activity has been destroyed.
					if (!isDestroyed())
						loadingDialog.dismiss();

				}
			}, 5000);

		}
	}
	
}
