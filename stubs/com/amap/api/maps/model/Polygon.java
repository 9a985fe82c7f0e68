// Stand-in for the AMap 3D map SDK (a renderer): a polygon on the stand-in map; remove() takes it off.
package com.amap.api.maps.model;

import java.util.Collection;
import java.util.List;

public final class Polygon {
    private final PolygonOptions options;
    private final Collection<Polygon> owner;
    private final Runnable redraw;

    /** Made by the stand-in AMap.addPolygon: owner is the map's polygon list, redraw repaints the map. */
    public Polygon(PolygonOptions options, Collection<Polygon> owner, Runnable redraw) {
        this.options = options;
        this.owner = owner;
        this.redraw = redraw;
    }

    public List<LatLng> getPoints() {
        return options.getPoints();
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
