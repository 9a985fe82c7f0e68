/*
 * Parses raw Bluetooth LE advertisement bytes into an iBeacon record, which also carries an id and
 * map coordinates filled from JSON. fromScanData walks the length-type-data entries and notes
 * where an iBeacon manufacturer frame starts and any local name. It then decodes uuid, major,
 * minor and txPower from that frame and takes the address and name from the device.
 */
package com.velviria.merchant_2017.model;

import android.bluetooth.BluetoothDevice;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * iBeacon advertisement parsing, and the beacon record.
 */
public class iBeaconClass {

    public static class iBeacon {
        public int id;
        public String name;
        /**
         * Lets fastjson fill this field from the JSON key bluetooth_address as well as from its
         * own name.
         */
        @JSONField(alternateNames = {"bluetooth_address"})
        public String bluetoothAddress;
        public String uuid;
        public int major;
        public int minor;
        public int txPower;
        public int rssi;
        public double lat;
        public double lng;

        public int getId() {
            return id;
        }

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }
    }

    /**
     * Reads an LE advertisement: returns the beacon when it carries the iBeacon frame
     * (manufacturer data: company id, 0x02, 0x15, uuid[16], major[2], minor[2], txPower[1]), else null.
     */
    public static iBeacon fromScanData(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        int frame = -1;
        String localName = null;
        int pos = 0;
        while (pos < scanRecord.length) {
            int len = scanRecord[pos] & 0xff;
            // Stops at a zero-length padding entry, or when an entry would run past the end.
            // Because len counts the type byte plus the data, the entry's last byte is at pos +
            // len, which must be below the length.
            if (len == 0 || pos + len >= scanRecord.length) {
                break;
            }
            int type = scanRecord[pos + 1] & 0xff;
            int data = pos + 2;
            int dataLen = len - 1;
            // Requires 25 data bytes (2 company id, 2 prefix, 16 uuid, 2 major, 2 minor, 1
            // txPower), so the later read at frame + 20 stays inside the entry.
            if (type == 0xff && dataLen >= 25
                    && (scanRecord[data + 2] & 0xff) == 0x02 && (scanRecord[data + 3] & 0xff) == 0x15) {
                frame = data + 4;
            } else if ((type == 0x09 || type == 0x08) && dataLen > 0) {
                try {
                    localName = new String(scanRecord, data, dataLen, "UTF-8");
                } catch (java.io.UnsupportedEncodingException e) {
                    localName = null;
                }
            }
            pos += len + 1;
        }
        if (frame < 0) {
            return null;
        }

        iBeacon beacon = new iBeacon();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            // Uppercase hex in 8-4-4-4-12 groups, with dashes after bytes 3, 5, 7 and 9.
            sb.append(String.format("%02X", scanRecord[frame + i] & 0xff));
            if (i == 3 || i == 5 || i == 7 || i == 9) {
                sb.append('-');
            }
        }
        beacon.uuid = sb.toString();
        beacon.major = ((scanRecord[frame + 16] & 0xff) << 8) | (scanRecord[frame + 17] & 0xff);
        beacon.minor = ((scanRecord[frame + 18] & 0xff) << 8) | (scanRecord[frame + 19] & 0xff);
        // Kept as a signed byte, so the byte 0xC5 becomes -59.
        beacon.txPower = scanRecord[frame + 20];
        beacon.rssi = rssi;

        if (device != null) {
            beacon.bluetoothAddress = device.getAddress();
            try {
                beacon.name = device.getName();
            } catch (SecurityException e) {
                beacon.name = null;
            }
        }
        if (beacon.name == null) {
            beacon.name = localName;
        }
        return beacon;
    }
}
