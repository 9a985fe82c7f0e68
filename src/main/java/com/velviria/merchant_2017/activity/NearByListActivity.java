/*
 * Lists vehicles near the user from a URL passed in the intent extra "url". Each resume reloads
 * it, splits the returned bikes into their tasks and into bikes without tasks, and shows them in a
 * tabbed pager. Each of the seven titles gets its own SimpleCardFragment built from the same task
 * and bike lists. A location client runs alongside and stores the latest fix in mLatLng. The
 * fragment list is shared between the load and MyPagerAdapter, which reads it live, so it is
 * cleared and the adapter notified before each reload.
 */
package com.velviria.merchant_2017.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.flyco.tablayout.SlidingTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.velviria.merchant_2017.R;
import com.velviria.merchant_2017.fragment.SimpleCardFragment;
import com.velviria.merchant_2017.http.okhttp.NetRequest;
import com.velviria.merchant_2017.http.okhttp.callback.NetResponse;
import com.velviria.merchant_2017.http.okhttp.callback.NetResponseListener;
import com.velviria.merchant_2017.model.Bike;
import com.velviria.merchant_2017.model.Task;
import com.velviria.merchant_2017.util.LoginUtil;
import com.velviria.merchant_2017.util.MyPreference;
import com.velviria.merchant_2017.util.NetUtil;
import com.velviria.merchant_2017.util.ToastUtil;
import com.velviria.merchant_2017.util.ViewFindUtils;
import com.velviria.merchant_2017.view.LoadingDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NearByListActivity extends BaseActivity implements AMapLocationListener, OnTabSelectListener {
    /**
     * Tasks of all returned bikes in one list, each carrying its bike's distance; replaced with a
     * new list on each load.
     */
    private List<Task> mTaskList=new ArrayList<Task>();
    /**
     * Bikes that came back with no tasks.
     */
    private List<Bike> mBikeList=new ArrayList<>();
    public AMapLocationClient mlocationClient;
    /**
     * Latest successful fix; written only by onLocationChanged.
     */
    private LatLng mLatLng;
    public AMapLocationClientOption mLocationOption = null;
    private ArrayList<Fragment> mFragments=new ArrayList<Fragment>();
    /**
     * Seven tab titles. One fragment is made per title and getPageTitle indexes this array, so its
     * length must match the fragment count.
     */
    private final String[] mTitles = {
            "热门", "iOS", "Android",
            "前端", "后端", "设计",
            "工具资源"
    };
    private MyPagerAdapter mAdapter;
    private Dialog progDialog=null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby_list);
        initTop();
        initView();
        initMap();
    }


    @Override
    protected void onResume() {
        super.onResume();
        mTitletv.setText(R.string.title_bike_list);
        mMenutv.setVisibility(View.VISIBLE);
        mMenutv.setText("刷新");
        mMenutv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Runs on every resume, so returning to this screen refetches the list.
        getNearBy();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
    }

    private void initView(){
    }
    /**
     * Requests high-accuracy fixes every 2000 ms until onDestroy stops and destroys the client.
     */
    private void initMap(){
        //初始化定位
        mlocationClient = new AMapLocationClient(this);
        //初始化定位参数
        mLocationOption = new AMapLocationClientOption();
        //设置定位监听
        mlocationClient.setLocationListener(this);
        //设置定位模式为高精度模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置定位间隔,单位毫秒
        mLocationOption.setInterval(2000);
        //设置定位参数
        mlocationClient.setLocationOption(mLocationOption);
        //启动定位
        mlocationClient.startLocation();
    }
    /**
     * If the "url" extra is absent, the null reaches equals in getBikeNearBy and the resulting
     * exception is caught here, showing a load-failure toast.
     */
    private void getNearBy(){
        try {
            String url = getIntent().getStringExtra("url");
            getBikeNearBy(url);
        }catch (Exception e){
            ToastUtil.showToast(this,"加载失败");
            e.printStackTrace();
        }
    }
    private void getBikeNearBy(String url){
        // An empty URL skips the load without showing a dialog.
        if(!url.equals("")){
            mTaskList=new ArrayList<Task>();
            mBikeList=new ArrayList<>();
            // Clearing the fragments and notifying the adapter first makes the pager drop the old
            // pages while the new request runs.
            mFragments.clear();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            NetUtil.checkNetwork(this);
            showProgressDialog("正在查询附近车辆...");
            NetRequest.get()
                    .url(url)
                    .addHeader("Authorization:Bear",MyPreference.getInstance(this).getToken())
                    .build()
                    .connTimeOut(10000)//连接超时时间
                    .readTimeOut(10000)//读取超时时间
                    .execute(new NetResponseListener() {

                        @Override
                        public void onFailed(NetResponse netResponse) {
                            ToastUtil.showToast(NearByListActivity.this,R.string.error_msg);
                            dismissProgressDialog();
                        }

                        @Override
                        public void onSuccess(NetResponse netResponse) {
                            final String result=netResponse.getResult().toString();
                            try {
                                int status=new JSONObject(result).getInt("status");
                                if (status==200){
                                    JSONArray jsonArray=new JSONObject(result).getJSONArray("bikes");
                                    List<Bike> bikeList = com.alibaba.fastjson.JSONObject.parseArray(jsonArray.toString(), Bike.class);

                                    // With no bikes, the dialog is closed and the pager keeps the
                                    // zero pages left by the reset above.
                                    if(bikeList==null||bikeList.size()==0){
                                        dismissProgressDialog();
                                        return;
                                    }
                                    // Example: a bike at distance 300 with two tasks adds both
                                    // tasks to mTaskList with distance 300, while a bike with a
                                    // null or empty task list goes to mBikeList instead.
                                    for(Bike bike:bikeList){
                                        List<Task> tasks=bike.getTasks();
                                        if(tasks!=null && tasks.size()>0){
                                            for(Task task:tasks){
                                                task.setDistance(bike.getDistance());
                                                mTaskList.add(task);
                                            }
                                        }else{
                                            mBikeList.add(bike);
                                        }
                                    }
                                    if(mTaskList==null||mBikeList==null){
                                        ToastUtil.showToast(NearByListActivity.this,"数据请求失败");
                                        dismissProgressDialog();
                                        return;
                                    }
                                    // Sorted with Task.ComparatorTask before the fragments are
                                    // built, so every tab receives the same ordered list.
                                    Task.ComparatorTask comparatorTask=new Task.ComparatorTask();
                                    Collections.sort(mTaskList, comparatorTask);
                                    for (String title : mTitles) {
                                        mFragments.add(SimpleCardFragment.getInstance(title, mTaskList, mBikeList));
                                    }
                                    View decorView = getWindow().getDecorView();
                                    ViewPager vp = ViewFindUtils.find(decorView, R.id.vp);
                                    // A new adapter and tab binding are created on each load; the
                                    // tab layout reads its labels through getPageTitle.
                                    mAdapter = new MyPagerAdapter(getSupportFragmentManager());
                                    vp.setAdapter( mAdapter);
                                    SlidingTabLayout tabLayout = ViewFindUtils.find(decorView, R.id.tablayout);
                                    tabLayout.setViewPager(vp);
                                    tabLayout.setOnTabSelectListener(NearByListActivity.this);

                                }else{
                                    // A non-200 status passes the raw response to LoginUtil.login.
                                    LoginUtil.login(NearByListActivity.this,result);
                                }
                            } catch (Exception e) {
                                ToastUtil.showToast(NearByListActivity.this,e.getMessage());
                                e.printStackTrace();
                            }
                            // Runs after both a successful build and a caught parse error.
                            dismissProgressDialog();

                        }
                    });
        }
    }

    /**
     * Pager adapter over mFragments and mTitles. As a state adapter it may destroy fragments that
     * are off screen and keep only their saved state.
     */
    private class MyPagerAdapter extends FragmentStatePagerAdapter{
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            return  mFragments.get(position);
        }
    }

    /**
     * Reuses an existing dialog, so a second call while one is showing keeps the first message.
     */
    private void showProgressDialog(String message) {
        if (progDialog == null) {
            progDialog= LoadingDialog.createLoadingDialog(this, message);
        }
        progDialog.show();
    }
    private void dismissProgressDialog() {
        if (progDialog != null) {
            progDialog.dismiss();
            progDialog = null;
        }
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Only fixes with error code 0 update mLatLng; a failed fix leaves the previous value.
        if (aMapLocation != null) {
            if (aMapLocation.getErrorCode() == 0) {
                //定位信息的获取 定位位置
                mLatLng=new LatLng(aMapLocation.getLatitude(),aMapLocation.getLongitude());
            }
        }
    }

    @Override
    public void onTabSelect(int position) {

    }

    @Override
    public void onTabReselect(int position) {

    }
}
