// Stand-in for iFlytek autoupdate (an update service that always answers "no update"): autoUpdate answers
// onResult(0, info of type NoNeed) on the main thread; parameters change nothing; showUpdateInfo shows a plain dialog.
package com.iflytek.autoupdate;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class IFlytekUpdate {
    private static IFlytekUpdate instance;

    private IFlytekUpdate() {
    }

    public static synchronized IFlytekUpdate getInstance(Context context) {
        if (instance == null) instance = new IFlytekUpdate();
        return instance;
    }

    public void setDebugMode(boolean debug) {
    }

    public void setParameter(String key, String value) {
    }

    public void autoUpdate(Context context, final IFlytekUpdateListener listener) {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(0, new UpdateInfo(UpdateType.NoNeed, null, null));
            }
        });
    }

    public void showUpdateInfo(Context context, UpdateInfo info) {
        if (info == null || info.getUpdateType() == UpdateType.NoNeed) return;
        new AlertDialog.Builder(context)
                .setTitle("New version " + (info.getUpdateVersion() == null ? "" : info.getUpdateVersion()))
                .setMessage(info.getUpdateDetail() == null ? "" : info.getUpdateDetail())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
