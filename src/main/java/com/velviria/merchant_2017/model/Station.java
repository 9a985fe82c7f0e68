/*
 * Plain data object for one parking station: its centre point, distance, bike count and the shape
 * of its area, with only getters and setters.
 */
package com.velviria.merchant_2017.model;

/**
 * A parking station; stype 2 = polygon (lnglats), 3 = circle (radius).
 */
public class Station {
    private int id;
    private String name;
    private double lat;
    private double lng;
    private double distance;
    private int bikes_count;
    /**
     * Readers should branch on this value before using lnglats or radius, since this class never
     * checks that the matching shape field is set.
     */
    private int stype;
    /**
     * The polygon points arrive as one unparsed string, which the caller must parse before
     * drawing; this class does no parsing or validation.
     */
    private String lnglats;
    private double radius;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public int getBikes_count() {
        return bikes_count;
    }

    public void setBikes_count(int bikes_count) {
        this.bikes_count = bikes_count;
    }

    public int getStype() {
        return stype;
    }

    public void setStype(int stype) {
        this.stype = stype;
    }

    public String getLnglats() {
        return lnglats;
    }

    public void setLnglats(String lnglats) {
        this.lnglats = lnglats;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }
}
