// Stand-in for MPAndroidChart (a renderer): axis settings kept by the chart; labels go through the value formatter.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public abstract class AxisBase extends ComponentBase {
    protected boolean drawGridLines = true;
    protected int labelCount = 6;
    protected IAxisValueFormatter valueFormatter;
    protected Float axisMinimum;

    public void setDrawGridLines(boolean enabled) { this.drawGridLines = enabled; }

    public boolean isDrawGridLinesEnabled() { return drawGridLines; }

    public void setGranularity(float granularity) { }

    public void setLabelCount(int count) { this.labelCount = count; }

    public void setLabelCount(int count, boolean force) { this.labelCount = count; }

    public int getLabelCount() { return labelCount; }

    public void setValueFormatter(IAxisValueFormatter f) { this.valueFormatter = f; }

    public IAxisValueFormatter getValueFormatter() { return valueFormatter; }

    public void setAxisMinimum(float min) { this.axisMinimum = min; }

    /** The label for a value: through the formatter when one is set, else the value as a whole number. */
    public String getFormattedLabel(float value) {
        return valueFormatter != null ? valueFormatter.getFormattedValue(value, this) : String.valueOf(Math.round(value));
    }
}
