// Stand-in for Umeng push (a push service, a host that can't be had here): receives the messages that
// PushAgent.deliver hands on; the app overrides handleMessage.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {
    public void handleMessage(Context context, UMessage message) {
    }
}
