/*
 * Lists rides found by order number under the finish-order title, reusing the order-cost screen's
 * structure. onCreate inflates the same activity_order_cost layout, so the ids looked up in
 * initView come from that layout; only the title string differs. Data lives in RideListActivity's
 * mRides and mOrderRv, and initData seeds one generated ride. The search button builds an order_id
 * query for the inherited search, and top or bottom swipes call the inherited refresh or more.
 */
package com.velviria.merchant_2017.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.EditText;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.velviria.merchant_2017.R;
import com.velviria.merchant_2017.model.Ride;
import com.velviria.merchant_2017.model.User;
import com.velviria.merchant_2017.util.StringUtil;

import java.util.ArrayList;

public class OrderFinishActivity extends RideListActivity implements View.OnClickListener, SwipyRefreshLayout.OnRefreshListener{

    private EditText mOrderNoEt;
    private SwipyRefreshLayout mSwipeLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_cost);
        initTop();
        initView();
        initData();
    }

    // Sample ride data
    private void initData() {
        mRides = new ArrayList<>();
        // Runs once and adds a single generated ride. Its numeric fields are random in 0..49 (a
        // draw of 0.2 gives 10), while the user and time values are fixed.
        for(int i=0;i<1;i++){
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

    private void initView(){
        mTitletv.setText(R.string.title_order_finish);
        mBackImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mOrderNoEt = findViewById(R.id.order_no_et);
        findViewById(R.id.search_btn).setOnClickListener(this);
        mSwipeLayout = findViewById(R.id.swipy_refresh_layout);
        mOrderRv = findViewById(R.id.order_rv);
        mOrderRv.setLayoutManager(new LinearLayoutManager(this));
        mSwipeLayout.setOnRefreshListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.search_btn:
                doSearch();
                break;
        }
    }

    private void doSearch() {
        // Trimming first means an entry like "  A1 " is sent as "A1", and an entry of only spaces
        // counts as empty.
        String orderNo = mOrderNoEt.getText().toString().trim();
        if(StringUtil.isEmpty(orderNo)){
            mOrderNoEt.setError("请输入订单编号");
            return;
        }
        // String.format's %s places the order number into the query exactly as typed.
        search(String.format("https://ops.merchant.example/ctrl/rides?order_id=%s", orderNo));
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // The indicator is switched off on every path, so it never stays spinning, whatever
        // direction the library reports.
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
}
