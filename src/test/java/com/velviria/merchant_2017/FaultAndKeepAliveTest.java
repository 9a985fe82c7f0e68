/*
 * Checks two flows on the signed-in home screen: the fault entry of a task's detail screen opens
 * the fault report, whose back arrow finishes it, and a screen-off broadcast starts the one-pixel
 * window only while the home activity is alive. Each intent a click or broadcast starts is read
 * with next() or getNextStartedActivity() and then started for real, so every step runs against a
 * live activity.
 */
package com.velviria.merchant_2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velviria.merchant_2017.activity.HomeActivity;
import com.velviria.merchant_2017.activity.OnepxActivity;
import com.velviria.merchant_2017.activity.TaskDetailActivity;
import com.velviria.merchant_2017.activity.TaskIssueActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class FaultAndKeepAliveTest extends JobTestBase {

    @Test
    public void faultOfATaskBikeOpensTheFaultReportAndBackCloses() throws Exception {
        signIn();
        HomeActivity home = launch().get();
        // Card 1 is the second of the three task cards; clicking it starts the detail screen,
        // which is then built from that very intent.
        laidOut(cards(home, 3)).get(1).performClick();
        TaskDetailActivity detail = start(TaskDetailActivity.class, next(home));
        View fault = detail.findViewById(R.id.layout_fault);
        // The click waits until the fault entry is shown, so it never lands on a view that is
        // still hidden.
        await(fault::isShown);
        fault.performClick();

        TaskIssueActivity issue = start(TaskIssueActivity.class, next(detail));
        assertEquals("故障上报", ((TextView) issue.findViewById(R.id.top_title_tv)).getText().toString());
        issue.findViewById(R.id.top_back_img).performClick();
        assertTrue(issue.isFinishing());
    }

    @Test
    public void screenOffOpensTheOnePixelWindowUntilScreenOnWhileHomeLives() throws Exception {
        signIn();
        ActivityController<HomeActivity> home = launch();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Idling the main looper runs the screen-off receiver before the test looks for the
        // activity it started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent onepx = shadowOf(app).getNextStartedActivity();
        assertEquals(OnepxActivity.class.getName(), onepx.getComponent().getClassName());
        OnepxActivity window = start(OnepxActivity.class, onepx);
        assertEquals(1, window.getWindow().getAttributes().width);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(window.isFinishing());

        // After home is destroyed a screen-off must start nothing; getNextStartedActivity consumed
        // the earlier start, so null here means no new one.
        home.pause().stop().destroy();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
