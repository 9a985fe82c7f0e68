/*
 * End-to-end tests of the bike screens against the seeded StaffServer. Each test signs in, walks
 * the app from the home screen or a directly started activity, and then checks three things: which
 * screen is opened next, with which extras, and what the server's store holds afterwards. The
 * private helpers at the end drive the real UI by clicks, synthetic touch events and looper
 * idling. They also locate views by type or text where there is no id to use. Later steps often
 * depend on intents consumed by earlier ones, so the order of clicks matters.
 */
package com.velviria.merchant_2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.velviria.merchant_2017.activity.BikeChartActivity;
import com.velviria.merchant_2017.activity.BikeDataActivity;
import com.velviria.merchant_2017.activity.BikeDataMapActivity;
import com.velviria.merchant_2017.activity.BikeDetailActivity;
import com.velviria.merchant_2017.activity.BikeManagementActivity;
import com.velviria.merchant_2017.activity.BikeSearchActivity;
import com.velviria.merchant_2017.activity.HomeActivity;
import com.velviria.merchant_2017.activity.NearByActivity;
import com.velviria.merchant_2017.activity.OrbitActivity;
import com.velviria.merchant_2017.activity.RevenueActivity;
import com.velviria.merchant_2017.activity.TaskDetailActivity;
import com.velviria.merchant_2017.activity.UserDetailActivity;
import com.velviria.merchant_2017.model.Bike;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The bike hub, bike search, bike detail, bike statistics and the bikes of a statistic. */
public class BikeJobsTest extends AppTestBase {

    // ------------------------------------------------------------------ bike hub

    @Test
    public void bikeHubOpensItsScreens() throws Exception {
        // The hub needs a signed-in staff member with a group for its data tile to appear.
        signIn();
        BikeManagementActivity hub = hub();
        View data = hub.findViewById(R.id.layout_bike_data);
        // The data tile shows only after the server answer arrives, so the test waits for it
        // before clicking anything.
        await(() -> data.getVisibility() == View.VISIBLE);
        hub.findViewById(R.id.layout_bike_nearby).performClick();
        // Each opened() call consumes the intent, so the next click is checked on its own.
        opened(hub, NearByActivity.class);
        hub.findViewById(R.id.layout_bike_search).performClick();
        opened(hub, BikeSearchActivity.class);
        hub.findViewById(R.id.layout_bike_revenue).performClick();
        // The hub asks for revenue with bikeid -1, not with the default 0 used by getIntExtra.
        assertEquals(-1, opened(hub, RevenueActivity.class).getIntExtra("bikeid", 0));
        data.performClick();
        opened(hub, BikeChartActivity.class);
    }

    @Test
    public void bikeHubHidesDataWithoutGroup() throws Exception {
        // This staff member has no group, so the hub should keep its data tile hidden.
        signIn("13800000002", "123456");
        BikeManagementActivity hub = hub();
        // A GONE view looks the same before and after the answer, so the test waits a fixed time
        // instead of polling.
        settle();
        assertEquals(View.GONE, hub.findViewById(R.id.layout_bike_data).getVisibility());
    }

    // ------------------------------------------------------------------ bike search

    @Test
    public void bikeSearchFiltersByBatteryAndStatus() throws Exception {
        signIn();
        BikeManagementActivity hub = hub();
        hub.findViewById(R.id.layout_bike_search).performClick();
        // Starts the search screen from the exact intent the hub sent.
        BikeSearchActivity search = start(BikeSearchActivity.class, opened(hub, BikeSearchActivity.class));
        RecyclerView rv = search.findViewById(R.id.bike_rv);
        // All eight bikes of group 1 are on the first page before any filter is applied.
        await(() -> rv.getAdapter().getItemCount() == 8); // my group's bikes
        ViewGroup menu = search.findViewById(R.id.dropDownMenu);
        tab(menu, "电量").performClick();
        // The battery list is the first AdapterView in the menu's view tree, and the status list
        // is the second.
        AdapterView<?> battery = find(menu, AdapterView.class, 0);
        // Item 4 of the battery list leaves 2 of the 8 bikes.
        battery.performItemClick(null, 4, 4); // 67%以上
        await(() -> rv.getAdapter().getItemCount() == 2);
        tab(menu, "状态").performClick();
        AdapterView<?> status = find(menu, AdapterView.class, 1);
        // The status choice takes effect only when ok_btn is pressed, and then narrows the two
        // bikes to one.
        status.performItemClick(null, 3, 3); // 长时间无人用
        menu.findViewById(R.id.ok_btn).performClick();
        await(() -> rv.getAdapter().getItemCount() == 1);
        List<String> shown = texts(search.getWindow().getDecorView());
        // The chosen filters stay visible on the menu tabs next to the one matching row.
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("67%以上", "长时间无人用", "车辆编号：1006", "电量：70%")));
        // A real touch sequence, so the row tap goes through the list's touch handling instead of
        // a performClick.
        tapRow(rv, 0);
        assertEquals(1006, opened(search, TaskDetailActivity.class).getIntExtra("bikeid", 0));
        search.findViewById(R.id.img_map).performClick();
        Intent map = opened(search, BikeDataMapActivity.class);
        // The map screen receives the filtered bikes themselves, plus the query URL with the
        // status filter.
        assertEquals(1006, ((List<Bike>) map.getSerializableExtra("list")).get(0).getId());
        assertTrue(map.getStringExtra("url").contains("status=3"));
    }

    @Test
    public void bikeSearchPullsNextPageAndReloads() throws Exception {
        signIn();
        BikeSearchActivity search = start(BikeSearchActivity.class, new Intent());
        RecyclerView rv = search.findViewById(R.id.bike_rv);
        await(() -> rv.getAdapter().getItemCount() == 8);
        // A pull makes SwipyRefreshLayout call this listener when its circle's animation ends, which needs
        // drawn frames Robolectric does not make; so the test calls the listener as the library does.
        ShadowToast.reset();
        // With 10 bikes a page, page 2 of the 8 bikes is empty, so the list stays as it was and a
        // toast says there is nothing more.
        search.onRefresh(SwipyRefreshLayoutDirection.BOTTOM); // page 2 of 10 a page: empty
        assertEquals("没有更多", awaitToast());
        assertEquals(8, rv.getAdapter().getItemCount());
        // Moving bike 1009 out of group 1 on the server means a top refresh must reload page 1
        // from scratch and show 7 bikes.
        server.store().bikeById(1009).put("group_id", 2);
        search.onRefresh(SwipyRefreshLayoutDirection.TOP);
        await(() -> rv.getAdapter().getItemCount() == 7);
    }

    @Test
    public void bikeSearchDialogAndEmptyMap() throws Exception {
        signIn("13800000002", "123456"); // no group: nothing is listed
        BikeSearchActivity search = start(BikeSearchActivity.class, new Intent());
        settle();
        ShadowToast.reset();
        search.findViewById(R.id.img_map).performClick();
        // With an empty list, the map button only shows a toast and opens no screen.
        assertEquals("没有符合条件的车辆", awaitToast());
        assertNull(next(search));
        search.findViewById(R.id.img_search).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An empty number is rejected before any request is made.
        assertEquals("请输入车辆编号", awaitToast());
        assertNull(next(search));
        search.findViewById(R.id.img_search).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // 12345678901 is larger than Integer.MAX_VALUE (2147483647), so the number cannot be used
        // and the search reports failure.
        find((ViewGroup) dialog.getWindow().getDecorView(), EditText.class, 0).setText("12345678901"); // more than an int holds
        ShadowToast.reset();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The toast was reset before this click, so the toast checked here comes from this
        // attempt.
        assertEquals("查询失败", awaitToast());
        assertNull(next(search));
        search.findViewById(R.id.img_search).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find((ViewGroup) dialog.getWindow().getDecorView(), EditText.class, 0).setText("1004");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A valid number opens the bike's task-detail map directly.
        assertEquals(1004, opened(search, TaskDetailActivity.class).getIntExtra("bikeid", 0));
    }

    // ------------------------------------------------------------------ bike detail

    @Test
    public void bikeDetailShowsRideAndTakesBikeOffline() throws Exception {
        signIn();
        BikeDetailActivity d = detail(1004);
        TextView lock = d.findViewById(R.id.bike_islock_tv);
        // Bike 1004 is seeded unlocked and has a ride in progress, 88007.
        assertEquals("车锁状态：未上锁", lock.getText().toString());
        assertTrue(texts(d.getWindow().getDecorView()).contains("正在进行的行程id：88007"));
        d.findViewById(R.id.bike_ride_id_tv).performClick();
        View overlay = d.findViewById(R.id.layout_dialog);
        // The ride overlay shows once the ride's details arrive from the server.
        await(() -> overlay.getVisibility() == View.VISIBLE);
        String info = ((TextView) d.findViewById(R.id.info_tv)).getText().toString();
        assertTrue(info, info.contains("行程id：88007") && info.contains("状态：骑行中") && info.contains("用户id：3"));
        d.findViewById(R.id.ride_tv).performClick();
        // The ride text opens the track for this ride by ride_id, while orbit_btn below opens it
        // for the bike by bike_id.
        assertEquals(88007, opened(d, OrbitActivity.class).getIntExtra("ride_id", 0));
        d.findViewById(R.id.user_info_btn).performClick();
        UserDetailActivity rider = start(UserDetailActivity.class, opened(d, UserDetailActivity.class));
        // Waits for the rider's name, which appears only after the user screen loads user 3 from
        // the server.
        await(() -> texts(rider.getWindow().getDecorView()).contains("姓名：赵敏"));
        d.findViewById(R.id.dialog_delete).performClick();
        // The close control hides the overlay at once, with no request involved.
        assertEquals(View.GONE, overlay.getVisibility());
        d.findViewById(R.id.orbit_btn).performClick();
        assertEquals(1004, opened(d, OrbitActivity.class).getIntExtra("bike_id", 0));

        ShadowToast.reset();
        d.findViewById(R.id.offline_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking a category and typing a reason produces the comment "category_reason" stored on
        // the bike.
        dialog.findViewById(R.id.tv_bad).performClick();
        ((EditText) dialog.findViewById(R.id.et_reason)).setText("车把松动");
        dialog.findViewById(R.id.btn_yes).performClick();
        assertEquals("操作成功", awaitToast());
        // Taking the bike offline sets its status to 6 on the server.
        assertEquals(6, server.store().bikeById(1004).getIntValue("status"));
        assertEquals("车辆破损_车把松动", server.store().bikeById(1004).getString("comment"));

        // Changing the store directly, then refreshing, shows whether the screen re-reads the bike
        // rather than keeping its old state.
        server.store().bikeById(1004).put("is_lock", true);
        d.findViewById(R.id.tv_menu).performClick(); // 刷新
        await(() -> lock.getText().toString().equals("车锁状态：已锁车"));
    }

    @Test
    public void bikeDetailBatteriesRidesAndReasons() throws Exception {
        signIn();
        // Bike 1001 is seeded with batteries at 85% and 86%, an empty third slot and no ride in
        // progress.
        BikeDetailActivity d = detail(1001); // batteries 85% and 86%, third slot empty; no current ride
        TextView id1 = d.findViewById(R.id.battery1_id_tv), id2 = d.findViewById(R.id.battery2_id_tv);
        // The lower battery's id is drawn in orange, and the other battery's id in a different
        // colour.
        assertEquals(d.getResources().getColor(R.color.color_Orange), id1.getCurrentTextColor()); // the lowest
        assertFalse(id2.getCurrentTextColor() == id1.getCurrentTextColor());
        assertEquals("无", ((TextView) d.findViewById(R.id.battery3_tv)).getText().toString());
        // An empty slot shows a placeholder text and hides its id line.
        assertEquals(View.GONE, d.findViewById(R.id.battery3_id_tv).getVisibility());
        String b1 = ((TextView) d.findViewById(R.id.battery1_tv)).getText().toString();
        assertTrue(b1, b1.contains("相对百分比：85%") && b1.contains("绝对百分比：80%"));

        ShadowToast.reset();
        // Nothing has loaded a rider yet, so the user button only shows a toast and opens no
        // screen.
        d.findViewById(R.id.user_info_btn).performClick(); // no ride loaded yet
        assertEquals("用户id不存在", awaitToast());
        assertNull(next(d));
        d.findViewById(R.id.bike_ride_id_tv).performClick();
        assertEquals("没有正在进行的行程", awaitToast());
        // The last-ride text loads the most recent finished ride, 88001, into the info overlay.
        d.findViewById(R.id.bike_last_ride_tv).performClick();
        TextView info = d.findViewById(R.id.info_tv);
        await(() -> info.getText().toString().contains("行程id：88001"));
        assertTrue(info.getText().toString().contains("状态：已结束"));

        // The number of commands before this step, so the test can find the one command it adds.
        int before = server.store().commands().size();
        d.findViewById(R.id.online_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming with neither a category nor a text is refused with a toast, and no command is
        // sent.
        dialog.findViewById(R.id.btn_yes).performClick(); // neither a category nor a text
        assertEquals("上下线理由不能为空", awaitToast());
        d.findViewById(R.id.online_btn).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A category alone is enough; its label becomes the whole comment.
        dialog.findViewById(R.id.tv_other).performClick();
        dialog.findViewById(R.id.btn_yes).performClick();
        await(() -> server.store().commands().size() == before + 1);
        assertEquals("online", server.store().commands().get(before).getString("action"));
        assertEquals("其他", server.store().commands().get(before).getString("comment"));
    }

    // ------------------------------------------------------------------ bike statistics

    @Test
    public void bikeChartCountsAndOpensTheBikesBehindIt() throws Exception {
        signIn();
        BikeChartActivity chart = chart();
        PieChart pie = chart.findViewById(R.id.piechart);
        BarChart bar = chart.findViewById(R.id.barchart);
        // The pie's centre shows the group's total of 8 bikes.
        assertEquals("共8辆", pie.getCenterText().toString());
        List<String> slices = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            slices.add(((PieEntry) pie.getData().getDataSet().getEntryForIndex(i)).getLabel());
        }
        // The slices follow battery bands in ascending order, and each label gives the count and
        // the band.
        assertEquals("[2辆 0-20%, 1辆 21-30%, 2辆 31-50%, 3辆 51-100%]", slices.toString());
        // bars: x label, count and the statistic each bar opens
        IAxisValueFormatter labels = bar.getXAxis().getValueFormatter();
        List<String> bars = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            BarEntry e = bar.getData().getDataSetByIndex(0).getEntryForIndex(i);
            // Each bar's label is read through the chart's own x formatter, the same path the axis
            // uses.
            bars.add(labels.getFormattedValue(e.getX(), bar.getXAxis()) + " " + (int) e.getY());
        }
        assertEquals("[长时间无人骑 1, 下线 0, 骑行中 1]", bars.toString());
        // The bars are found by touch, not by index, so this checks what the user would actually
        // hit.
        List<String> tapped = tapBars(chart);
        assertEquals(3, tapped.size());
        // Each URL carries the status filter for its bar and ends with '*' followed by the title
        // the list screen will show.
        assertTrue(tapped.get(0), tapped.get(0).contains("status=3") && tapped.get(0).endsWith("*长时间无人骑"));
        assertTrue(tapped.get(1), tapped.get(1).contains("status=6") && tapped.get(1).endsWith("*下线车辆"));
        assertTrue(tapped.get(2), tapped.get(2).contains("status=5") && tapped.get(2).endsWith("*骑行中"));
        // 180 degrees is the 9 o'clock side, where the third of the four slices lies.
        tapSlice(pie, 180); // slice 3 of 4: 31-50%
        String url = opened(chart, BikeDataActivity.class).getStringExtra("url");
        // The slice URL filters by battery range and the staff member's group, with the slice
        // title after the '*'.
        assertTrue(url, url.contains("battery_level[gte]=31&battery_level[lte]=50&group_id=1*电量31-50%"));
    }

    // ------------------------------------------------------------------ bikes of a statistic

    @Test
    public void bikeDataListsTasksAndBikesAcceptsAndRings() throws Exception {
        signIn();
        BikeChartActivity chart = chart();
        // The 31–50% band holds bike 1003, which has open task 503, and bike 1009, which has no
        // task.
        tapSlice((PieChart) chart.findViewById(R.id.piechart), 180); // 31-50%: bike 1003 (task 503), bike 1009
        BikeDataActivity data = start(BikeDataActivity.class, opened(chart, BikeDataActivity.class));
        // The list screen's title is the part of the URL after the '*'.
        assertEquals("电量31-50%", ((TextView) data.findViewById(R.id.top_title_tv)).getText().toString());
        RecyclerView tasks = data.findViewById(R.id.task_rv), bikes = data.findViewById(R.id.bike_rv);
        // Bikes and tasks arrive in separate lists, and the test waits for the bike list to be
        // filled.
        await(() -> bikes.getAdapter() != null && bikes.getAdapter().getItemCount() == 2);
        assertEquals(1, tasks.getAdapter().getItemCount());
        View task = row(tasks, 0);
        assertTrue(texts(task).toString(), texts(task).contains("车辆编号：1003"));
        task.findViewById(R.id.task_status_tv).performClick(); // 接受
        // Accepting moves task 503 to status 2 and assigns it to the signed-in staff member, id 1.
        await(() -> server.store().taskById(503).getIntValue("task_status") == 2);
        assertEquals(1, server.store().taskById(503).getIntValue("staff_id"));
        // The row is read again through row(), because the list rebinds it after the accept.
        await(() -> texts(row(tasks, 0)).contains("待完成"));
        row(tasks, 0).findViewById(R.id.item_progress).performClick(); // ring
        row(bikes, 1).findViewById(R.id.bike_progress).performClick();
        // Ringing the task's bike and a plain bike sends one command each.
        await(() -> server.store().commands().size() == 2);
        List<String> rung = new ArrayList<>(); // the two requests may reach the server in either order
        for (JSONObject c : server.store().commands()) {
            rung.add(c.getIntValue("bike_id") + " " + c.getString("action"));
        }
        // Sorting makes the check independent of which command reached the server first.
        Collections.sort(rung);
        assertEquals(Arrays.asList("1003 beep", "1009 beep"), rung);
        row(bikes, 1).performClick();
        assertEquals(1009, opened(data, TaskDetailActivity.class).getIntExtra("bikeid", 0));
        row(tasks, 0).performClick();
        assertEquals(1003, opened(data, TaskDetailActivity.class).getIntExtra("bikeid", 0));
        data.findViewById(R.id.img_map).performClick();
        Intent map = opened(data, BikeDataMapActivity.class);
        // The map receives both bikes of the statistic along with the same title.
        assertEquals(2, ((List<?>) map.getSerializableExtra("list")).size());
        assertEquals("电量31-50%", map.getStringExtra("title"));
    }

    @Test
    public void bikeDataEmptyStatisticAndTakenTask() throws Exception {
        signIn();
        BikeChartActivity chart = chart();
        ShadowToast.reset();
        // Starts the list with the URL of the middle bar, which matches no bike, so the screen
        // shows the empty-result toast.
        BikeDataActivity data = start(BikeDataActivity.class, new Intent().putExtra("url", tapBars(chart).get(1))); // 下线: none
        assertEquals("没有符合条件的车辆", awaitToast());
        ShadowToast.reset();
        data.findViewById(R.id.img_map).performClick();
        // The map button refuses an empty list with the same toast and opens nothing.
        assertEquals("没有符合条件的车辆", awaitToast());
        assertNull(next(data));

        tapSlice((PieChart) chart.findViewById(R.id.piechart), 180);
        data = start(BikeDataActivity.class, opened(chart, BikeDataActivity.class));
        RecyclerView tasks = data.findViewById(R.id.task_rv);
        await(() -> tasks.getAdapter().getItemCount() == 1);
        // Changing the store after the list has loaded means the accept request meets a task that
        // someone else already holds.
        server.store().taskById(503).put("task_status", 2); // taken by someone else meanwhile
        server.store().taskById(503).put("staff_id", 3);
        ShadowToast.reset();
        row(tasks, 0).findViewById(R.id.task_status_tv).performClick();
        assertEquals("任务已被他人接受", awaitToast());
        // The loading dialog opened for the accept must be dismissed even though the accept fails.
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the accept's loading dialog
    }

    // ------------------------------------------------------------------ helpers

    /** Home tile "bike" → the bike hub. */
    private BikeManagementActivity hub() throws Exception {
        HomeActivity home = start(HomeActivity.class, new Intent());
        // On the home screen, the layout_bike_nearby tile is the one that opens the bike hub.
        home.findViewById(R.id.layout_bike_nearby).performClick();
        return start(BikeManagementActivity.class, opened(home, BikeManagementActivity.class));
    }

    /** Bike hub → data entry → statistics, with both charts filled. */
    private BikeChartActivity chart() throws Exception {
        BikeManagementActivity hub = hub();
        View data = hub.findViewById(R.id.layout_bike_data);
        // The data tile is clickable only once the server has confirmed the group.
        await(() -> data.getVisibility() == View.VISIBLE);
        data.performClick();
        BikeChartActivity chart = start(BikeChartActivity.class, opened(hub, BikeChartActivity.class));
        PieChart pie = chart.findViewById(R.id.piechart);
        // Both charts fill from separate answers, so the wait covers both of them.
        await(() -> pie.getData() != null && ((BarChart) chart.findViewById(R.id.barchart)).getData() != null);
        return chart;
    }

    /** Bike search → number → the bike's map screen → long press on its battery ring → bike detail. */
    private BikeDetailActivity detail(int bikeId) throws Exception {
        BikeSearchActivity search = start(BikeSearchActivity.class, new Intent());
        search.findViewById(R.id.img_search).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find((ViewGroup) dialog.getWindow().getDecorView(), EditText.class, 0).setText(String.valueOf(bikeId));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TaskDetailActivity map = start(TaskDetailActivity.class, opened(search, TaskDetailActivity.class));
        TextView title = map.findViewById(R.id.title_tv);
        // The map screen's title is filled by the bike's answer, so it marks that the bike has
        // loaded.
        await(() -> title.getText().length() > 0);
        // A long press, not a tap, on the battery ring is what opens the bike detail.
        map.findViewById(R.id.item_progress).performLongClick();
        BikeDetailActivity d = start(BikeDetailActivity.class, opened(map, BikeDetailActivity.class));
        TextView id = d.findViewById(R.id.bike_id_tv);
        // The bike number in the header shows that this bike's data has arrived.
        await(() -> id.getText().toString().equals(bikeId + "号车"));
        return d;
    }

    /** The next screen the activity started, checked to be cls. */
    private static Intent opened(Activity from, Class<?> cls) {
        // Runs posted work first, so a startActivity posted to the main thread is recorded before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = next(from);
        // With no started activity, the assertion compares the expected name with null and fails
        // with that name in its message.
        assertEquals(cls.getName(), i == null ? null : i.getComponent().getClassName());
        return i;
    }

    /** Lets pending network answers arrive when nothing visible marks them. */
    private static void settle() throws Exception {
        // 600 ms of looper idling gives a request time to finish when no view change can be polled
        // for.
        long end = System.currentTimeMillis() + 600;
        await(() -> System.currentTimeMillis() > end);
    }

    private static View tab(ViewGroup menu, String text) {
        for (View v : allViews(menu)) {
            // Returns the first TextView whose text equals the given label, in pre-order.
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
                return v;
            }
        }
        throw new AssertionError("no tab " + text);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(ViewGroup root, Class<T> cls, int index) {
        for (View v : allViews(root)) {
            // The post-decrement compares before counting down, so index 0 returns the first match
            // and index 1 the second.
            if (cls.isInstance(v) && index-- == 0) {
                return (T) v;
            }
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    private static List<View> allViews(View v) {
        // Pre-order: the root comes first, then each child's whole subtree in child order.
        List<View> out = new ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(allViews(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    /** Lays the list out and returns its row at position. */
    private static View row(RecyclerView rv, int position) {
        // Robolectric does not lay out views by itself, so measuring and laying out at 480×1600
        // makes the layout manager create the rows.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        // Returns null if the position lies outside the rows that fit in 1600 px.
        return rv.getLayoutManager().findViewByPosition(position);
    }

    private static void tapRow(RecyclerView rv, int position) {
        View r = row(rv, position);
        // The point is 10 px inside the row's top-left corner, in the RecyclerView's own
        // coordinates.
        tap(rv, r.getLeft() + 10, r.getTop() + 10);
    }

    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart, shorter than a long press, so gesture
        // detectors count it as a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps across the bar chart from left to right; the statistics (url extras) the bars opened, in order. */
    private static List<String> tapBars(BikeChartActivity chart) {
        BarChart bar = chart.findViewById(R.id.barchart);
        List<String> tapped = new ArrayList<>();
        // Steps 2 px at a time across the chart's vertical middle, so every bar is hit at least
        // once.
        for (int x = 0; x < bar.getWidth(); x += 2) {
            tap(bar, x, bar.getHeight() / 2f);
            // next() consumes each started intent, so a tap that opens nothing returns null.
            Intent i = next(chart);
            // Repeated taps on the same bar are counted once, which keeps the order of first hits
            // from left to right.
            if (i != null && !tapped.contains(i.getStringExtra("url"))) {
                assertEquals(BikeDataActivity.class.getName(), i.getComponent().getClassName());
                tapped.add(i.getStringExtra("url"));
            }
        }
        return tapped;
    }

    /** Taps the ring of the pie at the angle (degrees clockwise from 3 o'clock, where the app starts its slices). */
    private static void tapSlice(PieChart pie, double degrees) {
        float d = pie.getResources().getDisplayMetrics().density;
        // The radius is 0.32 of the smaller of the height and the width less 40 dp. For example,
        // width 480, height 400 and density 1 give min(440, 400) = 400, so r = 128 px.
        float r = 0.32f * Math.min(pie.getWidth() - 40 * d, pie.getHeight()); // between the hole and the rim
        double a = Math.toRadians(degrees);
        // Screen y grows downwards, so positive degrees move clockwise from 3 o'clock, and 180
        // degrees taps r pixels to the left of the centre.
        tap(pie, (float) (pie.getWidth() / 2f + r * Math.cos(a)), (float) (pie.getHeight() / 2f + r * Math.sin(a)));
    }
}
