/*
 * Checks for an active connection before a request and warns the user with a toast when there is
 * none.
 */
package com.velviria.merchant_2017.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state.
 */
public class NetUtil {

    /** Tells the user when there is no connection; returns whether one is there. */
    public static boolean checkNetwork(Context context) {
        // Stays false when there is no ConnectivityManager or no active network.
        boolean connected = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            connected = info != null && info.isConnected();
        } catch (SecurityException e) {
            // If the check itself is refused with a SecurityException, the device counts as
            // connected, so the caller still makes its request.
            connected = true;
        }
        if (!connected) {
            ToastUtil.showToast(context, "网络连接不可用，请检查网络");
        }
        return connected;
    }
}
