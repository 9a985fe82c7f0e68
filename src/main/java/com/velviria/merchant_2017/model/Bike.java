/*
 * Serializable data object for one bike: position, state flags, ride and firmware identifiers, and
 * the nested task list and battery record, with only getters and setters. Being Serializable lets
 * it travel in a Bundle or Intent extra. That works only if every object reachable from it is
 * serializable at run time, including the List implementation held in tasks.
 */
package com.velviria.merchant_2017.model;

import java.io.Serializable;
import java.util.List;

/**
 * A bike as the server sends it ("bikes" / "bike"); coordinates are WGS-84, distance in metres.
 */
public class Bike implements Serializable {
    /**
     * Fixed serialization id; keep it unchanged, or previously serialized copies will be rejected.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    /**
     * lat and lng are stored as received. The map overlay converts them before placing a marker,
     * so they must not be converted again here.
     */
    private double lat;
    private double lng;
    private double distance;
    private int battery_level;
    private boolean is_rent;
    private boolean is_lock;
    private boolean is_offline;
    private String last_ride_time;
    private String last_active;
    /**
     * Plain ints, so an unset ride id reads as 0.
     */
    private int ride_id;
    private int last_ride_id;
    private String rom_version;
    private String hardware_version;
    private String bluetooth;
    private String cmd;
    /**
     * Null and empty both mean the bike has no tasks. The map overlay uses its task icon only when
     * this list has at least one entry.
     */
    private List<Task> tasks;
    private Batterys batterys;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public int getBattery_level() {
        return battery_level;
    }

    public void setBattery_level(int battery_level) {
        this.battery_level = battery_level;
    }

    /**
     * By JavaBeans naming, a getter called is_rent names a different property from the one
     * setIs_rent names, so bean-based tools do not pair these boolean getters with their setters.
     */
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

    public boolean is_offline() {
        return is_offline;
    }

    public void setIs_offline(boolean is_offline) {
        this.is_offline = is_offline;
    }

    public String getLast_ride_time() {
        return last_ride_time;
    }

    public void setLast_ride_time(String last_ride_time) {
        this.last_ride_time = last_ride_time;
    }

    public String getLast_active() {
        return last_active;
    }

    public void setLast_active(String last_active) {
        this.last_active = last_active;
    }

    public int getRide_id() {
        return ride_id;
    }

    public void setRide_id(int ride_id) {
        this.ride_id = ride_id;
    }

    public int getLast_ride_id() {
        return last_ride_id;
    }

    public void setLast_ride_id(int last_ride_id) {
        this.last_ride_id = last_ride_id;
    }

    public String getRom_version() {
        return rom_version;
    }

    public void setRom_version(String rom_version) {
        this.rom_version = rom_version;
    }

    public String getHardware_version() {
        return hardware_version;
    }

    public void setHardware_version(String hardware_version) {
        this.hardware_version = hardware_version;
    }

    public String getBluetooth() {
        return bluetooth;
    }

    public void setBluetooth(String bluetooth) {
        this.bluetooth = bluetooth;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public List<Task> getTasks() {
        return tasks;
    }

    public void setTasks(List<Task> tasks) {
        this.tasks = tasks;
    }

    public Batterys getBatterys() {
        return batterys;
    }

    public void setBatterys(Batterys batterys) {
        this.batterys = batterys;
    }
}
