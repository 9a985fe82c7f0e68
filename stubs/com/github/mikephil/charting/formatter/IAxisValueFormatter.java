// Stand-in for MPAndroidChart (a renderer): formats an axis label.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface IAxisValueFormatter {
    String getFormattedValue(float value, AxisBase axis);

    /** Implementers may override; the stand-in does not use it. */
    default int getDecimalDigits() { return 0; }
}
