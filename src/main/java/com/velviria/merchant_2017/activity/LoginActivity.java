/*
 * Signs a staff member in with phone and password and keeps the session that the other screens
 * send with their requests. onCreate wires the single button to login(), which checks the fields,
 * sends the request and waits for the reply. The reply callback then either stores the token and
 * staff id in MyPreference and hands over to HomeActivity, or reports why sign-in failed. The
 * button stays disabled while a request is in flight, so it cannot start a second sign-in
 * meanwhile.
 */
package com.velviria.merchant_2017.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velviria.merchant_2017.R;
import com.velviria.merchant_2017.http.HttpUrl;
import com.velviria.merchant_2017.http.okhttp.NetRequest;
import com.velviria.merchant_2017.http.okhttp.callback.NetResponse;
import com.velviria.merchant_2017.http.okhttp.callback.NetResponseListener;
import com.velviria.merchant_2017.util.MyPreference;
import com.velviria.merchant_2017.util.ToastUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Sign-in: posts {phone, password} to /staff/login, stores the token and the staff id, brings the
 * launcher back (created again) and closes.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private EditText mPhoneEt;
    private EditText mPasswordEt;
    private Button mLoginBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mPhoneEt = findViewById(R.id.login_phone_et);
        mPasswordEt = findViewById(R.id.login_password_et);
        mLoginBtn = findViewById(R.id.login_btn);
        mLoginBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_btn:
                login();
                break;
        }
    }

    private void login() {
        // The phone is trimmed, but the password is sent exactly as typed, so any leading or
        // trailing spaces in it count.
        String phone = mPhoneEt.getText().toString().trim();
        String password = mPasswordEt.getText().toString();
        // An empty field stops here with a toast and no request. The phone is checked after
        // trimming, so a phone of only spaces counts as empty.
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(password)) {
            ToastUtil.showToast(this, "请输入手机号和密码");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("password", password);
        // The button stays off until one of the two callbacks below runs. Each of them turns it
        // back on, onSuccess before parsing, so a malformed reply also leaves it usable.
        mLoginBtn.setEnabled(false);
        NetRequest.post()
                .url(HttpUrl.LOGIN)
                .jsonObject(params)
                .build()
                .connTimeOut(10000)
                .readTimeOut(10000)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse response) {
                        mLoginBtn.setEnabled(true);
                        String result = response.getResult().toString();
                        try {
                            JSONObject json = new JSONObject(result);
                            // Only status 200 counts as signed in. A missing token or staff.id
                            // makes these getters throw, and the catch below turns that into a
                            // generic failure toast.
                            if (json.getInt("status") == 200) {
                                MyPreference preference = MyPreference.getInstance(LoginActivity.this);
                                preference.setToken(json.getString("token"));
                                preference.setUserId(json.getJSONObject("staff").getInt("id"));
                                startActivity(new Intent(LoginActivity.this, HomeActivity.class)
                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                finish();
                            } else {
                                // Any other status shows the server's message field, or the raw
                                // reply when it has none.
                                ToastUtil.showToast(LoginActivity.this, json.optString("message", result));
                            }
                        } catch (Exception e) {
                            ToastUtil.showToast(LoginActivity.this, "登录失败");
                        }
                    }

                    @Override
                    public void onFailed(NetResponse response) {
                        mLoginBtn.setEnabled(true);
                        ToastUtil.showToast(LoginActivity.this, R.string.error_msg);
                    }
                });
    }
}
