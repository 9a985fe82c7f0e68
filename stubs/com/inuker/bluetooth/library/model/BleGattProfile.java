// Stand-in for BluetoothKit (a device: a lock that takes every command): the services found on a connected device (not inspected by the app).
package com.inuker.bluetooth.library.model;

public class BleGattProfile {
}
