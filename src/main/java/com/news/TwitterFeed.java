/*
 * Shows a web page in a fragment's WebView, loading the URL passed in the "twitter_url" argument.
 * onCreateView shows a loading dialog, configures the WebView and starts the load. The inner
 * client keeps followed links inside this WebView and dismisses the dialog five seconds after a
 * page finishes. The shared Handler queues that dismiss, so onDestroyView can cancel it.
 */
package com.news;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.BaseFragment;
import com.support.LoadingDialog;
import com.dorverex.DealershipApplication;
import com.dorverex.R;

public class TwitterFeed extends BaseFragment {

	private WebView webView;
	private WebSettings webSettings;
	private Context context;
	private LoadingDialog progressDialog;
	private String screenName;
	private Handler handler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.webview, container, false);
		context = getActivity();
		screenName = getResources().getString(R.string.twitter_feed_screen);
		DealershipApplication.onScreenTracked(screenName);
		progressDialog = new LoadingDialog(context);
		// Shown before loading; onPageFinished dismisses it, or onDestroyView when the view goes first.
		progressDialog.show();
		webView = (WebView) view.findViewById(R.id.webview);
		webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webView.setWebViewClient(new TwitterWebClient());
		// The arguments must carry "twitter_url"; NewsTabController adds this fragment only when
		// its Intent has that key.
		webView.loadUrl(getArguments().getString("twitter_url"));
		return view;
	}

	private class TwitterWebClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The dialog stays up for 5000 ms after each finished page. Redirects and followed
			// links can queue several such posts, and onDestroyView removes them all together.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					progressDialog.dismiss();
				}
			}, 5000);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL here and returning true keeps navigation inside this WebView instead
			// of handing it to another app.
			view.loadUrl(url);
			return true;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		DealershipApplication.onAppStart();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The pending dismiss goes with the view, and the dialog is closed now.
		handler.removeCallbacksAndMessages(null);
		progressDialog.dismiss();
	}
}
