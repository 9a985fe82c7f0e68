// Stand-in for Umeng push's UmengMessageDeviceConfig (one method): the device's last known location from
// Android's LocationManager: GPS (with ACCESS_FINE_LOCATION), else network (with ACCESS_COARSE_LOCATION or
// fine), else null; any failure gives null. The served com.umeng.umsdk:push 6.0.1 does not load
// on a desktop JVM (its class fails bytecode verification: VerifyError, expected stackmap frame).
package com.umeng.message.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

public class UmengMessageDeviceConfig {
    public static Location getLocation(Context context) {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return null;
            boolean fine = granted(context, Manifest.permission.ACCESS_FINE_LOCATION);
            boolean coarse = fine || granted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (fine) {
                Location gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (gps != null) return gps;
            }
            if (coarse) {
                return lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (Exception e) {
            // no location
        }
        return null;
    }

    private static boolean granted(Context context, String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }
}
