/*
 * Robolectric tests drive the map screens (nearby, task detail, query map and orbit) through their
 * own views and checks what each leaves behind: the markers and shapes on its AMap, the panel
 * texts, records in the server store, and the bytes BluetoothClient holds per lock MAC. Every test
 * signs in first, directly or through nearby(), before any screen is built. A click that opens a
 * screen only records an intent under Robolectric, so tests fetch it with next and build the
 * screen from it with start. moveTo sets the last known GPS fix before a screen starts, which
 * decides whether panels, routes and searches have a position to work from. The static
 * myMapLocation of each map activity is read after a second screen has drawn its route, to check
 * that the route starts at the moved fix.
 */
package com.velviria.merchant_2017;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;
import com.inuker.bluetooth.library.BluetoothClient;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.velviria.merchant_2017.activity.BikeDataMapActivity;
import com.velviria.merchant_2017.activity.BikeDetailActivity;
import com.velviria.merchant_2017.activity.BikeManagementActivity;
import com.velviria.merchant_2017.activity.BikeSearchActivity;
import com.velviria.merchant_2017.activity.HomeActivity;
import com.velviria.merchant_2017.activity.NearByActivity;
import com.velviria.merchant_2017.activity.OrbitActivity;
import com.velviria.merchant_2017.activity.TaskDetailActivity;
import com.velviria.merchant_2017.activity.TaskIssueActivity;
import com.velviria.merchant_2017.activity.TaskListActivity;
import com.velviria.merchant_2017.model.Bike;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/** The map screens (nearby, task detail, bikes of a query, orbit). */
public class MapJobsTest extends AppTestBase {
    /**
     * Parsed from the nearby screen's own UUID strings, so the notifications in
     * pubRelaysLockFrames use the same service and characteristic that screen names.
     */
    private static final UUID SERVICE = UUID.fromString(NearByActivity.serviceUUID);
    private static final UUID CHARACTER = UUID.fromString(NearByActivity.characterUUID);

    /** Bike hub → nearby map; tap a bike → panel, route, stations; accept and finish its task. */
    @Test
    public void nearbyMapFromBikeHub() throws Exception {
        signIn();
        // The hub click records an intent; next(hub) takes that intent and the nearby screen is
        // built from it, so the test follows the hub's real extras.
        BikeManagementActivity hub = start(BikeManagementActivity.class, new Intent());
        hub.findViewById(R.id.layout_bike_nearby).performClick();
        NearByActivity a = start(NearByActivity.class, next(hub));
        AMap map = map(a);
        // The marker of bike 1001 and the single kept polygon can arrive at different times, so
        // the poll waits for both before the circle count and task count are read.
        await(() -> marker(map, 1001) != null && kept(map, "polygons").size() == 1); // bikes and stations
        assertEquals(1, kept(map, "circles").size());
        assertEquals("5", text(a, R.id.task_num_btn));

        // The tap goes through touch events at the marker's screen point rather than a listener
        // call, so the map's own hit test must pick this bike.
        tap(a, marker(map, 1001));
        // Both the address text and the walking route come in after the tap, so neither can be
        // asserted until both are present.
        await(() -> text(a, R.id.info3_tv).length() > 0 && kept(map, "polylines").size() == 1); // address, route
        assertEquals("任务：换电任务", text(a, R.id.title_tv));
        assertEquals("车辆编号：1001", text(a, R.id.info2_tv));
        assertEquals("B100101(85%)", text(a, R.id.battery1_tv));
        assertTrue(shown(a, R.id.layout_accept));

        // Each step is checked in the store: accept must leave task 501 at status 2, and complete
        // must leave it at 3.
        a.findViewById(R.id.accept_btn).performClick();
        await(() -> shown(a, R.id.layout_complete));
        assertEquals(2, server.store().taskById(501).getIntValue("task_status"));
        a.findViewById(R.id.complete_btn).performClick();
        // The title switching to the bike number marks the panel redrawn without a task, which is
        // when status 3 and the hidden complete layout can be checked.
        await(() -> text(a, R.id.title_tv).equals("车辆编号：1001"));
        assertEquals(3, server.store().taskById(501).getIntValue("task_status"));
        assertFalse(shown(a, R.id.layout_complete));
    }

    /** A home card → the task detail map of its bike; accept; back-seat unlock goes to the lock. */
    @Test
    public void taskDetailFromHomeCard() throws Exception {
        signIn();
        HomeActivity home = start(HomeActivity.class, new Intent());
        // The first card is the first child of the pager, so the test waits for at least one child
        // before clicking it.
        ViewPager pager = home.findViewById(R.id.viewpager);
        await(() -> pager.getChildCount() > 0);
        pager.getChildAt(0).performClick();
        Intent intent = next(home);
        // -1 is the default if the card's intent lacks the extra; the later text match on the bike
        // number would then fail.
        int bikeId = intent.getIntExtra("bikeid", -1);
        TaskDetailActivity a = start(TaskDetailActivity.class, intent);
        await(() -> text(a, R.id.info2_tv).equals("车辆编号：" + bikeId) && text(a, R.id.info3_tv).length() > 0);
        assertTrue(text(a, R.id.title_tv).startsWith("任务："));

        a.findViewById(R.id.accept_btn).performClick();
        await(() -> shown(a, R.id.layout_complete));
        // The task to check depends on which bike the first card holds: bike 1008 maps to task
        // 507, and any other bike to task 501.
        int task = bikeId == 1008 ? 507 : 501; // my pushed tasks
        assertEquals(2, server.store().taskById(task).getIntValue("task_status"));

        String mac = mac(bikeId);
        // The written list for this MAC is cleared first, so the check after the back-seat unlock
        // sees only the frame it sent.
        BluetoothClient.getWritten(mac).clear();
        a.findViewById(R.id.layout_backunlock).performClick();
        confirm();
        await(() -> !BluetoothClient.getWritten(mac).isEmpty());
        // The server's last command must be the back-seat unlock, and its frame must be written to
        // the lock as "$UNLOCK_BACKSEAT,<bike id>,1!".
        assertEquals("unlock_backseat", lastCommand().getString("action"));
        assertEquals("$UNLOCK_BACKSEAT," + bikeId + ",1!", new String(BluetoothClient.getWritten(mac).get(0)));
    }

    /** Task detail map before the first fix: refresh and the ring, shown from the start, wait for where I am. */
    @Test
    public void taskDetailBeforeAFix() throws Exception {
        signIn();
        HomeActivity home = start(HomeActivity.class, new Intent());
        ViewPager pager = home.findViewById(R.id.viewpager);
        await(() -> pager.getChildCount() > 0);
        pager.getChildAt(0).performClick();
        // The fix is cleared after the card click but before the screen is built from the recorded
        // intent, so the task detail map starts with no known position.
        moveTo(null);
        TaskDetailActivity a = start(TaskDetailActivity.class, next(home));
        // Toasts from the home screen are dropped, so awaitToast reports the one shown for the
        // refresh.
        ShadowToast.reset();
        a.findViewById(R.id.refresh_img).performClick();
        assertEquals("定位中，稍后再试...", awaitToast());
        a.findViewById(R.id.ring_img).performClick();
        // Running all posted main-looper work first means a command the ring click might issue
        // would already be in the store when its emptiness is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.store().commands().isEmpty());
    }

    /** Task detail map opened again after I moved: the walking route starts where I am now. */
    @Test
    public void taskDetailRouteStartsWhereIAm() throws Exception {
        signIn();
        // One intent, for bike 1001 opened from the task list, builds both screens, so only the
        // moved fix differs between them.
        Intent bike = new Intent().putExtra("bikeid", 1001).putExtra(Common.flag, Common.TaskList);
        TaskDetailActivity first = start(TaskDetailActivity.class, bike);
        await(() -> kept(map(first), "polylines").size() == 1);
        // 0.005 degrees of latitude is roughly 550 m north of the first fix, far enough for a new
        // route start.
        moveTo(LAT + 0.005);
        TaskDetailActivity again = start(TaskDetailActivity.class, bike);
        await(() -> kept(map(again), "polylines").size() == 1);
        // The route's first point must match myMapLocation; that field is static, so it is read
        // after the second screen has drawn its route.
        LatLng start = ((Polyline) kept(map(again), "polylines").get(0)).getPoints().get(0);
        assertEquals(TaskDetailActivity.myMapLocation.getLatitude(), start.latitude, 1e-9);
        assertEquals(TaskDetailActivity.myMapLocation.getLongitude(), start.longitude, 1e-9);
    }

    /** Bike search's map button → the bikes of its url as markers; tap one → panel; unlock. */
    @Test
    public void bikeDataMapFromBikeSearch() throws Exception {
        signIn();
        BikeSearchActivity search = start(BikeSearchActivity.class, new Intent());
        // The click is repeated inside the poll until an activity start is recorded, so a click
        // made before the map button can act does not fail the test.
        await(() -> {
            search.findViewById(R.id.img_map).performClick();
            return shadowOf(search).peekNextStartedActivity() != null;
        });
        BikeDataMapActivity a = start(BikeDataMapActivity.class, next(search));
        AMap map = map(a);
        await(() -> marker(map, 1009) != null);
        assertTrue(marker(map, 1007) != null);
        // Bike 1008 must get no marker, because the search's url does not list it.
        assertNull(marker(map, 1008)); // another group's bike

        tap(a, marker(map, 1009));
        await(() -> text(a, R.id.info3_tv).length() > 0);
        assertEquals("车辆编号：1009", text(a, R.id.title_tv));
        a.findViewById(R.id.layout_unlock).performClick();
        confirm();
        // The unlock is checked by the store's is_lock turning false, not by any text on the
        // panel.
        await(() -> !server.store().bikeById(1009).getBooleanValue("is_lock"));
    }

    /** Query map: after a pull for more, the map shows the bikes the search lists, not its last page's url. */
    @Test
    public void bikeDataMapShowsTheListedBikes() throws Exception {
        signIn();
        BikeSearchActivity search = start(BikeSearchActivity.class, new Intent());
        // The first page must hold 8 bikes before the pull for more is made.
        await(() -> ((RecyclerView) search.findViewById(R.id.bike_rv)).getAdapter().getItemCount() == 8);
        // The bottom pull asks for page 2, which is empty and ends in the no-more toast. The map
        // must then still show the 8 listed bikes (1001 to 1007 and 1009).
        search.onRefresh(SwipyRefreshLayoutDirection.BOTTOM); // page 2: empty
        assertEquals("没有更多", awaitToast());
        search.findViewById(R.id.img_map).performClick();
        AMap map = map(start(BikeDataMapActivity.class, next(search)));
        await(() -> bikesShown(map).equals(ids(1001, 1002, 1003, 1004, 1005, 1006, 1007, 1009))
                && kept(map, "polygons").size() == 1); // bikes and stations, with no tap
    }

    /** Query map: back-seat unlock sends the answered cmd to the lock. */
    @Test
    public void bikeDataMapBackSeatUnlock() throws Exception {
        signIn();
        // The url and title are given directly, as the search's map button would pass them.
        BikeDataMapActivity a = start(BikeDataMapActivity.class, new Intent()
                .putExtra("url", "http://ops.example/staff/bikes?bike_id=1009").putExtra("title", "1009"));
        await(() -> marker(map(a), 1009) != null);
        tap(a, marker(map(a), 1009));
        await(() -> text(a, R.id.info3_tv).length() > 0);
        String mac = mac(1009);
        BluetoothClient.getWritten(mac).clear();
        a.findViewById(R.id.layout_backunlock).performClick();
        confirm();
        await(() -> !BluetoothClient.getWritten(mac).isEmpty());
        // The whole frame is written in a single part, with the bike number 1009 and mode 1.
        assertEquals("$UNLOCK_BACKSEAT,1009,1!", new String(BluetoothClient.getWritten(mac).get(0)));
    }

    /** Query map, error path: a url that finds no bike shows its toast and leaves the map empty. */
    @Test
    public void bikeDataMapEmptyAnswer() throws Exception {
        signIn();
        BikeDataMapActivity a = start(BikeDataMapActivity.class, new Intent()
                .putExtra("url", "http://ops.example/staff/bikes?bike_id=4242").putExtra("title", "空"));
        // An answer with no bike must show the failure toast and keep the screen open.
        assertEquals("刷新失败", awaitToast());
        assertFalse(a.isFinishing());
        // At most one marker may stay: the centre pin, with no bike marker.
        assertTrue(map(a).getMapScreenMarkers().size() <= 1); // the centre pin only
    }

    /** Query map: a tap on a bike before the device has a fix asks to wait instead of crashing. */
    @Test
    public void bikeDataMapTapBeforeFirstFix() throws Exception {
        signIn();
        // The fix is cleared before the screen is built, so the tap finds no position.
        moveTo(null);
        BikeDataMapActivity a = bikeDataMap1009();
        tap(a, marker(map(a), 1009));
        // The toast is checked without waiting, so it must come from the tap's own handling.
        assertTrue(ShadowToast.showedToast("定位中，稍后再试..."));
    }

    /** Query map: after the device moves, the walking route to a bike starts where the device is now. */
    @Test
    public void bikeDataMapRouteStartsHere() throws Exception {
        signIn();
        BikeDataMapActivity first = bikeDataMap1009();
        tap(first, marker(map(first), 1009));
        await(() -> kept(map(first), "polylines").size() == 1);
        // 0.01 degrees of latitude moves the fix about 1.1 km north before the second query map
        // opens.
        moveTo(LAT + 0.01);
        BikeDataMapActivity a = bikeDataMap1009();
        tap(a, marker(map(a), 1009));
        await(() -> kept(map(a), "polylines").size() == 1);
        LatLng start = ((Polyline) kept(map(a), "polylines").get(0)).getPoints().get(0);
        // The static myMapLocation of the query map must equal the route's first point to within
        // 1e-9 degrees.
        assertEquals(BikeDataMapActivity.myMapLocation.getLatitude(), start.latitude, 1e-9);
        assertEquals(BikeDataMapActivity.myMapLocation.getLongitude(), start.longitude, 1e-9);
    }

    /** Bike detail's orbit → the bike's track; its last ride → the ride's track, as polylines. */
    @Test
    public void orbitsOfBikeAndRide() throws Exception {
        signIn();
        BikeDetailActivity detail = start(BikeDetailActivity.class, new Intent().putExtra("bikeid", 1001));
        detail.findViewById(R.id.orbit_btn).performClick();
        OrbitActivity bikeOrbit = start(OrbitActivity.class, next(detail));
        // The orbit screen's map sits in orbit_map, not bike_map, so the map() helper cannot be
        // used here.
        AMap map = ((MapView) bikeOrbit.findViewById(R.id.orbit_map)).getMap();
        await(() -> kept(map, "polylines").size() == 1);
        // The bike's track must be one polyline of 7 points; the ride's track further down must
        // have 4.
        assertEquals(7, ((Polyline) kept(map, "polylines").get(0)).getPoints().size());

        // The detail screen stays alive behind the orbit screen, and the last ride text must end
        // with ride 88001 before it is clicked.
        await(() -> text(detail, R.id.bike_last_ride_tv).endsWith("88001"));
        detail.findViewById(R.id.bike_last_ride_tv).performClick();
        await(() -> shown(detail, R.id.layout_dialog));
        detail.findViewById(R.id.ride_tv).performClick();
        Intent ride = next(detail);
        // The ride view in the dialog must pass that ride's id as ride_id to the orbit screen.
        assertEquals(88001, ride.getIntExtra("ride_id", -1));
        OrbitActivity rideOrbit = start(OrbitActivity.class, ride);
        AMap rideMap = ((MapView) rideOrbit.findViewById(R.id.orbit_map)).getMap();
        await(() -> kept(rideMap, "polylines").size() == 1);
        assertEquals(4, ((Polyline) kept(rideMap, "polylines").get(0)).getPoints().size());
    }

    /** Nearby map: a second tap on the same bike shows its panel again; the route puts no marker over the bike. */
    @Test
    public void secondTapOnABike() throws Exception {
        NearByActivity a = nearby();
        AMap map = map(a);
        tap(a, marker(map, 1001));
        await(() -> kept(map, "polylines").size() == 1);
        // One second of looper time lets the marker's jump finish, so the second tap is aimed at
        // the marker's resting position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the marker's jump ends
        tap(a, marker(map, 1001)); // the same bike again
        await(() -> kept(map, "polylines").size() == 1);
        assertEquals("车辆编号：1001", text(a, R.id.info2_tv));
    }

    /** Nearby map: after the device moves, the walking route to a bike starts where the device now is. */
    @Test
    public void routeStartsAtTheCurrentPosition() throws Exception {
        NearByActivity first = nearby();
        tap(first, marker(map(first), 1001));
        await(() -> kept(map(first), "polylines").size() == 1);

        // 0.001 degrees of latitude is about 110 m, so the tolerance of 1e-6 degrees (about 0.1 m)
        // still tells the moved fix from the old one.
        moveTo(LAT + 0.001);
        NearByActivity a = start(NearByActivity.class, new Intent());
        await(() -> marker(map(a), 1001) != null);
        tap(a, marker(map(a), 1001));
        await(() -> kept(map(a), "polylines").size() == 1);
        LatLng start = ((Polyline) kept(map(a), "polylines").get(0)).getPoints().get(0);
        assertEquals(NearByActivity.myMapLocation.getLatitude(), start.latitude, 1e-6); // the moved fix
    }

    /** The panel per bike found by number: battery texts, distance, the buttons per task status, staff. */
    @Test
    public void nearbyPanelPerTaskStatus() throws Exception {
        NearByActivity a = nearby();
        // For bike 1003 the second battery is the lowest and must be shown in orange. The second
        // and third batteries each start with three spaces.
        find(a, "1003"); // task 0 unassigned, three batteries, lowest the second
        assertEquals("B100301(45%)", text(a, R.id.battery1_tv));
        assertEquals("   B100302(40%)", text(a, R.id.battery2_tv));
        assertEquals("   B100303(50%)", text(a, R.id.battery3_tv));
        assertEquals(a.getResources().getColor(R.color.color_Orange),
                ((TextView) a.findViewById(R.id.battery2_tv)).getCurrentTextColor());
        // The distance must be metres with two decimals, e.g. "123.45m"; bike 1008 further down
        // must be in km with a single digit before the point.
        assertTrue(text(a, R.id.distance_tv).matches("\\d+\\.\\d\\dm"));
        assertTrue(shown(a, R.id.layout_accept) && !shown(a, R.id.layout_complete) && !shown(a, R.id.layout_staff));

        find(a, "1002"); // task 2 mine, one battery
        assertEquals("B100201(15%)", text(a, R.id.battery1_tv));
        // With one battery, both of the other battery views must be empty.
        assertEquals("", text(a, R.id.battery2_tv) + text(a, R.id.battery3_tv));
        assertTrue(!shown(a, R.id.layout_accept) && shown(a, R.id.layout_complete));

        find(a, "1005"); // task 1 of staff 3
        // The staff fields of bike 1005 fill in after the panel itself, so the phone text is
        // awaited before the name, phone and status are read.
        await(() -> text(a, R.id.task_phone_tv).length() > 0);
        assertEquals("王强", text(a, R.id.task_name_tv));
        assertEquals("13800000003", text(a, R.id.task_phone_tv));
        assertEquals("已推送", text(a, R.id.task_status_tv));
        assertTrue(shown(a, R.id.task_accept_btn) && !shown(a, R.id.layout_accept));

        find(a, "1008"); // 4.8 km away
        assertTrue(text(a, R.id.distance_tv).matches("\\d\\.\\d\\dkm"));

        find(a, "1004"); // no task
        assertEquals("车辆编号：1004", text(a, R.id.title_tv));
        // A bike with no task must show its number in the title and offer the lock controls
        // (layout_rpc) instead of the accept or complete buttons.
        assertTrue(!shown(a, R.id.layout_accept) && !shown(a, R.id.layout_complete) && shown(a, R.id.layout_rpc));

        ShadowToast.reset();
        // An unknown number must end in the failed-query toast.
        searchFor(a, "4242");
        assertEquals("查询失败", awaitToast());
    }

    /** Finding a bike before the first location fix asks to wait instead of crashing. */
    @Test
    public void findBikeBeforeTheFirstFix() throws Exception {
        signIn();
        // The fix is cleared before the screen starts, so the search runs without a position. It
        // must end in the waiting toast with the screen still open.
        moveTo(null);
        NearByActivity a = start(NearByActivity.class, new Intent());
        ShadowToast.reset();
        searchFor(a, "1003");
        assertEquals("定位中，稍后再试...", awaitToast());
        assertFalse(a.isFinishing());
    }

    /** Task filters and their counts, and the panel's links: fault, battery ring (long press), 列表. */
    @Test
    public void nearbyFiltersAndLinks() throws Exception {
        NearByActivity a = nearby();
        AMap map = map(a);
        // The filter counts are checked before any filter is clicked.
        assertEquals("2", text(a, R.id.task1_num_btn));
        assertEquals("3", text(a, R.id.task2_num_btn));
        assertEquals("3", text(a, R.id.low_num_btn));
        assertEquals(ids(1001, 1002, 1003), bikesShown(map));
        // Each click changes which bike markers remain, and the expected sets follow these three
        // clicks in this order, so reordering them changes the expectations.
        a.findViewById(R.id.task1_img).performClick();
        await(() -> bikesShown(map).equals(ids(1001, 1002)));
        a.findViewById(R.id.low_img).performClick();
        await(() -> bikesShown(map).equals(ids(1002)));
        a.findViewById(R.id.task2_img).performClick();
        await(() -> bikesShown(map).equals(ids(1003)));

        find(a, "1001");
        a.findViewById(R.id.layout_fault).performClick();
        // The fault link opens the issue screen; a long press on the battery ring opens the bike's
        // detail for 1001; the menu opens the task list.
        assertEquals(TaskIssueActivity.class.getName(), next(a).getComponent().getClassName());
        a.findViewById(R.id.item_progress).performLongClick();
        Intent info = next(a);
        assertEquals(BikeDetailActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(1001, info.getIntExtra("bikeid", -1));
        a.findViewById(R.id.tv_menu).performClick();
        Intent list = next(a);
        assertEquals(TaskListActivity.class.getName(), list.getComponent().getClassName());
        // The task list must get the nearby flag and a url for the nearby bikes query.
        assertEquals(Common.TaskNearBy, list.getStringExtra(Common.flag));
        assertTrue(list.getStringExtra("url").contains("/staff/bike/nearby?"));
    }

    /** Lock and unlock go to the server; the answered cmd goes to the lock whole (0.3.0) or in 20-byte parts. */
    @Test
    public void rpcAndBluetoothCommandSplit() throws Exception {
        NearByActivity a = nearby();
        // Bike 1003 has lock hardware 0.2.0, so its 24-byte frame "$UNLOCK_BACKSEAT,1003,1!" must
        // be written as a 20-byte part "$UNLOCK_BACKSEAT,100" and then a 4-byte part "3,1!".
        find(a, "1003"); // hardware 0.2.0
        String mac = mac(1003);
        BluetoothClient.getWritten(mac).clear();
        a.findViewById(R.id.layout_backunlock).performClick();
        confirm();
        await(() -> {
            // Each poll moves the main looper 150 ms ahead, past the 100 ms delay before the next
            // part is written.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150)); // the parts go 100 ms later
            return !BluetoothClient.getWritten(mac).isEmpty();
        });
        List<String> parts = new ArrayList<>();
        for (byte[] b : BluetoothClient.getWritten(mac)) {
            parts.add(new String(b));
        }
        assertArrayEquals(new String[]{"$UNLOCK_BACKSEAT,100", "3,1!"}, parts.toArray());

        // Bike 1001 has hardware 0.3.0, so the 15-byte frame "$UNLOCK,1001,2!" must be written in
        // a single part.
        find(a, "1001"); // hardware 0.3.0
        String mac1 = mac(1001);
        BluetoothClient.getWritten(mac1).clear();
        a.findViewById(R.id.layout_unlock).performClick();
        confirm();
        await(() -> !BluetoothClient.getWritten(mac1).isEmpty());
        // The unlock must reach the server too, not only the lock, and the later lock click must
        // set is_lock back to true.
        assertFalse(server.store().bikeById(1001).getBooleanValue("is_lock"));
        assertEquals("$UNLOCK,1001,2!", new String(BluetoothClient.getWritten(mac1).get(0)));
        a.findViewById(R.id.layout_lock).performClick();
        confirm();
        await(() -> server.store().bikeById(1001).getBooleanValue("is_lock"));
    }

    /** What the lock sends: a whole `$…!` frame is relayed at once, parts are joined until the `!`. */
    @Test
    public void pubRelaysLockFrames() throws Exception {
        NearByActivity a = nearby();
        find(a, "1001");
        String mac = mac(1001);
        // A complete frame from $ to ! must reach the server at once; here it sets the battery
        // level to 50.
        BluetoothClient.deviceNotify(mac, SERVICE, CHARACTER, "$battery=50!".getBytes());
        await(() -> server.store().bikeById(1001).getIntValue("battery_level") == 50);

        BluetoothClient.deviceNotify(mac, SERVICE, CHARACTER, "$lock=0,".getBytes());
        // The real-time sleep between two main-looper idles gives any work off the main thread
        // time to finish. The unchanged last_pub then shows the part without its "!" was held
        // back, not merely late.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("$battery=50!", server.store().bikeById(1001).getString("last_pub"));
        BluetoothClient.deviceNotify(mac, SERVICE, CHARACTER, "battery=40!".getBytes());
        // The held part and the new one must be joined into "$lock=0,battery=40!" and relayed as
        // one frame, which also unlocks the bike in the store.
        await(() -> "$lock=0,battery=40!".equals(server.store().bikeById(1001).getString("last_pub")));
        assertFalse(server.store().bikeById(1001).getBooleanValue("is_lock"));
    }

    // ---- helpers

    private BikeDataMapActivity bikeDataMap1009() throws Exception {
        // Opens the query map for bike 1009 and returns once its marker is drawn. It does not sign
        // in, so callers must sign in first.
        BikeDataMapActivity a = start(BikeDataMapActivity.class, new Intent()
                .putExtra("url", "http://ops.example/staff/bikes?bike_id=1009").putExtra("title", "1009"));
        await(() -> marker(map(a), 1009) != null);
        return a;
    }

    /** The device's last known position: at the given latitude, or none (null). */
    private void moveTo(Double lat) {
        // Builds a GPS fix at the fixed longitude and the given latitude, stamped with the current
        // time. A null latitude sets no fix at all, which the before-a-fix tests rely on.
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = null;
        if (lat != null) {
            here = new Location(LocationManager.GPS_PROVIDER);
            here.setLongitude(LNG);
            here.setLatitude(lat);
            here.setTime(System.currentTimeMillis());
        }
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /**
     * Signs in, opens the nearby screen and returns once bike 1001's marker is drawn, so the tests
     * that use it start from a loaded map.
     */
    private NearByActivity nearby() throws Exception {
        signIn();
        NearByActivity a = start(NearByActivity.class, new Intent());
        await(() -> marker(map(a), 1001) != null);
        return a;
    }

    /** The search dialog (top menu): finds a bike by number and waits for its panel. */
    private void find(NearByActivity a, String id) throws Exception {
        // The bike number shows in the title when the bike has no task, and in info2 when it has
        // one, so either match counts as the panel being open.
        searchFor(a, id);
        await(() -> text(a, R.id.title_tv).equals("车辆编号：" + id) || text(a, R.id.info2_tv).equals("车辆编号：" + id));
    }

    private void searchFor(NearByActivity a, String id) {
        // The top menu opens the search dialog. Its first EditText gets the number and the
        // positive button sends the search; nothing is awaited here.
        a.findViewById(R.id.top_menu_img).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        editText(d.getWindow().getDecorView()).setText(id);
        ((android.support.v7.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Searches depth-first in child order and returns the first EditText found, or null if there
     * is none, in which case setText in searchFor throws a NullPointerException.
     */
    private static EditText editText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editText(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    /** "确定" on the confirmation dialog of lock/unlock/back-seat unlock. */
    private static void confirm() {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Returns the newest command the server stored, or null if there is none, so callers should
     * check a command was sent before reading fields from it.
     */
    private com.alibaba.fastjson.JSONObject lastCommand() {
        List<com.alibaba.fastjson.JSONObject> c = server.store().commands();
        return c.isEmpty() ? null : c.get(c.size() - 1);
    }

    /**
     * The lock's MAC is derived from the bike's bluetooth field in the store with
     * StringUtil.bluetoothMac, giving the key under which BluetoothClient records writes.
     */
    private String mac(int bikeId) {
        return com.velviria.merchant_2017.util.StringUtil.bluetoothMac(server.store().bikeById(bikeId).getString("bluetooth"));
    }

    /**
     * All the map screens except the orbit screen keep their map under bike_map.
     */
    private static AMap map(Activity a) {
        return ((MapView) a.findViewById(R.id.bike_map)).getMap();
    }

    /**
     * Markers whose object is not a Bike, such as the centre pin, are skipped. A null result lets
     * callers poll until the bike's marker is drawn.
     */
    private static Marker marker(AMap map, int bikeId) {
        for (Marker m : map.getMapScreenMarkers()) {
            if (m.getObject() instanceof Bike && ((Bike) m.getObject()).getId() == bikeId) {
                return m;
            }
        }
        return null;
    }

    /**
     * A TreeSet, like the one ids() builds, makes the equality checks ignore marker order and
     * duplicate markers.
     */
    private static Set<Integer> bikesShown(AMap map) {
        Set<Integer> ids = new TreeSet<>();
        for (Marker m : map.getMapScreenMarkers()) {
            if (m.getObject() instanceof Bike) {
                ids.add(((Bike) m.getObject()).getId());
            }
        }
        return ids;
    }

    private static Set<Integer> ids(Integer... ids) {
        return new TreeSet<>(java.util.Arrays.asList(ids));
    }

    /** A finger tap on the map where the marker is. */
    private static void tap(Activity a, Marker m) {
        MapView v = a.findViewById(R.id.bike_map);
        // The marker's map position is projected to a screen point, so the tap lands wherever the
        // current camera shows it.
        Point p = v.getMap().getProjection().toScreenLocation(m.getPosition());
        long t = SystemClock.uptimeMillis();
        // The down and up events are 50 ms apart at the same point, a short press with no
        // movement.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
    }

    /** The shapes the map holds (polylines, polygons, circles), as its renderer draws them. */
    private static List<?> kept(AMap map, String field) throws Exception {
        // Reads AMap's private field of that name by reflection. A wrong name throws
        // NoSuchFieldException. The list returned is the field's own object, so repeated reads in
        // a poll see the shapes as they change.
        Field f = AMap.class.getDeclaredField(field);
        f.setAccessible(true);
        return (List<?>) f.get(map);
    }

    /**
     * The view must be a TextView, or the cast throws.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both count as hidden.
     */
    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
