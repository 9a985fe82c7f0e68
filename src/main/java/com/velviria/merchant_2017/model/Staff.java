/*
 * Plain data holder for one staff member with id, name, phone and group id, exposed only through
 * getters and setters and not Serializable.
 */
package com.velviria.merchant_2017.model;

/**
 * A staff member ("staff").
 */
public class Staff {
    private int id;
    private String name;
    private String phone;
    /**
     * An int, so an unset group reads as 0.
     */
    private int group_id;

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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getGroup_id() {
        return group_id;
    }

    public void setGroup_id(int group_id) {
        this.group_id = group_id;
    }
}
