package com.velviria.merchant_2017.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.velviria.merchant_2017.activity.LoginActivity;

import org.json.JSONObject;

/**
 * Handles an answer whose status is not 200: 401 (token missing or refused) opens the sign-in
 * screen, anything else shows the server's message.
 */
public class LoginUtil {

    public static void login(Context context, String result) {
        int status = 0;
        String message = result;
        try {
            JSONObject json = new JSONObject(result);
            status = json.optInt("status");
            if (json.has("message")) {
                message = json.optString("message");
            } else if (json.has("msg")) {
                message = json.optString("msg");
            }
        } catch (Exception e) {
            // not JSON: show it as it is
        }
        if (status == 401) {
            MyPreference.getInstance(context).setToken("");
            Intent intent = new Intent(context, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } else {
            ToastUtil.showToast(context, message);
        }
    }
}
