package com.velviria.merchant_2017.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.velviria.merchant_2017.activity.OnepxActivity;

/**
 * Keep-alive while the screen is off: on screen off it opens the one-pixel OnepxActivity, on
 * screen on it closes it again. Registered at run time by the home screen.
 */
public class OnepxReceiver extends BroadcastReceiver {

    private static OnepxReceiver sReceiver;
    private static Context sApp;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            Intent it = new Intent(context, OnepxActivity.class);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(it);
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            OnepxActivity.finishInstance();
        }
    }

    public static void register1pxReceiver(Context context) {
        Context app = context.getApplicationContext();
        // A new application (e.g. a new test) registers its own receiver.
        if (sReceiver != null && sApp == app) {
            return;
        }
        sReceiver = new OnepxReceiver();
        sApp = app;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Screen on/off come from the system, so the receiver need not be exported.
            app.registerReceiver(sReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(sReceiver, filter);
        }
    }

    public static void unregister1pxReceiver(Context context) {
        if (sReceiver == null) {
            return;
        }
        try {
            context.getApplicationContext().unregisterReceiver(sReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        sReceiver = null;
    }
}
