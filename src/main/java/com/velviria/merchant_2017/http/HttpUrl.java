package com.velviria.merchant_2017.http;

/**
 * Server addresses. NetRequest sends every request to the host of the system property
 * "merchant.server" when it is set, so the host here only matters when it is unset.
 */
public class HttpUrl {
    public static final String HOST = "https://api.merchant.example";

    // Staff sign-in (POST {phone, password})
    public static final String LOGIN = HOST + "/staff/login";
    // Track of a bike or a ride (GET ?bike_id= | ?ride_id=)
    public static final String ORBIT = HOST + "/staff/orbit";
    // One user (GET ?user_id=)
    public static final String USERS = HOST + "/staff/users";

    // Page size
    public static final int COUNT = 20;
}
