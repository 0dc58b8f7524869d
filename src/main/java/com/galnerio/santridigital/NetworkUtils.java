package com.galnerio.santridigital;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for code that has no context at hand; AudioApplication hands it the
 * application's context at start.
 */
final class NetworkUtils {
    /**
     * This is null until set, and both checks need it set first.
     */
    static Context context;

    private NetworkUtils() {
    }

    /**
     * True when a network is connected.
     */
    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null; that is treated as no network.
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }

    /**
     * Tracks may be streamed or downloaded while a network is connected.
     */
    static boolean isStreamingAllowed() {
        return isAvailable();
    }
}
