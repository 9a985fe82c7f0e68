package com.velviria.merchant_2017.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

/**
 * One-pixel window in the top-left corner, opened by OnepxReceiver while the screen is off so the
 * process counts as foreground. Closed again by the receiver when the screen comes back on.
 */
public class OnepxActivity extends Activity {

    private static WeakReference<OnepxActivity> sInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setGravity(Gravity.START | Gravity.TOP);
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = 0;
        params.y = 0;
        params.width = 1;
        params.height = 1;
        window.setAttributes(params);
        sInstance = new WeakReference<>(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sInstance != null && sInstance.get() == this) {
            sInstance = null;
        }
    }

    /**
     * Finishes the one-pixel window if it is open.
     */
    public static void finishInstance() {
        OnepxActivity activity = sInstance == null ? null : sInstance.get();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
        sInstance = null;
    }
}
