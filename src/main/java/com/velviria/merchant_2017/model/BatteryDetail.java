/*
 * A plain serializable data holder for the readings of one battery slot, with no logic: each
 * private field is read and written through a matching getter and setter that keeps the snake_case
 * field name. Three instances sit inside Batterys, which Bike and Task both carry.
 */
package com.velviria.merchant_2017.model;

import java.io.Serializable;

/**
 * One battery slot of a bike. bms_id 0 marks an empty slot.
 */
public class BatteryDetail implements Serializable {
    /**
     * Fixed version id for Java serialization; changing it makes previously serialized copies fail
     * to deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Defaults to 0 on a new instance, so an object whose id was never assigned reads as an empty
     * slot.
     */
    private int bms_id;
    private String battery_id;
    private int relative_percent;
    private int absolute_percent;
    private int remain_cap;
    private int full_charge_cap;
    private double voltage;
    private double current;

    public int getBms_id() {
        return bms_id;
    }

    public void setBms_id(int bms_id) {
        this.bms_id = bms_id;
    }

    public String getBattery_id() {
        return battery_id;
    }

    public void setBattery_id(String battery_id) {
        this.battery_id = battery_id;
    }

    public int getRelative_percent() {
        return relative_percent;
    }

    public void setRelative_percent(int relative_percent) {
        this.relative_percent = relative_percent;
    }

    public int getAbsolute_percent() {
        return absolute_percent;
    }

    public void setAbsolute_percent(int absolute_percent) {
        this.absolute_percent = absolute_percent;
    }

    public int getRemain_cap() {
        return remain_cap;
    }

    public void setRemain_cap(int remain_cap) {
        this.remain_cap = remain_cap;
    }

    public int getFull_charge_cap() {
        return full_charge_cap;
    }

    public void setFull_charge_cap(int full_charge_cap) {
        this.full_charge_cap = full_charge_cap;
    }

    public double getVoltage() {
        return voltage;
    }

    public void setVoltage(double voltage) {
        this.voltage = voltage;
    }

    public double getCurrent() {
        return current;
    }

    public void setCurrent(double current) {
        this.current = current;
    }
}
