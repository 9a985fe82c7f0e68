// Stand-in for BluetoothKit (a device: a lock that takes every command): MTU requests are granted at once.
package com.inuker.bluetooth.library.connect;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.Constants;
import com.inuker.bluetooth.library.connect.response.BleGeneralResponse;

public class BleConnectManager {
    /** Answers REQUEST_SUCCESS with a Bundle holding "mtu" on the main thread. */
    public static void requestMtu(String mac, final int mtu, final BleGeneralResponse response) {
        if (response == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();
                data.putInt("mtu", mtu);
                response.onResponse(Constants.REQUEST_SUCCESS, data);
            }
        });
    }
}
