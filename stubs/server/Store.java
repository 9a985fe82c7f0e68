/*
 * STAND-IN for the operator's back end: the in-memory data of StaffServer and every call's logic
 * (filters, paging, great-circle distances, state changes, revenue summed from rides). Not thread-safe on its
 * own: StaffServer runs each call while holding the Store's lock.
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Store {

    /** A failed call: becomes {"status": status, "message": ...}. */
    public static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final String TIME = "yyyy-MM-dd HH:mm:ss";
    static final String[] BATTERY_DETAIL = {"absolute_percent", "remain_cap", "full_charge_cap", "voltage", "current"};

    final String source;
    final List<JSONObject> staff, users, bikes, tasks, rides, stations, ibeacons, deviceTokens;
    final List<JSONObject> commands = new ArrayList<JSONObject>(); // rpc / online / offline log
    final Map<String, Integer> tokens = new HashMap<String, Integer>();
    private final long clockBase, startedAt = System.currentTimeMillis();
    private int nextIbeaconId = 1;

    Store(String json, String source) {
        this.source = source;
        JSONObject seed = JSON.parseObject(json);
        staff = list(seed, "staff");
        users = list(seed, "users");
        bikes = list(seed, "bikes");
        tasks = list(seed, "tasks");
        rides = list(seed, "rides");
        stations = list(seed, "stations");
        ibeacons = list(seed, "ibeacons");
        deviceTokens = list(seed, "device_tokens");
        String now = seed.getString("now");
        clockBase = now == null ? System.currentTimeMillis() : parse(now);
        for (JSONObject r : rides) r.put("distance", round(trackLength(points(r.get("lnglats")))));
        for (JSONObject s : stations) {
            if (s.getIntValue("stype") == 2 && !s.containsKey("lat")) { // centre of a polygon = mean of its points
                List<double[]> pts = points(s.get("lnglats"));
                double lng = 0, lat = 0;
                for (double[] p : pts) { lng += p[0]; lat += p[1]; }
                s.put("lng", pts.isEmpty() ? 0 : Math.round(lng / pts.size() * 1e6) / 1e6);
                s.put("lat", pts.isEmpty() ? 0 : Math.round(lat / pts.size() * 1e6) / 1e6);
            }
        }
        for (JSONObject b : ibeacons) nextIbeaconId = Math.max(nextIbeaconId, b.getIntValue("id") + 1);
    }

    /** Seed from System property merchant.seed (default stubs/seed.json), else the class-path resource seed.json. */
    public static Store load() {
        String path = System.getProperty("merchant.seed", "stubs/seed.json");
        File f = new File(path);
        try {
            if (f.isFile()) return new Store(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), f.getPath());
            for (String res : new String[]{"/seed.json", "/stubs/seed.json"}) {
                InputStream is = Store.class.getResourceAsStream(res);
                if (is == null) continue;
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[8192];
                int n;
                while ((n = is.read(b)) > 0) buf.write(b, 0, n);
                is.close();
                return new Store(new String(buf.toByteArray(), StandardCharsets.UTF_8), "classpath:" + res);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        throw new IllegalStateException("seed file not found: " + f.getAbsolutePath());
    }

    // ------------------------------------------------------------------------------------------ staff, login

    JSONObject login(String phone, String password) {
        for (JSONObject s : staff) {
            if (phone != null && phone.trim().equals(s.getString("phone"))
                    && password != null && password.equals(s.getString("password"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, s.getIntValue("id"));
                JSONObject o = ok();
                o.put("token", token);
                o.put("staff_id", s.getIntValue("id"));
                o.put("staff", staffJson(s));
                return o;
            }
        }
        return err(400, "手机号或密码错误");
    }

    JSONObject staffByToken(String token) {
        Integer id = token == null ? null : tokens.get(token);
        return id == null ? null : find(staff, id);
    }

    JSONObject staff(JSONObject me, JSONObject in) {
        Integer id = in.getInteger("staff_id");
        JSONObject s = id == null ? me : find(staff, id);
        if (s == null) throw new Fail(404, "员工不存在: " + id);
        return ok("staff", staffJson(s));
    }

    static JSONObject staffJson(JSONObject s) {
        JSONObject o = new JSONObject(true);
        o.put("id", s.getIntValue("id"));
        o.put("name", s.getString("name"));
        o.put("phone", s.getString("phone"));
        o.put("group_id", s.getIntValue("group_id"));
        return o;
    }

    JSONObject deviceToken(JSONObject me, JSONObject in) {
        String token = in.getString("token");
        if (token == null || token.isEmpty()) throw new Fail(400, "缺少token");
        for (Iterator<JSONObject> it = deviceTokens.iterator(); it.hasNext(); ) {
            if (token.equals(it.next().getString("token"))) it.remove();
        }
        JSONObject d = new JSONObject(true);
        d.put("staff_id", me.getIntValue("id"));
        d.put("token", token);
        d.put("platform", in.getString("platform"));
        d.put("action", in.getString("action"));
        d.put("time", now());
        deviceTokens.add(d);
        return ok();
    }

    // ------------------------------------------------------------------------------------------ tasks

    JSONObject tasks(JSONObject me, JSONObject in) {
        Integer staffId = in.getInteger("staff_id");
        int sid = staffId == null ? me.getIntValue("id") : staffId;
        Integer status = in.getInteger("task_status");
        Double lng = dbl(in, "lng"), lat = dbl(in, "lat");
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject t : tasks) {
            if (t.getIntValue("staff_id") != sid) continue;
            if (status != null && t.getIntValue("task_status") != status) continue;
            found.add(t);
        }
        Collections.sort(found, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                int c = taskTime(b).compareTo(taskTime(a));
                return c != 0 ? c : b.getIntValue("id") - a.getIntValue("id");
            }
        });
        JSONArray arr = new JSONArray();
        for (JSONObject t : page(found, in)) {
            JSONObject b = find(bikes, t.getIntValue("bike_id"));
            arr.add(taskJson(t, b, b != null && lng != null && lat != null ? distance(b, lng, lat) : 0, true));
        }
        JSONObject o = ok("tasks", arr);
        o.put("count", found.size());
        return o;
    }

    static String taskTime(JSONObject t) {
        String s = t.getString("distributed_time");
        if (s == null) s = t.getString("created_time");
        return s == null ? "" : s;
    }

    JSONObject accept(JSONObject me, JSONObject in) {
        JSONObject t = task(in);
        int st = t.getIntValue("task_status");
        int myId = me.getIntValue("id");
        if (st == 2 && t.getIntValue("staff_id") == myId) return ok();
        if (st != 0 && st != 1) throw new Fail(400, st == 2 ? "任务已被他人接受" : "任务已结束，不能接受");
        t.put("task_status", 2);
        t.put("staff_id", myId);
        t.put("accepted_time", now());
        if (t.getString("distributed_time") == null) t.put("distributed_time", now());
        return ok();
    }

    JSONObject finish(JSONObject me, JSONObject in) {
        JSONObject t = task(in);
        int st = t.getIntValue("task_status");
        if (st != 2) throw new Fail(400, st == 3 ? "任务已完成" : "任务未被接受，不能完成");
        if (t.getIntValue("staff_id") != me.getIntValue("id")) throw new Fail(403, "不能完成他人的任务");
        t.put("task_status", 3);
        t.put("finished_time", now());
        return ok();
    }

    private JSONObject task(JSONObject in) {
        Integer id = in.getInteger("task_id");
        if (id == null || id == 0) throw new Fail(400, "缺少task_id");
        JSONObject t = find(tasks, id);
        if (t == null) throw new Fail(404, "任务不存在: " + id);
        return t;
    }

    JSONObject taskJson(JSONObject t, JSONObject bike, double distance, boolean detailed) {
        JSONObject o = new JSONObject(true);
        for (String k : new String[]{"id", "bike_id", "task_type", "task_status", "staff_id"}) o.put(k, t.getIntValue(k));
        for (String k : new String[]{"created_time", "distributed_time", "accepted_time", "finished_time"}) o.put(k, t.getString(k));
        o.put("distance", round(distance));
        if (bike != null) {
            o.put("after_battery_level", bike.getIntValue("battery_level"));
            o.put("is_rent", bike.getBooleanValue("is_rent"));
            o.put("is_lock", bike.getBooleanValue("is_lock"));
            o.put("lng", bike.getDoubleValue("lng"));
            o.put("lat", bike.getDoubleValue("lat"));
            o.put("batterys", batterys(bike, detailed));
        }
        return o;
    }

    // ------------------------------------------------------------------------------------------ bikes

    JSONObject bikes(JSONObject in) {
        Double lng = dbl(in, "lng"), lat = dbl(in, "lat");
        final boolean at = lng != null && lat != null;
        Double radius = dbl(in, "distance");
        Integer status = in.getInteger("status"), group = in.getInteger("group_id");
        Integer gte = in.getInteger("battery_level[gte]"), lte = in.getInteger("battery_level[lte]");
        boolean byId = in.containsKey("bike_id");
        int id = byId ? lenientInt(in.getString("bike_id")) : 0;
        final Map<JSONObject, Double> dist = new HashMap<JSONObject, Double>();
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject b : bikes) {
            if (byId && b.getIntValue("id") != id) continue;
            if (status != null && b.getIntValue("status") != status) continue;
            if (group != null && b.getIntValue("group_id") != group) continue;
            int level = b.getIntValue("battery_level");
            if (gte != null && level < gte) continue;
            if (lte != null && level > lte) continue;
            double d = at ? distance(b, lng, lat) : 0;
            if (at && radius != null && d > radius) continue;
            dist.put(b, d);
            found.add(b);
        }
        Collections.sort(found, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                int c = at ? Double.compare(dist.get(a), dist.get(b)) : 0;
                return c != 0 ? c : a.getIntValue("id") - b.getIntValue("id");
            }
        });
        return bikeList(found, dist, in);
    }

    JSONObject nearby(JSONObject in) {
        Double lng = dbl(in, "lng"), lat = dbl(in, "lat");
        if (lng == null || lat == null) throw new Fail(400, "缺少lng/lat");
        Double radius = dbl(in, "distance");
        final Map<JSONObject, Double> dist = new HashMap<JSONObject, Double>();
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject b : bikes) {
            double d = distance(b, lng, lat);
            if (radius != null && d > radius) continue;
            dist.put(b, d);
            found.add(b);
        }
        Collections.sort(found, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                int c = Double.compare(dist.get(a), dist.get(b));
                return c != 0 ? c : a.getIntValue("id") - b.getIntValue("id");
            }
        });
        return bikeList(found, dist, in);
    }

    private JSONObject bikeList(List<JSONObject> found, Map<JSONObject, Double> dist, JSONObject in) {
        boolean detailed = bool(in, "detailed");
        JSONArray arr = new JSONArray();
        for (JSONObject b : page(found, in)) arr.add(bikeJson(b, dist.get(b), detailed, ""));
        JSONObject o = ok("bikes", arr);
        o.put("count", found.size());
        return o;
    }

    JSONObject bikeJson(JSONObject b, double distance, boolean detailed, String cmd) {
        JSONObject o = new JSONObject(true);
        int id = b.getIntValue("id");
        o.put("id", id);
        o.put("lng", b.getDoubleValue("lng"));
        o.put("lat", b.getDoubleValue("lat"));
        o.put("distance", round(distance));
        o.put("battery_level", b.getIntValue("battery_level"));
        o.put("status", b.getIntValue("status"));
        o.put("group_id", b.getIntValue("group_id"));
        o.put("is_rent", b.getBooleanValue("is_rent"));
        o.put("is_lock", b.getBooleanValue("is_lock"));
        o.put("is_offline", b.getBooleanValue("is_offline"));
        JSONObject current = null, last = null, latest = null;
        for (JSONObject r : rides) {
            if (r.getIntValue("bike_id") != id) continue;
            if (r.getIntValue("status") == 1) {
                if (current == null || later(r, current)) current = r;
            } else if (last == null || later(r, last)) last = r;
            if (latest == null || later(r, latest)) latest = r;
        }
        o.put("last_ride_time", latest == null ? "" : latest.getString("time_to"));
        o.put("last_active", b.getString("last_active"));
        o.put("ride_id", current == null ? 0 : current.getIntValue("id"));
        o.put("last_ride_id", last == null ? 0 : last.getIntValue("id"));
        o.put("rom_version", str(b.getString("rom_version")));
        o.put("hardware_version", str(b.getString("hardware_version")));
        o.put("bluetooth", str(b.getString("bluetooth")));
        o.put("cmd", cmd);
        o.put("comment", b.getString("comment"));
        JSONArray open = new JSONArray();
        for (JSONObject t : tasks) {
            if (t.getIntValue("bike_id") == id && t.getIntValue("task_status") <= 2) open.add(taskJson(t, b, distance, detailed));
        }
        o.put("tasks", open);
        o.put("batterys", batterys(b, detailed));
        return o;
    }

    private static boolean later(JSONObject a, JSONObject b) {
        return str(a.getString("time_from")).compareTo(str(b.getString("time_from"))) > 0;
    }

    /** The container with all three slots; an empty slot has bms_id 0. detailed adds capacities, voltage, current. */
    static JSONObject batterys(JSONObject b, boolean detailed) {
        JSONObject o = new JSONObject(true);
        o.put("battery_level", b.getIntValue("battery_level"));
        o.put("backup_battery_level", b.getIntValue("backup_battery_level"));
        JSONArray list = b.getJSONArray("batteries");
        for (int i = 0; i < 3; i++) {
            JSONObject src = list != null && i < list.size() ? list.getJSONObject(i) : new JSONObject();
            JSONObject slot = new JSONObject(true);
            slot.put("battery_id", str(src.getString("battery_id")));
            slot.put("bms_id", src.getIntValue("bms_id"));
            slot.put("relative_percent", src.getIntValue("relative_percent"));
            if (detailed) for (String k : BATTERY_DETAIL) slot.put(k, src.get(k) instanceof Number ? src.get(k) : 0);
            o.put("battery" + (i + 1), slot);
        }
        return o;
    }

    JSONObject rpc(JSONObject me, JSONObject in) {
        JSONObject b = bike(in);
        String cmd = command(me, b, in.getString("action"));
        return ok("bike", bikeJson(b, 0, false, cmd));
    }

    JSONObject rpcBatch(JSONObject me, JSONObject in) {
        JSONArray list = in.getJSONArray("bikes");
        if (list == null || list.isEmpty()) throw new Fail(400, "缺少bikes");
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            JSONObject item = list.getJSONObject(i);
            JSONObject b = bike(item);
            out.add(bikeJson(b, 0, false, command(me, b, item.getString("action"))));
        }
        return ok("bikes", out);
    }

    /** Applies a remote command (lock/unlock change is_lock) and returns the Bluetooth fallback frame. */
    private String command(JSONObject me, JSONObject b, String action) {
        if (!"beep".equals(action) && !"lock".equals(action) && !"unlock".equals(action) && !"unlock_backseat".equals(action)) {
            throw new Fail(400, "未知的action: " + action);
        }
        if ("lock".equals(action)) b.put("is_lock", true);
        if ("unlock".equals(action)) b.put("is_lock", false);
        log(me, b, action, null);
        return "$" + action.toUpperCase() + "," + b.getIntValue("id") + "," + commands.size() + "!";
    }

    /** Data the bike sent over Bluetooth: stored, and "$k=v,k=v!" pairs battery_level / is_lock / lng / lat applied. */
    JSONObject pub(JSONObject in) {
        JSONObject b = bike(in);
        String data = str(in.getString("data"));
        b.put("last_pub", data);
        b.put("last_active", now());
        String inner = data.replace("$", " ").replace("!", " ");
        for (String part : inner.split("[,;\\s]+")) {
            int eq = part.indexOf('=');
            if (eq <= 0) continue;
            String k = part.substring(0, eq).trim(), v = part.substring(eq + 1).trim();
            try {
                if (k.equals("battery_level") || k.equals("battery")) b.put("battery_level", Math.max(0, Math.min(100, Integer.parseInt(v))));
                else if (k.equals("is_lock") || k.equals("lock")) b.put("is_lock", v.equals("1") || v.equalsIgnoreCase("true"));
                else if (k.equals("lng") || k.equals("lat")) b.put(k, Double.parseDouble(v));
            } catch (NumberFormatException ignored) {
                // an unreadable value is kept in last_pub only
            }
        }
        return ok("bike", bikeJson(b, 0, false, ""));
    }

    /** POST /staff/bikes/online|offline {"bikes":[{bike_id, comment}]}: offline → status 6, online → 0 (5 if rented). */
    JSONObject line(JSONObject me, JSONObject in, boolean online) {
        JSONArray list = in.getJSONArray("bikes");
        if (list == null || list.isEmpty()) throw new Fail(400, "缺少bikes");
        List<JSONObject> targets = new ArrayList<JSONObject>();
        for (int i = 0; i < list.size(); i++) targets.add(bike(list.getJSONObject(i)));
        for (int i = 0; i < targets.size(); i++) {
            JSONObject b = targets.get(i);
            String comment = list.getJSONObject(i).getString("comment");
            b.put("status", online ? (b.getBooleanValue("is_rent") ? 5 : 0) : 6);
            b.put("comment", comment);
            log(me, b, online ? "online" : "offline", comment);
        }
        return ok();
    }

    private void log(JSONObject me, JSONObject b, String action, String comment) {
        JSONObject c = new JSONObject(true);
        c.put("bike_id", b.getIntValue("id"));
        c.put("action", action);
        c.put("staff_id", me.getIntValue("id"));
        c.put("comment", comment);
        c.put("time", now());
        commands.add(c);
    }

    private JSONObject bike(JSONObject in) {
        return required(bikes, in, "bike_id", "车辆不存在: ");
    }

    // ------------------------------------------------------------------------------------------ rides, users

    JSONObject ride(JSONObject in) {
        JSONObject r = required(rides, in, "ride_id", "行程不存在: ");
        JSONArray arr = new JSONArray();
        arr.add(rideJson(r));
        return ok("rides", arr);
    }

    JSONObject rideHistory(JSONObject in) {
        Integer bikeId = in.containsKey("bike_id") ? lenientInt(in.getString("bike_id")) : null;
        Integer orderId = in.containsKey("order_id") ? lenientInt(in.getString("order_id")) : null;
        String phone = in.getString("phone");
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject r : rides) {
            if (bikeId != null && r.getIntValue("bike_id") != bikeId) continue;
            if (orderId != null && r.getIntValue("order_id") != orderId) continue;
            if (phone != null) {
                JSONObject u = find(users, r.getIntValue("user_id"));
                if (u == null || !phone.trim().equals(u.getString("phone"))) continue;
            }
            found.add(r);
        }
        Collections.sort(found, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return str(b.getString("time_from")).compareTo(str(a.getString("time_from")));
            }
        });
        int offset = Math.max(0, intOr(in, "offset", 0)), rows = Math.max(0, intOr(in, "row_count", 20));
        JSONArray arr = new JSONArray();
        for (int i = offset; i < found.size() && i < offset + rows; i++) arr.add(rideJson(found.get(i)));
        JSONObject o = ok("rides", arr);
        o.put("count", found.size());
        return o;
    }

    JSONObject rideJson(JSONObject r) {
        JSONObject o = new JSONObject(true);
        for (String k : new String[]{"id", "status", "user_id", "bike_id", "order_id"}) o.put(k, r.getIntValue(k));
        o.put("time_from", r.getString("time_from"));
        o.put("time_to", r.getString("time_to"));
        o.put("distance", r.getDoubleValue("distance"));
        o.put("fee", r.getDoubleValue("fee"));
        o.put("real_fee", r.getDoubleValue("real_fee"));
        JSONObject u = find(users, r.getIntValue("user_id"));
        o.put("user", u == null ? null : userJson(u));
        return o;
    }

    static JSONObject userJson(JSONObject u) {
        JSONObject o = new JSONObject(true);
        o.put("id", u.getIntValue("id"));
        o.put("name", u.getString("name"));
        o.put("real_name", u.getString("name"));
        o.put("phone", u.getString("phone"));
        return o;
    }

    JSONObject user(JSONObject in) {
        return ok("user", userJson(required(users, in, "user_id", "用户不存在: ")));
    }

    /** ?ride_id= → that ride's track; ?bike_id= → the tracks of all its rides in time order (none if never ridden). */
    JSONObject orbit(JSONObject in) {
        List<JSONObject> chosen = new ArrayList<JSONObject>();
        JSONObject o = ok();
        if (in.getInteger("ride_id") != null) {
            JSONObject r = find(rides, in.getInteger("ride_id"));
            if (r == null) throw new Fail(404, "行程不存在: " + in.getInteger("ride_id"));
            chosen.add(r);
            o.put("ride_id", r.getIntValue("id"));
            o.put("bike_id", r.getIntValue("bike_id"));
        } else if (in.getInteger("bike_id") != null) {
            JSONObject b = bike(in);
            for (JSONObject r : rides) if (r.getIntValue("bike_id") == b.getIntValue("id")) chosen.add(r);
            Collections.sort(chosen, new Comparator<JSONObject>() {
                public int compare(JSONObject a, JSONObject c) {
                    return str(a.getString("time_from")).compareTo(str(c.getString("time_from")));
                }
            });
            o.put("bike_id", b.getIntValue("id"));
        } else {
            throw new Fail(400, "缺少bike_id或ride_id");
        }
        List<double[]> pts = new ArrayList<double[]>();
        for (JSONObject r : chosen) pts.addAll(points(r.get("lnglats")));
        o.put("lnglats", lnglats(pts));
        return o;
    }

    // ------------------------------------------------------------------------------------------ revenue

    /** One row per day (or month) of the period, newest first, summed from the rides started in it. */
    JSONObject revenue(JSONObject in, boolean monthly) {
        int n = intOr(in, monthly ? "months" : "days", 1);
        if (n < 1 || n > (monthly ? 36 : 366)) throw new Fail(400, "统计周期超出范围: " + n);
        Integer bikeId = in.getInteger("bike_id");
        if (bikeId != null && bikeId < 0) bikeId = null;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(clock());
        SimpleDateFormat f = new SimpleDateFormat(monthly ? "yyyy-MM" : "yyyy-MM-dd");
        JSONArray arr = new JSONArray();
        double total = 0;
        int totalRides = 0;
        for (int i = 0; i < n; i++) {
            String key = f.format(cal.getTime());
            double real = 0, fee = 0, dist = 0;
            int count = 0;
            for (JSONObject r : rides) {
                if (bikeId != null && r.getIntValue("bike_id") != bikeId) continue;
                if (!str(r.getString("time_from")).startsWith(key)) continue;
                real += r.getDoubleValue("real_fee");
                fee += r.getDoubleValue("fee");
                dist += r.getDoubleValue("distance");
                count++;
            }
            JSONObject s = new JSONObject(true);
            s.put("date", key);
            s.put("revenue", round(real));
            s.put("fee", round(fee));
            s.put("ride_count", count);
            s.put("distance", round(dist));
            arr.add(s);
            total += real;
            totalRides += count;
            cal.add(monthly ? Calendar.MONTH : Calendar.DAY_OF_MONTH, -1);
        }
        JSONObject o = ok("statistics", arr);
        o.put("total_revenue", round(total));
        o.put("ride_count", totalRides);
        return o;
    }

    // ------------------------------------------------------------------------------------------ stations, iBeacons

    JSONObject stationsNearby(JSONObject in) {
        Double lng = dbl(in, "lng"), lat = dbl(in, "lat");
        if (lng == null || lat == null) throw new Fail(400, "缺少lng/lat");
        Double radius = dbl(in, "distance");
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject s : stations) {
            double d = distance(s, lng, lat);
            if (radius != null && d > radius) continue;
            JSONObject o = new JSONObject(true);
            o.put("id", s.getIntValue("id"));
            o.put("name", s.getString("name"));
            o.put("stype", s.getIntValue("stype"));
            o.put("lng", s.getDoubleValue("lng"));
            o.put("lat", s.getDoubleValue("lat"));
            o.put("distance", round(d));
            int count = 0;
            for (JSONObject b : bikes) if (inStation(s, b.getDoubleValue("lng"), b.getDoubleValue("lat"))) count++;
            o.put("bikes_count", count);
            o.put("lnglats", s.getIntValue("stype") == 2 ? JSON.toJSONString(lnglats(points(s.get("lnglats")))) : "[]");
            o.put("radius", s.getDoubleValue("radius"));
            found.add(o);
        }
        Collections.sort(found, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return Double.compare(a.getDoubleValue("distance"), b.getDoubleValue("distance"));
            }
        });
        JSONArray arr = new JSONArray();
        arr.addAll(page(found, in));
        JSONObject o = ok("stations", arr);
        o.put("count", found.size());
        return o;
    }

    static boolean inStation(JSONObject s, double lng, double lat) {
        if (s.getIntValue("stype") == 3) return meters(s.getDoubleValue("lng"), s.getDoubleValue("lat"), lng, lat) <= s.getDoubleValue("radius");
        if (s.getIntValue("stype") != 2) return false;
        List<double[]> p = points(s.get("lnglats"));
        boolean inside = false;
        for (int i = 0, j = p.size() - 1; i < p.size(); j = i++) { // ray casting in the lng/lat plane
            double[] a = p.get(i), b = p.get(j);
            if ((a[1] > lat) != (b[1] > lat) && lng < (b[0] - a[0]) * (lat - a[1]) / (b[1] - a[1]) + a[0]) inside = !inside;
        }
        return inside;
    }

    JSONObject ibeacons(JSONObject in) {
        Integer station = in.getInteger("station_id");
        JSONArray arr = new JSONArray();
        for (JSONObject b : ibeacons) {
            Integer bound = b.getInteger("station_id");
            if (station != null && (bound == null || bound.intValue() != station)) continue;
            arr.add(ibeaconJson(b));
        }
        return ok("ibeacons", arr);
    }

    static JSONObject ibeaconJson(JSONObject b) {
        JSONObject o = new JSONObject(true);
        o.put("id", b.getIntValue("id"));
        o.put("name", b.getString("name"));
        o.put("bluetoothAddress", b.getString("bluetooth_address"));
        o.put("bluetooth_address", b.getString("bluetooth_address"));
        o.put("uuid", b.getString("uuid"));
        o.put("major", b.getIntValue("major"));
        o.put("minor", b.getIntValue("minor"));
        o.put("rssi", b.getIntValue("rssi"));
        o.put("txPower", b.getIntValue("txPower"));
        o.put("lng", b.getDoubleValue("lng"));
        o.put("lat", b.getDoubleValue("lat"));
        o.put("station_id", b.getInteger("station_id"));
        return o;
    }

    /** Registers a scanned beacon; an already known address updates that record (keeping its id and station). */
    JSONObject createIbeacon(JSONObject in) {
        String addr = in.getString("bluetooth_address");
        if (addr == null) addr = in.getString("bluetoothAddress");
        if (addr == null || addr.replace(":", "").trim().isEmpty()) throw new Fail(400, "缺少bluetooth_address");
        addr = addr.replace(":", "").trim().toUpperCase();
        JSONObject b = null;
        for (JSONObject x : ibeacons) if (addr.equalsIgnoreCase(x.getString("bluetooth_address"))) b = x;
        if (b == null) {
            b = new JSONObject(true);
            b.put("id", nextIbeaconId++);
            b.put("station_id", null);
            ibeacons.add(b);
        }
        b.put("bluetooth_address", addr);
        b.put("name", in.getString("name"));
        b.put("uuid", in.getString("uuid"));
        for (String k : new String[]{"major", "minor", "rssi", "txPower"}) b.put(k, lenientInt(in.getString(k)));
        Double lng = dbl(in, "lng"), lat = dbl(in, "lat");
        b.put("lng", lng == null ? 0 : lng);
        b.put("lat", lat == null ? 0 : lat);
        return ok("ibeacon", ibeaconJson(b));
    }

    /** PUT {station_id, ibeacon_id}: binds (overwriting an earlier station); station_id 0 or absent unbinds. */
    JSONObject bindIbeacon(JSONObject in) {
        JSONObject b = ibeacon(in);
        Integer station = in.getInteger("station_id");
        if (station != null && station != 0 && find(stations, station) == null) throw new Fail(404, "停车点不存在: " + station);
        b.put("station_id", station == null || station == 0 ? null : station);
        return ok("ibeacon", ibeaconJson(b));
    }

    JSONObject deleteIbeacon(JSONObject in) {
        ibeacons.remove(ibeacon(in));
        return ok();
    }

    private JSONObject ibeacon(JSONObject in) {
        return required(ibeacons, in, "ibeacon_id", "iBeacon不存在: ");
    }

    // ------------------------------------------------------------------------------------------ accessors (tests)

    public JSONObject bikeById(int id) { synchronized (this) { return find(bikes, id); } }

    public JSONObject taskById(int id) { synchronized (this) { return find(tasks, id); } }

    public JSONObject rideById(int id) { synchronized (this) { return find(rides, id); } }

    public JSONObject ibeaconById(int id) { synchronized (this) { return find(ibeacons, id); } }

    public List<JSONObject> deviceTokens() { synchronized (this) { return new ArrayList<JSONObject>(deviceTokens); } }

    public List<JSONObject> commands() { synchronized (this) { return new ArrayList<JSONObject>(commands); } }

    // ------------------------------------------------------------------------------------------ helpers

    static JSONObject ok() {
        JSONObject o = new JSONObject(true);
        o.put("status", 200);
        return o;
    }

    static JSONObject ok(String key, Object value) {
        JSONObject o = ok();
        o.put(key, value);
        return o;
    }

    static JSONObject err(int status, String message) {
        JSONObject o = new JSONObject(true);
        o.put("status", status);
        o.put("message", message);
        o.put("msg", message);
        return o;
    }

    static List<JSONObject> list(JSONObject seed, String key) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray a = seed.getJSONArray(key);
        if (a != null) for (int i = 0; i < a.size(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    static JSONObject find(List<JSONObject> list, int id) {
        for (JSONObject o : list) if (o.getIntValue("id") == id) return o;
        return null;
    }

    /** The record whose id the parameter key names: 400 when it is missing, 404 (notFound + id) when unknown. */
    static JSONObject required(List<JSONObject> list, JSONObject in, String key, String notFound) {
        Integer id = in.getInteger(key);
        if (id == null) throw new Fail(400, "缺少" + key);
        JSONObject o = find(list, id);
        if (o == null) throw new Fail(404, notFound + id);
        return o;
    }

    /** page (1-based) / per_page: per_page absent = everything, 0 = nothing (only the count). */
    static <T> List<T> page(List<T> all, JSONObject in) {
        Integer per = in.getInteger("per_page");
        if (per == null) return all;
        int p = Math.max(1, intOr(in, "page", 1));
        int from = (int) Math.min((long) (p - 1) * Math.max(per, 0), all.size());
        return all.subList(from, Math.min(all.size(), from + Math.max(per, 0)));
    }

    static int intOr(JSONObject in, String key, int def) {
        Integer v = in.getInteger(key);
        return v == null ? def : v;
    }

    static int lenientInt(String s) {
        try {
            return s == null ? 0 : (int) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** A double parameter; tolerates a decimal comma (%f on some locales). */
    static Double dbl(JSONObject in, String key) {
        String s = in.getString(key);
        if (s == null || s.trim().isEmpty()) return null;
        return Double.parseDouble(s.trim().replace(',', '.'));
    }

    static boolean bool(JSONObject in, String key) {
        String s = in.getString(key);
        return s != null && (s.equalsIgnoreCase("true") || s.equals("1"));
    }

    static String str(String s) {
        return s == null ? "" : s;
    }

    static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static double distance(JSONObject o, double lng, double lat) {
        return meters(o.getDoubleValue("lng"), o.getDoubleValue("lat"), lng, lat);
    }

    /** Great-circle distance in metres (haversine, mean earth radius). */
    static double meters(double lng1, double lat1, double lng2, double lat2) {
        double r = 6371008.8, p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** A track given as a JSON array (or a string holding one) of {lng, lat}. */
    static List<double[]> points(Object v) {
        List<double[]> out = new ArrayList<double[]>();
        if (v == null) return out;
        JSONArray a = v instanceof JSONArray ? (JSONArray) v : JSON.parseArray(v.toString());
        for (int i = 0; i < a.size(); i++) {
            JSONObject p = a.getJSONObject(i);
            out.add(new double[]{p.getDoubleValue("lng"), p.getDoubleValue("lat")});
        }
        return out;
    }

    static JSONArray lnglats(List<double[]> pts) {
        JSONArray a = new JSONArray();
        for (double[] p : pts) {
            JSONObject o = new JSONObject(true);
            o.put("lng", p[0]);
            o.put("lat", p[1]);
            a.add(o);
        }
        return a;
    }

    static double trackLength(List<double[]> pts) {
        double d = 0;
        for (int i = 1; i < pts.size(); i++) d += meters(pts.get(i - 1)[0], pts.get(i - 1)[1], pts.get(i)[0], pts.get(i)[1]);
        return d;
    }

    /** The stand-in's clock: the seed's "now" when the data was loaded, running on in real time. */
    long clock() {
        return clockBase + (System.currentTimeMillis() - startedAt);
    }

    String now() {
        return new SimpleDateFormat(TIME).format(clock());
    }

    static long parse(String time) {
        try {
            return new SimpleDateFormat(TIME).parse(time).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad time in seed: " + time);
        }
    }
}
