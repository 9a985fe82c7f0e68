// Stand-in for BluetoothKit (a device: a lock that takes every command): the answer to connect.
package com.inuker.bluetooth.library.connect.response;

public interface BleConnectResponse {
    void onResponse(int code, com.inuker.bluetooth.library.model.BleGattProfile data);
}
