/*
 * Shows short toasts from either text or a string resource.
 */
package com.velviria.merchant_2017.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts.
 */
public class ToastUtil {

    public static void showToast(Context context, String msg) {
        // A null message is shown as an empty toast rather than passed to makeText.
        Toast.makeText(context, msg == null ? "" : msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * The id must name a string resource, which makeText looks up.
     */
    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
