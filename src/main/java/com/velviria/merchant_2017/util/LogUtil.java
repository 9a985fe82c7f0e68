package com.velviria.merchant_2017.util;

import android.util.Log;

/**
 * Debug log under one tag.
 */
public class LogUtil {
    private static final String TAG = "merchant";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
