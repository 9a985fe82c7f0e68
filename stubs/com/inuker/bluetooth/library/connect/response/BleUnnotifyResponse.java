// Stand-in for BluetoothKit (a device: a lock that takes every command): the answer to unnotify.
package com.inuker.bluetooth.library.connect.response;

public interface BleUnnotifyResponse {
    void onResponse(int code);
}
