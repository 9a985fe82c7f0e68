// Stand-in for Umeng push's PushAgent (a push service, a host that can't be had here): register issues this
// device's token (a random id made once and kept in the app's preferences) to its callback on the main thread;
// deliver plays the push server, handing a message to the registered UmengMessageHandler on the main thread.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.umeng.message.entity.UMessage;

import java.util.UUID;

public class PushAgent {
    private static PushAgent instance;
    private final Context appContext;
    private UmengMessageHandler handler;

    private PushAgent(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized PushAgent getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) instance = new PushAgent(appContext);
        return instance;
    }

    public void register(final IUmengRegisterCallback callback) {
        SharedPreferences sp = appContext.getSharedPreferences("umeng_push", Context.MODE_PRIVATE);
        String token = sp.getString("device_token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("device_token", token).apply();
        }
        final String deviceToken = token;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(deviceToken);
            }
        });
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        this.handler = handler;
    }

    /** The push server sends a message to this device. */
    public static void deliver(final UMessage message) {
        final PushAgent agent = instance;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (agent != null && agent.handler != null) agent.handler.handleMessage(agent.appContext, message);
            }
        });
    }
}
