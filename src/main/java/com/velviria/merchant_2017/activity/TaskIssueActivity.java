/*
 * Displays the task-issue layout with a title bar whose back button closes the screen; it loads no
 * data.
 */
package com.velviria.merchant_2017.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.velviria.merchant_2017.R;

public class TaskIssueActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated before initView touches the title bar fields.
        setContentView(R.layout.activity_task_issue);
        initTop();
        initView();
    }

    private void initView() {
        mTitletv.setText(R.string.title_task_issue);
        mBackImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
