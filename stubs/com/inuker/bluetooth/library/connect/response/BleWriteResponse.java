// Stand-in for BluetoothKit (a device: a lock that takes every command): the answer to write.
package com.inuker.bluetooth.library.connect.response;

public interface BleWriteResponse {
    void onResponse(int code);
}
