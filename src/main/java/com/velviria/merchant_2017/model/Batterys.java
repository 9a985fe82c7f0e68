/*
 * Serializable holder for a bike's battery state: two overall levels plus three BatteryDetail slot
 * records. Every field is exposed through a plain getter and setter with no validation.
 */
package com.velviria.merchant_2017.model;

import java.io.Serializable;

/**
 * The batteries of a bike (JSON "batterys"): main and backup level and the three slots.
 */
public class Batterys implements Serializable {
    /**
     * Fixed serialization id; because the slot objects are serialized along with this one,
     * BatteryDetail must also stay Serializable.
     */
    private static final long serialVersionUID = 1L;

    private int battery_level;
    private int backup_battery_level;
    /**
     * Each slot reference is null until set, so readers must check it before dereferencing.
     */
    private BatteryDetail battery1;
    private BatteryDetail battery2;
    private BatteryDetail battery3;

    public int getBattery_level() {
        return battery_level;
    }

    public void setBattery_level(int battery_level) {
        this.battery_level = battery_level;
    }

    public int getBackup_battery_level() {
        return backup_battery_level;
    }

    public void setBackup_battery_level(int backup_battery_level) {
        this.backup_battery_level = backup_battery_level;
    }

    public BatteryDetail getBattery1() {
        return battery1;
    }

    public void setBattery1(BatteryDetail battery1) {
        this.battery1 = battery1;
    }

    public BatteryDetail getBattery2() {
        return battery2;
    }

    public void setBattery2(BatteryDetail battery2) {
        this.battery2 = battery2;
    }

    public BatteryDetail getBattery3() {
        return battery3;
    }

    public void setBattery3(BatteryDetail battery3) {
        this.battery3 = battery3;
    }
}
