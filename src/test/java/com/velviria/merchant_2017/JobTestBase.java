package com.velviria.merchant_2017;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velviria.merchant_2017.activity.HomeActivity;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Helpers of the sign-in, home, my-tasks, fault and keep-alive tests. */
public abstract class JobTestBase extends AppTestBase {

    protected final List<ActivityController<?>> started = new ArrayList<>();

    /** Starts the launcher as the system does; destroyed after the test (it registers on EventBus). */
    protected ActivityController<HomeActivity> launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class,
                main.setClass(app, HomeActivity.class)).setup();
        started.add(c);
        return c;
    }

    /** The home screen's card pager, once it holds the given number of cards. */
    protected static ViewPager cards(Activity home, int count) throws Exception {
        ViewPager pager = home.findViewById(R.id.viewpager);
        await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == count);
        return pager;
    }

    @After
    public void destroyStarted() {
        for (ActivityController<?> c : started) {
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
    }

    /** The children of a list or pager, laid out, in the order they are placed on screen. */
    protected static List<View> laidOut(ViewGroup g) {
        g.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        g.layout(0, 0, 480, 4000);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++) {
            out.add(g.getChildAt(i));
        }
        Collections.sort(out, new Comparator<View>() {
            @Override
            public int compare(View a, View b) {
                return a.getLeft() != b.getLeft() ? a.getLeft() - b.getLeft() : a.getTop() - b.getTop();
            }
        });
        return out;
    }

    /** The text of one view in each of the given rows or cards. */
    protected static List<String> column(List<View> rows, int id) {
        List<String> out = new ArrayList<>();
        for (View v : rows) {
            out.add(((TextView) v.findViewById(id)).getText().toString());
        }
        return out;
    }
}
