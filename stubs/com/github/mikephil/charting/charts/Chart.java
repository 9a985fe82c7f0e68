// Stand-in for MPAndroidChart (a renderer): the base chart view. It keeps its data and settings, draws plainly
// with Canvas, and reports a tap on a value (ACTION_UP) or a highlightValue(..) call to the
// OnChartValueSelectedListener with that Entry; a tap beside the values calls onNothingSelected().
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

public abstract class Chart<T extends ChartData<?>> extends View {
    protected T mData;
    protected OnChartValueSelectedListener mSelectionListener;
    protected final Description mDescription = new Description();
    protected final Legend mLegend = new Legend();
    protected IMarker mMarker;
    protected Highlight[] mIndicesToHighlight;
    protected boolean mHighlightPerTapEnabled = true;
    protected float mExtraLeft, mExtraTop, mExtraRight, mExtraBottom;
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float mDensity;

    public Chart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDensity = context.getResources().getDisplayMetrics().density;
        setClickable(true);
    }

    public void setData(T data) {
        mData = data;
        mIndicesToHighlight = null;
        invalidate();
    }

    public T getData() { return mData; }

    public void notifyDataSetChanged() { invalidate(); }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { mSelectionListener = l; }

    public Description getDescription() { return mDescription; }

    public Legend getLegend() { return mLegend; }

    public void setMarker(IMarker marker) { mMarker = marker; }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraLeft = left;
        mExtraTop = top;
        mExtraRight = right;
        mExtraBottom = bottom;
    }

    /**
     * The coefficient is ignored because this stub has no drag or fling, while MPAndroidChart uses
     * it to slow the chart after a drag.
     */
    public void setDragDecelerationFrictionCoef(float coef) { }

    public void setHighlightPerTapEnabled(boolean enabled) { mHighlightPerTapEnabled = enabled; }

    /** Draws at once (no animation). */
    public void animateY(int durationMillis, Easing.EasingOption easing) { invalidate(); }

    /** Sets the highlighted values without calling the listener; null clears them. */
    public void highlightValues(Highlight[] highs) {
        mIndicesToHighlight = highs == null || highs.length == 0 ? null : highs;
        invalidate();
    }

    /** Highlights h (null clears) and, when asked, calls the listener. */
    public void highlightValue(Highlight h, boolean callListener) {
        Entry e = h == null || mData == null ? null : getEntryForHighlight(h);
        if (e == null) {
            mIndicesToHighlight = null;
            if (callListener && mSelectionListener != null) mSelectionListener.onNothingSelected();
        } else {
            mIndicesToHighlight = new Highlight[]{h};
            if (callListener && mSelectionListener != null) mSelectionListener.onValueSelected(e, h);
        }
        invalidate();
    }

    /** The entry behind a highlight, or null. */
    public abstract Entry getEntryForHighlight(Highlight h);

    /** The highlight for a point on the view (pixels), or null when no value is there. */
    public abstract Highlight getHighlightByTouchPoint(float x, float y);

    /** Where the marker for h is drawn (pixels). */
    protected abstract float[] getMarkerPosition(Highlight h);

    protected abstract void drawChart(Canvas canvas);

    protected abstract void collectLegend(List<Integer> colors, List<String> labels);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData == null || !mHighlightPerTapEnabled || !isEnabled()) return super.onTouchEvent(event);
        // Only the end of a touch is handled, so a drag also counts as a tap on the point where it
        // ends; MPAndroidChart's touch listener also handles drag, fling and pinch, which this
        // stub ignores.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            highlightValue(getHighlightByTouchPoint(event.getX(), event.getY()), true);
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() { return super.performClick(); }

    protected float dp(float v) { return v * mDensity; }

    /** The drawing area without padding and extra offsets. */
    protected RectF contentRect() {
        RectF r = new RectF(getPaddingLeft() + dp(mExtraLeft), getPaddingTop() + dp(mExtraTop),
                getWidth() - getPaddingRight() - dp(mExtraRight), getHeight() - getPaddingBottom() - dp(mExtraBottom));
        if (legendHeight() > 0) {
            if (mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP) r.top += legendHeight();
            else r.bottom -= legendHeight();
        }
        mViewPortHandler.getContentRect().set(r);
        return r;
    }

    protected float legendHeight() {
        if (!mLegend.isEnabled() || mData == null) return 0f;
        List<Integer> colors = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        collectLegend(colors, labels);
        if (labels.isEmpty()) return 0f;
        float line = dp(mLegend.getTextSize()) * 1.5f;
        return mLegend.getOrientation() == Legend.LegendOrientation.VERTICAL ? line * labels.size() : line;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        if (mData == null || mData.getEntryCount() == 0) {
            mTextPaint.setColor(0xFFF7BD51);
            mTextPaint.setTextSize(dp(12));
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, mTextPaint);
            return;
        }
        drawChart(canvas);
        drawLegend(canvas);
        if (mDescription.isEnabled() && mDescription.getText() != null) {
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            mTextPaint.setColor(mDescription.getTextColor());
            mTextPaint.setTextSize(dp(mDescription.getTextSize()));
            mTextPaint.setTypeface(mDescription.getTypeface());
            canvas.drawText(mDescription.getText(), getWidth() - getPaddingRight() - dp(5), getHeight() - getPaddingBottom() - dp(5), mTextPaint);
        }
        if (mMarker != null && mIndicesToHighlight != null) {
            for (Highlight h : mIndicesToHighlight) {
                Entry e = getEntryForHighlight(h);
                if (e == null) continue;
                float[] pos = getMarkerPosition(h);
                mMarker.refreshContent(e, h);
                mMarker.draw(canvas, pos[0], pos[1]);
            }
        }
    }

    private void drawLegend(Canvas canvas) {
        if (legendHeight() <= 0) return;
        List<Integer> colors = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        collectLegend(colors, labels);
        float text = dp(mLegend.getTextSize());
        float form = dp(mLegend.getFormSize());
        float line = text * 1.5f;
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setTextSize(text);
        mTextPaint.setColor(mLegend.getTextColor());
        mTextPaint.setTypeface(mLegend.getTypeface());
        boolean top = mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP;
        float y = top ? getPaddingTop() + line : getHeight() - getPaddingBottom() - legendHeight() + line;
        float x0 = getPaddingLeft() + dp(5);
        float x = x0;
        for (int i = 0; i < labels.size(); i++) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(colors.get(i));
            if (mLegend.getForm() == Legend.LegendForm.CIRCLE) canvas.drawCircle(x + form / 2, y - text / 3, form / 2, mPaint);
            else canvas.drawRect(x, y - text / 3 - form / 2, x + form, y - text / 3 + form / 2, mPaint);
            String label = labels.get(i) == null ? "" : labels.get(i);
            canvas.drawText(label, x + form + dp(3), y, mTextPaint);
            if (mLegend.getOrientation() == Legend.LegendOrientation.VERTICAL) {
                y += line;
            } else {
                x += form + dp(3) + mTextPaint.measureText(label) + dp(mLegend.getXEntrySpace());
            }
        }
    }
}
