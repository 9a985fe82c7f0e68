// Stand-in for the AMap 3D map SDK (a renderer): LatLng <-> screen pixel of the stand-in MapView, a plain
// Web-Mercator projection (256 px world at zoom 0) at the camera's zoom, the camera target at the view's centre.
// Tilt and bearing are ignored.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public final class Projection {
    private final AMap map;

    Projection(AMap map) {
        this.map = map;
    }

    public Point toScreenLocation(LatLng latLng) {
        CameraPosition c = map.getCameraPosition();
        double scale = worldSize(c.zoom);
        double x = (mercatorX(latLng.longitude) - mercatorX(c.target.longitude)) * scale + map.width() / 2.0;
        double y = (mercatorY(latLng.latitude) - mercatorY(c.target.latitude)) * scale + map.height() / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        CameraPosition c = map.getCameraPosition();
        double scale = worldSize(c.zoom);
        double mx = mercatorX(c.target.longitude) + (point.x - map.width() / 2.0) / scale;
        double my = mercatorY(c.target.latitude) + (point.y - map.height() / 2.0) / scale;
        return fromMercator(mx, my);
    }

    static double worldSize(double zoom) {
        return 256 * Math.pow(2, zoom);
    }

    /** Longitude to 0..1 across the world. */
    static double mercatorX(double lng) {
        return (lng + 180) / 360;
    }

    /** Latitude to 0..1 from north to south. */
    static double mercatorY(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static LatLng fromMercator(double mx, double my) {
        double lng = mx * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
        return new LatLng(lat, lng);
    }
}
