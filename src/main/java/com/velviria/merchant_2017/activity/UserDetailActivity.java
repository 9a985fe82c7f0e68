/*
 * Loads one rider from the users endpoint and fills two labels with the result. initView reads the
 * id and, if one was given, loadUser sends the request behind a loading dialog. A 200 reply is
 * mapped to a User and passed to showUser; any other status goes to LoginUtil.login. Every path of
 * the reply closes the dialog, and so does onDestroy.
 */
package com.velviria.merchant_2017.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.velviria.merchant_2017.R;
import com.velviria.merchant_2017.http.HttpUrl;
import com.velviria.merchant_2017.http.okhttp.NetRequest;
import com.velviria.merchant_2017.http.okhttp.callback.NetResponse;
import com.velviria.merchant_2017.http.okhttp.callback.NetResponseListener;
import com.velviria.merchant_2017.model.User;
import com.velviria.merchant_2017.util.LoginUtil;
import com.velviria.merchant_2017.util.MyPreference;
import com.velviria.merchant_2017.util.NetUtil;
import com.velviria.merchant_2017.util.ToastUtil;
import com.velviria.merchant_2017.view.LoadingDialog;

import org.json.JSONObject;

/**
 * One rider (int extra "user_id"): name and phone.
 */
public class UserDetailActivity extends BaseActivity {

    private TextView mNameTv;
    private TextView mPhoneTv;
    private Dialog progDialog = null;
    /**
     * -1 marks an intent without user_id, and no request is sent then.
     */
    private int userId = -1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_detail);
        initTop();
        initView();
    }

    private void initView() {
        mTitletv.setText("用户信息");
        // The back button is wired before the id check, so the screen can be left even when no
        // request is made.
        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mNameTv = findViewById(R.id.user_name_tv);
        mPhoneTv = findViewById(R.id.user_phone_tv);
        userId = getIntent().getIntExtra("user_id", -1);
        if (userId == -1) {
            ToastUtil.showToast(this, "用户id不存在");
            return;
        }
        loadUser();
    }

    private void loadUser() {
        NetUtil.checkNetwork(this);
        showProgressDialog("正在查询...");
        // The id goes into the query string as user_id.
        NetRequest.get()
                .url(HttpUrl.USERS + "?user_id=" + userId)
                .addHeader("Authorization:Bear", MyPreference.getInstance(this).getToken())
                .build()
                .connTimeOut(10000L)
                .readTimeOut(10000L)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        try {
                            int status = new JSONObject(result).getInt("status");
                            if (status == 200) {
                                JSONObject object = new JSONObject(result).getJSONObject("user");
                                // Only the nested user object is mapped. Fields it lacks stay null
                                // and show as empty after their labels.
                                User user = com.alibaba.fastjson.JSONObject.parseObject(object.toString(), User.class);
                                showUser(user);
                            } else {
                                LoginUtil.login(UserDetailActivity.this, result);
                            }
                        } catch (Exception e) {
                            // A reply that is not valid JSON, or that has no user object, ends
                            // here with the same toast as a network failure.
                            ToastUtil.showToast(UserDetailActivity.this, "查询失败");
                            e.printStackTrace();
                        }
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(UserDetailActivity.this, "查询失败");
                        dismissProgressDialog();
                    }
                });
    }

    private void showUser(User user) {
        // A null result leaves the labels as the layout defines them.
        if (user == null) {
            return;
        }
        // The name comes as "name"; "real_name" is the spelling used inside rides.
        String name = user.getName() != null ? user.getName() : user.getReal_name();
        // Each label keeps its prefix and shows an empty value instead of the text "null" that
        // string concatenation would produce.
        mNameTv.setText("姓名：" + (name == null ? "" : name));
        mPhoneTv.setText("电话：" + (user.getPhone() == null ? "" : user.getPhone()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a dialog still waiting for a reply when the screen goes away.
        dismissProgressDialog();
    }

    private void showProgressDialog(String message) {
        if (progDialog == null) {
            // An existing dialog is reused unchanged, so the message only applies when a new
            // dialog is created.
            progDialog = LoadingDialog.createLoadingDialog(this, message);
        }
        progDialog.show();
    }

    private void dismissProgressDialog() {
        if (progDialog != null) {
            progDialog.dismiss();
            // Clearing the field makes a repeat dismiss do nothing and lets the next show build a
            // new dialog.
            progDialog = null;
        }
    }
}
