// Stand-in for MPAndroidChart (a renderer): a pie drawn as plain arcs (with an optional hole and
// centre text); a tap inside a slice highlights it (Highlight x = slice index) and calls the listener.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

import java.util.List;

public class PieChart extends Chart<PieData> {
    private boolean usePercentValues;
    private boolean drawHole = true;
    private int holeColor = 0xFFFFFFFF;
    private int transparentCircleColor = 0xFFFFFFFF;
    private int transparentCircleAlpha = 100;
    private float holeRadius = 50f;
    private float transparentCircleRadius = 55f;
    private boolean drawCenterText = true;
    private CharSequence centerText = "";
    private int centerTextColor = 0xFF000000;
    private float centerTextSize = 12f;
    private Typeface centerTextTypeface;
    private float rotationAngle = 270f;

    public PieChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setUsePercentValues(boolean enabled) { usePercentValues = enabled; }

    public void setDrawHoleEnabled(boolean enabled) { drawHole = enabled; }

    public void setHoleColor(int color) { holeColor = color; }

    public void setTransparentCircleColor(int color) { transparentCircleColor = color; }

    public void setTransparentCircleAlpha(int alpha) { transparentCircleAlpha = alpha; }

    public void setHoleRadius(float percent) { holeRadius = percent; }

    public void setTransparentCircleRadius(float percent) { transparentCircleRadius = percent; }

    public void setDrawCenterText(boolean enabled) { drawCenterText = enabled; }

    public void setCenterText(CharSequence text) { centerText = text == null ? "" : text; invalidate(); }

    public CharSequence getCenterText() { return centerText; }

    public void setCenterTextColor(int color) { centerTextColor = color; }

    public void setCenterTextSize(float sizeDp) { centerTextSize = sizeDp; }

    public void setCenterTextTypeface(Typeface tf) { centerTextTypeface = tf; }

    public void setRotationAngle(float angle) { rotationAngle = angle; }

    /**
     * Rotation by touch is not supported in this stub and the flag is ignored, unlike
     * MPAndroidChart, where it turns drag-to-rotate on or off.
     */
    public void setRotationEnabled(boolean enabled) { }

    private IPieDataSet set() { return mData == null ? null : mData.getDataSet(); }

    private float total() {
        float t = 0f;
        IPieDataSet s = set();
        for (int i = 0; s != null && i < s.getEntryCount(); i++) t += Math.abs(s.getEntryForIndex(i).getY());
        return t;
    }

    private float radius(RectF c) { return Math.min(c.width(), c.height()) / 2f * 0.8f; }

    @Override
    public Entry getEntryForHighlight(Highlight h) {
        IPieDataSet s = set();
        int i = (int) h.getX();
        return s == null || h.getDataSetIndex() != 0 || i < 0 || i >= s.getEntryCount() ? null : s.getEntryForIndex(i);
    }

    @Override
    public Highlight getHighlightByTouchPoint(float x, float y) {
        IPieDataSet s = set();
        float total = total();
        if (s == null || total <= 0f) return null;
        RectF c = contentRect();
        float r = radius(c);
        float dx = x - c.centerX(), dy = y - c.centerY();
        double dist = Math.sqrt(dx * dx + dy * dy);
        if (dist > r || (drawHole && dist < r * holeRadius / 100f)) return null;
        double angle = Math.toDegrees(Math.atan2(dy, dx));
        double rel = ((angle - rotationAngle) % 360 + 720) % 360;
        float start = 0f;
        for (int i = 0; i < s.getEntryCount(); i++) {
            float sweep = Math.abs(s.getEntryForIndex(i).getY()) / total * 360f;
            if (sweep > 0 && rel >= start && rel < start + sweep) return new Highlight(i, s.getEntryForIndex(i).getY(), 0);
            start += sweep;
        }
        return null;
    }

    private float midAngle(int index) {
        IPieDataSet s = set();
        float total = total(), start = rotationAngle;
        for (int i = 0; i < index; i++) start += Math.abs(s.getEntryForIndex(i).getY()) / total * 360f;
        return start + Math.abs(s.getEntryForIndex(index).getY()) / total * 180f;
    }

    @Override
    protected float[] getMarkerPosition(Highlight h) {
        RectF c = contentRect();
        double a = Math.toRadians(midAngle((int) h.getX()));
        float r = radius(c) * 0.75f;
        return new float[]{(float) (c.centerX() + r * Math.cos(a)), (float) (c.centerY() + r * Math.sin(a))};
    }

    private boolean isHighlighted(int index) {
        if (mIndicesToHighlight == null) return false;
        for (Highlight h : mIndicesToHighlight) if ((int) h.getX() == index) return true;
        return false;
    }

    @Override
    protected void drawChart(Canvas canvas) {
        IPieDataSet s = set();
        float total = total();
        RectF c = contentRect();
        float r = radius(c);
        float cx = c.centerX(), cy = c.centerY();
        float shift = s instanceof PieDataSet ? dp(((PieDataSet) s).getSelectionShift()) : 0f;
        float start = rotationAngle;
        mPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; total > 0 && i < s.getEntryCount(); i++) {
            float sweep = Math.abs(s.getEntryForIndex(i).getY()) / total * 360f;
            if (sweep <= 0f) continue;
            float rr = isHighlighted(i) ? r + shift : r;
            float gap = Math.min(s.getSliceSpace(), sweep / 2f);
            mPaint.setColor(s.getColor(i));
            canvas.drawArc(new RectF(cx - rr, cy - rr, cx + rr, cy + rr), start + gap / 2f, sweep - gap, true, mPaint);
            start += sweep;
        }
        if (drawHole) {
            mPaint.setColor(transparentCircleColor);
            mPaint.setAlpha(transparentCircleAlpha);
            canvas.drawCircle(cx, cy, r * transparentCircleRadius / 100f, mPaint);
            mPaint.setAlpha(255);
            mPaint.setColor(holeColor);
            canvas.drawCircle(cx, cy, r * holeRadius / 100f, mPaint);
        }
        // values and labels
        boolean outside = s instanceof PieDataSet && ((PieDataSet) s).getYValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE;
        IValueFormatter f = s.getValueFormatter();
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(dp(s.getValueTextSize()));
        mTextPaint.setColor(s.getValueTextColor());
        mTextPaint.setTypeface(s instanceof DataSet ? ((DataSet<?>) s).getValueTypeface() : null);
        for (int i = 0; total > 0 && i < s.getEntryCount(); i++) {
            PieEntry e = s.getEntryForIndex(i);
            if (e.getY() == 0f) continue;
            float value = usePercentValues ? Math.abs(e.getY()) / total * 100f : e.getY();
            String text = f != null ? f.getFormattedValue(value, e, 0, mViewPortHandler) : String.valueOf(value);
            double a = Math.toRadians(midAngle(i));
            // Outside values sit at 1.15 times the radius and are joined to the slice edge by one
            // straight line, unlike MPAndroidChart, which draws a two-part line whose lengths come
            // from the data set.
            float tr = outside ? r * 1.15f : r * (drawHole ? (1f + holeRadius / 100f) / 2f : 0.6f);
            float tx = (float) (cx + tr * Math.cos(a)), ty = (float) (cy + tr * Math.sin(a));
            if (outside) {
                mPaint.setColor(s.getValueTextColor());
                canvas.drawLine((float) (cx + r * Math.cos(a)), (float) (cy + r * Math.sin(a)), tx, ty, mPaint);
            }
            canvas.drawText(text, tx, ty, mTextPaint);
            // Entry labels reuse the value text paint and sit one line below the value here,
            // unlike MPAndroidChart, which styles entry labels separately.
            if (e.getLabel() != null) canvas.drawText(e.getLabel(), tx, ty + mTextPaint.getTextSize() * 1.2f, mTextPaint);
        }
        if (drawCenterText && centerText.length() > 0) {
            mTextPaint.setColor(centerTextColor);
            mTextPaint.setTextSize(dp(centerTextSize));
            mTextPaint.setTypeface(centerTextTypeface);
            // The centre text is drawn as a single plain line, unlike MPAndroidChart, which lays
            // it out over several lines inside the hole.
            canvas.drawText(centerText.toString(), cx, cy + mTextPaint.getTextSize() / 3f, mTextPaint);
        }
    }

    @Override
    protected void collectLegend(List<Integer> colors, List<String> labels) {
        IPieDataSet s = set();
        for (int i = 0; s != null && i < s.getEntryCount(); i++) {
            colors.add(s.getColor(i));
            labels.add(s.getEntryForIndex(i).getLabel());
        }
    }
}
