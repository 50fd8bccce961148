/*
 * A blocking progress dialog: Back cannot dismiss it, it has no title bar, and its transparent
 * window background leaves only the 100x100 spinner view visible.
 */
package com.support;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;

/**
 * A non-cancelable, untitled dialog showing only a spinner, as LoadingDialogHelper builds one,
 * but left open until the caller dismisses it.
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context) {
		super(context);
		setCancelable(false);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(new LoadingSpinnerView(context), new ViewGroup.LayoutParams(100, 100));
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
}
