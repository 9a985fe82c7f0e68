// Stand-in for BluetoothKit (a device: a lock that takes every command): a device found during a search (the app reads nothing of it).
package com.inuker.bluetooth.library.search;

public class SearchResult {
}
