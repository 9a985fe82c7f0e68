// Stand-in for BluetoothKit (a device: a lock that takes every command): a general answer (e.g. to requestMtu).
package com.inuker.bluetooth.library.connect.response;

public interface BleGeneralResponse {
    void onResponse(int code, android.os.Bundle data);
}
