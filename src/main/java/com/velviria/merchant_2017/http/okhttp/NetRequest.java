/*
 * Collects a request's method, URL, headers and optional JSON body through a fluent NetRequest,
 * then build turns it into a RequestCall that adds timeouts, and execute sends it. execute first
 * resolves the target URL through target, which may switch the host to the server named by the
 * system property. It then sends the request asynchronously on a client derived from the shared
 * CLIENT. Every outcome, from a bad URL to a finished response, goes through deliver, which posts
 * the listener call to the main thread through one lazily created Handler.
 */
package com.velviria.merchant_2017.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.velviria.merchant_2017.http.okhttp.callback.NetResponse;
import com.velviria.merchant_2017.http.okhttp.callback.NetResponseListener;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Small wrapper over OkHttp:
 * NetRequest.get().url(u).addHeader(n, v)[.jsonObject(map)].build().connTimeOut(ms).readTimeOut(ms).execute(listener)
 *
 * The listener is called on the main thread: onSuccess with the body of a 2xx answer, onFailed on an
 * I/O error, a bad URL or a non-2xx answer. When the system property "merchant.server" is set
 * (e.g. http://127.0.0.1:8080), every request goes to that server, keeping path and query.
 */
public class NetRequest {
    public static final String SERVER_PROPERTY = "merchant.server";

    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * One shared client; each call derives its own with newBuilder so the timeouts can differ
     * while the connection pool and dispatcher stay shared.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static Handler sHandler;

    private final String method;
    private String url;
    /**
     * Headers accumulate here as addHeader is called; execute later adds the URL and method to the
     * same builder.
     */
    private final Request.Builder requestBuilder = new Request.Builder();
    /**
     * Stays null unless jsonObject is called, which decides in execute whether a body is sent.
     */
    private String json;

    private NetRequest(String method) {
        this.method = method;
    }

    public static NetRequest get() {
        return new NetRequest("GET");
    }

    public static NetRequest post() {
        return new NetRequest("POST");
    }

    public static NetRequest put() {
        return new NetRequest("PUT");
    }

    public static NetRequest delete() {
        return new NetRequest("DELETE");
    }

    public NetRequest url(String url) {
        this.url = url;
        return this;
    }

    public NetRequest addHeader(String name, String value) {
        // A null value becomes an empty header value, since OkHttp rejects null header values.
        requestBuilder.addHeader(name, value == null ? "" : value);
        return this;
    }

    /** The map is sent as the JSON request body. */
    public NetRequest jsonObject(Map<String, ?> params) {
        this.json = JSON.toJSONString(params);
        return this;
    }

    public RequestCall build() {
        return new RequestCall(this);
    }

    /** The URL the request really goes to (see "merchant.server"); null when the URL is not valid. */
    static String target(String url) {
        if (url == null) {
            return null;
        }
        okhttp3.HttpUrl parsed = okhttp3.HttpUrl.parse(url);
        if (parsed == null) {
            return null;
        }
        String server = System.getProperty(SERVER_PROPERTY);
        // With the property unset or blank, the parsed URL is returned as OkHttp normalises it.
        if (server == null || server.trim().length() == 0) {
            return parsed.toString();
        }
        server = server.trim();
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        String query = parsed.encodedQuery();
        String target = server + parsed.encodedPath() + (query != null ? "?" + query : "");
        // The combined string is parsed again, since a malformed property yields a URL OkHttp
        // can't parse; that reaches the listener as a bad url failure.
        return okhttp3.HttpUrl.parse(target) == null ? null : target;
    }

    /**
     * Synchronized because deliver runs on OkHttp worker threads, and two of them could otherwise
     * each create a Handler.
     */
    private static synchronized Handler handler() {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        return sHandler;
    }

    public static class RequestCall {
        private final NetRequest request;
        /**
         * Both timeouts default to 10000 ms, ten seconds, when not set.
         */
        private long connTimeOut = 10000;
        private long readTimeOut = 10000;

        RequestCall(NetRequest request) {
            this.request = request;
        }

        public RequestCall connTimeOut(long ms) {
            this.connTimeOut = ms;
            return this;
        }

        public RequestCall readTimeOut(long ms) {
            this.readTimeOut = ms;
            return this;
        }

        public void execute(final NetResponseListener listener) {
            String target = target(request.url);
            if (target == null) {
                deliver(listener, false, "bad url: " + request.url);
                return;
            }
            RequestBody body = null;
            // POST and PUT without a map get an empty JSON object because OkHttp refuses those
            // methods without a body; GET and DELETE get none. A map given to a GET makes OkHttp
            // throw in method, which the catch below turns into onFailed.
            if (request.json != null) {
                body = RequestBody.create(JSON_TYPE, request.json);
            } else if ("POST".equals(request.method) || "PUT".equals(request.method)) {
                body = RequestBody.create(JSON_TYPE, "{}");
            }
            Request req;
            try {
                req = request.requestBuilder.url(target).method(request.method, body).build();
            } catch (RuntimeException e) {
                deliver(listener, false, e.getMessage());
                return;
            }
            OkHttpClient client = CLIENT.newBuilder()
                    .connectTimeout(connTimeOut, TimeUnit.MILLISECONDS)
                    .readTimeout(readTimeOut, TimeUnit.MILLISECONDS)
                    .build();
            // enqueue runs the call on OkHttp's threads, so execute returns at once and the
            // callbacks below run off the main thread.
            client.newCall(req).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    deliver(listener, false, e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    String text;
                    try {
                        // The body is read fully into a string, and the response is closed in
                        // finally whether reading succeeds or not. isSuccessful can still be
                        // checked afterwards because it only looks at the status code. A non-2xx
                        // body goes to onFailed.
                        text = response.body() != null ? response.body().string() : "";
                    } catch (IOException e) {
                        deliver(listener, false, e.getMessage());
                        return;
                    } finally {
                        response.close();
                    }
                    deliver(listener, response.isSuccessful(), text);
                }
            });
        }

        private void deliver(final NetResponseListener listener, final boolean ok, final String text) {
            // Without a listener the result is dropped.
            if (listener == null) {
                return;
            }
            handler().post(new Runnable() {
                @Override
                public void run() {
                    // NetResponse turns a null text, such as an exception with no message, into an
                    // empty string.
                    NetResponse response = new NetResponse(text);
                    if (ok) {
                        listener.onSuccess(response);
                    } else {
                        listener.onFailed(response);
                    }
                }
            });
        }
    }
}
