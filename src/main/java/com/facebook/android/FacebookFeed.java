/*
 * Shows a web page inside an embedded WebView with JavaScript and zoom turned on, and covers it
 * with a loading dialog while it loads. The page address comes from the fragment's "facebookurl"
 * argument. onCreateView builds the view, reports the screen and starts the load. The nested
 * client keeps every navigation in the same view and, when a page finishes, schedules the dialog's
 * dismissal five seconds later on the shared handler. onDestroyView drops that pending dismissal
 * and closes the dialog itself.
 */
package com.facebook.android;

import android.annotation.SuppressLint;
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
import com.dorverex.DealershipApplication;
import com.dorverex.R;
import com.support.LoadingDialog;

/**
 * Facebook feed screen
 */
@SuppressLint("SetJavaScriptEnabled")
public class FacebookFeed extends BaseFragment
{
  private Context  activityContext;
  private WebView  webView;
  private LoadingDialog progressDialog;
  private WebSettings webSettings;
  private String      screenTitle;
  /**
   * Created along with the fragment, so the dismissals posted to it run on the looper of the
   * thread that built the fragment.
   */
  private Handler     handler = new Handler();

  @Override
  public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState )
  {
    View view = inflater.inflate( R.layout.webview, container, false );
    activityContext = getActivity();
    webView = (WebView) view.findViewById( R.id.webview );
    webSettings = webView.getSettings();
     
    webSettings.setJavaScriptEnabled( true );
    webSettings.setSupportZoom( true );
    webSettings.setBuiltInZoomControls( true);
    webSettings.setLoadWithOverviewMode( true );
    // Together with overview mode, a wide viewport lets the page lay out at its own width and
    // start zoomed out to fit the screen.
    webSettings.setUseWideViewPort( true );
    // Without this client, links would leave the app, and the dialog shown below would stay up
    // until the view goes.
    webView.setWebViewClient( new FeedWebViewClient() );
    screenTitle = getResources().getString( R.string.fb_feed_screen );
    DealershipApplication.onScreenTracked( screenTitle);
    progressDialog = new LoadingDialog( activityContext );
    progressDialog.show();
    // Requires arguments that hold this key; if no arguments were set, getArguments() returns null
    // and this call throws.
    final String url = getArguments().getString( "facebookurl" );
   
    webView.loadUrl( url );
    return view;
  }
  
  private class FeedWebViewClient extends WebViewClient 
  {
    @Override
    public void onPageFinished(WebView view, String url) 
    {
      super.onPageFinished( view, url );
      // Keep the loading dialog up a little longer after the page has loaded.
      handler.postDelayed(new Runnable() 
      {
        @Override
        public void run() 
        {
          progressDialog.dismiss();
        }
      }, 5000);
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) 
    {
      // Loading the link here and returning true stops the WebView from handling it itself; each
      // such load ends in onPageFinished again and queues another delayed dismissal.
      view.loadUrl( url );
      return true;
    }
  }

  @Override
  public void onStart()
  {
    super.onStart();
    DealershipApplication.onAppStart();
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    // The pending dismiss goes with the view, and the dialog is closed now.
    handler.removeCallbacksAndMessages( null );
    progressDialog.dismiss();
  }
}
