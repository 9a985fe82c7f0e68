package com.velviria.merchant_2017.util;

import android.view.View;

/**
 * findViewById on a given root.
 */
public class ViewFindUtils {

    public static <T extends View> T find(View view, int id) {
        return view.findViewById(id);
    }
}
