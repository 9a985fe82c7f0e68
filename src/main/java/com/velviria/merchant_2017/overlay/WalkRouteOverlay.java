package com.velviria.merchant_2017.overlay;

import android.content.Context;
import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkStep;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a walking route from the route search: a polyline along the steps from start to target,
 * with no markers of its own (the screens take every marker but the centre one for a bike).
 * The points are already in map coordinates.
 */
public class WalkRouteOverlay {
    private Context mContext;
    private AMap mAMap;
    private WalkPath mWalkPath;
    private LatLng mStartPoint;
    private LatLng mEndPoint;

    private Polyline mPolyline;
    private List<LatLng> mPoints = new ArrayList<>();

    public WalkRouteOverlay(Context context, AMap amap, WalkPath path, LatLonPoint start, LatLonPoint target) {
        mContext = context;
        mAMap = amap;
        mWalkPath = path;
        mStartPoint = toLatLng(start);
        mEndPoint = toLatLng(target);
    }

    public void addToMap() {
        mPoints.clear();
        if (mStartPoint != null) {
            mPoints.add(mStartPoint);
        }
        if (mWalkPath != null && mWalkPath.getSteps() != null) {
            for (WalkStep step : mWalkPath.getSteps()) {
                if (step == null || step.getPolyline() == null) {
                    continue;
                }
                for (LatLonPoint point : step.getPolyline()) {
                    mPoints.add(toLatLng(point));
                }
            }
        }
        if (mEndPoint != null) {
            mPoints.add(mEndPoint);
        }
        if (mPoints.size() > 1) {
            mPolyline = mAMap.addPolyline(new PolylineOptions()
                    .addAll(mPoints)
                    .width(18)
                    .color(Color.parseColor("#3A7BD5")));
        }
    }

    public void removeFromMap() {
        if (mPolyline != null) {
            mPolyline.remove();
            mPolyline = null;
        }
    }

    /**
     * Moves the camera so the whole route is visible, keeping the given paddings (pixels) free at
     * the left, top, right and bottom edges.
     */
    public void zoomToSpan(Context context, int left, int top, int right, int bottom) {
        if (mAMap == null) {
            return;
        }
        List<LatLng> points = mPoints.isEmpty() ? new ArrayList<LatLng>() : mPoints;
        if (points.isEmpty()) {
            if (mStartPoint != null) {
                points.add(mStartPoint);
            }
            if (mEndPoint != null) {
                points.add(mEndPoint);
            }
        }
        if (points.isEmpty()) {
            return;
        }
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (LatLng point : points) {
            builder.include(point);
        }
        mAMap.moveCamera(CameraUpdateFactory.newLatLngBoundsRect(builder.build(), left, right, top, bottom));
    }

    private static LatLng toLatLng(LatLonPoint point) {
        if (point == null) {
            return null;
        }
        return new LatLng(point.getLatitude(), point.getLongitude());
    }
}
