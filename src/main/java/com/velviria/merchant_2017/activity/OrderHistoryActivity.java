package com.velviria.merchant_2017.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.velviria.merchant_2017.R;
import com.velviria.merchant_2017.adapter.RideAdapter;
import com.velviria.merchant_2017.http.HttpUrl;
import com.velviria.merchant_2017.http.okhttp.NetRequest;
import com.velviria.merchant_2017.http.okhttp.callback.NetResponse;
import com.velviria.merchant_2017.http.okhttp.callback.NetResponseListener;
import com.velviria.merchant_2017.model.Ride;
import com.velviria.merchant_2017.model.User;
import com.velviria.merchant_2017.util.LoginUtil;
import com.velviria.merchant_2017.util.MyPreference;
import com.velviria.merchant_2017.util.NetUtil;
import com.velviria.merchant_2017.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class OrderHistoryActivity extends BaseActivity implements SwipyRefreshLayout.OnRefreshListener, View.OnClickListener {

    private SwipyRefreshLayout mSwipeLayout;
    private RecyclerView mOrderRv;
    private RideAdapter mAdapter;
    private int offset = 0;
    private EditText mBikeNoEt;
    private EditText mUserEt;
    private List<Ride> mRides;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_history);
        initTop();
        initView();
        initData();
    }

    private void initView() {
        mBikeNoEt = (EditText) findViewById(R.id.bike_no_et);
        mUserEt = (EditText) findViewById(R.id.user_et);
        findViewById(R.id.search_bikeno_btn).setOnClickListener(this);
        findViewById(R.id.search_user_btn).setOnClickListener(this);
        mTitletv.setText(R.string.title_order_history);
        mBackImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mSwipeLayout = (SwipyRefreshLayout) findViewById(R.id.swipy_refresh_layout);
        mOrderRv = (RecyclerView) findViewById(R.id.order_rv);
        mOrderRv.setLayoutManager(new LinearLayoutManager(this));

        mSwipeLayout.setOnRefreshListener(this);
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        if(SwipyRefreshLayoutDirection.TOP == direction){
            refresh();
            mSwipeLayout.setRefreshing(false);
        }else if(SwipyRefreshLayoutDirection.BOTTOM == direction){
            more();
            mSwipeLayout.setRefreshing(false);
        }else {
            mSwipeLayout.setRefreshing(false);
        }
    }

    private void more() {
    }

    private void refresh() {
    }

    @Override
    public void onClick(View v) {
        String url;
        switch (v.getId()){
            case R.id.search_bikeno_btn:
                mUserEt.setText("");
                String bikeno = mBikeNoEt.getText().toString().trim();
                if(bikeno == null || bikeno.isEmpty()){
                    mBikeNoEt.setError("请输入车辆编号");
                    break;
                }
                try {
                    url = String.format("http://ops.merchant.example/ctrl/rides?bike_id=%d&offset=%d&row_count=%d", Integer.parseInt(bikeno), offset, HttpUrl.COUNT);
                    search(url);
                }catch (Exception e){
                    e.printStackTrace();
                }

                break;
            case R.id.search_user_btn:
                mBikeNoEt.setText("");
                String user = mUserEt.getText().toString().trim();
                if(user == null || user.isEmpty()){
                    mUserEt.setError("请输入用户");
                    break;
                }
                try {
                    url = String.format("http://ops.merchant.example/ctrl/rides?phone=%s&offset=%d&row_count=%d", user, offset, HttpUrl.COUNT);
                    search(url);
                }catch (Exception e){
                    e.printStackTrace();
                }

                break;
        }
    }

    private void search(String url) {
        NetUtil.checkNetwork(this);
        NetRequest.get().url(url)
                .addHeader("Authorization:Bear", MyPreference.getInstance(this).getToken())
                .build()
                .connTimeOut(10000L)
                .readTimeOut(10000L)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if (jsonObject.getInt("status") == 200) {
                                JSONArray jsonArray = jsonObject.getJSONArray("rides");
                                mRides = com.alibaba.fastjson.JSONObject.parseArray(jsonArray.toString(), Ride.class);
                                mAdapter = new RideAdapter(OrderHistoryActivity.this, mRides);
                                mOrderRv.setAdapter(mAdapter);
                            } else {
                                LoginUtil.login(OrderHistoryActivity.this, result);
                            }
                        } catch (Exception e) {
                            ToastUtil.showToast(OrderHistoryActivity.this, e.getMessage());
                        }
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(OrderHistoryActivity.this, "查询失败");
                    }
                });
    }

    // Sample ride data
    private void initData() {
        mRides = new ArrayList<>();
        for(int i=0;i<10;i++){
            Ride ride  = new Ride();
            ride.setBike_id((int) ((float) Math.random()*50));
            ride.setId((int) ((float) Math.random()*50));
            User user = new User();
            user.setReal_name("姓名");
            user.setPhone("156xxxxxxxx");
            ride.setUser(user);
            ride.setFee((int) ((float) Math.random()*50));
            ride.setTime_from("2017-07-08 06:30:05");
            ride.setTime_to("2017-07-08 06:50:05");
            ride.setDistance((int) ((float) Math.random()*50));
            ride.setStatus(1);
            mRides.add(ride);
        }
    }
}
