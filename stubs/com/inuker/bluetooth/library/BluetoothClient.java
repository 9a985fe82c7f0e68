// Stand-in for BluetoothKit (a device: a lock that takes every command).
// connect/notify/unnotify/write answer REQUEST_SUCCESS on the main thread; a connect takes effect at
// once (getConnectStatus gives STATE_CONNECTED = 2 right after connect(..)), disconnect sets it back to 0.
// search runs the request's scans on Android's BluetoothAdapter (LE scan / classic discovery, when the
// adapter is on) and reports what it finds between onSearchStarted and onSearchStopped.
// Bluetooth on/off comes from BluetoothAdapter.ACTION_STATE_CHANGED broadcasts.
// Device side, for tests and runs (not part of the app's calls): getWritten(mac) lists the bytes written
// to a device; deviceNotify(..) plays a notification from a device to every subscriber.
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BluetoothClient {

    private static class Subscription {
        final BluetoothClient client;
        final String mac;
        final UUID service;
        final UUID character;
        final BleNotifyResponse response;

        Subscription(BluetoothClient client, String mac, UUID service, UUID character, BleNotifyResponse response) {
            this.client = client;
            this.mac = mac;
            this.service = service;
            this.character = character;
            this.response = response;
        }
    }

    private static final List<Subscription> SUBSCRIPTIONS = new ArrayList<>();
    private static final Map<String, List<byte[]>> WRITTEN = new HashMap<>();

    private final Context context;
    private final Map<String, Integer> status = new HashMap<>();
    private final Map<String, List<BleConnectStatusListener>> statusListeners = new HashMap<>();
    private final List<BluetoothStateListener> stateListeners = new ArrayList<>();
    private BroadcastReceiver stateReceiver;

    public BluetoothClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    // ---- Bluetooth on/off

    public void registerBluetoothStateListener(BluetoothStateListener listener) {
        if (listener == null || stateListeners.contains(listener)) return;
        stateListeners.add(listener);
        if (stateReceiver == null) {
            stateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (state != BluetoothAdapter.STATE_ON && state != BluetoothAdapter.STATE_OFF) return;
                    for (BluetoothStateListener l : new ArrayList<>(stateListeners)) {
                        l.onBluetoothStateChanged(state == BluetoothAdapter.STATE_ON);
                    }
                }
            };
            registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
    }

    public void unregisterBluetoothStateListener(BluetoothStateListener listener) {
        stateListeners.remove(listener);
        if (stateListeners.isEmpty() && stateReceiver != null) {
            context.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
    }

    // ---- connection

    public int getConnectStatus(String mac) {
        Integer s = status.get(mac);
        return s == null ? Constants.STATUS_DEVICE_DISCONNECTED : s;
    }

    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        List<BleConnectStatusListener> list = statusListeners.get(mac);
        if (list == null) statusListeners.put(mac, list = new ArrayList<>());
        if (listener != null && !list.contains(listener)) list.add(listener);
    }

    public void unregisterConnectStatusListener(String mac, BleConnectStatusListener listener) {
        List<BleConnectStatusListener> list = statusListeners.get(mac);
        if (list != null) list.remove(listener);
    }

    /**
     * Options are ignored and the connect never fails: the status is set to STATE_CONNECTED before
     * the response is posted, and the BleGattProfile handed back holds no services, whereas the
     * library connects over GATT and reports the services it discovers.
     */
    public void connect(final String mac, BleConnectOptions options, final BleConnectResponse response) {
        setStatus(mac, Constants.STATUS_DEVICE_CONNECTED);
        main().post(new Runnable() {
            @Override
            public void run() {
                if (response != null) {
                    response.onResponse(Constants.REQUEST_SUCCESS, new BleGattProfile());
                }
            }
        });
    }

    public void disconnect(String mac) {
        synchronized (SUBSCRIPTIONS) {
            for (Iterator<Subscription> it = SUBSCRIPTIONS.iterator(); it.hasNext(); ) {
                Subscription s = it.next();
                if (s.client == this && s.mac.equals(mac)) it.remove();
            }
        }
        setStatus(mac, Constants.STATUS_DEVICE_DISCONNECTED);
    }

    private void setStatus(final String mac, final int newStatus) {
        Integer old = status.put(mac, newStatus);
        if (old != null && old == newStatus) return;
        final List<BleConnectStatusListener> list = statusListeners.get(mac);
        if (list == null || list.isEmpty()) return;
        main().post(new Runnable() {
            @Override
            public void run() {
                for (BleConnectStatusListener l : new ArrayList<>(list)) l.onConnectStatusChanged(mac, newStatus);
            }
        });
    }

    // ---- data

    public void write(String mac, UUID service, UUID character, byte[] value, final BleWriteResponse response) {
        // Each value is only recorded under its mac; service and character are ignored, and
        // REQUEST_SUCCESS is posted for any mac, connected or not, whereas the library writes the
        // value to that characteristic of the connected device.
        synchronized (WRITTEN) {
            List<byte[]> list = WRITTEN.get(mac);
            if (list == null) WRITTEN.put(mac, list = new ArrayList<>());
            list.add(value == null ? new byte[0] : Arrays.copyOf(value, value.length));
        }
        main().post(new Runnable() {
            @Override
            public void run() {
                if (response != null) response.onResponse(Constants.REQUEST_SUCCESS);
            }
        });
    }

    /**
     * A subscription is recorded whatever the connection state and always answered with success;
     * onNotify then fires only when deviceNotify is called for the same mac, service and
     * character.
     */
    public void notify(String mac, UUID service, UUID character, final BleNotifyResponse response) {
        synchronized (SUBSCRIPTIONS) {
            SUBSCRIPTIONS.add(new Subscription(this, mac, service, character, response));
        }
        main().post(new Runnable() {
            @Override
            public void run() {
                if (response != null) response.onResponse(Constants.REQUEST_SUCCESS);
            }
        });
    }

    public void unnotify(String mac, UUID service, UUID character, final BleUnnotifyResponse response) {
        synchronized (SUBSCRIPTIONS) {
            for (Iterator<Subscription> it = SUBSCRIPTIONS.iterator(); it.hasNext(); ) {
                Subscription s = it.next();
                if (s.client == this && s.mac.equals(mac) && s.service.equals(service) && s.character.equals(character)) {
                    it.remove();
                }
            }
        }
        main().post(new Runnable() {
            @Override
            public void run() {
                if (response != null) response.onResponse(Constants.REQUEST_SUCCESS);
            }
        });
    }

    // ---- search

    public void search(SearchRequest request, final SearchResponse response) {
        // Only each task's kind and duration are used: every onDeviceFounded gets an empty
        // SearchResult, without the device, rssi and scan record that the library's SearchResult
        // carries, and onSearchCanceled is never called.
        final List<SearchRequest.Task> tasks = new ArrayList<>(request.getTasks());
        main().post(new Runnable() {
            @Override
            public void run() {
                response.onSearchStarted();
                runTask(tasks, 0, response);
            }
        });
    }

    private void runTask(final List<SearchRequest.Task> tasks, final int index, final SearchResponse response) {
        if (index >= tasks.size()) {
            response.onSearchStopped();
            return;
        }
        SearchRequest.Task task = tasks.get(index);
        final BluetoothAdapter adapter = adapter();
        Runnable stop = null;
        try {
            if (adapter != null && adapter.isEnabled()) {
                if (task.le) {
                    final BluetoothAdapter.LeScanCallback cb = new BluetoothAdapter.LeScanCallback() {
                        @Override
                        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                            main().post(new Runnable() {
                                @Override
                                public void run() {
                                    response.onDeviceFounded(new SearchResult());
                                }
                            });
                        }
                    };
                    if (adapter.startLeScan(cb)) {
                        stop = new Runnable() {
                            @Override
                            public void run() {
                                adapter.stopLeScan(cb);
                            }
                        };
                    }
                } else {
                    final BroadcastReceiver found = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context c, Intent intent) {
                            response.onDeviceFounded(new SearchResult());
                        }
                    };
                    registerReceiver(found, new IntentFilter(BluetoothDevice.ACTION_FOUND));
                    adapter.startDiscovery();
                    stop = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                adapter.cancelDiscovery();
                            } catch (SecurityException ignored) {
                            }
                            context.unregisterReceiver(found);
                        }
                    };
                }
            }
        } catch (SecurityException ignored) {
            // no scan permission: this scan finds nothing
        }
        final Runnable stopScan = stop;
        main().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (stopScan != null) stopScan.run();
                runTask(tasks, index + 1, response);
            }
        }, Math.max(0, task.durationMs));
    }

    private static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
    }

    private void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        else context.registerReceiver(receiver, filter);
    }

    // ---- device side (for tests and runs)

    /** The values written to a device so far, oldest first (a live list; clear it to start over). */
    public static List<byte[]> getWritten(String mac) {
        synchronized (WRITTEN) {
            List<byte[]> list = WRITTEN.get(mac);
            if (list == null) WRITTEN.put(mac, list = new ArrayList<>());
            return list;
        }
    }

    /** Plays a notification sent by a device: every subscriber of that characteristic gets onNotify (main thread). */
    public static void deviceNotify(final String mac, final UUID service, final UUID character, final byte[] value) {
        final List<BleNotifyResponse> targets = new ArrayList<>();
        synchronized (SUBSCRIPTIONS) {
            for (Subscription s : SUBSCRIPTIONS) {
                if (s.mac.equals(mac) && s.service.equals(service) && s.character.equals(character) && s.response != null) {
                    targets.add(s.response);
                }
            }
        }
        main().post(new Runnable() {
            @Override
            public void run() {
                for (BleNotifyResponse r : targets) r.onNotify(service, character, value);
            }
        });
    }
}
