/*
 * Showing a message only takes constructing the object; show exists for callers that call it and
 * does nothing.
 */
package com.support;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows the message as a short toast as soon as it is constructed.
 */
public class CustomToast {

	public CustomToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The constructor has already shown the message, so this shows nothing more.
	 */
	public void show() {
	}
}
