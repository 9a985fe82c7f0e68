// Stand-in for iFlytek autoupdate (an update service): the newest version is the system property
// merchant.update.version (unset: none). autoUpdate compares it with the installed versionName and answers
// onResult(0, an update of that version) when it is newer, else onResult(0, info of type NoNeed), on the main
// thread; parameters change nothing; showUpdateInfo shows a plain dialog.
package com.iflytek.autoupdate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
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
        final String newest = System.getProperty("merchant.update.version");
        String installed;
        try {
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            installed = null;
        }
        final boolean newer = newest != null && compare(newest, installed) > 0;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(0, newer ? new UpdateInfo(UpdateType.Update, newest, null)
                        : new UpdateInfo(UpdateType.NoNeed, null, null));
            }
        });
    }

    /** Compares dotted versions part by part as numbers ("1.10" > "1.9"); a missing part counts as 0. */
    private static int compare(String a, String b) {
        String[] x = a.trim().split("\\."), y = (b == null ? "" : b.trim()).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(part(x, i), part(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        if (i >= parts.length) return 0;
        String digits = parts[i].replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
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
