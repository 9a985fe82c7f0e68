/*
 * Plain data object for one ride: bike and user ids, a status code, start and end times as
 * strings, distance, order id, two fee amounts and a nested User. It has only getters and setters
 * and, unlike Bike and Task, is not Serializable.
 */
package com.velviria.merchant_2017.model;

/**
 * A ride (order) of a user on a bike.
 */
public class Ride {
    private int id;
    private int bike_id;
    private int user_id;
    private int status;
    /**
     * Times are kept as unparsed strings, so any ordering or arithmetic on them needs parsing
     * first.
     */
    private String time_from;
    private String time_to;
    private double distance;
    private String order_id;
    /**
     * fee and real_fee are separate doubles with nothing here linking them; setting one never
     * changes the other.
     */
    private double fee;
    private double real_fee;
    /**
     * Null until set; user_id is a separate field and is not kept in sync with this object.
     */
    private User user;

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

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTime_from() {
        return time_from;
    }

    public void setTime_from(String time_from) {
        this.time_from = time_from;
    }

    public String getTime_to() {
        return time_to;
    }

    public void setTime_to(String time_to) {
        this.time_to = time_to;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getOrder_id() {
        return order_id;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public double getFee() {
        return fee;
    }

    public void setFee(double fee) {
        this.fee = fee;
    }

    public double getReal_fee() {
        return real_fee;
    }

    public void setReal_fee(double real_fee) {
        this.real_fee = real_fee;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
