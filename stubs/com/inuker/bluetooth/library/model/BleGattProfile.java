// Stand-in for BluetoothKit (a device: a lock that takes every command): the services found on a connected device (not inspected by the app).
package com.inuker.bluetooth.library.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleGattProfile {
    private final List<UUID> services = new ArrayList<>();

    public BleGattProfile(List<UUID> services) {
        if (services != null) this.services.addAll(services);
    }

    public List<UUID> getServices() { return services; }
}
