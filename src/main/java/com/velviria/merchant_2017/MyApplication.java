package com.velviria.merchant_2017;

import android.app.Application;
import android.content.Context;

import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;
import com.velviria.merchant_2017.model.MessageItem;
import com.velviria.merchant_2017.util.MyPreference;

import org.greenrobot.eventbus.EventBus;

/**
 * Registers with the push service: stores the device token it hands back, and posts each message it
 * delivers as a "PUSH" MessageItem (the home screen reloads its tasks).
 */
public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PushAgent pushAgent = PushAgent.getInstance(this);
        pushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                MyPreference.getInstance(MyApplication.this).setDeviceToken(deviceToken);
            }
        });
        pushAgent.setMessageHandler(new UmengMessageHandler() {
            @Override
            public void handleMessage(Context context, UMessage message) {
                EventBus.getDefault().post(new MessageItem("PUSH"));
            }
        });
    }
}
