/*
 * Base for the app's tabs, giving them the same jump to the app's system settings page as
 * BaseActivity.
 */
package com;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

/**
 * The fragment the app's tabs extend.
 */
public class BaseFragment extends Fragment {

    /**
     * Opens this app's system details page so a permission can be granted by hand.
     */
    public void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getActivity().getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
