// Stand-in for BluetoothKit (a device: a lock that takes every command): the answer to notify, then every notification the device sends.
package com.inuker.bluetooth.library.connect.response;

import java.util.UUID;

public interface BleNotifyResponse {
    void onNotify(UUID service, UUID character, byte[] value);

    void onResponse(int code);
}
