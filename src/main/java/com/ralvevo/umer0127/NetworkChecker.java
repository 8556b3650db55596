package com.ralvevo.umer0127;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService hands it the application
 * context when it is created.
 */
public class NetworkChecker {
    /**
     * isAvailable throws NullPointerException until this is set.
     */
    static Context context;

    public static boolean isAvailable () {
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService (
                Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo ();

        // With no active network, networkInfo is null and the result is false.
        return (networkInfo != null) && networkInfo.isConnected ();

    }

}
