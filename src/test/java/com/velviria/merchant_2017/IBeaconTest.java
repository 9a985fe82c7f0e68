/*
 * Tests the station and beacon map screen reached from the home station tile. Bluetooth is driven
 * through Robolectric's shadow adapter: hear() passes a built advertisement to the scan callback
 * the screen registered, then idles the main looper so the screen's updates apply. Map markers are
 * found by their snippet ("station" or "ibeacon") and the Station or iBeaconClass.iBeacon object
 * attached to them, and tap() sends touch events at each marker's projected pixel position. UI
 * tests call open() first, which signs in, goes through home and waits for station 1's marker; the
 * parsing test calls iBeaconClass.fromScanData directly on bytes made by advert().
 */
package com.velviria.merchant_2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.velviria.merchant_2017.activity.HomeActivity;
import com.velviria.merchant_2017.activity.IBeaconBindActivity;
import com.velviria.merchant_2017.model.Station;
import com.velviria.merchant_2017.model.iBeaconClass;
import com.velviria.merchant_2017.util.MyPreference;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IBeaconTest extends AppTestBase {

    /** An advertisement with the iBeacon frame (Apple's company id) and, when given, a local name. */
    static byte[] advert(String localName, int major, int minor, int txPower) {
        // A null name gives an empty array, which leaves out the name structure below.
        byte[] name = localName == null ? new byte[0] : localName.getBytes();
        // Size: 3 bytes for the first structure, 27 for the manufacturer structure (its length
        // byte 26 plus 26 bytes), and the name plus its length and type bytes; "SYX-0009" has 8
        // bytes, so 3 + 27 + 10 = 40.
        byte[] r = new byte[3 + 27 + (name.length > 0 ? name.length + 2 : 0)];
        int i = 0;
        r[i++] = 2; r[i++] = 0x01; r[i++] = 0x06;
        // Index 7 of this header is the byte the parsing test changes to make an advertisement
        // fromScanData rejects.
        r[i++] = 26; r[i++] = (byte) 0xff; r[i++] = 0x4c; r[i++] = 0x00; r[i++] = 0x02; r[i++] = 0x15;
        // The 16 UUID bytes run from 0xf0 to 0xff, which fromScanData formats as
        // F0F1F2F3-F4F5-F6F7-F8F9-FAFBFCFDFEFF.
        for (int k = 0; k < 16; k++) r[i++] = (byte) (0xf0 + k);
        // Major and minor are written high byte first, and the casts keep the low 8 bits: 0xfffe
        // becomes 0xff, 0xfe and reads back as 65534, and 258 becomes 0x01, 0x02.
        r[i++] = (byte) (major >> 8); r[i++] = (byte) major;
        r[i++] = (byte) (minor >> 8); r[i++] = (byte) minor;
        // A negative txPower such as -59 fits in one signed byte and reads back unchanged.
        r[i++] = (byte) txPower;
        if (name.length > 0) {
            // The length byte counts the type byte as well as the name, hence name.length + 1.
            r[i++] = (byte) (name.length + 1); r[i++] = 0x09;
            System.arraycopy(name, 0, r, i, name.length);
        }
        return r;
    }

    static BluetoothDevice device(String address, String name) {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(address);
        shadowOf(d).setName(name);
        return d;
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** The radio hears an advertisement: the scan callback the screen registered gets it. */
    private void hear(BluetoothDevice d, int rssi, byte[] record) {
        // The callback the screen registered gets the advertisement; idling the looper then runs
        // whatever it posted to the main thread.
        shadowOf(adapter()).getSingleLeScanCallback().onLeScan(d, rssi, record);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static Marker beaconMarker(AMap map, String address) {
        for (Marker m : markers(map, "ibeacon")) {
            // Beacon markers carry an iBeaconClass.iBeacon and are matched on its
            // bluetoothAddress; null means no marker has that address.
            if (((iBeaconClass.iBeacon) m.getObject()).bluetoothAddress.equals(address)) return m;
        }
        return null;
    }

    private static List<Marker> markers(AMap map, String snippet) {
        List<Marker> out = new ArrayList<>();
        for (Marker m : map.getMapScreenMarkers()) {
            if (snippet.equals(m.getSnippet())) out.add(m);
        }
        return out;
    }

    private static Marker station(AMap map, int id) {
        for (Marker m : markers(map, "station")) {
            if (((Station) m.getObject()).getId() == id) return m;
        }
        return null;
    }

    /** A finger tap on the map where the marker is drawn. */
    private static void tap(MapView view, Marker m) {
        // The map projection turns the marker's position into view pixels; a down and an up at the
        // same point 50 ms apart make a tap.
        Point p = view.getMap().getProjection().toScreenLocation(m.getPosition());
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
    }

    private static View row(RecyclerView rv, int i) {
        // The list is measured and laid out at 480 by 1600 so its rows exist; findViewByPosition
        // returns null for a row that was not laid out.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        return rv.getLayoutManager().findViewByPosition(i);
    }

    /** The beacon the stand-in registers next gets id 3 (the seed has 1 and 2). */
    private JSONObject beacon(int id) {
        return server.store().ibeaconById(id);
    }

    private IBeaconBindActivity open() throws Exception {
        signIn();
        // Home is started with an empty intent after signIn(), and the station tile's click is
        // started for real to reach the map screen.
        HomeActivity home = start(HomeActivity.class, new Intent());
        home.findViewById(R.id.layout_station).performClick();
        IBeaconBindActivity a = start(IBeaconBindActivity.class, next(home));
        // Station 1's marker appearing shows the stations have loaded, so each test starts from a
        // filled map.
        await(() -> station(map(a), 1) != null);
        return a;
    }

    private static AMap map(IBeaconBindActivity a) {
        return ((MapView) a.findViewById(R.id.station_map)).getMap();
    }

    private static boolean shown(IBeaconBindActivity a, int id) {
        // A panel counts as shown only if it and the shared dialog container are both visible.
        return a.findViewById(R.id.layout_dialog).getVisibility() == View.VISIBLE
                && a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void scanCreateBindAndUnbindBeacons() throws Exception {
        IBeaconBindActivity a = open();
        assertTrue(adapter().isEnabled());
        MapView mapView = a.findViewById(R.id.station_map);
        AMap map = mapView.getMap();

        // create: the radio hears two beacons; the dialog lists them strongest first, the first checked
        hear(device("D4:F5:13:00:A0:03", "SYX-0003"), -75, advert(null, 10001, 3, -59));
        hear(device("D4:F5:13:00:A0:04", "SYX-0004"), -65, advert(null, 10001, 4, -59));
        a.findViewById(R.id.create_ibeacon).performClick();
        // This hearing comes after the create click; in these tests the create dialog is checked
        // only after a scan result that follows the click.
        hear(device("D4:F5:13:00:A0:03", "SYX-0003"), -75, advert(null, 10001, 3, -59));
        assertTrue(shown(a, R.id.layout_ibeacon_create));
        RecyclerView createRv = a.findViewById(R.id.ibeacon_create_rv);
        // Row 0 is beacon 0004 at -65, stronger than 0003 at -75; its three texts are name,
        // address and the major, minor and rssi line.
        assertEquals(Arrays.asList("SYX-0004", "D4:F5:13:00:A0:04", "major:10001  minor:4  rssi:-65"),
                texts(row(createRv, 0)));
        // a stronger beacon heard while the dialog is open moves no row: a tap picks the beacon its row shows
        hear(device("D4:F5:13:00:A0:06", "SYX-0006"), -50, advert(null, 10001, 6, -59));
        // Row 1 holds beacon 0003; checking it unchecks row 0, so the created beacon is 0003.
        row(createRv, 1).performClick();
        assertTrue(((RadioButton) row(createRv, 1).findViewById(R.id.ibeacon_check_rb)).isChecked());
        assertFalse(((RadioButton) row(createRv, 0).findViewById(R.id.ibeacon_check_rb)).isChecked());
        a.findViewById(R.id.ibeacon_create_btn).performClick();
        await(() -> beacon(3) != null);
        assertEquals("iBeacon创建成功", awaitToast());
        JSONObject created = beacon(3);
        // The server stores the address without colons: D4:F5:13:00:A0:03 becomes D4F51300A003.
        assertEquals("D4F51300A003", created.getString("bluetooth_address"));
        assertEquals("SYX-0003", created.getString("name"));
        assertEquals(3, created.getIntValue("minor"));
        assertEquals(LNG, created.getDoubleValue("lng"), 1e-4); // where the centre pin stands, in WGS84
        assertEquals(LAT, created.getDoubleValue("lat"), 1e-4);

        // a station near the point: number and name, bikes, the point's address, distance; its beacons on the map
        tap(mapView, station(map, 1));
        await(() -> shown(a, R.id.layout_station));
        List<String> info = texts(a.findViewById(R.id.layout_station));
        assertEquals("停车点编号：1（文三路停车点）", info.get(1));
        assertEquals("车辆数量：1", info.get(2));
        // The text is passed as the assertion message so a failure shows what was displayed.
        assertTrue(info.get(3), info.get(3).startsWith("坐标 30.2"));
        assertTrue(info.get(4), info.get(4).matches("距离：\\d+\\.\\d\\dm"));
        // Station 1 starts with one beacon marker before anything is bound to it.
        await(() -> markers(map, "ibeacon").size() == 1);

        // bind: all beacons listed, pick the new one
        a.findViewById(R.id.bind_station_btn).performClick();
        await(() -> shown(a, R.id.layout_ibeacon_bind));
        RecyclerView bindRv = a.findViewById(R.id.ibeacon_bind_rv);
        // Three beacons are listed, the two seeded ones and the new beacon 3, which is the last
        // row.
        assertEquals(3, bindRv.getAdapter().getItemCount());
        assertEquals("D4F51300A003", texts(row(bindRv, 2)).get(1));
        row(bindRv, 2).performClick();
        a.findViewById(R.id.ibeacon_bind_btn).performClick();
        // Integer.valueOf(1).equals also handles getInteger returning null before the bind
        // arrives.
        await(() -> Integer.valueOf(1).equals(beacon(3).getInteger("station_id")));
        await(() -> markers(map, "ibeacon").size() == 2); // the station's beacons reloaded

        // unbind: tap the beacon on the map and delete it
        tap(mapView, beaconMarker(map, "D4F51300A003"));
        await(() -> shown(a, R.id.layout_ibeacon));
        // The beacon panel's second text starts with the name and address, then a new line with
        // the coordinates.
        assertTrue(texts(a.findViewById(R.id.layout_ibeacon)).get(1)
                .startsWith("name:SYX-0003   bluetoothAddress:D4F51300A003\n坐标 "));
        a.findViewById(R.id.ibeacon_delete_btn).performClick();
        // Deleting removes beacon 3 on the server, leaves station 1 with one marker and closes the
        // dialog.
        await(() -> beacon(3) == null);
        await(() -> markers(map, "ibeacon").size() == 1);
        assertEquals(View.GONE, a.findViewById(R.id.layout_dialog).getVisibility());
    }

    @Test
    public void advertisementsAreReadAsIBeaconsOrNot() {
        // The device has no name here, so the name comes from the advertisement, as the next
        // asserts show.
        iBeaconClass.iBeacon b = iBeaconClass.fromScanData(device("D4:F5:13:00:A0:09", null), -71,
                advert("SYX-0009", 0xfffe, 258, -59));
        assertEquals("F0F1F2F3-F4F5-F6F7-F8F9-FAFBFCFDFEFF", b.uuid);
        assertEquals(65534, b.major);
        assertEquals(258, b.minor);
        assertEquals(-59, b.txPower);
        assertEquals(-71, b.rssi);
        assertEquals("D4:F5:13:00:A0:09", b.bluetoothAddress);
        assertEquals("SYX-0009", b.name); // the advertised name when the device has none
        assertEquals("SYX-1", iBeaconClass.fromScanData(device("D4:F5:13:00:A0:09", "SYX-1"), -71,
                advert("SYX-0009", 1, 1, -59)).name);

        // This record has no manufacturer structure of the iBeacon kind, so fromScanData returns
        // null.
        byte[] eddystone = {2, 0x01, 0x06, 3, 0x03, (byte) 0xaa, (byte) 0xfe, 8, 0x16, (byte) 0xaa, (byte) 0xfe, 0x10, 0, 0, 'a', 'b'};
        byte[] otherMaker = advert(null, 1, 1, -59);
        otherMaker[7] = 0x01; // not the iBeacon type 0x02 0x15
        // Cutting at 20 bytes ends inside the UUID (header up to index 8, UUID at 9 to 24), so the
        // frame is incomplete.
        byte[] cut = Arrays.copyOf(advert(null, 1, 1, -59), 20);
        // A null record is also read as no beacon.
        for (byte[] r : new byte[][]{eddystone, otherMaker, cut, null}) {
            assertNull(iBeaconClass.fromScanData(device("D4:F5:13:00:A0:09", "SYX-1"), -71, r));
        }
    }

    @Test
    public void onlyOursAreListedOnceAndNoneClosesTheDialog() throws Exception {
        IBeaconBindActivity a = open();
        a.findViewById(R.id.create_ibeacon).performClick();
        // A device that is not one of ours, even at -40, is not listed; with nothing left the
        // screen toasts and keeps the dialog closed.
        hear(device("11:22:33:44:55:66", "Tile"), -40, advert(null, 1, 1, -59));
        assertEquals("当前搜索不到iBeacon", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.layout_dialog).getVisibility());

        hear(device("D4:F5:13:00:A0:05", "SYX-0005"), -80, advert(null, 1, 5, -59));
        // The same device heard twice is listed once, and the row shows -80, the first hearing,
        // not the later -50.
        hear(device("D4:F5:13:00:A0:05", "SYX-0005"), -50, advert(null, 1, 5, -59));
        a.findViewById(R.id.create_ibeacon).performClick();
        // A record with only the first structure is no beacon, so device 0007 is not added and the
        // list keeps one row.
        hear(device("D4:F5:13:00:A0:07", "SYX-0007"), -60, new byte[]{2, 0x01, 0x06});
        assertTrue(shown(a, R.id.layout_ibeacon_create));
        RecyclerView rv = a.findViewById(R.id.ibeacon_create_rv);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("major:1  minor:5  rssi:-80", texts(row(rv, 0)).get(2));
    }

    @Test
    public void scanStopsWhilePausedAndStartsAgainOnResume() throws Exception {
        IBeaconBindActivity a = open();
        // Pausing must remove every scan callback, and resuming must register exactly one again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        assertEquals(1, shadowOf(adapter()).getLeScanCallbacks().size());
    }

    @Test
    public void refusedBindAndDeleteKeepTheServerAndMap() throws Exception {
        IBeaconBindActivity a = open();
        AMap map = map(a);
        MapView mapView = a.findViewById(R.id.station_map);
        tap(mapView, station(map, 1));
        await(() -> markers(map, "ibeacon").size() == 1);
        a.findViewById(R.id.bind_station_btn).performClick();
        await(() -> shown(a, R.id.layout_ibeacon_bind));
        // Row 1 is seeded beacon 2, which is deleted on the server before the bind is sent.
        row((RecyclerView) a.findViewById(R.id.ibeacon_bind_rv), 1).performClick();

        // another staff member deletes beacon 2 meanwhile: the bind is refused with the server's message
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port()
                + "/staff/ibeacons?ibeacon_id=2").openConnection();
        c.setRequestMethod("DELETE");
        c.setRequestProperty("Authorization", "Bear: " + server.login("13800000002", "123456"));
        assertEquals(200, c.getResponseCode());
        ShadowToast.reset();
        a.findViewById(R.id.ibeacon_bind_btn).performClick();
        assertEquals("iBeacon不存在: 2", awaitToast());
        assertEquals(View.GONE, a.findViewById(R.id.layout_dialog).getVisibility());

        // an expired token: deleting beacon 1 is refused, it stays on the server and on the map
        tap(mapView, beaconMarker(map, "D4F51300A001"));
        await(() -> shown(a, R.id.layout_ibeacon));
        // Putting "expired" in preferences makes the app's next request carry a token the server
        // rejects, so the delete fails with 401.
        MyPreference.getInstance(app).setToken("expired");
        ShadowToast.reset();
        a.findViewById(R.id.ibeacon_delete_btn).performClick();
        assertTrue(awaitToast().contains("401"));
        // After the refusal the marker and the server record both stay.
        assertEquals(1, markers(map, "ibeacon").size());
        assertTrue(beacon(1) != null);
    }
}
