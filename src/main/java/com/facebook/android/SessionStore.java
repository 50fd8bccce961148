/*
 * Reads a saved access token and its two times from the facebook-session preferences file and
 * hands all three to the Facebook session. It then reports whether the session counts as valid.
 * Nothing is written back.
 */
package com.facebook.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This class provides methods to restore a session from cache.
 */
public class SessionStore {

    /**
     * Restores the session from values cached in shared preferences.
     * @param session session to be restored.
     * @param context context whose getSharedPreferences will be called in order
     *     to restore this session.
     * @return the session's isSessionValid() after restoring
     */
    public static boolean restore(final Facebook session, final Context context) {
        // The file and key names must match the ones the session was saved under, or nothing is
        // found.
        final SharedPreferences sharedPref = context.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
        final String savedToken = sharedPref.getString("access_token", null);
        // A missing entry yields a null token and times of 0, which are passed to the session
        // unchanged.
        final long fetchedExpTime = sharedPref.getLong("expires_in", 0L);
        final long fetchedLastAccTokUpdateTime = sharedPref.getLong("last_update", 0L);
        // The arguments go in the order token, the expires_in value, then the last_update value.
        session.setTokenFromCache( savedToken, fetchedExpTime, fetchedLastAccTokUpdateTime);

        // The result comes from isSessionValid() after the restore, not from whether any values were found.
        return session.isSessionValid();
    }
}
