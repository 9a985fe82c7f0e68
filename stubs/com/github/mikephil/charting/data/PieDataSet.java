// Stand-in for MPAndroidChart (a renderer): slices of one data set; line/selection settings change nothing.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

import java.util.List;

public class PieDataSet extends DataSet<PieEntry> implements IPieDataSet {
    public enum ValuePosition { INSIDE_SLICE, OUTSIDE_SLICE }

    private float sliceSpace;
    private float selectionShift = 12f;
    private ValuePosition yValuePosition = ValuePosition.INSIDE_SLICE;

    public PieDataSet(List<PieEntry> yVals, String label) { super(yVals, label); }

    /**
     * This stub treats the value as degrees of arc, unlike MPAndroidChart, where it is a distance
     * in dp.
     */
    public void setSliceSpace(float degrees) { this.sliceSpace = degrees; }

    @Override
    public float getSliceSpace() { return sliceSpace; }

    public void setSelectionShift(float shift) { this.selectionShift = shift; }

    public float getSelectionShift() { return selectionShift; }

    /**
     * These three value-line setters are ignored here, unlike MPAndroidChart, which shapes the
     * outside value lines with them.
     */
    public void setValueLinePart1OffsetPercentage(float p) { }

    public void setValueLinePart1Length(float l) { }

    public void setValueLinePart2Length(float l) { }

    public void setYValuePosition(ValuePosition p) { this.yValuePosition = p; }

    public ValuePosition getYValuePosition() { return yValuePosition; }
}
