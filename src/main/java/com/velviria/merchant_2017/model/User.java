/*
 * Plain data holder for one rider with id, two names and a phone, exposed through getters and
 * setters; Ride embeds it.
 */
package com.velviria.merchant_2017.model;

/**
 * A rider.
 */
public class User {
    private int id;
    private String name;
    /**
     * Stored separately from name; nothing here fills one from the other.
     */
    private String real_name;
    private String phone;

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

    public String getReal_name() {
        return real_name;
    }

    public void setReal_name(String real_name) {
        this.real_name = real_name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
