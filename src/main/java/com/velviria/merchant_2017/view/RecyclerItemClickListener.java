/*
 * Watches the RecyclerView's touch stream without taking it over. Every event goes through one
 * GestureDetector. A completed single tap is reported from onInterceptTouchEvent, and a long press
 * from the detector's own callback. Each report gives the row under the touch point and that row's
 * adapter position. The RecyclerView and its rows still receive every event, because interception
 * always answers false.
 */
package com.velviria.merchant_2017.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports taps and long presses on the rows of a RecyclerView, with the row view and its adapter
 * position.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    /**
     * Callers must implement both methods, even if they only need one kind of touch.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    /**
     * Both reports check this for null, so passing a null listener just drops the touches.
     */
    private OnItemClickListener mListener;
    private GestureDetector mGestureDetector;

    public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
        mListener = listener;
        // The detector keeps the gesture state between events, so it has to live as long as this
        // listener.
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector's onTouchEvent return true on the up of a tap.
                // That is the only signal onInterceptTouchEvent uses to report a click. A press
                // that became a long press does not report a single tap up, so it never also
                // counts as a click.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The row is looked up where the press happened, which may differ from where it
                // started if the list moved.
                View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (childView != null && mListener != null) {
                    int position = recyclerView.getChildAdapterPosition(childView);
                    // NO_POSITION occurs when the row is being removed or the adapter has changed
                    // since the last layout, so nothing is reported.
                    if (position != RecyclerView.NO_POSITION) {
                        mListener.onItemLongClick(childView, position);
                    }
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        // The detector sees every event, so it can track the gesture from its first touch.
        boolean tapped = mGestureDetector.onTouchEvent(e);
        // The row is found from the current event's coordinates, which for a tap is where the
        // finger lifted.
        View childView = view.findChildViewUnder(e.getX(), e.getY());
        if (tapped && childView != null && mListener != null) {
            int position = view.getChildAdapterPosition(childView);
            if (position != RecyclerView.NO_POSITION) {
                mListener.onItemClick(childView, position);
            }
        }
        // Never intercepting leaves scrolling and the rows' own click handling untouched.
        return false;
    }

    /**
     * Never called, since interception is never claimed.
     */
    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
    }

    /**
     * Even if a child disallows interception, the detector keeps receiving the events RecyclerView
     * passes to it.
     */
    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
