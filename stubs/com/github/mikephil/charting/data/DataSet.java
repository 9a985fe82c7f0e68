// Stand-in for MPAndroidChart (a renderer): entries, label, colours and value formatting of one data set.
package com.github.mikephil.charting.data;

import android.graphics.Typeface;

import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> implements IDataSet<T> {
    protected List<T> values;
    private final String label;
    private final List<Integer> colors = new ArrayList<>();
    private IValueFormatter valueFormatter;
    private float valueTextSize = 10f;
    private int valueTextColor = 0xFF000000;
    private Typeface valueTypeface;

    public DataSet(List<T> values, String label) {
        this.values = values != null ? values : new ArrayList<T>();
        this.label = label;
        colors.add(0xFF8CEAFF);
    }

    public void setValues(List<T> values) { this.values = values != null ? values : new ArrayList<T>(); }

    @Override
    public String getLabel() { return label; }

    @Override
    public int getEntryCount() { return values.size(); }

    @Override
    public T getEntryForIndex(int index) { return values.get(index); }

    public void setColor(int color) {
        colors.clear();
        colors.add(color);
    }

    public void setColors(int... colors) {
        this.colors.clear();
        for (int c : colors) this.colors.add(c);
    }

    public void setColors(List<Integer> colors) {
        this.colors.clear();
        this.colors.addAll(colors);
    }

    @Override
    public int getColor(int index) { return colors.isEmpty() ? 0xFF8CEAFF : colors.get(index % colors.size()); }

    /**
     * With no formatter set this stub returns null, and PieChart then falls back to
     * String.valueOf, unlike MPAndroidChart, which returns a default formatter.
     */
    @Override
    public IValueFormatter getValueFormatter() { return valueFormatter; }

    @Override
    public void setValueFormatter(IValueFormatter f) { this.valueFormatter = f; }

    @Override
    public void setValueTextSize(float size) { this.valueTextSize = size; }

    @Override
    public float getValueTextSize() { return valueTextSize; }

    @Override
    public void setValueTextColor(int color) { this.valueTextColor = color; }

    @Override
    public int getValueTextColor() { return valueTextColor; }

    @Override
    public void setValueTypeface(Typeface tf) { this.valueTypeface = tf; }

    public Typeface getValueTypeface() { return valueTypeface; }
}
