/*
 * STAND-IN for the bike-share operator's back end. The real server cannot be had; this small HTTP
 * server (JDK com.sun.net.httpserver + fastjson) implements every call the app makes, plus the project's
 * /staff/login, /staff/orbit and /staff/users, over in-memory data loaded from stubs/seed.json
 * (System property merchant.seed). Always HTTP 200 with an int "status" in the body: 200 ok, 401 token missing or
 * unknown, 400/403/404 with a "message". The app's header arrives as "Authorization: Bear: <token>".
 * Run: java -cp fastjson.jar:classes server.StaffServer [port] [seed.json]   (port 8080 by default)
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class StaffServer implements HttpHandler {

    private final HttpServer http;
    private final Store store;

    private StaffServer(HttpServer http, Store store) {
        this.http = http;
        this.store = store;
    }

    /** Starts on the port (0 = a free one) with data freshly loaded from the seed file. */
    public static StaffServer start(int port) {
        return start(port, Store.load());
    }

    public static StaffServer start(int port, Store store) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
            StaffServer s = new StaffServer(http, store);
            http.createContext("/", s);
            http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public Store store() {
        return store;
    }

    /** Same as POST /staff/login: the token issued, or null for a wrong phone or password. */
    public String login(String phone, String password) {
        synchronized (store) {
            JSONObject r = store.login(phone, password);
            return r.getIntValue("status") == 200 ? r.getString("token") : null;
        }
    }

    public static void main(String[] args) {
        if (args.length > 1) System.setProperty("merchant.seed", args[1]);
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StaffServer s = start(port);
        System.out.println("StaffServer (back-end stand-in) listening on http://127.0.0.1:" + s.port()
                + "  seed: " + s.store.source);
    }

    // ------------------------------------------------------------------------------------------------ HTTP

    @Override
    public void handle(HttpExchange ex) throws IOException {
        JSONObject out;
        try {
            JSONObject in = params(ex);
            String token = token(ex.getRequestHeaders().getFirst("Authorization"));
            if (token == null) token = in.getString("token"); // convenience for manual runs only
            String path = ex.getRequestURI().getPath();
            while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            synchronized (store) {
                out = route(ex.getRequestMethod().toUpperCase(), path, in, token);
            }
        } catch (Store.Fail f) {
            out = Store.err(f.status, f.getMessage());
        } catch (NumberFormatException | com.alibaba.fastjson.JSONException e) {
            out = Store.err(400, "参数格式错误: " + e.getMessage());
        } catch (Exception e) {
            out = Store.err(500, String.valueOf(e));
        }
        byte[] body = JSON.toJSONString(out, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    /** "Bear: t", "Bear t", "Bearer t", ":Bear: t" or a bare token → t. */
    static String token(String header) {
        if (header == null) return null;
        String t = header.trim();
        while (t.startsWith(":")) t = t.substring(1).trim();
        for (String p : new String[]{"Bearer", "Bear"}) {
            if (t.regionMatches(true, 0, p, 0, p.length())) {
                t = t.substring(p.length()).trim();
                while (t.startsWith(":")) t = t.substring(1).trim();
                break;
            }
        }
        return t.isEmpty() || "null".equals(t) ? null : t;
    }

    /** Query parameters (URL-decoded, so battery_level%5Bgte%5D works), then the body's keys (JSON or form). */
    static JSONObject params(HttpExchange ex) throws IOException {
        JSONObject in = new JSONObject(true);
        form(ex.getRequestURI().getRawQuery(), in);
        InputStream is = ex.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = is.read(b)) > 0) buf.write(b, 0, n);
        String body = new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
        if (body.startsWith("{")) {
            try {
                in.putAll(JSON.parseObject(body));
            } catch (RuntimeException e) {
                throw new Store.Fail(400, "请求体不是合法的JSON");
            }
        } else if (!body.isEmpty()) {
            form(body, in);
        }
        return in;
    }

    private static void form(String raw, JSONObject into) throws IOException {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            into.put(k, v);
        }
    }

    private JSONObject route(String m, String path, JSONObject in, String token) {
        if (path.equals("/staff/login")) {
            if (!m.equals("POST")) throw new Store.Fail(405, "请使用POST登录");
            return store.login(in.getString("phone"), in.getString("password"));
        }
        JSONObject me = store.staffByToken(token);
        if (me == null) return Store.err(401, "未登录或登录已过期，请重新登录");
        String key = m + " " + path;
        switch (key) {
            case "GET /staff": return store.staff(me, in);
            case "GET /staff/tasks": return store.tasks(me, in);
            case "POST /staff/task/accept": return store.accept(me, in);
            case "POST /staff/task/finish": return store.finish(me, in);
            case "GET /staff/bikes": return store.bikes(in);
            case "GET /staff/bike/nearby": return store.nearby(in);
            case "POST /staff/bike/rpc": return store.rpc(me, in);
            case "POST /staff/bikes/rpc": return store.rpcBatch(me, in);
            case "PUT /staff/bike/pub": return store.pub(in);
            case "POST /staff/bikes/online": return store.line(me, in, true);
            case "POST /staff/bikes/offline": return store.line(me, in, false);
            case "GET /staff/rides": return store.ride(in);
            case "GET /ctrl/rides": return store.rideHistory(in);
            case "GET /staff/stations/nearby": return store.stationsNearby(in);
            case "GET /staff/ibeacons": return store.ibeacons(in);
            case "POST /staff/ibeacons": return store.createIbeacon(in);
            case "PUT /staff/ibeacons": return store.bindIbeacon(in);
            case "DELETE /staff/ibeacons": return store.deleteIbeacon(in);
            case "GET /staff/revenue/daily": return store.revenue(in, false);
            case "GET /staff/revenue/monthly": return store.revenue(in, true);
            case "POST /deviceToken": return store.deviceToken(me, in);
            case "GET /staff/orbit": return store.orbit(in);
            case "GET /staff/users": return store.user(in);
            default: return Store.err(404, "没有这个接口: " + key);
        }
    }
}
