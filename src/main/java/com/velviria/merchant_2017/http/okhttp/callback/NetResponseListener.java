package com.velviria.merchant_2017.http.okhttp.callback;

/**
 * Callbacks of NetRequest, delivered on the main thread.
 */
public interface NetResponseListener {
    void onSuccess(NetResponse response);

    void onFailed(NetResponse response);
}
