package com.velviria.merchant_2017.http.okhttp.callback;

/**
 * Result of one request: the response body, or the error text when it failed.
 */
public class NetResponse {
    private String result;

    public NetResponse(String result) {
        this.result = result == null ? "" : result;
    }

    public String getResult() {
        return result;
    }
}
