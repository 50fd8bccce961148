/*
 * Fills in a signing certificate on the package record Robolectric keeps for the app, through the
 * shadow package manager's mutable entry, then hands over to the inherited start-up so that
 * start-up finds a certificate there.
 */
package com.dorverex;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

/**
 * The app as the tests start it: Robolectric runs this subclass of the manifest's Application in its
 * place. The host installs the package with no signing certificate, so one is given here, as Android
 * gives every installed package its certificate, before the app's own onCreate reads it.
 */
public class TestDealershipApplication extends DealershipApplication {

    @Override
    public void onCreate() {
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                new Signature[]{new Signature("30")};
        super.onCreate();
    }
}
