/*
 * Permission helpers every screen inherits: a check, a one-permission request and a jump to the
 * app's system settings page.
 */
package com;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The activity the app's screens extend, with the runtime-permission helpers they share.
 */
public class BaseActivity extends Activity {

    /**
     * True while the given runtime permission is not granted.
     */
    public boolean needsPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(String permission) {
        // One permission is requested at a time, always with request code 1, so the reply reaches
        // onRequestPermissionsResult with code 1 whichever permission was asked.
        ActivityCompat.requestPermissions(this, new String[]{permission}, 1);
    }

    /**
     * Opens this app's system details page so a permission can be granted by hand.
     */
    public void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null));
        // NEW_TASK starts the settings page in its own task rather than on this activity's stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
