/*
 * Base class for Robolectric screen tests. Before each test it starts StaffServer on an OS-chosen
 * port and puts its URL in the merchant.server system property. It also grants location
 * permissions and sets the GPS last known location to LAT/LNG. After each test it stops the server
 * and clears the property, so nothing carries over to the next test. Subclasses sign in through
 * the real LoginActivity, open screens with start, and rely on await to pump the main looper until
 * what they expect appears.
 */
package com.velviria.merchant_2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velviria.merchant_2017.activity.LoginActivity;
import com.velviria.merchant_2017.util.MyPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import server.StaffServer;

/** Starts the server stand-in on a free port, points the app at it, and plays the device's location. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** The seed's centre, where the device is. */
    protected static final double LNG = 120.15, LAT = 30.28;

    /**
     * A new server for every test, so store changes made by one test do not carry over to the
     * next.
     */
    protected StaffServer server;
    protected Application app;

    @Before
    public void startServer() {
        // Port 0 lets the operating system pick a free port, which port() then reports.
        server = StaffServer.start(0);
        // Must be set before any activity runs, so every screen of the test sees the same URL.
        System.setProperty("merchant.server", "http://127.0.0.1:" + server.port());
        app = RuntimeEnvironment.getApplication();
        // Granting both permissions up front keeps the screens from stopping at a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(LNG);
        here.setLatitude(LAT);
        // The current time makes this a recent fix.
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The provider is enabled before the fix is set, so location lookups find an enabled GPS
        // with a known position.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    @After
    public void stopServer() {
        // Stopping the server first means any request still running fails, rather than reaching a
        // later test's server.
        server.stop();
        System.clearProperty("merchant.server");
    }

    /** Signs in through the app's sign-in screen, and returns what it started (the launcher, brought back). */
    protected Intent signIn(String phone, String password) throws Exception {
        // setupActivity runs the whole create–start–resume sequence, so the screen's views are
        // live before text is typed into them.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_phone_et)).setText(phone);
        ((EditText) login.findViewById(R.id.login_password_et)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        // Sign-in finishes the screen only after the server answers, so waiting on isFinishing
        // covers the network round trip.
        await(() -> login.isFinishing());
        // A non-empty stored token shows the sign-in was accepted, not just that the screen
        // closed.
        assertEquals(true, MyPreference.getInstance(app).getToken().length() > 0);
        // Consumes the started intent, so a later next() call on the login screen will not see it
        // again.
        return next(login);
    }

    /** Signs in as the seed's staff member with a group. */
    protected Intent signIn() throws Exception {
        // The seed's staff member who belongs to a group. Tests that need the no-group case sign
        // in as 13800000002 instead.
        return signIn("13800000001", "123456");
    }

    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setClass overwrites any component already in the intent, so an intent captured from
        // another screen can be reused.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent.setClass(app, cls));
        // setup drives the activity through create, start and resume, so views and first requests
        // are in place when it returns.
        return c.setup().get();
    }

    /** Runs the main looper until the condition holds (network answers come on it). */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // Ten seconds from the first call, not from each round.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs every task now due on the main thread, including answers posted by the network
            // code.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which also ends the loop.
                fail("timed out waiting");
            }
            // The short sleep gives the server and worker threads time to answer between rounds.
            Thread.sleep(10);
        }
    }

    /** Waits until a toast is shown and returns its text. */
    protected static String awaitToast() throws Exception {
        // Callers usually reset ShadowToast first. Otherwise an older toast satisfies the wait at
        // once.
        await(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The next activity the given one started. */
    protected static Intent next(Activity a) {
        // Returns null when nothing is waiting, and removes the intent it returns.
        return shadowOf(a).getNextStartedActivity();
    }

    /** Visible texts of a view tree. */
    protected static List<String> texts(View v) {
        // Depth-first order, parent before children, so texts come out in screen-tree order.
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            // Skips both INVISIBLE and GONE views, along with everything beneath them.
            return;
        }
        // EditText and Button are TextViews too, so entered text and button labels are collected
        // as well.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
