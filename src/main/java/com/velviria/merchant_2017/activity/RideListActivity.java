/*
 * Pages through the result of a ride search for the screens built on this class. A subclass calls
 * search with the base query, then more or refresh. Each of these goes through load, which adds
 * offset and row_count and parses the rides array. A first page replaces the list and the adapter;
 * later pages are appended to them.
 */
package com.velviria.merchant_2017.activity;

import android.support.v7.widget.RecyclerView;

import com.velviria.merchant_2017.adapter.RideAdapter;
import com.velviria.merchant_2017.http.HttpUrl;
import com.velviria.merchant_2017.http.okhttp.NetRequest;
import com.velviria.merchant_2017.http.okhttp.callback.NetResponse;
import com.velviria.merchant_2017.http.okhttp.callback.NetResponseListener;
import com.velviria.merchant_2017.model.Ride;
import com.velviria.merchant_2017.util.LoginUtil;
import com.velviria.merchant_2017.util.MyPreference;
import com.velviria.merchant_2017.util.NetUtil;
import com.velviria.merchant_2017.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * Common base of the order screens: requests the rides of a search (/ctrl/rides) a page of HttpUrl.COUNT
 * at a time and shows them in mOrderRv. more() appends the next page of the last search, refresh() repeats it.
 */
public abstract class RideListActivity extends BaseActivity {

    protected RecyclerView mOrderRv;
    private RideAdapter mAdapter;
    /**
     * The start of the last page that loaded. It changes only on a successful reply, so after a
     * failed more() the next call asks for the same page again.
     */
    private int offset = 0;
    protected List<Ride> mRides;
    private String mUrl;

    /** A new search; url is /ctrl/rides with its filter, without offset and row_count. */
    protected void search(String url) {
        // The url must already carry a query string, because load appends its paging with '&'.
        mUrl = url;
        load(0);
    }

    protected void more() {
        // Before the first search there is no url, so more and refresh do nothing.
        if (mUrl != null) {
            // Pages go 0, COUNT, 2×COUNT and so on, each counted from the last loaded offset.
            load(offset + HttpUrl.COUNT);
        }
    }

    protected void refresh() {
        if (mUrl != null) {
            load(0);
        }
    }

    private void load(final int from) {
        NetUtil.checkNetwork(this);
        NetRequest.get().url(String.format("%s&offset=%d&row_count=%d", mUrl, from, HttpUrl.COUNT))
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
                                List<Ride> rides = com.alibaba.fastjson.JSONObject.parseArray(jsonArray.toString(), Ride.class);
                                offset = from;
                                // A first page builds a new adapter on the new list, which also
                                // brings the list back to its top. Later pages are added to
                                // mRides, the list the adapter already holds.
                                if (from == 0) {
                                    mRides = rides;
                                    mAdapter = new RideAdapter(RideListActivity.this, mRides);
                                    mOrderRv.setAdapter(mAdapter);
                                } else {
                                    mRides.addAll(rides);
                                    mAdapter.notifyDataSetChanged();
                                }
                            } else {
                                // A non-200 status goes to LoginUtil.login, and the shown list is
                                // left as it was.
                                LoginUtil.login(RideListActivity.this, result);
                            }
                        } catch (Exception e) {
                            // A parse error is shown as a toast with the exception text.
                            ToastUtil.showToast(RideListActivity.this, e.getMessage());
                        }
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(RideListActivity.this, "查询失败");
                    }
                });
    }
}
