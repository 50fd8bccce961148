/*
 * Shows an external appointment-scheduling web page in a WebView, covered by a LoadingDialog until
 * a page finishes loading. The settings enable JavaScript, DOM storage, zoom and a wide viewport,
 * send a fixed user-agent string and block mixed content. PageWebViewClient keeps every link
 * navigation inside the WebView and dismisses the dialog each time a page finishes.
 */
package com.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.BaseFragment;
import com.support.CustomToast;
import com.support.LoadingDialog;
import com.dorverex.DealershipApplication;
import com.dorverex.R;

import java.util.Objects;

@SuppressLint("SetJavaScriptEnabled")
public class ServiceAppointment extends BaseFragment {

	private WebView webView;
	private WebSettings webSetting;
	private Context context;
	private LoadingDialog loadingDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.webview, container, false);

		InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(getActivity())
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		context = getActivity();

		// With no network only a toast is shown. The dialog and the page load still go ahead.
		if(!DealershipApplication.isNetworkAvailable(context)) {
			new CustomToast(context, getResources().getString(R.string.no_internet));
		}
		DealershipApplication.onScreenTracked(getResources().getString(R.string.service_appointment_screen));

		loadingDialog = new LoadingDialog(context);
		// The dialog is shown before loading starts and is dismissed only in onPageFinished.
		loadingDialog.show();
		webView = (WebView) rootView.findViewById(R.id.webview);
		webSetting = webView.getSettings();
		webSetting.setJavaScriptEnabled(true);
		webSetting.setSupportZoom(true);
		webSetting.setBuiltInZoomControls(true);
		webSetting.setLoadWithOverviewMode(true);
		webSetting.setUseWideViewPort(true);
		webSetting.setDomStorageEnabled(true);
		webSetting.setAppCacheEnabled(true);
		// Every request reports this fixed user-agent string in place of the WebView default.
		webSetting.setUserAgentString("Mozilla/5.0 (Linux; Android 4.1.1; Galaxy Nexus Build/JRO03C) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19");
		webSetting.setLoadsImagesAutomatically(true);
		// HTTP sub-resources on an HTTPS page are always blocked.
		webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

		webView.loadUrl("https://consumer.xtime.com/scheduling/?&webKey=YOUR_WEB_KEY&bx=YOUR_DEALER_ID&VARIANT=CHEVROLETCANADA&WMODE=true&skipRedirect=true");
		webView.setWebViewClient(new PageWebViewClient());

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		DealershipApplication.onAppStart();
	}

	private class PageWebViewClient extends WebViewClient {
	    @Override
	    public void onPageFinished(WebView view, String url) {
	        super.onPageFinished(view, url);
	        // Runs for every finished page, including later navigations, so repeated dismiss calls
	        // on an already closed dialog can happen.
	        loadingDialog.dismiss();
	    }
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        // Loads the new address in this same view and returns true, so navigation never leaves
	        // the app for an external browser.
	        view.loadUrl(url);
	        return true;
	    }
	}

}
