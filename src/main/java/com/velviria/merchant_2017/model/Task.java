/*
 * Serializable data object for one task on a bike: type, status, staff, timestamps, distance and a
 * battery snapshot. It adds a display label for the type and two comparators for sorting task
 * lists. getTaskTypeName maps task_type to a fixed label. The nested comparators order tasks
 * either by status and then distance, or by distance alone.
 */
package com.velviria.merchant_2017.model;

import java.io.Serializable;
import java.util.Comparator;

/**
 * A task on a bike.
 * task_type: 1 换电 (battery swap), 2 维修 (repair).
 * task_status: 0 created, 1 dispatched, 2 accepted, 3 completed, 4 not completed (overtime).
 */
public class Task implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private int bike_id;
    private int task_type;
    private int task_status;
    private int staff_id;
    private String distributed_time;
    private String accepted_time;
    private String finished_time;
    private double distance;
    private int after_battery_level;
    private boolean is_rent;
    private boolean is_lock;
    private Batterys batterys;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBike_id() {
        return bike_id;
    }

    public void setBike_id(int bike_id) {
        this.bike_id = bike_id;
    }

    public int getTask_type() {
        return task_type;
    }

    public void setTask_type(int task_type) {
        this.task_type = task_type;
    }

    public int getTask_status() {
        return task_status;
    }

    public void setTask_status(int task_status) {
        this.task_status = task_status;
    }

    public int getStaff_id() {
        return staff_id;
    }

    public void setStaff_id(int staff_id) {
        this.staff_id = staff_id;
    }

    public String getDistributed_time() {
        return distributed_time;
    }

    public void setDistributed_time(String distributed_time) {
        this.distributed_time = distributed_time;
    }

    public String getAccepted_time() {
        return accepted_time;
    }

    public void setAccepted_time(String accepted_time) {
        this.accepted_time = accepted_time;
    }

    public String getFinished_time() {
        return finished_time;
    }

    public void setFinished_time(String finished_time) {
        this.finished_time = finished_time;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public int getAfter_battery_level() {
        return after_battery_level;
    }

    public void setAfter_battery_level(int after_battery_level) {
        this.after_battery_level = after_battery_level;
    }

    public boolean is_rent() {
        return is_rent;
    }

    public void setIs_rent(boolean is_rent) {
        this.is_rent = is_rent;
    }

    public boolean is_lock() {
        return is_lock;
    }

    public void setIs_lock(boolean is_lock) {
        this.is_lock = is_lock;
    }

    public Batterys getBatterys() {
        return batterys;
    }

    public void setBatterys(Batterys batterys) {
        this.batterys = batterys;
    }

    /**
     * Returns a fixed label for each known type and a generic label for any other value, including
     * 0 from an unset field, so it never returns null.
     */
    public String getTaskTypeName() {
        switch (task_type) {
            case 1:
                return "换电任务";
            case 2:
                return "维修任务";
            default:
                return "任务";
        }
    }

    /**
     * Task lists: by status (dispatched before accepted before done), then nearest first.
     */
    public static class ComparatorTask implements Comparator<Task> {
        @Override
        public int compare(Task t1, Task t2) {
            // Example: when t1 has status 2 and t2 has status 1, this returns 1, so the status-1
            // task goes first. Returning -1 or 1 explicitly avoids subtracting the codes.
            if (t1.getTask_status() != t2.getTask_status()) {
                return t1.getTask_status() < t2.getTask_status() ? -1 : 1;
            }
            // Equal status falls back to distance; with distances 120.5 and 80.0, the 80.0 task
            // sorts first, and Double.compare orders NaN consistently.
            return Double.compare(t1.getDistance(), t2.getDistance());
        }
    }

    /**
     * Nearby lists: nearest first.
     */
    public static class ComparatorNearBy implements Comparator<Task> {
        @Override
        public int compare(Task t1, Task t2) {
            // Ignores status entirely, so a closer completed task can come before a pending one.
            // Equal distances compare as 0, and a stable sort then keeps their input order.
            return Double.compare(t1.getDistance(), t2.getDistance());
        }
    }
}
