package com.velviria.merchant_2017.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.velviria.merchant_2017.R;

import java.util.List;

/**
 * Cells of the bike-status filter grid; the checked cell is drawn on the accent background.
 */
public class BikeStatusAdapter extends ListDropDownAdapter {

    public BikeStatusAdapter(Context context, List<String> list) {
        super(context, list, R.layout.item_bike_status);
    }

    @Override
    protected void showChecked(TextView text, boolean checked) {
        text.setTextColor(ContextCompat.getColor(text.getContext(), checked ? R.color.colorWhite : R.color.color_black));
        text.setBackgroundResource(checked ? R.drawable.shape_orange : R.color.colorTransparent);
    }
}
