/*
 * Robolectric tests of the sign-in flow, run against the test server and store set up by
 * JobTestBase. The first test stores an old token and launches HomeActivity, which is expected to
 * clear the token and open LoginActivity. A wrong password must keep the sign-in screen open with
 * an error toast. The right password must finish it and store user id 1, after which the resumed
 * home screen should show three cards. The second test checks the toast for an empty field, and
 * the error toast plus a re-enabled button when the server cannot be reached.
 */
package com.velviria.merchant_2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.velviria.merchant_2017.activity.HomeActivity;
import com.velviria.merchant_2017.activity.LoginActivity;
import com.velviria.merchant_2017.util.MyPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends JobTestBase {

    /**
     * Types the two fields and taps the sign-in button, the same steps a user takes, so both tests
     * go through the activity's own validation and request code.
     */
    private static void enter(LoginActivity login, String phone, String password) {
        // Clears earlier toasts so the toast checked after this click can only come from this
        // attempt.
        ShadowToast.reset();
        ((EditText) login.findViewById(R.id.login_phone_et)).setText(phone);
        ((EditText) login.findViewById(R.id.login_password_et)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
    }

    @Test
    public void refusedTokenOpensSignInWhichStoresTokenAndStaffAndReturns() throws Exception {
        MyPreference pref = MyPreference.getInstance(app);
        pref.setToken("token-of-yesterday");
        ActivityController<HomeActivity> home = launch();
        await(() -> shadowOf(home.get()).peekNextStartedActivity() != null);
        // The token is expected to be cleared before the redirect, so a later launch would not try
        // the same token again.
        Intent intent = next(home.get());
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("", pref.getToken());

        LoginActivity login = start(LoginActivity.class, intent);
        // This phone number with the wrong password must be refused; the screen stays open so the
        // second attempt below can reuse it.
        enter(login, "13800000001", "654321");
        assertEquals("手机号或密码错误", awaitToast());
        assertFalse(login.isFinishing());
        enter(login, "13800000001", "123456");
        await(login::isFinishing);
        assertEquals(1, pref.getUserId());

        // Pausing and resuming the same home activity makes it load again with the newly stored
        // token, without launching a second HomeActivity.
        home.pause().resume();
        cards(home.get(), 3);
    }

    @Test
    public void signInWantsBothFieldsAndReportsAnUnreachableServer() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        enter(login, "13800000001", "");
        assertEquals("请输入手机号和密码", ShadowToast.getTextOfLatestToast());

        // Points the app at port 1 on the loopback address, where the request is expected to fail
        // to connect, so the app's generic error string should be shown.
        System.setProperty("merchant.server", "http://127.0.0.1:1");
        enter(login, "13800000001", "123456");
        assertEquals(app.getString(R.string.error_msg), awaitToast());
        // After a failed request the button must be enabled again, otherwise the user could not
        // retry.
        assertTrue(login.findViewById(R.id.login_btn).isEnabled());
        assertFalse(login.isFinishing());
    }
}
