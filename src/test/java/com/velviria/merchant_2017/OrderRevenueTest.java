/*
 * Robolectric tests for the order menu, its history, cost and finish screens, and the revenue
 * screen, run against the fake server's store. menu() signs in and goes from home to the order
 * menu, and open taps a menu row, checks which screen the tap targets and starts that screen. row
 * lays a RecyclerView out tall enough for its rows to bind, and count returns -1 while no adapter
 * is set. That lets tests tell a search that was never sent from one that came back empty. Some
 * tests change the store or the saved token, then check what the screens show or which screen they
 * open.
 */
package com.velviria.merchant_2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.velviria.merchant_2017.activity.BikeManagementActivity;
import com.velviria.merchant_2017.activity.HomeActivity;
import com.velviria.merchant_2017.activity.LoginActivity;
import com.velviria.merchant_2017.activity.OrderCostActivity;
import com.velviria.merchant_2017.activity.OrderFinishActivity;
import com.velviria.merchant_2017.activity.OrderHistoryActivity;
import com.velviria.merchant_2017.activity.OrderManagementActivity;
import com.velviria.merchant_2017.activity.RevenueActivity;
import com.velviria.merchant_2017.util.MyPreference;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import server.Store;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The order menu and the order screens, and revenue. */
public class OrderRevenueTest extends AppTestBase {

    /**
     * Indexed like the menu rows, so ORDER_SCREENS[i] is the screen that menu row i opens. The
     * loops use indices 1 and 2 only.
     */
    private static final Class<?>[] ORDER_SCREENS = {OrderHistoryActivity.class, OrderCostActivity.class,
            OrderFinishActivity.class};

    private static View row(RecyclerView rv, int i) {
        // A 4000 px height lets the lists used here bind every row, including 25 history rows. A
        // position that did not fit would return null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        return rv.getLayoutManager().findViewByPosition(i);
    }

    /** The first text of every row. */
    private static List<String> firsts(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        // row lays the list out again for each index, which is cheap enough for these small lists.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) out.add(texts(row(rv, i)).get(0));
        return out;
    }

    private static int count(RecyclerView rv) {
        // A value of -1 means no search answer has set an adapter yet, and 0 means an answer
        // arrived with no rows.
        return rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount();
    }

    /** The order menu, reached from home's "user" tile. */
    private OrderManagementActivity menu() throws Exception {
        signIn();
        HomeActivity home = start(HomeActivity.class, new Intent());
        home.findViewById(R.id.layout_user).performClick();
        return start(OrderManagementActivity.class, next(home));
    }

    /** Taps menu row i and starts the screen it opens. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(OrderManagementActivity menu, int i, Class<?> cls) {
        row((RecyclerView) menu.findViewById(R.id.order_rv), i).performClick();
        Intent intent = next(menu);
        // Robolectric only records the Intent, so the target class is asserted and the screen is
        // started by hand.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start((Class<T>) cls, intent);
    }

    @Test
    public void orderMenuAndHistory() throws Exception {
        OrderManagementActivity menu = menu();
        assertEquals(Arrays.asList("历史订单查询", "调整订单费用", "远程结束订单"),
                firsts((RecyclerView) menu.findViewById(R.id.order_rv)));

        OrderHistoryActivity history = open(menu, 0, OrderHistoryActivity.class);
        RecyclerView rv = history.findViewById(R.id.order_rv);
        ((EditText) history.findViewById(R.id.bike_no_et)).setText("1001");
        history.findViewById(R.id.search_bikeno_btn).performClick();
        await(() -> count(rv) == 2);
        // Searching bike 1001 returns two rides, and the first row's full text is checked field by
        // field.
        assertEquals(Arrays.asList("订单编号：88001", "已结束", "车辆编号：1001", "用户：陈静  15600000001", "费用：2.0元",
                "距离：1.05km", "2017-07-08 06:30:05 至 2017-07-08 06:50:05"), texts(row(rv, 0)));
        assertEquals(Arrays.asList("订单编号：88001", "订单编号：88003"), firsts(rv));
        ((EditText) history.findViewById(R.id.user_et)).setText("15600000002");
        history.findViewById(R.id.search_user_btn).performClick();
        await(() -> count(rv) == 3);
        assertEquals(Arrays.asList("订单编号：88002", "订单编号：88003", "订单编号：88008"), firsts(rv));
        // A search by user clears the bike number field.
        assertEquals("", ((EditText) history.findViewById(R.id.bike_no_et)).getText().toString());
    }

    @Test
    public void orderNumberSearchFindsItsRideOnBothScreens() throws Exception {
        OrderManagementActivity menu = menu();
        for (int i = 1; i <= 2; i++) {
            // Menu rows 1 and 2 open the cost and finish screens. On both, order number 770003
            // finds the ride shown as "订单编号：88003".
            Activity screen = open(menu, i, ORDER_SCREENS[i]);
            RecyclerView orders = screen.findViewById(R.id.order_rv);
            EditText orderNo = screen.findViewById(R.id.order_no_et);
            orderNo.setText("770003");
            screen.findViewById(R.id.search_btn).performClick();
            await(() -> count(orders) == 1);
            assertEquals(Arrays.asList("订单编号：88003", "已结束", "车辆编号：1001", "用户：刘洋  15600000002"),
                    texts(row(orders, 0)).subList(0, 4));
            orderNo.setText("779999");
            screen.findViewById(R.id.search_btn).performClick();
            // An unknown order number still sets an adapter, so the count becomes 0 rather than
            // staying at -1.
            await(() -> count(orders) == 0);
        }
    }

    @Test
    public void historyPullUpAppendsTheNextPageAndPullDownStartsOver() throws Exception {
        // 23 more rides of bike 1001: 25 in all, two pages of 20
        Field f = Store.class.getDeclaredField("rides");
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<JSONObject> rides = (List<JSONObject>) f.get(server.store());
        for (int i = 0; i < 23; i++) {
            JSONObject r = (JSONObject) server.store().rideById(88001).clone();
            r.put("id", 89001 + i);
            rides.add(r);
        }
        OrderHistoryActivity history = open(menu(), 0, OrderHistoryActivity.class);
        RecyclerView rv = history.findViewById(R.id.order_rv);
        ((EditText) history.findViewById(R.id.bike_no_et)).setText("1001");
        history.findViewById(R.id.search_bikeno_btn).performClick();
        // Bike 1001's 25 rides come back 20 per page, so the first search shows 20.
        await(() -> count(rv) == 20);
        history.onRefresh(SwipyRefreshLayoutDirection.BOTTOM); // what the layout calls when the list is pulled up
        await(() -> count(rv) == 25);
        // A pull down starts over at page one, and the second pull up gives 25 again. That shows
        // the page counter was reset and not left on page two.
        history.onRefresh(SwipyRefreshLayoutDirection.TOP);
        await(() -> count(rv) == 20);
        history.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        await(() -> count(rv) == 25);
    }

    @Test
    public void orderSearchesNeedTheirFieldAndShowWhatTheServerHas() throws Exception {
        OrderManagementActivity menu = menu();
        OrderHistoryActivity history = open(menu, 0, OrderHistoryActivity.class);
        EditText bikeNo = history.findViewById(R.id.bike_no_et);
        EditText user = history.findViewById(R.id.user_et);
        RecyclerView rv = history.findViewById(R.id.order_rv);
        user.setText("15600000001");
        // Searching with an empty bike number sets an error on that field and still clears the
        // user field.
        history.findViewById(R.id.search_bikeno_btn).performClick();
        assertEquals("请输入车辆编号", bikeNo.getError().toString());
        assertEquals("", user.getText().toString());
        history.findViewById(R.id.search_user_btn).performClick();
        assertEquals("请输入用户", user.getError().toString());
        // After the idle, a null adapter shows that neither failed search sent a request.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(rv.getAdapter());

        // a ride in progress; an unknown rider has none
        bikeNo.setText("1004");
        history.findViewById(R.id.search_bikeno_btn).performClick();
        await(() -> count(rv) == 2);
        // Bike 1004's first ride is still in progress, so its status text reads "骑行中".
        assertEquals("骑行中", texts(row(rv, 0)).get(1));
        user.setText("15699999999");
        history.findViewById(R.id.search_user_btn).performClick();
        await(() -> count(rv) == 0);

        // a refused token opens the sign-in screen
        MyPreference.getInstance(app).setToken("expired");
        bikeNo.setText("1001");
        history.findViewById(R.id.search_bikeno_btn).performClick();
        await(() -> shadowOf(history).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), next(history).getComponent().getClassName());

        for (int i = 1; i <= 2; i++) {
            Activity screen = open(menu, i, ORDER_SCREENS[i]);
            screen.findViewById(R.id.search_btn).performClick();
            // The cost and finish screens also refuse an empty order number, setting an error and
            // sending no request.
            assertEquals("请输入订单编号", ((EditText) screen.findViewById(R.id.order_no_et)).getError().toString());
            assertNull(((RecyclerView) screen.findViewById(R.id.order_rv)).getAdapter());
        }
    }

    @Test
    public void revenueByDaysAndMonthsAndPullToReload() throws Exception {
        signIn();
        HomeActivity home = start(HomeActivity.class, new Intent());
        // Revenue is reached through the bike management hub, not straight from home.
        home.findViewById(R.id.layout_bike_nearby).performClick();
        BikeManagementActivity hub = start(BikeManagementActivity.class, next(home));
        hub.findViewById(R.id.layout_bike_revenue).performClick();
        RevenueActivity revenue = start(RevenueActivity.class, next(hub));
        RecyclerView rv = revenue.findViewById(R.id.revenue_rv);

        revenue.findViewById(R.id.day_7).performClick();
        // day_7 asks for seven daily rows, and month_3 asks for three monthly rows.
        await(() -> count(rv) == 7);
        assertEquals(Arrays.asList("2017-07-08", "2次骑行", "2.00元"), texts(row(rv, 0)));
        assertEquals(Arrays.asList("2017-07-05", "1次骑行", "1.50元"), texts(row(rv, 3)));
        revenue.findViewById(R.id.month_3).performClick();
        await(() -> count(rv) == 3);
        assertEquals(Arrays.asList("2017-07", "5次骑行", "8.00元"), texts(row(rv, 0)));
        assertEquals(Arrays.asList("2017-05", "1次骑行", "1.00元"), texts(row(rv, 2)));

        // The ride's fee is raised in the store so that the pull's reload shows up in row 2
        // (3.50元), while the row count stays at 3.
        server.store().rideById(88005).put("real_fee", 3.5);
        revenue.onRefresh(SwipyRefreshLayoutDirection.TOP); // what the layout calls when the list is pulled down
        await(() -> texts(row(rv, 2)).contains("3.50元"));
        assertEquals(3, count(rv));
    }

    @Test
    public void revenuePullLoadsTodayAndARefusedAnswerKeepsTheRows() throws Exception {
        signIn();
        // Started directly with a bikeid of -1, without going through the hub.
        RevenueActivity revenue = start(RevenueActivity.class, new Intent().putExtra("bikeid", -1));
        RecyclerView rv = revenue.findViewById(R.id.revenue_rv);
        revenue.onRefresh(SwipyRefreshLayoutDirection.TOP);
        await(() -> count(rv) == 1);
        assertEquals("2017-07-08", texts(row(rv, 0)).get(0));

        MyPreference.getInstance(app).setToken("expired");
        ShadowToast.reset();
        revenue.findViewById(R.id.month_12).performClick();
        // A refused answer only shows a toast containing 401, and the rows loaded before stay as
        // they were.
        assertTrue(awaitToast().contains("401"));
        assertEquals(Arrays.asList("2017-07-08", "2次骑行", "2.00元"), texts(row(rv, 0)));
    }
}
