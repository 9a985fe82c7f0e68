// Stand-in for BluetoothKit (a device: a lock that takes every command): result codes and connection states.
package com.inuker.bluetooth.library;

public class Constants {
    public static final int REQUEST_SUCCESS = 0;

    /** getConnectStatus values (those of android.bluetooth.BluetoothProfile.STATE_*). */
    public static final int STATUS_DEVICE_DISCONNECTED = 0;
    public static final int STATUS_DEVICE_CONNECTED = 2;
}
