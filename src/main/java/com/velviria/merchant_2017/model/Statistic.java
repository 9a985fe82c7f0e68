package com.velviria.merchant_2017.model;

/**
 * One revenue row ("statistics"): the period (a day or a month), the money taken and the number of rides.
 */
public class Statistic {
    private String date;
    private double revenue;
    private int ride_count;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public double getRevenue() {
        return revenue;
    }

    public void setRevenue(double revenue) {
        this.revenue = revenue;
    }

    public int getRide_count() {
        return ride_count;
    }

    public void setRide_count(int ride_count) {
        this.ride_count = ride_count;
    }
}
