/*
 * Shows the page named by the "website" extra in a web view with JavaScript and zoom enabled,
 * under a header whose look depends on the "from" extra and whose title comes from the "title"
 * extra. A loading dialog opened in onCreate is closed by the inner client when a page finishes,
 * and that client keeps followed links inside the same view. Home finishes with RESULT_OK, while
 * back, both the button and the system key, first steps through page history when the web view has
 * focus.
 */
package com.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.BaseActivity;
import com.support.LoadingDialog;
import com.support.CrashHandler;
import com.dorverex.DealershipApplication;
import com.dorverex.R;

@SuppressLint("SetJavaScriptEnabled")
public class MyWebView extends BaseActivity implements View.OnClickListener {

	private RelativeLayout headerLayout;
	private TextView titleView;
	private Button homeButton, backButton;
	private WebSettings settings;
	/**
	 * Because it is static, it refers to the view of the most recently created instance, until
	 * that instance is destroyed.
	 */
	public static WebView webView;
	private DealershipApplication app;
	private Intent intent;
	private CrashHandler exceptionHandler;
	private String website;
	private LoadingDialog loadingDialog;


	/**
	 * Hides the soft keyboard from whichever view has focus; does nothing when no view is focused.
	 */
	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
		Configuration override = new Configuration(newBase.getResources().getConfiguration());
		override.fontScale = 1.0f;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			applyOverrideConfiguration(override);
		}
	}

	@Override
	public void onBackPressed() {
		// Steps through page history only while the web view has focus and has a previous page;
		// otherwise the default back closes the screen.
		if (webView.isFocused() && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.home:
			// Home finishes with RESULT_OK, which lets the caller tell it apart from back.
			setResult(RESULT_OK);
			hideKeyboard();
			finish();
			break;
		case R.id.back:
			// RESULT_CANCELED is set first, so when the web view only goes back a page, that
			// result still stands when the screen later finishes.
			setResult(RESULT_CANCELED);
			hideKeyboard();

			if (webView.isFocused() && webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.website_view);
		intent = getIntent();
		exceptionHandler = new CrashHandler(this);
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
		loadingDialog = new LoadingDialog(this);
		loadingDialog.show();
		app = (DealershipApplication) getApplicationContext();
		headerLayout = (RelativeLayout) findViewById(R.id.header);
		titleView = (TextView) findViewById(R.id.title);
		// The optional "from" value picks the header background, compared ignoring case; unknown
		// values get settings_top_bg, a missing extra gets top_bg, and "inventory" removes the
		// header instead.
		if (intent.hasExtra("from")) {
			String from = intent.getStringExtra("from");
			if (from.equalsIgnoreCase("service")) {
				headerLayout.setBackgroundResource(R.drawable.top_bg_service);
			} else if (from.equalsIgnoreCase("tools")) {
				headerLayout.setBackgroundResource(R.drawable.settings_top_bg);
			} else if (from.equalsIgnoreCase("livecam")) {
				headerLayout.setBackgroundResource(R.drawable.top_bg_livecam);
			} else if (from.equalsIgnoreCase("parking_marker")) {
				headerLayout.setBackgroundResource(R.drawable.top_bg_parking);

			} else if (from.equalsIgnoreCase("info")) {
				headerLayout.setBackgroundResource(R.drawable.top_bg_info);
			}else if(from.equalsIgnoreCase("creditpoints")){
				headerLayout.setBackgroundResource(R.drawable.top_bg_credit);
			}else if(from.equalsIgnoreCase("inventory")){
				headerLayout.setVisibility(View.GONE);
			}else if(from.equalsIgnoreCase("rewardpoints")){
				headerLayout.setBackgroundResource(R.drawable.top_bg_rewardpoints);
			}else if(from.equalsIgnoreCase("qrscanner")){

				headerLayout.setBackgroundResource(R.drawable.top_qr);
			}
			else {
				headerLayout.setBackgroundResource(R.drawable.settings_top_bg);
			}
		} else {
			headerLayout.setBackgroundResource(R.drawable.top_bg);
		}

		if (intent.hasExtra("title")) {
			titleView.setText(intent.getStringExtra("title"));
		} else {
			titleView.setText(getResources().getString(R.string.website));
		}
		
		app.applyFontToTextViews(new TextView[]{titleView});
		homeButton = (Button) findViewById(R.id.home);
		homeButton.setVisibility(View.VISIBLE);
		homeButton.setOnClickListener(this);
		backButton = (Button) findViewById(R.id.back);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);
		// Hidden buttons are made INVISIBLE rather than GONE, so the header keeps their space:
		// rewardpoints loses home and creditpoints loses back.
		if(intent.hasExtra("from") && intent.getStringExtra("from").equalsIgnoreCase("rewardpoints")){
			homeButton.setVisibility(View.INVISIBLE);
		}
		if(intent.hasExtra("from") && intent.getStringExtra("from").equalsIgnoreCase("creditpoints")){
			backButton.setVisibility(View.INVISIBLE);
		}

		webView = (WebView) findViewById(R.id.webview);
		settings = webView.getSettings();
		// Wide viewport with overview mode fits wide pages to the screen width, and zoom uses the
		// built-in controls.
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		webView.canGoBack();
		

		webView.setWebViewClient(new PageWebViewClient());
		// The page address comes only from the "website" extra.
		website = getIntent().getStringExtra("website");
		webView.loadUrl(website);

	}

	@Override
	protected void onDestroy() {
		// Only this screen's own view is dropped, so a newer screen's view stays reachable.
		if (webView == findViewById(R.id.webview)) {
			webView = null;
		}
		super.onDestroy();
	}

	private class PageWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Closes the loading dialog opened in onCreate once a page has finished loading.
			loadingDialog.cancel();
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL here and returning true keeps every followed link inside this view
			// instead of handing it to another app.
			view.loadUrl(url);
			return true;
		}
	}
}
