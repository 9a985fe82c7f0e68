// Stand-in for the AMap search SDK (the server): walking routes without a server. calculateWalkRouteAsyn posts
// onWalkRouteSearched on the main thread: code 1000 with one WalkPath = the straight line from start to target
// (one WalkStep whose polyline is [from, to]), great-circle distance in metres, duration at 1.2 m/s walking speed;
// code 3003 when the points are more than 100 km apart; 1901 when a point is missing.
package com.amap.api.services.route;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RouteSearch {
    public static final int WalkDefault = 0;

    private static final double EARTH_RADIUS_M = 6371008.8;
    private static final double WALK_SPEED_M_S = 1.2;
    private static final double MAX_WALK_M = 100000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private OnRouteSearchListener listener;

    /**
     * The context is ignored in this stub, which never contacts a server, while the SDK's
     * RouteSearch uses it to send route requests to the AMap service.
     */
    public RouteSearch(Context context) {
    }

    public interface OnRouteSearchListener {
        void onBusRouteSearched(BusRouteResult result, int errorCode);

        void onDriveRouteSearched(DriveRouteResult result, int errorCode);

        void onWalkRouteSearched(WalkRouteResult result, int errorCode);

        void onRideRouteSearched(RideRouteResult result, int errorCode);
    }

    public static class FromAndTo {
        private final LatLonPoint from;
        private final LatLonPoint to;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            this.from = from;
            this.to = to;
        }

        public LatLonPoint getFrom() {
            return from;
        }

        public LatLonPoint getTo() {
            return to;
        }
    }

    public static class WalkRouteQuery {
        private final FromAndTo fromAndTo;

        /**
         * The mode is dropped in this stub, so every mode gives the same straight-line answer,
         * whereas the SDK keeps it in the query it sends.
         */
        public WalkRouteQuery(FromAndTo fromAndTo, int mode) {
            this.fromAndTo = fromAndTo;
        }

        public FromAndTo getFromAndTo() {
            return fromAndTo;
        }
    }

    public void setRouteSearchListener(OnRouteSearchListener listener) {
        this.listener = listener;
    }

    public void calculateWalkRouteAsyn(final WalkRouteQuery query) {
        final OnRouteSearchListener l = listener;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (l == null) {
                    return;
                }
                FromAndTo ft = query == null ? null : query.getFromAndTo();
                if (ft == null || ft.getFrom() == null || ft.getTo() == null) {
                    l.onWalkRouteSearched(null, 1901); // invalid parameter
                    return;
                }
                double metres = distance(ft.getFrom(), ft.getTo());
                if (metres > MAX_WALK_M) {
                    l.onWalkRouteSearched(null, 3003); // start and target too far apart
                    return;
                }
                long seconds = Math.round(metres / WALK_SPEED_M_S);
                WalkStep step = new WalkStep();
                List<LatLonPoint> line = new ArrayList<LatLonPoint>();
                line.add(ft.getFrom());
                line.add(ft.getTo());
                step.setPolyline(line);
                WalkPath path = new WalkPath();
                path.setSteps(new ArrayList<WalkStep>(Collections.singletonList(step)));
                path.setDistance((float) metres);
                path.setDuration(seconds);
                WalkRouteResult result = new WalkRouteResult();
                result.setPaths(new ArrayList<WalkPath>(Collections.singletonList(path)));
                result.setStartPos(ft.getFrom());
                result.setTargetPos(ft.getTo());
                l.onWalkRouteSearched(result, AMapException.CODE_AMAP_SUCCESS);
            }
        });
    }

    /** Great-circle (haversine) distance in metres. */
    private static double distance(LatLonPoint a, LatLonPoint b) {
        double lat1 = Math.toRadians(a.getLatitude());
        double lat2 = Math.toRadians(b.getLatitude());
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
