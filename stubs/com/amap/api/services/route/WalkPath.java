// Stand-in for the AMap search SDK (the server): a walking path: its steps, points, length and time.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class WalkPath {
    private List<WalkStep> steps = new ArrayList<WalkStep>();
    private float distance;
    private long duration;

    public List<WalkStep> getSteps() {
        return steps;
    }

    public void setSteps(List<WalkStep> steps) {
        this.steps = steps;
    }

    /** The points of all steps, in order. */
    public List<LatLonPoint> getPolyline() {
        List<LatLonPoint> points = new ArrayList<LatLonPoint>();
        for (WalkStep step : steps) {
            points.addAll(step.getPolyline());
        }
        return points;
    }

    /** Metres. */
    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    /** Seconds. */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
