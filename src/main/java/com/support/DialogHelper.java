/*
 * Shows a centred yes/no alert with the Play icon. Yes opens the Play Store page of Google Play
 * services through a view intent, no shows a toast saying the view could not be loaded, and both
 * close the dialog. logInfo is a static wrapper over Log.i.
 */
package com.support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.dorverex.R;

public class DialogHelper {
	private AlertDialog.Builder builder;
	private AlertDialog dialog;
	private TextView messageText;

	public static void logInfo(String tag,String message){

		Log.i(tag, message);
	}

	public void showDialog(final Context context,String title,String message) {

		builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setIcon(R.drawable.google_play);

		builder.setPositiveButton(context.getResources().getString(R.string.yes),
				new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog,
					int which) {

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms"));
				context.startActivity(intent);
				dialog.cancel();
			}
		});

		builder.setNegativeButton(context.getResources().getString(R.string.no),
				new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog,
					int which) {

				new CustomToast(context, 
						context.getResources().getString(R.string.could_not_load_view));
				dialog.cancel();
			}
		});

		// Now create the actual dialog.

		dialog = builder.create();

		// Show the dialog box.

		dialog.show();


		// The lookup has to come after show(), because the message TextView exists only once the
		// dialog's content has been built.
		messageText = (TextView) dialog
				.findViewById(android.R.id.message);

		messageText.setGravity(Gravity.CENTER);
	}
}
