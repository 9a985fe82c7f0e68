// Stand-in for the AMap 3D map SDK (a renderer): a camera change, made by CameraUpdateFactory and applied by AMap.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdate {
    final Float zoom;
    final CameraPosition position;
    final LatLngBounds bounds;
    final int padLeft;
    final int padRight;
    final int padTop;
    final int padBottom;

    CameraUpdate(Float zoom, CameraPosition position, LatLngBounds bounds, int left, int right, int top, int bottom) {
        this.zoom = zoom;
        this.position = position;
        this.bounds = bounds;
        this.padLeft = left;
        this.padRight = right;
        this.padTop = top;
        this.padBottom = bottom;
    }
}
