/*
 * Reads the active network from ConnectivityManager. Both checks go through getNetworkInfo, which
 * gives null when the service or an active network is missing, and in that case both return false.
 */
package com.galnevik.securevpn.gui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the active network.
 */
public final class Connectivity {

    private Connectivity() {
    }

    private static NetworkInfo getNetworkInfo(Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        final NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isConnectedWifi(Context context) {
        final NetworkInfo info = getNetworkInfo(context);
        // Only TYPE_WIFI counts, so a connected mobile network gives false here while isConnected
        // gives true.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
