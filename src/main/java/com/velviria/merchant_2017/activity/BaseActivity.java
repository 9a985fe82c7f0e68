package com.velviria.merchant_2017.activity;

import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.velviria.merchant_2017.R;

/**
 * Common base of the screens. Holds the views of the shared top bar (layout_top), which the
 * screens fill in after initTop().
 */
public class BaseActivity extends AppCompatActivity {

    protected TextView mTitletv;
    protected ImageView mBackImg;
    protected TextView mMenutv;
    protected ImageView mMenuImg;

    /**
     * Looks up the top bar in the current content view. Call it right after setContentView. A
     * layout without the bar leaves the fields null.
     */
    protected void initTop() {
        mTitletv = findViewById(R.id.top_title_tv);
        mBackImg = findViewById(R.id.top_back_img);
        mMenutv = findViewById(R.id.tv_menu);
        mMenuImg = findViewById(R.id.top_menu_img);
    }
}
