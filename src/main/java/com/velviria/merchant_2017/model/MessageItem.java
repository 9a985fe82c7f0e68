package com.velviria.merchant_2017.model;

/**
 * A push message posted on the EventBus; type "PUSH" makes the home screen reload its tasks.
 */
public class MessageItem {
    private String msmType;

    public MessageItem() {
    }

    public MessageItem(String msmType) {
        this.msmType = msmType;
    }

    public String getMsmType() {
        return msmType;
    }

    public void setMsmType(String msmType) {
        this.msmType = msmType;
    }
}
