// Stand-in for MPAndroidChart (a renderer): a y axis (left or right).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum YAxisLabelPosition { OUTSIDE_CHART }

    private float spaceTop = 10f;

    public void setPosition(YAxisLabelPosition pos) { }

    /** Space above the largest value, in percent of the range. */
    public void setSpaceTop(float percent) { this.spaceTop = percent; }

    public float getSpaceTop() { return spaceTop; }

    public float getAxisMinimum(float dataMin) { return axisMinimum != null ? axisMinimum : Math.min(0f, dataMin); }
}
