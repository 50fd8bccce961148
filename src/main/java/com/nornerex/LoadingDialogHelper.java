/*
 * Shows a borderless loading spinner dialog that closes itself on a timer, and can dismiss a given
 * dialog after a delay.
 */
package com.nornerex;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.Window;

import com.support.LoadingSpinnerView;

import java.util.Timer;
import java.util.TimerTask;

public class LoadingDialogHelper {
	private Context context;

	public LoadingDialogHelper(Context context) {
		this.context = context;
	}

	/**
	 * Shows a non-cancelable loading dialog that closes itself after five seconds.
	 */
	public Dialog showLoadingDialog() {
		Dialog loadingDialog = new Dialog(context);
		loadingDialog.setCancelable(false);
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The spinner view is sized at 100 by 100 pixels.
		loadingDialog.setContentView(new LoadingSpinnerView(context), new ViewGroup.LayoutParams(100, 100));
		loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		loadingDialog.show();
		// The dialog is returned so callers can close it earlier; either way, the Timer dismisses
		// it 5000 ms after it appears.
		Timer t = new Timer();
		t.schedule(new TimerTask()
		{
			public void run()
			{
				loadingDialog.dismiss();
			}
		}, 5000);
		return loadingDialog;
	}

	/**
	 * A null or hidden dialog is ignored. The no-argument Handler binds to the calling thread's
	 * Looper, so call this from a thread that has one, such as the main thread.
	 */
	public void dismissAfterDelay(final Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					dialog.dismiss();
				}
			};

			Handler handler = new Handler();
			handler.postDelayed(runnable, 2000);
		}
	}
}
