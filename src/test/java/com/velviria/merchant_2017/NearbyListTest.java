/*
 * Robolectric tests for the nearby lists, run against an in-process fake server whose store the
 * tests read and change directly. Most tests start from openNearbyList, which goes from the map
 * screen to the list it opens. rows and bikeIds read what the lists show, and rowOf finds the row
 * for one bike. Checks on the server side look at the store's tasks and its recorded commands.
 * Tests change the store and then trigger a reload with the "列表" button, by scrolling, or with a
 * pause and resume. Each then waits for the adapters to reach the expected row counts.
 */
package com.velviria.merchant_2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velviria.merchant_2017.activity.BatteryListActivity;
import com.velviria.merchant_2017.activity.NearByActivity;
import com.velviria.merchant_2017.activity.NearByListActivity;
import com.velviria.merchant_2017.activity.TaskDetailActivity;
import com.velviria.merchant_2017.activity.TaskListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import server.Store;

/** The nearby lists (TaskListActivity in nearby mode, BatteryListActivity, NearByListActivity). */
public class NearbyListTest extends AppTestBase {

    /** Signs in, opens the nearby map, taps its "列表" and starts what it opened. */
    private TaskListActivity openNearbyList(boolean waitForMap) throws Exception {
        // When waitForMap is false, the map's task button and the list's rows are never waited
        // for, because without a location fix neither appears.
        signIn();
        NearByActivity map = start(NearByActivity.class, new Intent());
        if (waitForMap) {
            await(() -> map.findViewById(R.id.task_num_btn).getVisibility() == View.VISIBLE);
        }
        TextView menu = map.findViewById(R.id.tv_menu);
        assertEquals("列表", menu.getText().toString());
        menu.performClick();
        // Robolectric records started activities instead of launching them, so the Intent from the
        // tap is checked for its target and then started by hand.
        Intent list = next(map);
        assertEquals(TaskListActivity.class.getName(), list.getComponent().getClassName());
        TaskListActivity a = start(TaskListActivity.class, list);
        if (waitForMap) {
            await(() -> rows(a, R.id.task_rv).size() > 0);
        }
        return a;
    }

    /** The rows of a list, laid out. */
    private static List<View> rows(Activity a, int rvId) {
        // The decor view is measured and laid out at a fixed 480x800 so the RecyclerView binds
        // rows. Only positions that fit that viewport have a view, so rows further down are
        // skipped; count reads the adapters when totals matter.
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        RecyclerView rv = root.findViewById(rvId);
        List<View> out = new ArrayList<>();
        // The adapter is checked in the loop condition, so a list with no adapter yet gives an
        // empty result instead of throwing.
        for (int i = 0; rv.getAdapter() != null && i < rv.getAdapter().getItemCount(); i++) {
            View row = rv.getLayoutManager().findViewByPosition(i);
            if (row != null) {
                out.add(row);
            }
        }
        return out;
    }

    /** The bike number each row shows ("车辆编号：1001" → 1001). */
    private static List<Integer> bikeIds(List<View> rows) {
        List<Integer> ids = new ArrayList<>();
        for (View row : rows) {
            for (String t : texts(row)) {
                if (t.startsWith("车辆编号：")) {
                    // The prefix is five characters, four ideographs and a full-width colon, so
                    // "车辆编号：1001" leaves "1001". A non-numeric remainder makes parseInt throw.
                    ids.add(Integer.parseInt(t.substring(5)));
                }
            }
        }
        return ids;
    }

    /**
     * The match is on the exact text "车辆编号：" plus the id. Only laid-out rows are searched, and the
     * method throws instead of returning null when no row matches.
     */
    private static View rowOf(Activity a, int rvId, int bikeId) {
        for (View row : rows(a, rvId)) {
            if (texts(row).contains("车辆编号：" + bikeId)) {
                return row;
            }
        }
        throw new AssertionError("no row for bike " + bikeId);
    }

    private boolean beeped(int bikeId) {
        // The ring is confirmed on the server side by scanning every command the store has
        // recorded for a "beep" action with this bike_id.
        for (JSONObject c : server.store().commands()) {
            if ("beep".equals(c.getString("action")) && c.getIntValue("bike_id") == bikeId) {
                return true;
            }
        }
        return false;
    }

    private int color(int id) {
        // Resolved through the application context so the result can be compared with
        // TextView.getCurrentTextColor.
        return ContextCompat.getColor(app, id);
    }

    @Test
    public void nearbyListFromTheMap() throws Exception {
        TaskListActivity a = openNearbyList(true);
        assertEquals("附近车辆列表", ((TextView) a.findViewById(R.id.top_title_tv)).getText().toString());
        // bikes within 10 km with open tasks, nearest first; the others as bike rows
        assertEquals(Arrays.asList(1001, 1002, 1003, 1005, 1008), bikeIds(rows(a, R.id.task_rv)));
        assertEquals(Arrays.asList(1004, 1006, 1007), bikeIds(rows(a, R.id.bike_rv)));
        List<String> t1003 = texts(rowOf(a, R.id.task_rv, 1003));
        assertTrue(t1003.toString(), t1003.contains("维修任务") && t1003.contains("接受") && t1003.contains("B100301(45%)"));
        assertTrue(texts(rowOf(a, R.id.bike_rv, 1004)).contains("骑行中"));

        // Tapping the status text accepts the task. The test waits for the row to switch to "待完成"
        // before it reads task 503 from the store.
        rowOf(a, R.id.task_rv, 1003).findViewById(R.id.task_status_tv).performClick();
        await(() -> texts(rowOf(a, R.id.task_rv, 1003)).contains("待完成"));
        assertEquals(2, server.store().taskById(503).getIntValue("task_status"));
        assertEquals(1, server.store().taskById(503).getIntValue("staff_id"));
        assertFalse(texts(rowOf(a, R.id.task_rv, 1003)).contains("B100301(45%)")); // only an open task lists batteries
    }

    @Test
    public void nearbyListRingRowsAndLinks() throws Exception {
        TaskListActivity a = openNearbyList(true);
        // Both item_progress on a task row and bike_progress on a bike row ring the bike, and each
        // ring reaches the server as a beep command.
        rowOf(a, R.id.task_rv, 1001).findViewById(R.id.item_progress).performClick();
        await(() -> beeped(1001));
        rowOf(a, R.id.bike_rv, 1006).findViewById(R.id.bike_progress).performClick();
        await(() -> beeped(1006));

        rowOf(a, R.id.task_rv, 1002).performClick();
        Intent bike = next(a);
        assertEquals(TaskDetailActivity.class.getName(), bike.getComponent().getClassName());
        assertEquals(1002, bike.getIntExtra("bikeid", 0));
        rowOf(a, R.id.bike_rv, 1007).performClick();
        assertEquals(1007, next(a).getIntExtra("bikeid", 0));

        a.findViewById(R.id.mytask).performClick();
        Intent mine = next(a);
        assertEquals(TaskListActivity.class.getName(), mine.getComponent().getClassName());
        // "我的任务" opens TaskListActivity again, this time flagged with Common.TaskList instead of
        // the nearby mode.
        assertEquals(Common.TaskList, mine.getStringExtra(Common.flag));

        a.findViewById(R.id.nearby_battery).performClick();
        Intent battery = next(a);
        assertEquals(BatteryListActivity.class.getName(), battery.getComponent().getClassName());
        // The battery list receives the same url extra that the nearby list was opened with.
        assertEquals(a.getIntent().getStringExtra("url"), battery.getStringExtra("url"));
    }

    private void search(TaskListActivity a, String number) throws Exception {
        // The search dialog's EditText is found by walking its view tree, because the dialog has
        // no id to look it up by.
        a.findViewById(R.id.top_menu_img).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText et = find(d.getWindow().getDecorView(), EditText.class);
        et.setText(number);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without this idle the posted work would not run, and no loading dialog would exist yet
        // to fetch.
        shadowOf(Looper.getMainLooper()).idle(); // the dialog's button runs findBike through its handler
        // If no loading dialog has been shown, this returns d itself, and the wait then ends once
        // the search dialog closes.
        Dialog loading = ShadowDialog.getLatestDialog();
        await(() -> !d.isShowing() && !loading.isShowing());
    }

    /**
     * A depth-first, pre-order walk that returns the first view of the class, the root included,
     * or null.
     */
    private static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void nearbyListSearchFindsOneBikeOrShowsNoBike() throws Exception {
        TaskListActivity a = openNearbyList(true);
        search(a, "1003");
        // A bike with an open task lands in task_rv and leaves bike_rv empty. A bike without one,
        // such as 1006, does the reverse.
        assertEquals(Arrays.asList(1003), bikeIds(rows(a, R.id.task_rv)));
        assertTrue(texts(rows(a, R.id.task_rv).get(0)).contains("B100301(45%)"));
        assertTrue(bikeIds(rows(a, R.id.bike_rv)).isEmpty());
        search(a, "1006");
        assertEquals(Arrays.asList(1006), bikeIds(rows(a, R.id.bike_rv)));
        assertTrue(bikeIds(rows(a, R.id.task_rv)).isEmpty());

        search(a, "9999");
        // A number the server does not know hides layout_list and shows layout_nolist with its
        // "附近没有车辆" text.
        await(() -> a.findViewById(R.id.layout_nolist).getVisibility() == View.VISIBLE);
        assertTrue(texts(a.findViewById(R.id.layout_nolist)).contains("附近没有车辆"));
        assertEquals(View.GONE, a.findViewById(R.id.layout_list).getVisibility());
    }

    /** 50 more bikes 2.2 km north: 58 within 10 km, two pages of 50. */
    private void addFiftyBikes() throws Exception {
        // Store keeps its bikes in a private list, so reflection is used to append to the live
        // list that the server answers from.
        Field f = Store.class.getDeclaredField("bikes");
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<JSONObject> bikes = (List<JSONObject>) f.get(server.store());
        for (int i = 0; i < 50; i++) {
            // Each copy takes bike 1006's fields and a new id, 2001 up to 2050, and a latitude of
            // 30.30. With the 8 bikes already within 10 km that makes 58, so the first page of 50
            // leaves 8 for page two.
            JSONObject b = (JSONObject) server.store().bikeById(1006).clone();
            b.put("id", 2001 + i);
            b.put("lat", 30.30);
            bikes.add(b);
        }
    }

    @Test
    public void nearbyListScrollLoadsTheNextPageAndRefreshStartsOver() throws Exception {
        addFiftyBikes();
        TaskListActivity a = openNearbyList(true);
        await(() -> count(a) == 50);
        // 1008 only arrives with the second page.
        assertFalse(bikeIds(rows(a, R.id.task_rv)).contains(1008));

        NestedScrollView list = a.findViewById(R.id.layout_list);
        // Scrolling the NestedScrollView far past its end reaches the bottom, which requests the
        // next page and brings the total to 50 + 8 = 58.
        list.scrollTo(0, 100000);
        await(() -> count(a) == 58);
        assertTrue(bikeIds(rows(a, R.id.task_rv)).contains(1008));
        assertTrue(bikeIds(rows(a, R.id.bike_rv)).contains(1007));

        server.store().bikeById(1004).put("is_rent", false);
        // "列表" acts as a refresh here. It drops the second page, so the count returns to 50, and
        // shows the store's current rent state.
        a.findViewById(R.id.tv_menu).performClick();
        await(() -> count(a) == 50);
        assertFalse(texts(rowOf(a, R.id.bike_rv, 1004)).contains("骑行中"));

        // accepting after paging reloads like a refresh
        list.scrollTo(0, 0);
        list.scrollTo(0, 100000);
        await(() -> count(a) == 58);
        rowOf(a, R.id.task_rv, 1003).findViewById(R.id.task_status_tv).performClick();
        await(() -> server.store().taskById(503).getIntValue("task_status") == 2);
        // After the accept, the list reloads from page one like a refresh, so the count falls from
        // 58 to 50.
        await(() -> count(a) == 50 && texts(rowOf(a, R.id.task_rv, 1003)).contains("待完成"));
    }

    @Test
    public void nearbyListComingBackAfterPagingReloadsFromPageOne() throws Exception {
        addFiftyBikes();
        TaskListActivity a = openNearbyList(true);
        ((NestedScrollView) a.findViewById(R.id.layout_list)).scrollTo(0, 100000);
        await(() -> count(a) == 58);
        rowOf(a, R.id.task_rv, 1001).performClick(); // open a row, then come back
        // The pause and resume stand in for returning from the opened row.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        await(() -> count(a) == 50);
        List<Integer> ids = bikeIds(rows(a, R.id.task_rv));
        ids.addAll(bikeIds(rows(a, R.id.bike_rv)));
        // Counting distinct ids catches a resume that appended page one to the rows already loaded
        // instead of replacing them.
        assertEquals(50, new HashSet<>(ids).size());
    }

    private static int count(TaskListActivity a) {
        // bike_rv may have no adapter yet, so it counts as 0. task_rv's adapter is assumed to be
        // set by the time this is called.
        RecyclerView.Adapter<?> bikes = ((RecyclerView) a.findViewById(R.id.bike_rv)).getAdapter();
        return ((RecyclerView) a.findViewById(R.id.task_rv)).getAdapter().getItemCount()
                + (bikes == null ? 0 : bikes.getItemCount());
    }

    @Test
    public void withoutALocationFixTheListsSendNoBrokenUrl() throws Exception {
        // no fix yet: the map has no nearby url, "列表" hands on ""
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider's last known location set to null, the map gets no fix, and the
        // list is opened without waiting for map data.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        TaskListActivity a = openNearbyList(false);
        assertEquals("", a.getIntent().getStringExtra("url"));
        String failed = app.getString(R.string.error_msg);
        await(() -> ShadowToast.showedToast("未获取到当前定位，请确保打开GPS和数据网络！"));
        // The sleep and idle let any request that was started come back, so a missing error_msg
        // toast means no request with the empty url failed.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowToast.showedToast(failed));
        ShadowToast.reset();
        search(a, "1003"); // finding a bike needs where I am
        assertEquals("未获取到当前定位，请确保打开GPS和数据网络！", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.nearby_battery).performClick();
        start(BatteryListActivity.class, next(a));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowToast.showedToast(failed));
    }

    private BatteryListActivity openBatteryList() throws Exception {
        TaskListActivity a = openNearbyList(true);
        a.findViewById(R.id.nearby_battery).performClick();
        BatteryListActivity b = start(BatteryListActivity.class, next(a));
        // The battery list loads through the same task_rv id, so the wait is on its first laid-out
        // row.
        await(() -> rows(b, R.id.task_rv).size() > 0);
        return b;
    }

    @Test
    public void batteriesWithin100m() throws Exception {
        BatteryListActivity b = openBatteryList();
        assertEquals("100m内电池信息", ((TextView) b.findViewById(R.id.top_title_tv)).getText().toString());
        // Only bikes 1001 to 1003 are within 100 m, and the battery list leaves bike_rv empty.
        assertEquals(Arrays.asList(1001, 1002, 1003), bikeIds(rows(b, R.id.task_rv)));
        assertTrue(rows(b, R.id.bike_rv).isEmpty());
        View r1003 = rowOf(b, R.id.task_rv, 1003);
        // The last three texts of the row are its batteries, with the second and third indented by
        // three spaces. The lowest charge, 40% in battery2_tv, is drawn in red.
        assertEquals(Arrays.asList("B100301(45%)", "   B100302(40%)", "   B100303(50%)"),
                texts(r1003).subList(texts(r1003).size() - 3, texts(r1003).size()));
        assertEquals(color(R.color.color_red), ((TextView) r1003.findViewById(R.id.battery2_tv)).getCurrentTextColor());

        r1003.findViewById(R.id.task_status_tv).performClick();
        await(() -> texts(rowOf(b, R.id.task_rv, 1003)).contains("待完成"));
        assertEquals(2, server.store().taskById(503).getIntValue("task_status"));

        rowOf(b, R.id.task_rv, 1002).findViewById(R.id.item_progress).performClick();
        await(() -> beeped(1002));
        rowOf(b, R.id.task_rv, 1001).performClick();
        assertEquals(1001, next(b).getIntExtra("bikeid", 0));

        // The ring's loading dialog must be closed first, because the later assertion checks the
        // latest dialog, which must be the accept's own.
        await(() -> !ShadowDialog.getLatestDialog().isShowing()); // the ring's answer is in
        server.store().taskById(501).put("task_status", 2); // taken by someone else meanwhile
        server.store().taskById(501).put("staff_id", 3);
        ShadowToast.reset();
        rowOf(b, R.id.task_rv, 1001).findViewById(R.id.task_status_tv).performClick();
        // After the task is changed in the store to be held by staff 3, the accept is refused with
        // a toast, and its loading dialog is dismissed.
        assertEquals("任务已被他人接受", awaitToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the accept's loading dialog
    }

    @Test
    public void batteryRowsShowFittedSlotsAndLowestInRed() throws Exception {
        BatteryListActivity b = openBatteryList();
        // only battery1 fitted: the empty slots neither show nor win the lowest
        JSONArray one = new JSONArray();
        // Only the element at index 2 is kept, so the single fitted battery, B100303 at 50%, moves
        // into the first slot.
        one.add(server.store().bikeById(1003).getJSONArray("batteries").get(2));
        server.store().bikeById(1003).put("batteries", one);
        server.store().bikeById(1002).put("lat", 30.2815); // now 167 m away
        b.findViewById(R.id.tv_menu).performClick();
        // After the refresh, bike 1002 is beyond 100 m, so the list drops from three rows to two.
        await(() -> rows(b, R.id.task_rv).size() == 2);
        View r = rowOf(b, R.id.task_rv, 1003);
        assertEquals("B100303(50%)", ((TextView) r.findViewById(R.id.battery1_tv)).getText().toString());
        assertEquals("", ((TextView) r.findViewById(R.id.battery2_tv)).getText().toString());
        assertEquals("", ((TextView) r.findViewById(R.id.battery3_tv)).getText().toString());
        // With one battery, it is the lowest and shows red, while the two empty slots show "".
        assertEquals(color(R.color.color_red), ((TextView) r.findViewById(R.id.battery1_tv)).getCurrentTextColor());
    }

    @Test
    public void nearbyListWithTabs() throws Exception {
        signIn();
        NearByListActivity a = start(NearByListActivity.class, new Intent()
                .putExtra("url", "http://api.fleet.example/staff/bike/nearby?lng=120.150000&lat=30.280000"));
        ViewPager vp = a.findViewById(R.id.vp);
        // The wait covers both the pager's seven pages and the first page's card_task_rv being
        // created, since the rows live inside the pager's page views.
        await(() -> vp.getAdapter() != null && vp.getAdapter().getCount() == 7 && a.findViewById(R.id.card_task_rv) != null);
        assertTrue(texts(a.findViewById(R.id.tablayout)).contains("热门"));
        List<View> tasks = rows(a, R.id.card_task_rv);
        // This screen's order is the server's answer as shown, not the nearest-first order of the
        // single list, and it includes bike 1009.
        assertEquals(Arrays.asList(1003, 1001, 1005, 1008, 1002), bikeIds(tasks));
        assertEquals(Arrays.asList(1004, 1006, 1007, 1009), bikeIds(rows(a, R.id.card_bike_rv)));
        assertTrue(texts(tasks.get(0)).contains("B100301(45%)"));
        tasks.get(0).performClick();
        assertEquals(1003, next(a).getIntExtra("bikeid", 0));

        // back from the bike: the tabs reload and show what the server holds now
        server.store().bikeById(1004).put("is_rent", false);
        // Pausing and resuming reloads the tabs, so bike 1004's row loses "骑行中" once the store no
        // longer rents it.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        await(() -> !texts(rowOf(a, R.id.card_bike_rv, 1004)).contains("骑行中"));
    }
}
