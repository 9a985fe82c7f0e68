package com.velviria.merchant_2017.overlay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.velviria.merchant_2017.R;
import com.velviria.merchant_2017.listener.MarkerLoadListener;
import com.velviria.merchant_2017.model.Bike;
import com.velviria.merchant_2017.util.AMapUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts one marker per bike on the map. Each marker carries its Bike (marker.getObject()), which the
 * map screens read back on a marker click. Bikes with tasks get their own icon.
 *
 * addToMap() may be called from a worker thread: the map work is always done on the main thread,
 * and MarkerLoadListener.loaded() is reported there once the markers are placed.
 */
public class MotorMarkOverlay {
    private Context mContext;
    private AMap mAMap;
    private List<Bike> mBikes = new ArrayList<>();
    private List<Marker> mMarkers = new ArrayList<>();
    private MarkerLoadListener mMarkerLoadListener;
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by removeFromMap, so markers posted before the removal are not added afterwards.
     */
    private boolean mRemoved = false;

    public MotorMarkOverlay(Context context, AMap amap, List<Bike> bikes) {
        mContext = context;
        mAMap = amap;
        if (bikes != null) {
            mBikes = new ArrayList<>(bikes);
        }
    }

    public void setMarkerLoadListener(MarkerLoadListener listener) {
        mMarkerLoadListener = listener;
    }

    public void addToMap() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (!mRemoved && mAMap != null) {
                    for (Bike bike : mBikes) {
                        LatLng position = AMapUtil.GpsConvertToGD(mContext, bike.getLat(), bike.getLng());
                        Marker marker = mAMap.addMarker(new MarkerOptions()
                                .position(position)
                                .icon(getBitmapDescriptor(bike))
                                .anchor(0.5f, 0.5f));
                        marker.setObject(bike);
                        mMarkers.add(marker);
                    }
                }
                if (mMarkerLoadListener != null) {
                    mMarkerLoadListener.loaded();
                }
            }
        });
    }

    public void removeFromMap() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                mRemoved = true;
                for (Marker marker : mMarkers) {
                    marker.remove();
                }
                mMarkers.clear();
            }
        });
    }

    private BitmapDescriptor getBitmapDescriptor(Bike bike) {
        if (bike.getTasks() != null && bike.getTasks().size() > 0) {
            return BitmapDescriptorFactory.fromResource(R.drawable.bike_marker_task);
        }
        return BitmapDescriptorFactory.fromResource(R.drawable.bike_marker);
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }
}
