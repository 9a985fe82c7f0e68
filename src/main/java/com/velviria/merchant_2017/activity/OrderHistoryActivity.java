/*
 * Lets the user search rides either by bike number or by user phone, passing a query URL to
 * RideListActivity's search. Swipe-to-refresh and load-more are handled by the inherited refresh
 * and more. onCreate inflates the history layout before initView looks up the two input fields,
 * the two search buttons, the list and the swipe layout. initData then fills mRides with ten
 * generated rides. Only one criterion is visible at a time, because each search button clears the
 * other field before validating its own.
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

import java.util.ArrayList;

public class OrderHistoryActivity extends RideListActivity implements SwipyRefreshLayout.OnRefreshListener, View.OnClickListener {

    private SwipyRefreshLayout mSwipeLayout;
    private EditText mBikeNoEt;
    private EditText mUserEt;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_history);
        initTop();
        initView();
        initData();
    }

    private void initView() {
        mBikeNoEt = findViewById(R.id.bike_no_et);
        mUserEt = findViewById(R.id.user_et);
        findViewById(R.id.search_bikeno_btn).setOnClickListener(this);
        findViewById(R.id.search_user_btn).setOnClickListener(this);
        mTitletv.setText(R.string.title_order_history);
        mBackImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mSwipeLayout = findViewById(R.id.swipy_refresh_layout);
        mOrderRv = findViewById(R.id.order_rv);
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

    @Override
    public void onClick(View v) {
        // Shared by both search branches and assigned only once the input has passed validation.
        String url;
        switch (v.getId()){
            case R.id.search_bikeno_btn:
                mUserEt.setText("");
                String bikeno = mBikeNoEt.getText().toString().trim();
                // Empty input leaves the switch through break with an error hint on the field,
                // skipping the request.
                if(bikeno == null || bikeno.isEmpty()){
                    mBikeNoEt.setError("请输入车辆编号");
                    break;
                }
                try {
                    // parseInt both validates and normalises the bike number. "0042" becomes 42
                    // and the URL ends in bike_id=42, while "12a" or a value beyond int range
                    // throws and lands in the catch below.
                    url = String.format("https://ops.merchant.example/ctrl/rides?bike_id=%d", Integer.parseInt(bikeno));
                    search(url);
                }catch (Exception e){
                    // Unparseable input gets the same hint as empty input, so the user sees one
                    // message for both cases.
                    mBikeNoEt.setError("请输入车辆编号");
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
                    // The phone text is inserted without parsing, so any non-empty entry reaches
                    // search; the catch here only logs.
                    url = String.format("https://ops.merchant.example/ctrl/rides?phone=%s", user);
                    search(url);
                }catch (Exception e){
                    e.printStackTrace();
                }

                break;
        }
    }

    // Sample ride data
    private void initData() {
        mRides = new ArrayList<>();
        // Builds ten rides, each with random 0..49 ids, fee and distance from the truncating int
        // cast, plus fixed user and time fields.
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
