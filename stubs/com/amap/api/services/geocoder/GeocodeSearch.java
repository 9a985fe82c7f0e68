// Stand-in for the AMap search SDK (the server): reverse geocoding without a server. getFromLocationAsyn posts
// onRegeocodeSearched(result, 1000) on the main thread; the address text is the point itself,
// "坐标 <lat>,<lng>" with six decimals.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;

import java.util.Locale;

public class GeocodeSearch {
    public static final String AMAP = "autonavi";

    private final Handler main = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    /**
     * This stub ignores the context, while the SDK needs it for its network search.
     */
    public GeocodeSearch(Context context) {
    }

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        final OnGeocodeSearchListener l = listener;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (l == null) {
                    return;
                }
                // Only the point is read here, and the radius and coordinate type that the SDK
                // uses are ignored.
                LatLonPoint p = query == null ? null : query.getPoint();
                if (p == null) {
                    l.onRegeocodeSearched(null, 1901); // invalid parameter
                    return;
                }
                RegeocodeAddress address = new RegeocodeAddress();
                address.setFormatAddress(String.format(Locale.US, "坐标 %.6f,%.6f", p.getLatitude(), p.getLongitude()));
                l.onRegeocodeSearched(new RegeocodeResult(address), AMapException.CODE_AMAP_SUCCESS);
            }
        });
    }
}
