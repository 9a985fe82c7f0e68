// Stand-in for the AMap 3D map SDK (a renderer): a circle on the stand-in map; remove() takes it off.
package com.amap.api.maps.model;

import java.util.Collection;

public final class Circle {
    private final CircleOptions options;
    private final Collection<Circle> owner;
    private final Runnable redraw;

    /** Made by the stand-in AMap.addCircle: owner is the map's circle list, redraw repaints the map. */
    public Circle(CircleOptions options, Collection<Circle> owner, Runnable redraw) {
        this.options = options;
        this.owner = owner;
        this.redraw = redraw;
    }

    public LatLng getCenter() {
        return options.getCenter();
    }

    public double getRadius() {
        return options.getRadius();
    }

    public float getStrokeWidth() {
        return options.getStrokeWidth();
    }

    public int getStrokeColor() {
        return options.getStrokeColor();
    }

    public int getFillColor() {
        return options.getFillColor();
    }

    public void remove() {
        owner.remove(this);
        redraw.run();
    }
}
