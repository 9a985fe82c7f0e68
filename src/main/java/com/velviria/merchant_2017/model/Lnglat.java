package com.velviria.merchant_2017.model;

/**
 * One point (WGS-84) of a station area or of an orbit.
 */
public class Lnglat {
    private double lng;
    private double lat;

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }
}
