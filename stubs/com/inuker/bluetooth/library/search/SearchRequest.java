// Stand-in for BluetoothKit (a device: a lock that takes every command): a search plan: a sequence of LE and classic scans, each with its duration.
package com.inuker.bluetooth.library.search;

import java.util.ArrayList;
import java.util.List;

public class SearchRequest {
    /** One scan: le = true for a Bluetooth LE scan, false for a classic discovery. */
    public static class Task {
        public final boolean le;
        public final int durationMs;

        Task(boolean le, int durationMs) {
            this.le = le;
            this.durationMs = durationMs;
        }
    }

    private final List<Task> tasks;

    private SearchRequest(List<Task> tasks) { this.tasks = tasks; }

    public List<Task> getTasks() { return tasks; }

    public static class Builder {
        private final List<Task> tasks = new ArrayList<>();

        public Builder searchBluetoothLeDevice(int durationMs) { tasks.add(new Task(true, durationMs)); return this; }

        public Builder searchBluetoothClassicDevice(int durationMs) { tasks.add(new Task(false, durationMs)); return this; }

        public SearchRequest build() { return new SearchRequest(new ArrayList<>(tasks)); }
    }
}
