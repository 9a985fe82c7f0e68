// Stand-in for BluetoothKit (a device: a lock that takes every command): told when a device connects or disconnects (status as getConnectStatus).
package com.inuker.bluetooth.library.connect.listener;

public abstract class BleConnectStatusListener {
    public abstract void onConnectStatusChanged(String mac, int status);
}
