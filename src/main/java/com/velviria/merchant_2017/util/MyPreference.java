package com.velviria.merchant_2017.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stored sign-in state: token, staff id and the push device token.
 */
public class MyPreference {
    private static final String NAME = "merchant";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_DEVICE_TOKEN = "device_token";

    private static MyPreference instance;
    private final Context appContext;
    private final SharedPreferences sp;

    private MyPreference(Context appContext) {
        this.appContext = appContext;
        sp = appContext.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static synchronized MyPreference getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A new application (e.g. a new test) gets its own instance.
        if (instance == null || instance.appContext != appContext) {
            instance = new MyPreference(appContext);
        }
        return instance;
    }

    /** The sign-in token, "" when not signed in. */
    public String getToken() {
        return sp.getString(KEY_TOKEN, "");
    }

    public void setToken(String token) {
        sp.edit().putString(KEY_TOKEN, token).apply();
    }

    /** The signed-in staff id, 0 when not signed in. */
    public int getUserId() {
        return sp.getInt(KEY_USER_ID, 0);
    }

    public void setUserId(int userId) {
        sp.edit().putInt(KEY_USER_ID, userId).apply();
    }

    /** The push device token, "" when there is none. */
    public String getDeviceToken() {
        return sp.getString(KEY_DEVICE_TOKEN, "");
    }

    public void setDeviceToken(String deviceToken) {
        sp.edit().putString(KEY_DEVICE_TOKEN, deviceToken).apply();
    }
}
