package com.velviria.merchant_2017.view;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/**
 * Y axis labels of the bike statistics: whole bike counts.
 */
public class MyAxisValueFormatter implements IAxisValueFormatter {

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        return (int) value + "辆";
    }

    // Declared by some 3.0.x versions of IAxisValueFormatter; harmless where it is not.
    public int getDecimalDigits() {
        return 0;
    }
}
