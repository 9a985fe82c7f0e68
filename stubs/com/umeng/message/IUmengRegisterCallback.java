// Stand-in for Umeng push (a push service, a host that can't be had here): the answer to PushAgent.register.
package com.umeng.message;

public interface IUmengRegisterCallback {
    void onSuccess(String deviceToken);
}
