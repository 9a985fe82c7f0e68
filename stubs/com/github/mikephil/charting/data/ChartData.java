// Stand-in for MPAndroidChart (a renderer): the data sets of a chart; value text settings go to every set.
package com.github.mikephil.charting.data;

import android.graphics.Typeface;

import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T extends IDataSet<? extends Entry>> {
    protected final List<T> dataSets;

    /**
     * A null list becomes an empty list here, where MPAndroidChart keeps null; the library's
     * constructor also computes minimum and maximum values, which this stub skips.
     */
    public ChartData(List<T> sets) { this.dataSets = sets != null ? sets : new ArrayList<T>(); }

    public List<T> getDataSets() { return dataSets; }

    public int getDataSetCount() { return dataSets.size(); }

    public T getDataSetByIndex(int index) {
        return index < 0 || index >= dataSets.size() ? null : dataSets.get(index);
    }

    public int getEntryCount() {
        int n = 0;
        for (T set : dataSets) n += set.getEntryCount();
        return n;
    }

    /** Nothing is cached, so there is nothing to recompute. */
    public void notifyDataChanged() { }

    public void setValueFormatter(IValueFormatter f) {
        for (T set : dataSets) set.setValueFormatter(f);
    }

    public void setValueTextSize(float size) {
        for (T set : dataSets) set.setValueTextSize(size);
    }

    public void setValueTextColor(int color) {
        for (T set : dataSets) set.setValueTextColor(color);
    }

    public void setValueTypeface(Typeface tf) {
        for (T set : dataSets) set.setValueTypeface(tf);
    }
}
