package com.brasafen.adaehisongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks against the device's active network, through the application context that the
 * app hands in at start.
 */
public final class NetworkUtils {
    private static Context appContext;

    private NetworkUtils() {
    }

    static void init(Context context) {
        // The application context is kept rather than the caller's, so this static field holds no
        // activity.
        appContext = context.getApplicationContext();
    }

    /** True when the device has an active, connected network. */
    @SuppressWarnings("deprecation")
    public static boolean isAvailable() {
        // Before init, every check reports no network.
        if (appContext == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
