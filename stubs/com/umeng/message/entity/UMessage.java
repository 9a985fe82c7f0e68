// Stand-in for Umeng push (a push service, a host that can't be had here): a message from the push server,
// which PushAgent.deliver hands to the app's UmengMessageHandler.
package com.umeng.message.entity;

public class UMessage {
}
