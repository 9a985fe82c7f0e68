// Stand-in for the AMap 3D map SDK (a renderer): a line on the stand-in map; remove() takes it off.
package com.amap.api.maps.model;

import java.util.Collection;
import java.util.List;

public final class Polyline {
    private final PolylineOptions options;
    private final Collection<Polyline> owner;
    private final Runnable redraw;

    /** Made by the stand-in AMap.addPolyline: owner is the map's line list, redraw repaints the map. */
    public Polyline(PolylineOptions options, Collection<Polyline> owner, Runnable redraw) {
        this.options = options;
        this.owner = owner;
        this.redraw = redraw;
    }

    public List<LatLng> getPoints() {
        return options.getPoints();
    }

    public float getWidth() {
        return options.getWidth();
    }

    public int getColor() {
        return options.getColor();
    }

    public void remove() {
        owner.remove(this);
        redraw.run();
    }
}
