/*
 * Shows a web page in a fragment's WebView, taking the URL from a string resource rather than from
 * the arguments bundle. onCreateView only inflates the layout. onViewCreated configures the
 * WebView, shows a loading dialog and starts the load. The inner client keeps followed links in
 * this WebView and dismisses the dialog five seconds after a page finishes, through the shared
 * Handler that onDestroyView clears.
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

public class YoutubeFeed extends BaseFragment {

	private WebSettings webSettings;
	WebView webView;
	private String screenName;
	private LoadingDialog progressDialog;
	private Context context;
	private Handler handler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_youtube, container,
				false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		context = getActivity();
		webView = (WebView) view.findViewById(R.id.youtube_webview);
		webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webView.setWebViewClient(new YoutubeWebClient());
		screenName = getResources().getString(
				R.string.youtube_feed_screen);
		DealershipApplication.onScreenTracked(screenName);
		progressDialog = new LoadingDialog(context);
		// Shown before loading; onPageFinished dismisses it, or onDestroyView when the view goes first.
		progressDialog.show();
		// The "yt_url" value put in the arguments by NewsTabController is not read; the resource
		// string is loaded instead.
		webView.loadUrl(getResources().getString(
				R.string.youtube_url));
	}

	private class YoutubeWebClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The dialog stays up for 5000 ms after each finished page. Several posts can queue
			// up, and onDestroyView removes them all.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					progressDialog.dismiss();
				}
			}, 5000);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL here and returning true keeps navigation inside this WebView.
			view.loadUrl(url);
			return true;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The pending dismiss goes with the view, and the dialog is closed now.
		handler.removeCallbacksAndMessages(null);
		progressDialog.dismiss();
	}
}
