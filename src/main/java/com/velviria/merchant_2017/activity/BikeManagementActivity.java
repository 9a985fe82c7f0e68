/*
 * Menu screen for bike operations with four entries: nearby bikes, search, bike data and revenue.
 * Each time the screen resumes, it fetches the signed-in staff profile and shows the bike data
 * entry only when that profile has a nonzero group id. Taps on the entries are handled in one
 * switch, which opens the matching screen.
 */
package com.velviria.merchant_2017.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.velviria.merchant_2017.R;
import com.velviria.merchant_2017.adapter.ItemAdapter;
import com.velviria.merchant_2017.http.okhttp.NetRequest;
import com.velviria.merchant_2017.http.okhttp.callback.NetResponse;
import com.velviria.merchant_2017.http.okhttp.callback.NetResponseListener;
import com.velviria.merchant_2017.manager.UIHelper;
import com.velviria.merchant_2017.model.Staff;
import com.velviria.merchant_2017.util.LoginUtil;
import com.velviria.merchant_2017.util.MyPreference;
import com.velviria.merchant_2017.util.ToastUtil;

import org.json.JSONObject;

public class BikeManagementActivity extends BaseActivity implements View.OnClickListener{

    private RecyclerView mBikeRv;
    /**
     * Kept as a field because getStaff changes its visibility after the profile response arrives.
     */
    private LinearLayout mBikeDataLayout;
    private ItemAdapter mAdapter;

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bike_management);

        initTop();
        initView();
    }

    private void initView(){
        mTitletv.setText(R.string.title_bike);

        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mBikeDataLayout = findViewById(R.id.layout_bike_data);
        findViewById(R.id.layout_bike_nearby).setOnClickListener(this);
        findViewById(R.id.layout_bike_search).setOnClickListener(this);
        findViewById(R.id.layout_bike_data).setOnClickListener(this);
        findViewById(R.id.layout_bike_revenue).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume rather than once in onCreate, so the bike data entry is rechecked
        // each time the user comes back to this screen.
        getStaff();
    }

    //获取员工信息，有分组时显示车辆数据入口
    private void getStaff(){
        // Until this response arrives, the bike data entry keeps whatever visibility the layout or
        // the previous check gave it.
        NetRequest.get()
                .url("https://ops.bikeshare.example/staff")
                .addHeader("Authorization:Bear", MyPreference.getInstance(this).getToken())
                .build()
                .connTimeOut(10000L)
                .readTimeOut(10000L)
                .execute(new NetResponseListener(){
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        try {
                            int status = new JSONObject(result).getInt("status");
                            if (status == 200) {
                                JSONObject staffJson = new JSONObject(result).getJSONObject("staff");
                                Staff staff = com.alibaba.fastjson.JSONObject.parseObject(staffJson.toString(),Staff.class);
                                // The entry is shown for a staff member with a group and hidden
                                // for one without.
                                if(staff.getGroup_id() != 0){
                                    mBikeDataLayout.setVisibility(View.VISIBLE);
                                }else {
                                    mBikeDataLayout.setVisibility(View.GONE);
                                }
                            } else {
                                // Any non-200 status passes the raw response body to
                                // LoginUtil.login, and the entry's visibility is left unchanged.
                                LoginUtil.login(BikeManagementActivity.this,result);
                            }
                        } catch (Exception e) {
                            // A malformed response is only logged, so the entry keeps its current
                            // visibility and no message is shown.
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(BikeManagementActivity.this,R.string.error_msg);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Views whose ids match no case are ignored.
        switch (v.getId()){
            case R.id.layout_bike_nearby:
                UIHelper.showNearBy(this);
                break;
            case R.id.layout_bike_search:
                UIHelper.showBikeSearch(this);
                break;
            case R.id.layout_bike_data:
                // Opens the chart screen directly with no extras; this entry can only be tapped
                // while getStaff has made it visible.
                Intent intent = new Intent(this, BikeChartActivity.class);
                startActivity(intent);
                break;
            case R.id.layout_bike_revenue:
                // The revenue screen is opened with -1 as its second argument.
                UIHelper.showRevenue(this,-1);
                break;
        }
    }
}
