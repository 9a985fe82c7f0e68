package com.velviria.merchant_2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.velviria.merchant_2017.activity.HomeActivity;

import org.junit.Test;

public class HomeTest extends AppTestBase {

    @Test
    public void homeShowsMyTasksAsCards() throws Exception {
        signIn();
        HomeActivity home = start(HomeActivity.class, new Intent());
        ViewPager pager = (ViewPager) home.findViewById(R.id.viewpager);
        await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
        System.out.println(texts(home.getWindow().getDecorView()));
        assertTrue(((TextView) home.findViewById(R.id.task_num_tv)).getText().length() > 0);
    }
}
