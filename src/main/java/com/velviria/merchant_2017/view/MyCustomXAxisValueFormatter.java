package com.velviria.merchant_2017.view;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/**
 * X axis labels of the bike statistics bars. The bars sit at x = 1, 2, 3 and the labels are
 * indexed modulo their count, so bar 3 takes labels[0].
 */
public class MyCustomXAxisValueFormatter implements IAxisValueFormatter {

    private String[] mLabels;

    public MyCustomXAxisValueFormatter(String[] labels) {
        mLabels = labels;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        if (mLabels == null || mLabels.length == 0) {
            return "";
        }
        int index = Math.abs((int) value) % mLabels.length;
        return mLabels[index];
    }

    // Declared by some 3.0.x versions of IAxisValueFormatter; harmless where it is not.
    public int getDecimalDigits() {
        return 0;
    }
}
