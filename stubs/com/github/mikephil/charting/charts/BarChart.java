// Stand-in for MPAndroidChart (a renderer): bars drawn as plain rectangles between a left and a right
// y axis with x labels; a tap on a bar's column highlights it (Highlight x = the entry's x) and calls the listener.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarChart extends Chart<BarData> {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private boolean drawBarShadow;
    private boolean drawValueAboveBar = true;
    private boolean drawGridBackground;
    private int maxVisibleValueCount = 100;

    public BarChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public XAxis getXAxis() { return xAxis; }

    public YAxis getAxisLeft() { return axisLeft; }

    public YAxis getAxisRight() { return axisRight; }

    /**
     * These three setters do nothing because this stub has no zoom or scroll and always draws the
     * whole data range; in MPAndroidChart they turn the zoom gestures on or off.
     */
    public void setScaleEnabled(boolean enabled) { }

    public void setDoubleTapToZoomEnabled(boolean enabled) { }

    public void setPinchZoom(boolean enabled) { }

    public void setDrawBarShadow(boolean enabled) { drawBarShadow = enabled; }

    public void setDrawValueAboveBar(boolean enabled) { drawValueAboveBar = enabled; }

    public void setDrawGridBackground(boolean enabled) { drawGridBackground = enabled; }

    public void setMaxVisibleValueCount(int count) { maxVisibleValueCount = count; }

    // ---- geometry: value space -> pixels
    private float minX, maxX, minY, maxY;

    private RectF area() {
        RectF c = contentRect();
        c.left += axisLeft.isEnabled() ? dp(36) : dp(8);
        c.right -= axisRight.isEnabled() ? dp(36) : dp(8);
        c.top += dp(xAxis.getPosition() == XAxis.XAxisPosition.TOP ? 20 : 12);
        c.bottom -= dp(xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? 20 : 4);
        float bw = mData.getBarWidth();
        minX = Float.MAX_VALUE;
        maxX = -Float.MAX_VALUE;
        float dataMin = Float.MAX_VALUE, dataMax = -Float.MAX_VALUE;
        for (IBarDataSet s : mData.getDataSets()) {
            for (int i = 0; i < s.getEntryCount(); i++) {
                BarEntry e = s.getEntryForIndex(i);
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                dataMin = Math.min(dataMin, e.getY());
                dataMax = Math.max(dataMax, e.getY());
            }
        }
        if (minX > maxX) { minX = 0; maxX = 0; dataMin = 0; dataMax = 0; }
        minX -= bw / 2f;
        maxX += bw / 2f;
        // Only the left axis sets the value range here: its minimum and top space shape both axes,
        // and the right axis's settings are not read.
        minY = axisLeft.getAxisMinimum(dataMin);
        maxY = Math.max(dataMax, minY) + (Math.max(dataMax, minY) - minY) * axisLeft.getSpaceTop() / 100f;
        if (maxY <= minY) maxY = minY + 1f;
        return c;
    }

    private float px(RectF a, float x) { return a.left + (x - minX) / (maxX - minX) * a.width(); }

    private float py(RectF a, float y) { return a.bottom - (y - minY) / (maxY - minY) * a.height(); }

    private RectF barRect(RectF a, BarEntry e) {
        float half = mData.getBarWidth() / 2f;
        float y0 = py(a, Math.max(minY, 0f)), y1 = py(a, e.getY());
        return new RectF(px(a, e.getX() - half), Math.min(y0, y1), px(a, e.getX() + half), Math.max(y0, y1));
    }

    @Override
    public Entry getEntryForHighlight(Highlight h) {
        IBarDataSet s = mData == null ? null : mData.getDataSetByIndex(h.getDataSetIndex());
        for (int i = 0; s != null && i < s.getEntryCount(); i++) {
            if (s.getEntryForIndex(i).getX() == h.getX()) return s.getEntryForIndex(i);
        }
        return null;
    }

    @Override
    public Highlight getHighlightByTouchPoint(float x, float y) {
        if (mData == null || mData.getEntryCount() == 0) return null;
        RectF a = area();
        if (y < a.top || y > a.bottom) return null;
        for (int d = 0; d < mData.getDataSetCount(); d++) {
            IBarDataSet s = mData.getDataSetByIndex(d);
            for (int i = 0; i < s.getEntryCount(); i++) {
                BarEntry e = s.getEntryForIndex(i);
                RectF r = barRect(a, e);
                if (x >= r.left && x <= r.right) return new Highlight(e.getX(), e.getY(), d);
            }
        }
        return null;
    }

    @Override
    protected float[] getMarkerPosition(Highlight h) {
        RectF a = area();
        return new float[]{px(a, h.getX()), py(a, h.getY())};
    }

    private boolean isHighlighted(int dataSet, BarEntry e) {
        if (mIndicesToHighlight == null) return false;
        for (Highlight h : mIndicesToHighlight) if (h.getDataSetIndex() == dataSet && h.getX() == e.getX()) return true;
        return false;
    }

    @Override
    protected void drawChart(Canvas canvas) {
        RectF a = area();
        mPaint.setStyle(Paint.Style.FILL);
        if (drawGridBackground) {
            mPaint.setColor(0xFFF0F0F0);
            canvas.drawRect(a, mPaint);
        }
        // y axes: grid lines and labels
        int n = Math.max(2, axisLeft.getLabelCount());
        for (int i = 0; i < n; i++) {
            float v = minY + (maxY - minY) * i / (n - 1);
            float y = py(a, v);
            if (axisLeft.isDrawGridLinesEnabled()) {
                mPaint.setColor(0xFFE0E0E0);
                canvas.drawLine(a.left, y, a.right, y, mPaint);
            }
            drawAxisLabel(canvas, axisLeft, v, a.left - dp(4), y, Paint.Align.RIGHT);
            // The right axis labels the same values as the left one, while in MPAndroidChart each
            // YAxis computes its own range from the data sets that depend on it.
            drawAxisLabel(canvas, axisRight, v, a.right + dp(4), y, Paint.Align.LEFT);
        }
        mPaint.setColor(0xFF808080);
        canvas.drawLine(a.left, a.bottom, a.right, a.bottom, mPaint);
        // bars, x labels and values
        boolean drawValues = mData.getEntryCount() < maxVisibleValueCount;
        for (int d = 0; d < mData.getDataSetCount(); d++) {
            IBarDataSet s = mData.getDataSetByIndex(d);
            IValueFormatter f = s.getValueFormatter();
            for (int i = 0; i < s.getEntryCount(); i++) {
                BarEntry e = s.getEntryForIndex(i);
                RectF r = barRect(a, e);
                if (drawBarShadow) {
                    mPaint.setColor(0xFFD7D7D7);
                    canvas.drawRect(r.left, a.top, r.right, a.bottom, mPaint);
                }
                mPaint.setColor(s.getColor(i));
                canvas.drawRect(r, mPaint);
                if (isHighlighted(d, e)) {
                    mPaint.setColor(0x4D000000);
                    canvas.drawRect(r, mPaint);
                }
                if (d == 0 && xAxis.isEnabled()) {
                    float ly = xAxis.getPosition() == XAxis.XAxisPosition.TOP ? a.top - dp(6) : a.bottom + dp(14);
                    drawAxisLabel(canvas, xAxis, e.getX(), r.centerX(), ly, Paint.Align.CENTER);
                }
                if (drawValues) {
                    mTextPaint.setTextAlign(Paint.Align.CENTER);
                    mTextPaint.setTextSize(dp(s.getValueTextSize()));
                    mTextPaint.setColor(s.getValueTextColor());
                    mTextPaint.setTypeface(s instanceof DataSet ? ((DataSet<?>) s).getValueTypeface() : null);
                    String text = f != null ? f.getFormattedValue(e.getY(), e, d, mViewPortHandler) : String.valueOf(e.getY());
                    float vy = drawValueAboveBar ? r.top - dp(4) : r.top + mTextPaint.getTextSize() + dp(2);
                    canvas.drawText(text, r.centerX(), vy, mTextPaint);
                }
            }
        }
    }

    private void drawAxisLabel(Canvas canvas, com.github.mikephil.charting.components.AxisBase axis, float value, float x, float y, Paint.Align align) {
        if (!axis.isEnabled()) return;
        mTextPaint.setTextAlign(align);
        mTextPaint.setTextSize(dp(axis.getTextSize()));
        mTextPaint.setColor(axis.getTextColor());
        mTextPaint.setTypeface(axis.getTypeface());
        canvas.drawText(axis.getFormattedLabel(value), x, y, mTextPaint);
    }

    @Override
    protected void collectLegend(List<Integer> colors, List<String> labels) {
        for (int d = 0; mData != null && d < mData.getDataSetCount(); d++) {
            colors.add(mData.getDataSetByIndex(d).getColor(0));
            labels.add(mData.getDataSetByIndex(d).getLabel());
        }
    }
}
