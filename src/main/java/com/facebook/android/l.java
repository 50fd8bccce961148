package com.facebook.android;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Helper class to extract params from a given fb url.
 */
public final class l {

    /** Parses "name=value" pairs separated by '&' into a bundle. */
    @Deprecated
    public static Bundle a(final String url) {
        final Bundle b = new Bundle();
        if (url != null) {
            // Example: "a=1&b&c=2=3" gives a="1" and b="". "c=2=3" has three parts and is dropped.
            // A repeated name keeps its last value.
            final String[] urlParts = url.split("&");
            for (final String part : urlParts) {
                final String[] nameVal = part.split("=");
                try {
                    if (nameVal.length == 2) {
                        b.putString(URLDecoder.decode(nameVal[0], "UTF-8"),
                                URLDecoder.decode(nameVal[1], "UTF-8"));
                    } else if (nameVal.length == 1) {
                        b.putString(URLDecoder.decode(nameVal[0], "UTF-8"),"");
                    }
                } catch (final UnsupportedEncodingException e) {
                }
            }
        }

        return b;
    }

    /** Parses the query and fragment parameters out of the URL. */
    @Deprecated
    public static Bundle b(final String url) {
        // java.net.URL does not know the "fbconnect" scheme, so the URL is parsed as "http".
        final String fbConnectUrlReplacedWithHttp = url.replace("fbconnect", "http");
        try { 
            final URL parsedUrl = new URL(fbConnectUrlReplacedWithHttp);
            // A URL without a query or fragment yields null here, which gives an empty bundle.
            final Bundle b = a(parsedUrl.getQuery());
            // Fragment values are added last, so they overwrite query values with the same name.
            b.putAll(a(parsedUrl.getRef()));
            return b;
       } catch (MalformedURLException e) {
           // A malformed URL gives an empty bundle instead of an exception.
           return new Bundle();
       }
    }  
}
