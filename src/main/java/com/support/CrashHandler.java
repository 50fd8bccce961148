/*
 * Catches uncaught exceptions, writes the stack trace to the app's request log, then passes the
 * exception to the handler it wraps.
 */
package com.support;

import android.content.Context;
import android.util.Log;

import com.dorverex.DealershipApplication;

/**
 * Logs an uncaught exception to the app's log folder, then hands it to the handler that was the
 * default before the first CrashHandler, so screens installing one each do not log it twice.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private Context context;
	private Thread.UncaughtExceptionHandler previousHandler;

	public CrashHandler(Context context) {
		this.context = context.getApplicationContext();
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Unwrapping an existing CrashHandler keeps any CrashHandler from wrapping another, so a
		// crash is logged once however many are created.
		if (previousHandler instanceof CrashHandler)
			previousHandler = ((CrashHandler) previousHandler).previousHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		DealershipApplication.writeRequestLog(" Crash: " + Log.getStackTraceString(ex), context);
		// With no earlier default handler, the exception goes no further after logging.
		if (previousHandler != null)
			previousHandler.uncaughtException(thread, ex);
	}
}
