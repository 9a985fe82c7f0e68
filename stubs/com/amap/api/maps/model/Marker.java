// Stand-in for the AMap 3D map SDK (a renderer): a marker on the stand-in map. It sits at a LatLng, or is pinned to
// a screen pixel (setPositionByPixels), in which case getPosition() is the point under that pixel for the current camera.
package com.amap.api.maps.model;

import android.graphics.Point;

import com.amap.api.maps.Projection;

import java.util.Collection;

public final class Marker {
    private final MarkerOptions options;
    private final Projection projection;
    private final Collection<Marker> owner;
    private final Runnable redraw;
    private Point pixel;
    private boolean clickable = true;
    private Object object;

    /** Made by the stand-in AMap.addMarker: owner is the map's marker list, redraw repaints the map. */
    public Marker(MarkerOptions options, Projection projection, Collection<Marker> owner, Runnable redraw) {
        this.options = options;
        this.projection = projection;
        this.owner = owner;
        this.redraw = redraw;
    }

    public MarkerOptions getOptions() {
        return options;
    }

    public LatLng getPosition() {
        Point p = pixel;
        if (p != null) {
            return projection.fromScreenLocation(new Point(p));
        }
        return options.getPosition();
    }

    public void setPosition(LatLng position) {
        pixel = null;
        options.position(position);
        redraw.run();
    }

    public void setPositionByPixels(int x, int y) {
        pixel = new Point(x, y);
        redraw.run();
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public boolean isClickable() {
        return clickable;
    }

    public boolean isVisible() {
        return options.isVisible();
    }

    public void setSnippet(String snippet) {
        options.snippet(snippet);
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }

    public void remove() {
        owner.remove(this);
        redraw.run();
    }
}
