/*
 * Getters and setters over one private preferences file, plus a dialog that explains a permission
 * before asking for it. Each setter writes with commit(), so the value is on disk when it returns.
 * Each getter returns the given default when the key was never stored.
 */
package com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.core.app.ActivityCompat;

/**
 * Static preference store keyed by a Context, kept in its own file apart from "com.dealership".
 */
public class PermissionHelper {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.dealership.helper", Context.MODE_PRIVATE);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void saveValue(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    /**
     * Explains why the permission is needed, then requests it with the given request code.
     */
    public static void showPermissionRationale(final Activity activity, final String permission, final Integer requestCode) {
        new AlertDialog.Builder(activity)
                .setMessage("Please allow " + permission.substring(permission.lastIndexOf('.') + 1) + " to use this feature.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The request is made only when OK is tapped; a dialog dismissed otherwise
                        // asks nothing. The result reaches the activity's
                        // onRequestPermissionsResult with requestCode.
                        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                    }
                })
                .show();
    }
}
