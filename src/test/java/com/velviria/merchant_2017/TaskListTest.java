/*
 * Robolectric tests of the task list screen against the store of the test server that the base
 * class provides. The first test reaches the list from the home tile and checks the row order. It
 * then accepts a task and checks the status the store records. It also changes the store behind
 * the app's back to get the conflict toast, sends a beep command and opens the bike's detail
 * screen. The other two tests step through every filter in the popup menu, checking the rows shown
 * for a staff member with tasks and the empty-list texts for one without.
 */
package com.velviria.merchant_2017;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.velviria.merchant_2017.activity.HomeActivity;
import com.velviria.merchant_2017.activity.TaskDetailActivity;
import com.velviria.merchant_2017.activity.TaskListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class TaskListTest extends JobTestBase {

    /**
     * The order here must match the expected arrays in the two filter tests: entry i of those
     * arrays belongs to CHOICES[i], so reordering one list without the others breaks both tests.
     */
    private static final int[] CHOICES = {R.id.unaccept_tv, R.id.uncomplete_tv, R.id.complete_tv, R.id.overtime_tv, R.id.all_tv};

    private TaskListActivity myTasks() {
        // Builds the list's intent directly, with Common.flag set to Common.TaskList, instead of
        // going through the home tile as the first test does.
        return start(TaskListActivity.class, new Intent().putExtra(Common.flag, Common.TaskList));
    }

    private void choose(TaskListActivity list, int choice) {
        list.findViewById(R.id.tv_menu).performClick();
        // The popup that the menu tap just opened; the filter is picked by clicking its view
        // inside that popup's content.
        PopupWindow pop = shadowOf(app).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        pop.getContentView().findViewById(choice).performClick();
    }

    @Test
    public void myTasksFromTheHomeTileAcceptRingAndOpenTheBike() throws Exception {
        signIn();
        HomeActivity home = launch().get();
        home.findViewById(R.id.layout_task_my).performClick();
        TaskListActivity list = start(TaskListActivity.class, next(home));
        RecyclerView rv = list.findViewById(R.id.task_rv);
        // The signed-in staff member is expected to have five tasks in the server's store.
        await(() -> rv.getAdapter().getItemCount() == 5);
        assertEquals("我的任务", ((TextView) list.findViewById(R.id.top_title_tv)).getText().toString());
        List<View> rows = laidOut(rv);
        // The date column of a row shows the bike number; the first two rows are bikes 1008 and
        // 1001.
        assertEquals(asList("车辆编号：1008", "车辆编号：1001"), column(rows, R.id.task_date_tv).subList(0, 2));

        // Tapping the status of the first row is expected to set task 507 in the store to status
        // 2. The list then reloads: 507 shows 待完成, and the remaining task still to accept (bike
        // 1001) moves to the top.
        rows.get(0).findViewById(R.id.task_status_tv).performClick();
        await(() -> server.store().taskById(507).getIntValue("task_status") == 2);
        await(() -> column(laidOut(rv), R.id.task_status_tv).equals(asList("接受", "待完成", "待完成", "已完成", "未完成")));

        // The store now says another staff member took task 501, so accepting it from the app must
        // fail with the conflict toast.
        server.store().taskById(501).put("task_status", 2); // taken by someone else meanwhile
        server.store().taskById(501).put("staff_id", 3);
        ShadowToast.reset();
        laidOut(rv).get(0).findViewById(R.id.task_status_tv).performClick();
        assertEquals("任务已被他人接受", awaitToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the accept's loading dialog

        rows = laidOut(rv);
        // The progress control of the first row (task 501, bike 1001) must send exactly one
        // command to the store: a beep for that bike.
        rows.get(0).findViewById(R.id.item_progress).performClick();
        await(() -> server.store().commands().size() == 1);
        JSONObject beep = server.store().commands().get(0);
        assertEquals("beep", beep.getString("action"));
        assertEquals(1001, beep.getIntValue("bike_id"));

        // A row tap opens the detail screen with the bike's id in the bikeid extra.
        rows.get(0).performClick();
        Intent bike = next(list);
        assertEquals(TaskDetailActivity.class.getName(), bike.getComponent().getClassName());
        assertEquals(1001, bike.getIntExtra("bikeid", 0));
    }

    @Test
    public void filterChoicesListTheirStatusSortedByStatus() throws Exception {
        signIn();
        // the overtime task becomes the server's newest, so it comes first from the server
        server.store().taskById(506).put("distributed_time", "2017-07-09 09:00:00");
        TaskListActivity list = myTasks();
        RecyclerView rv = list.findViewById(R.id.task_rv);
        await(() -> rv.getAdapter().getItemCount() == 5);
        // Task 506 still comes last even though the server now sends it first. So the list orders
        // rows by status itself: to accept, then pending, then completed, then overtime.
        assertEquals(asList("接受", "接受", "待完成", "已完成", "未完成"), column(laidOut(rv), R.id.task_status_tv));

        // shown[i] is the status column expected after CHOICES[i]. For example, uncomplete_tv
        // leaves one 待完成 row, and the last choice, all_tv, brings back all five rows.
        List<?>[] shown = {asList("接受", "接受"), asList("待完成"), asList("已完成"), asList("未完成"),
                asList("接受", "接受", "待完成", "已完成", "未完成")};
        for (int i = 0; i < CHOICES.length; i++) {
            choose(list, CHOICES[i]);
            // Copied into a local variable because the lambda below can only capture an
            // effectively final value.
            List<?> expected = shown[i];
            await(() -> column(laidOut(rv), R.id.task_status_tv).equals(expected));
        }
    }

    @Test
    public void filterChoicesWithoutTasksShowTheirEmptyTexts() throws Exception {
        // This second staff member has no tasks, so the empty-list layout should appear instead of
        // rows.
        signIn("13800000002", "123456");
        TaskListActivity list = myTasks();
        TextView none = list.findViewById(R.id.notask_tv);
        await(() -> list.findViewById(R.id.layout_nolist).getVisibility() == View.VISIBLE);
        assertEquals("当前没有任务", none.getText().toString());

        // texts[i] is the empty text expected after CHOICES[i]. The last choice, all_tv, returns
        // to the same text shown on first load.
        String[] texts = {"当前没有待接受任务", "当前没有待完成任务", "当前没有已完成任务", "当前没有未完成任务", "当前没有任务"};
        for (int i = 0; i < CHOICES.length; i++) {
            choose(list, CHOICES[i]);
            String expected = texts[i];
            await(() -> none.getText().toString().equals(expected));
        }
    }
}
