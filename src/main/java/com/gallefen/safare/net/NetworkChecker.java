package com.gallefen.safare.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks for code that has no context of its own; AudioCacheService hands it the
 * context with setContext. Without one every check answers false.
 */
public final class NetworkChecker {
    /**
     * Volatile because setContext and the checks may run on different threads.
     */
    private static volatile Context appContext;

    private NetworkChecker() {
    }

    public static void setContext(Context context) {
        // The application context is kept rather than the given one, so an activity passed in is
        // not held after it ends.
        Context application = context != null ? context.getApplicationContext() : null;
        // Falls back to the given context when it has no application context.
        appContext = application != null ? application : context;
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isConnected() {
        ConnectivityManager manager = getConnectivityManager();
        // Null until setContext has been called with a context.
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when any network is available and connected or connecting.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = getConnectivityManager();
        if (manager == null) {
            return false;
        }
        NetworkInfo[] infos = manager.getAllNetworkInfo();
        if (infos != null) {
            for (NetworkInfo info : infos) {
                // Null entries are skipped; a network that is still connecting counts as
                // available.
                if (info != null && info.isAvailable() && info.isConnectedOrConnecting()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static ConnectivityManager getConnectivityManager() {
        Context context = appContext;
        if (context == null) {
            return null;
        }
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
