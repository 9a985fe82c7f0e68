// Stand-in for the AMap 3D map SDK (a renderer): the interface of an outside source of "my location" fixes.
package com.amap.api.maps;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
    }
}
