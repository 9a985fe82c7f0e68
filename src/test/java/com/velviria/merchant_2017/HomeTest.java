/*
 * Tests the home screen against the test server behind JobTestBase: which activity the manifest
 * launches, task cards, the task counter, accepting a task, the four tiles, the empty state,
 * push-token binding and the update dialog. Tests often change records in server.store() directly
 * to stage a case, such as a task taken by someone else or newly assigned, then poll with await
 * until the store or the views reach the expected state. Intents started by clicks are taken with
 * next() and checked by component class name and extras.
 */
package com.velviria.merchant_2017;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;
import com.velviria.merchant_2017.activity.BikeManagementActivity;
import com.velviria.merchant_2017.activity.HomeActivity;
import com.velviria.merchant_2017.activity.IBeaconBindActivity;
import com.velviria.merchant_2017.activity.LoginActivity;
import com.velviria.merchant_2017.activity.OrderManagementActivity;
import com.velviria.merchant_2017.activity.TaskDetailActivity;
import com.velviria.merchant_2017.activity.TaskListActivity;
import com.velviria.merchant_2017.util.MyPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class HomeTest extends JobTestBase {

    @Test
    public void launcherFromTheManifestOpensSignInWithoutToken() throws Exception {
        // The launcher intent is limited to this package, so the query returns this app's launcher
        // entries; the test takes the first.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        String name = found.get(0).activityInfo.name;
        // The activity class comes from the manifest by name, so the test follows whatever
        // activity is declared as launcher; setup() takes it through create, start and resume.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                Class.forName(name).asSubclass(Activity.class), main.setClassName(app, name)).setup();
        started.add(c);
        await(() -> shadowOf(c.get()).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), next(c.get()).getComponent().getClassName());
        // The launcher's own window still holds the four tile labels, so the launcher is the home
        // layout even while it sends the user to sign in.
        assertTrue(texts(c.get().getWindow().getDecorView()).containsAll(asList("我的任务", "车辆", "站点", "用户")));
    }

    @Test
    public void homeShowsMyTasksAsCardsAcceptsOnACardAndOpensTheTiles() throws Exception {
        signIn();
        HomeActivity home = launch().get();
        ViewPager pager = cards(home, 3);
        List<View> cards = laidOut(pager);
        // The cards keep the server's order, so card 1 is bike 1001, which the detail intent below
        // must carry as bikeid.
        assertEquals(asList("车辆编号：1008", "车辆编号：1001", "车辆编号：1002"), column(cards, R.id.card_bike_tv));
        assertEquals("3", ((TextView) home.findViewById(R.id.task_num_tv)).getText().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // the update check answered "no update"

        cards.get(1).performClick();
        Intent detail = next(home);
        assertEquals(TaskDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1001, detail.getIntExtra("bikeid", 0));

        cards.get(1).findViewById(R.id.card_accept_tv).performClick();
        // Task 501 is the one on card 1; accepting it sets task_status to 2 on the server before
        // the card's text changes.
        await(() -> server.store().taskById(501).getIntValue("task_status") == 2);
        // laidOut is called again instead of reusing the old list, so the check reads the views
        // present after the reload.
        await(() -> texts(laidOut(pager).get(1)).contains("待完成"));

        int[] tiles = {R.id.layout_task_my, R.id.layout_bike_nearby, R.id.layout_station, R.id.layout_user};
        Class<?>[] opens = {TaskListActivity.class, BikeManagementActivity.class, IBeaconBindActivity.class,
                OrderManagementActivity.class};
        // tiles and opens are parallel arrays: tile i must start activity opens[i].
        for (int i = 0; i < tiles.length; i++) {
            home.findViewById(tiles[i]).performClick();
            Intent intent = next(home);
            assertEquals(opens[i].getName(), intent.getComponent().getClassName());
            // Only the first tile, the task list, is checked for the Common.flag extra.
            if (i == 0) {
                assertEquals(Common.TaskList, intent.getStringExtra(Common.flag));
            }
        }
    }

    @Test
    public void homeWithoutTasksSaysSo() throws Exception {
        // A second account whose staff member has no tasks.
        signIn("13800000002", "123456");
        HomeActivity home = launch().get();
        TextView none = home.findViewById(R.id.notask_tv);
        await(() -> none.getVisibility() == View.VISIBLE);
        assertEquals("当前没有任务", none.getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.viewpager).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.task_num_tv).getVisibility());
    }

    @Test
    public void signInFromAFreshStartBindsThisDevicesTokenAndAPushReloadsTheTasks() throws Exception {
        shadowOf(Looper.getMainLooper()).idle(); // the push service hands this device's token
        ActivityController<HomeActivity> fresh = launch(); // not signed in: its tasks and its binding get 401
        // Both 401 answers start a sign-in screen; each is taken with next() so the second
        // redirect is checked on its own.
        for (int i = 0; i < 2; i++) {
            await(() -> shadowOf(fresh.get()).peekNextStartedActivity() != null);
            assertEquals(LoginActivity.class.getName(), next(fresh.get()).getComponent().getClassName());
        }
        // No token was bound while the app had no sign-in.
        assertTrue(server.store().deviceTokens().isEmpty());
        // signIn() returns the intent sign-in starts to go back home; the clear-top flag is why
        // the old home is destroyed and a new one built from that intent.
        Intent back = signIn();
        assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        fresh.pause().stop().destroy(); // cleared from the top, created again
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class, back).setup();
        started.add(c);
        // The binding is posted by the newly created home, so the test polls until exactly one
        // token reaches the server.
        await(() -> server.store().deviceTokens().size() == 1);
        JSONObject bound = server.store().deviceTokens().get(0);
        String token = MyPreference.getInstance(app).getDeviceToken();
        assertTrue(token.length() > 0);
        assertEquals(token, bound.getString("token"));
        assertEquals(1, bound.getIntValue("staff_id"));
        ViewPager pager = cards(c.get(), 3);

        // Task 503 is assigned to staff 1 on the server without the app knowing; the push message
        // then makes home reload, taking the cards from 3 to 4.
        JSONObject task = server.store().taskById(503);
        task.put("staff_id", 1);
        task.put("task_status", 1);
        PushAgent.deliver(new UMessage());
        await(() -> pager.getAdapter().getCount() == 4);
        assertEquals("4", ((TextView) c.get().findViewById(R.id.task_num_tv)).getText().toString());
    }

    @Test
    public void acceptOfATaskTakenMeanwhileShowsTheServersMessage() throws Exception {
        signIn();
        HomeActivity home = launch().get();
        View card = laidOut(cards(home, 3)).get(1);
        // The server marks task 501 as taken by staff 3 after its card is shown, so the card the
        // test clicks still offers to accept it.
        server.store().taskById(501).put("task_status", 2);
        server.store().taskById(501).put("staff_id", 3);
        // Toasts are reset so awaitToast reads only the one this click produces.
        ShadowToast.reset();
        card.findViewById(R.id.card_accept_tv).performClick();
        assertEquals("任务已被他人接受", awaitToast());
    }

    @Test
    public void firstBackPressOnlyWarns() throws Exception {
        // No sign-in is needed here: only the back-key warning is checked, and a single
        // ACTION_DOWN must leave the activity running.
        HomeActivity home = launch().get();
        ShadowToast.reset();
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
    }

    @Test
    public void launcherShowsTheUpdateDialogWhenANewerVersionIsOut() throws Exception {
        System.setProperty("merchant.update.version", "1.1"); // the app is 1.0
        try {
            launch();
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals("New version 1.1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        } finally {
            // System properties are process-wide, so clearing it in finally keeps later tests in
            // the same JVM from seeing a newer version.
            System.clearProperty("merchant.update.version");
        }
    }
}
