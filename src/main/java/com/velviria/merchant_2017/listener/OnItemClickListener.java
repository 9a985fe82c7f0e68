package com.velviria.merchant_2017.listener;

import android.view.View;

/**
 * Click on a list row.
 */
public interface OnItemClickListener {
    void onItemClick(View view, int position);
}
