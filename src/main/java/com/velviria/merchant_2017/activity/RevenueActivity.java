/*
 * Queries revenue statistics for a chosen day or month range and shows them in a RecyclerView
 * backed by RevenueAdapter. A click on any of the nine range buttons stores a path suffix in mDate
 * and calls getRevenue. getRevenue appends that suffix to the revenue endpoint and sends a GET
 * with the stored token in a header. On a status of 200 it parses the statistics array into
 * Statistic objects and hands them to the adapter. A pull from the top repeats the query with the
 * current mDate, and a progress dialog covers each request until either callback dismisses it.
 */
package com.velviria.merchant_2017.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velviria.merchant_2017.R;
import com.velviria.merchant_2017.adapter.RevenueAdapter;
import com.velviria.merchant_2017.http.okhttp.NetRequest;
import com.velviria.merchant_2017.http.okhttp.callback.NetResponse;
import com.velviria.merchant_2017.http.okhttp.callback.NetResponseListener;
import com.velviria.merchant_2017.model.Statistic;
import com.velviria.merchant_2017.util.MyPreference;
import com.velviria.merchant_2017.util.NetUtil;
import com.velviria.merchant_2017.util.StringUtil;
import com.velviria.merchant_2017.util.ToastUtil;
import com.velviria.merchant_2017.view.LoadingDialog;
import com.velviria.merchant_2017.view.RecyclerItemClickListener;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RevenueActivity extends BaseActivity implements SwipyRefreshLayout.OnRefreshListener, View.OnClickListener {

    private SwipyRefreshLayout mSwipeLayout;
    private RecyclerView mRevenueRv;
    private RevenueAdapter mAdapter;
    private int mBikeId = -1;
    private Dialog progDialog = null;
    /**
     * The path and query appended to the revenue endpoint. It starts at one day, so a
     * pull-to-refresh before any button click still has a range.
     */
    private String mDate = "/daily?days=1";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_revenue);
        initTop();
        initView();
    }

    /**
     * Given to the adapter at construction and replaced by the parsed list after each successful
     * query.
     */
    private List<Statistic> mStatistics = new ArrayList<>();

    private void initView() {
        // Read from the launching Intent; it is -1 when the extra is absent.
        mBikeId = getIntent().getIntExtra("bikeid",-1);
        mTitletv.setText("营收情况");
        mBackImg.setVisibility(View.VISIBLE);
        mBackImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mSwipeLayout = findViewById(R.id.swipeLayout);
        mRevenueRv = findViewById(R.id.revenue_rv);
        mRevenueRv.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new RevenueAdapter(mStatistics);
        mRevenueRv.setAdapter(mAdapter);

        mRevenueRv.addOnItemTouchListener(new RecyclerItemClickListener(RevenueActivity.this, mRevenueRv, new RecyclerItemClickListener.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {

            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        initSwipe();
        initListener();
    }

    private void initListener() {
        findViewById(R.id.day_1).setOnClickListener(this);
        findViewById(R.id.day_7).setOnClickListener(this);
        findViewById(R.id.day_15).setOnClickListener(this);
        findViewById(R.id.day_30).setOnClickListener(this);
        findViewById(R.id.month_1).setOnClickListener(this);
        findViewById(R.id.month_2).setOnClickListener(this);
        findViewById(R.id.month_3).setOnClickListener(this);
        findViewById(R.id.month_6).setOnClickListener(this);
        findViewById(R.id.month_12).setOnClickListener(this);
    }

    private void initSwipe() {
        mSwipeLayout.setColorSchemeResources(R.color.colorPrimary);
        mSwipeLayout.setEnabled(true);
        mSwipeLayout.setOnRefreshListener(this);
        // BOTH lets the layout report pulls from either end; onRefresh decides what each one does.
        mSwipeLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // Only a top pull queries; a bottom pull just clears the indicator. The indicator is
        // cleared once getRevenue returns, and from then on the progress dialog shows the request
        // state.
        if(SwipyRefreshLayoutDirection.TOP == direction){
            getRevenue();
            mSwipeLayout.setRefreshing(false);
        }else if(SwipyRefreshLayoutDirection.BOTTOM == direction){
            mSwipeLayout.setRefreshing(false);
        }

    }

    private void getRevenue() {
        if(StringUtil.isEmpty(mDate)){
            ToastUtil.showToast(this,"请检查搜索条件");
            return;
        }
        NetUtil.checkNetwork(this);
        // With the default mDate the endpoint path gains /daily?days=1; after tapping month_6 it
        // ends in /monthly?months=6.
        String url = "https://ops.merchant.example/staff/revenue" + mDate;
        showProgressDialog("正在查询...");
        NetRequest.get()
                .url(url)
                .addHeader("Authorization:Bear",MyPreference.getInstance(RevenueActivity.this).getToken())
                .build()
                .connTimeOut(10*1000)
                .readTimeOut(10*1000)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        // A status of 200 replaces mStatistics with the array parsed by fastjson,
                        // and any other status toasts the raw body. A missing key or malformed
                        // JSON throws into the catch, which toasts the exception message.
                        String result = netResponse.getResult().toString();
                        try{
                            int status = new JSONObject(result).getInt("status");
                            if(status == 200){
                                JSONArray jsonArray = new JSONObject(result).getJSONArray("statistics");
                                mStatistics = com.alibaba.fastjson.JSONObject.parseArray(jsonArray.toString(),Statistic.class);
                                mAdapter.setDataChanged(mStatistics);
                            }else {
                                ToastUtil.showToast(RevenueActivity.this,netResponse.getResult().toString());
                            }

                        }catch (Exception e){
                            ToastUtil.showToast(RevenueActivity.this,e.getMessage());
                            e.printStackTrace();
                        }
                        // Placed after the try/catch, so the dialog is dismissed whichever way
                        // onSuccess ends.
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(RevenueActivity.this,"查询失败");
                        dismissProgressDialog();
                    }
                });
    }

    private void loadMore() {
    }

    private void refresh() {

    }

    private void showProgressDialog(String msg) {
        // A dialog is built only when none exists, so msg only affects a newly created dialog.
        // Because dismissProgressDialog nulls the field, each query after a completed one gets a
        // fresh dialog carrying its own message.
        if (progDialog == null)
            progDialog = LoadingDialog.createLoadingDialog(RevenueActivity.this, msg);
        progDialog.show();
    }

    private void dismissProgressDialog(){
        if(progDialog != null){
            progDialog.dismiss();
            // Clearing the reference makes the next showProgressDialog build a new dialog instead
            // of reusing this one.
            progDialog = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.day_1:
                mDate = "/daily?days=1";
                break;
            case R.id.day_7:
                mDate = "/daily?days=7";
                break;
            case R.id.day_15:
                mDate = "/daily?days=15";
                break;
            case R.id.day_30:
                mDate = "/daily?days=30";
                break;
            case R.id.month_1:
                mDate = "/monthly?months=1";
                break;
            case R.id.month_2:
                mDate = "/monthly?months=2";
                break;
            case R.id.month_3:
                mDate = "/monthly?months=3";
                break;
            case R.id.month_6:
                mDate = "/monthly?months=6";
                break;
            case R.id.month_12:
                mDate = "/monthly?months=12";
                break;
        }
        // Runs after the switch, so a click on any registered range button queries at once with
        // the newly chosen range.
        getRevenue();
    }
}
