/*
 * Draws a row of dots as a page indicator, keeping per-dot radius and colour arrays that the pager
 * callbacks rewrite and onDraw paints. setCircleCount triggers notifyDataSetChanged, which
 * rebuilds the arrays and recomputes the dot centres; onSizeChanged recomputes the centres once
 * the real size is known. onPageScrolled blends the current and next dot by the scroll offset,
 * onPageSelected snaps every dot back to rest, and a short tap is mapped to the nearest dot by x.
 */
package com.velviria.merchant_2017.navigator;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import net.lucode.hackware.magicindicator.abs.IPagerNavigator;

import java.util.ArrayList;
import java.util.List;

/**
 * Page indicator for MagicIndicator: one circle per page, the selected circle larger and in the
 * selected colour, following the pager's scroll. A tap on a circle reports its index.
 */
public class ScaleCircleNavigator extends View implements IPagerNavigator {
    private int mMinRadius;
    private int mMaxRadius;
    private int mNormalCircleColor = 0xFFC0C0C0;
    private int mSelectedCircleColor = 0xFF000000;
    private int mCircleSpacing;
    private int mCircleCount;

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<PointF> mCirclePoints = new ArrayList<>();
    private float[] mCircleRadius = new float[0];
    private int[] mCircleColors = new int[0];
    private int mCurrentIndex;
    private ArgbEvaluator mArgbEvaluator = new ArgbEvaluator();

    private OnCircleClickListener mCircleClickListener;
    private float mDownX;
    private float mDownY;
    private int mTouchSlop;

    public ScaleCircleNavigator(Context context) {
        super(context);
        // Sizes are given in dp and converted to pixels: at density 2.0 the dots get radii 6 and
        // 10 px, 16 px spacing and a 16 px tap tolerance.
        float density = context.getResources().getDisplayMetrics().density;
        mMinRadius = Math.round(3 * density);
        mMaxRadius = Math.round(5 * density);
        mCircleSpacing = Math.round(8 * density);
        mTouchSlop = Math.round(8 * density);
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureSize(widthMeasureSpec, getWantedWidth()), measureSize(heightMeasureSpec, getWantedHeight()));
    }

    private int getWantedWidth() {
        if (mCircleCount <= 0) {
            return getPaddingLeft() + getPaddingRight();
        }
        // At rest only one dot is full size, so the width counts count-1 small diameters, one
        // large diameter and count-1 gaps. For 3 dots at density 1 that is 2*6 + 10 + 2*8 = 38 px,
        // plus padding.
        return (mCircleCount - 1) * mMinRadius * 2 + mMaxRadius * 2 + (mCircleCount - 1) * mCircleSpacing
                + getPaddingLeft() + getPaddingRight();
    }

    private int getWantedHeight() {
        return mMaxRadius * 2 + getPaddingTop() + getPaddingBottom();
    }

    private static int measureSize(int measureSpec, int wanted) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        switch (mode) {
            case MeasureSpec.EXACTLY:
                return size;
            case MeasureSpec.AT_MOST:
                return Math.min(wanted, size);
            default:
                return wanted;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        prepareCirclePoints();
    }

    /**
     * Centres the row of circles in the view.
     */
    private void prepareCirclePoints() {
        mCirclePoints.clear();
        if (mCircleCount <= 0) {
            return;
        }
        int total = getWantedWidth() - getPaddingLeft() - getPaddingRight();
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // Centres sit one small diameter plus one gap apart, starting a large radius in from the
        // row's left edge; at density 1 they fall at left+5, left+19 and left+33.
        float step = mMinRadius * 2 + mCircleSpacing;
        float x = left + mMaxRadius;
        for (int i = 0; i < mCircleCount; i++) {
            mCirclePoints.add(new PointF(x, centerY));
            x += step;
        }
    }

    private void resetCircles() {
        // Math.max guards against a negative count. Every dot is rebuilt at rest, with the current
        // one large and in the selected colour.
        mCircleRadius = new float[Math.max(mCircleCount, 0)];
        mCircleColors = new int[Math.max(mCircleCount, 0)];
        for (int i = 0; i < mCircleRadius.length; i++) {
            boolean selected = i == mCurrentIndex;
            mCircleRadius[i] = selected ? mMaxRadius : mMinRadius;
            mCircleColors[i] = selected ? mSelectedCircleColor : mNormalCircleColor;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Bounded by both sizes, because the centres and the arrays are rebuilt at different
        // times, for example before the first layout, when there are no centres yet.
        for (int i = 0; i < mCirclePoints.size() && i < mCircleRadius.length; i++) {
            PointF point = mCirclePoints.get(i);
            mPaint.setColor(mCircleColors[i]);
            canvas.drawCircle(point.x, point.y, mCircleRadius[i], mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // Claims the gesture only when a listener is set, so the matching ACTION_UP reaches
            // this view; without a listener the event goes to default handling.
            case MotionEvent.ACTION_DOWN:
                if (mCircleClickListener != null) {
                    mDownX = event.getX();
                    mDownY = event.getY();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap counts only if the finger moved at most the slop on both axes since the
                // down event; at density 2, a 20 px drag is ignored.
                if (mCircleClickListener != null
                        && Math.abs(event.getX() - mDownX) <= mTouchSlop
                        && Math.abs(event.getY() - mDownY) <= mTouchSlop) {
                    int index = nearestCircle(event.getX());
                    if (index >= 0) {
                        mCircleClickListener.onClick(index);
                    }
                    performClick();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Picks the dot whose centre x is closest to the touch, ignoring y, and returns -1 only when
     * there are no centres.
     */
    private int nearestCircle(float x) {
        int index = -1;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < mCirclePoints.size(); i++) {
            float d = Math.abs(mCirclePoints.get(i).x - x);
            if (d < best) {
                best = d;
                index = i;
            }
        }
        return index;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Skips positions outside the current count. Because setCircleCount always resizes the
        // arrays to the count, this also keeps the array writes below in bounds.
        if (mCircleCount <= 0 || position < 0 || position >= mCircleCount) {
            return;
        }
        int nextPosition = Math.min(position + 1, mCircleCount - 1);
        for (int i = 0; i < mCircleCount; i++) {
            mCircleRadius[i] = mMinRadius;
            mCircleColors[i] = mNormalCircleColor;
        }
        // The current circle shrinks while the next one grows, and the colours blend with them.
        mCircleRadius[position] = mMaxRadius - (mMaxRadius - mMinRadius) * positionOffset;
        // Worked example at offset 0.25 with radii 3 and 5: the current dot gets radius 4.5 and is
        // a quarter of the way to the normal colour, while the next dot gets radius 3.5.
        mCircleColors[position] = (Integer) mArgbEvaluator.evaluate(positionOffset, mSelectedCircleColor, mNormalCircleColor);
        if (nextPosition != position) {
            mCircleRadius[nextPosition] = mMinRadius + (mMaxRadius - mMinRadius) * positionOffset;
            mCircleColors[nextPosition] = (Integer) mArgbEvaluator.evaluate(positionOffset, mNormalCircleColor, mSelectedCircleColor);
        }
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentIndex = position;
        resetCircles();
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onAttachToMagicIndicator() {
    }

    @Override
    public void onDetachFromMagicIndicator() {
    }

    @Override
    public void notifyDataSetChanged() {
        // Rebuilds the arrays first. prepareCirclePoints uses the current width, so the centres
        // are recomputed again in onSizeChanged if the requested layout changes the size.
        resetCircles();
        requestLayout();
        prepareCirclePoints();
        invalidate();
    }

    public void setCircleCount(int count) {
        mCircleCount = count;
        // Resets the selection to the first page when it falls outside the new count; with a count
        // of 0 the index becomes 0 and no dots are drawn.
        if (mCurrentIndex >= count) {
            mCurrentIndex = 0;
        }
        notifyDataSetChanged();
    }

    public void setNormalCircleColor(int normalCircleColor) {
        mNormalCircleColor = normalCircleColor;
        resetCircles();
        invalidate();
    }

    public void setSelectedCircleColor(int selectedCircleColor) {
        mSelectedCircleColor = selectedCircleColor;
        resetCircles();
        invalidate();
    }

    public void setCircleClickListener(OnCircleClickListener circleClickListener) {
        mCircleClickListener = circleClickListener;
    }

    public interface OnCircleClickListener {
        void onClick(int index);
    }
}
