/*
 * Drives the app under Robolectric and reports what its launcher screen shows. When a phone number
 * is given, it first signs in through LoginActivity and lets the main looper run so the request
 * can finish. It then finds the launcher activity in the manifest and builds it through its full
 * start-up. It also lets queued and background work settle. Finally it prints any activity the
 * launcher started and the texts it shows, and draws its decor view into a PNG.
 */
package com.velviria.merchant_2017;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.velviria.merchant_2017.activity.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a unit test (its name keeps it out of surefire's default includes): starts the app's launcher
 * under Robolectric against the server named by -Dmerchant.server, prints the visible texts and writes
 * target/screenshots/launcher.png. With -Dmerchant.phone and -Dmerchant.password it signs in first
 * through the sign-in screen.
 *   mvn -q test -Dtest=StartApp -Dmerchant.server=http://127.0.0.1:8080 -Dmerchant.phone=13800000001 -Dmerchant.password=123456
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Runs the main looper for a wall-clock period rather than once: each pass runs whatever is
     * queued, and the 20 ms sleep gives network threads time to post their results. For example
     * run(2000) makes about 100 passes.
     */
    private static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void start() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String phone = System.getProperty("merchant.phone");
        if (phone != null) {
            LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
            ((EditText) login.findViewById(R.id.login_phone_et)).setText(phone);
            ((EditText) login.findViewById(R.id.login_password_et)).setText(System.getProperty("merchant.password", ""));
            login.findViewById(R.id.login_btn).performClick();
            // Gives the sign-in request two seconds to complete before the launcher activity is
            // built, so a stored token can take effect.
            run(2000);
        }
        // Limiting the query to the app's own package keeps launcher activities of other packages
        // out of the result.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
        List<ResolveInfo> found = ctx.getPackageManager().queryIntentActivities(main, 0);
        assertFalse("no MAIN/LAUNCHER activity in the manifest", found.isEmpty());
        // Only the first match is used; a manifest with several launcher activities would have
        // only this one started and shown.
        String name = found.get(0).activityInfo.name;
        System.out.println("launcher activity: " + name);
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        // The explicit class name makes the intent target the resolved activity; setup() runs the
        // activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(cls, new Intent(main).setClassName(ctx, name)).setup().get();
        run(3000);
        // peekNextStartedActivity leaves the intent in place and only reports it. For example, a
        // launcher that sends the user to sign-in shows up here as LoginActivity.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next != null) {
            System.out.println("it opened: " + next.getComponent().getClassName());
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("visible texts:");
        for (String t : AppTestBase.texts(root)) {
            System.out.println("  " + t);
        }
        // Before layout the decor view can report a width or height of zero, and a zero-sized
        // bitmap cannot be created, so 480 by 800 is used instead.
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/launcher.png");
        // The path is relative to the working directory, and mkdirs creates target/screenshots
        // when it is missing.
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // compress returns false when encoding fails. PNG is lossless, so the quality argument
            // of 100 has no effect.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos));
        }
        System.out.println("screenshot " + w + "x" + h + " -> " + out.getAbsolutePath());
    }
}
