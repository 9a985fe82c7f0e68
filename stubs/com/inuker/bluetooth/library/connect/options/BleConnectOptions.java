// Stand-in for BluetoothKit (a device: a lock that takes every command): connect options (they change nothing; the lock connects at once).
package com.inuker.bluetooth.library.connect.options;

public class BleConnectOptions {
    private BleConnectOptions() {
    }

    public static class Builder {
        public Builder setConnectRetry(int retry) { return this; }

        public Builder setConnectTimeout(int ms) { return this; }

        public Builder setServiceDiscoverRetry(int retry) { return this; }

        public Builder setServiceDiscoverTimeout(int ms) { return this; }

        public BleConnectOptions build() { return new BleConnectOptions(); }
    }
}
