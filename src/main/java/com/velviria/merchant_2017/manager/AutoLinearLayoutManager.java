package com.velviria.merchant_2017.manager;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Vertical LinearLayoutManager that measures all its rows (auto-measure), so a wrap_content
 * RecyclerView inside a NestedScrollView takes the full height of its content.
 */
public class AutoLinearLayoutManager extends LinearLayoutManager {

    public AutoLinearLayoutManager(Context context) {
        super(context);
    }
}
