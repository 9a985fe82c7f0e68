/*
 * Lists bikes around the device's current position, fetched from a query URL and titled by a
 * string passed in the launching intent. Each bike that has tasks is split into task rows, which
 * get a sorted task list, while all bikes go to a second list. The first successful location fix
 * starts the first query. Accepting a task posts to the server and, on success, runs the same
 * query again. Ringing a bike posts a remote "beep" command. All three requests share one loading
 * dialog, which the callbacks close.
 */
package com.velviria.merchant_2017.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.velviria.merchant_2017.R;
import com.velviria.merchant_2017.adapter.BikeAdapter;
import com.velviria.merchant_2017.adapter.TaskAdapter;
import com.velviria.merchant_2017.http.okhttp.NetRequest;
import com.velviria.merchant_2017.http.okhttp.callback.NetResponse;
import com.velviria.merchant_2017.http.okhttp.callback.NetResponseListener;
import com.velviria.merchant_2017.listener.AcceptClickListener;
import com.velviria.merchant_2017.listener.OnItemClickListener;
import com.velviria.merchant_2017.listener.RingClickListener;
import com.velviria.merchant_2017.manager.UIHelper;
import com.velviria.merchant_2017.model.Bike;
import com.velviria.merchant_2017.model.Task;
import com.velviria.merchant_2017.util.AMapUtil;
import com.velviria.merchant_2017.util.LoginUtil;
import com.velviria.merchant_2017.util.MyPreference;
import com.velviria.merchant_2017.util.NetUtil;
import com.velviria.merchant_2017.util.ToastUtil;
import com.velviria.merchant_2017.view.LoadingDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BikeDataActivity extends BaseActivity implements AMapLocationListener {

    private TaskAdapter mTaskAdapter;
    private BikeAdapter mAdapter;
    private RecyclerView mTaskRv,mBikeRv;
    private LatLng mLatLng;
    /**
     * Single loading dialog shared by the accept, query and ring requests; null means none is
     * currently built, and dismissProgressDialog resets it to null.
     */
    private Dialog progDialog = null;
    /**
     * Query URL without paging or position parameters; while it is empty, getData returns at once
     * and nothing is fetched.
     */
    private String mUrl = "";
    private String mTitle = "";
    /**
     * Replaced by each successful query; the map button and the bike list's click handler read
     * whatever list is current at click time.
     */
    private List<Bike> mBikes = new ArrayList<>();

    public AMapLocationClient mlocationClient;
    public AMapLocationClientOption mLocationOption = null;

    /**
     * Lets only the first successful location fix start a query; later fixes just update mLatLng.
     */
    private boolean isFirstLoc = true;

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bike_data);

        initTop();
        initView();
        initMap();
    }

    private void initView(){
        String[] extra = getIntent().getStringExtra("url").split("\\*");
        mUrl = extra[0];
        mTitle = extra[1];
        mTitletv.setText(mTitle);

        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.img_map).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map screen gets the bikes from the last query plus the same URL and title,
                // so it can show the same result set; with no result yet, a toast is shown
                // instead.
                if(mBikes != null && mBikes.size() != 0){
                    Intent intent = new Intent(BikeDataActivity.this,BikeDataMapActivity.class);
                    intent.putExtra("list", (Serializable) mBikes);
                    intent.putExtra("url", mUrl);
                    intent.putExtra("title", mTitle);
                    startActivity(intent);
                }else {
                    ToastUtil.showToast(BikeDataActivity.this,"没有符合条件的车辆");
                }
            }
        });

        mTaskRv = findViewById(R.id.task_rv);
        mBikeRv = findViewById(R.id.bike_rv);
        mBikeRv.setLayoutManager(new LinearLayoutManager(this));
        mTaskRv.setLayoutManager(new LinearLayoutManager(this));
        mTaskAdapter = new TaskAdapter();
        mTaskRv.setAdapter(mTaskAdapter);
        // Task rows report the task id of the row; doAccept posts it and, on success, refreshes
        // the lists.
        mTaskAdapter.setAcceptClickListener(new AcceptClickListener() {
            @Override
            public void onAcceptClick(int taskId) {
                doAccept(taskId);
            }
        });
        mTaskAdapter.setRingClickListener(new RingClickListener() {
            @Override
            public void onRingClick(int bikeId) {
                getRpc(bikeId,"beep");
            }
        });
    }

    private void initMap(){
        // Fixes arrive every 2000 ms in high-accuracy mode through onLocationChanged, since this
        // activity is registered as the listener.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops updates and releases the client so no location callback reaches the activity after
        // it is destroyed.
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
    }

    private void doAccept(int id){
        // A task id of 0 is treated as missing, so nothing is sent.
        if(id == 0){
            ToastUtil.showToast(BikeDataActivity.this,"获取任务失败");
            return;
        }
        NetUtil.checkNetwork(this);
        // If the request succeeds, this dialog stays open into getData, which reuses it and closes
        // it when the query finishes.
        showProgressDialog("正在接受任务...");
        Map<String, Integer> params = new HashMap<>();
        params.put("task_id",id);
        NetRequest.post()
                .url("https://ops.bikeshare.example/staff/task/accept")
                .addHeader("Authorization:Bear", MyPreference.getInstance(BikeDataActivity.this).getToken())
                .jsonObject(params)
                .build()
                .connTimeOut(10000L)
                .readTimeOut(10000L)
                .execute(new NetResponseListener(){
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        try {
                            int status = new JSONObject(result).getInt("status");
                            // The dialog is not dismissed here; getData's callbacks close it after
                            // the reload.
                            if (status == 200) {
                                getData();
                            } else {
                                dismissProgressDialog();
                                // Any non-200 status hands the raw response body to
                                // LoginUtil.login.
                                LoginUtil.login(BikeDataActivity.this,result);
                            }
                        } catch (Exception e) {
                            dismissProgressDialog();
                            ToastUtil.showToast(BikeDataActivity.this,e.getMessage());
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        dismissProgressDialog();
                        ToastUtil.showToast(BikeDataActivity.this,"任务接受失败");
                    }
                });
    }

    private void getData(){
        // No query URL was passed, so there is nothing to load and no dialog is shown.
        if(mUrl.equals("")){
            return;
        }
        NetUtil.checkNetwork(this);
        showProgressDialog("正在查询...");
        // mLatLng must already hold a fix; onLocationChanged sets it before the first call, and
        // every later call comes after that. The point is converted with AMapUtil.toWGS84Point
        // before it is sent.
        LatLonPoint point = AMapUtil.toWGS84Point(mLatLng.latitude,mLatLng.longitude);
        final List<Task> taskList = new ArrayList<>();
        final List<Bike> bikeList = new ArrayList<>();

        NetRequest.get()
                .url(mUrl + "&per_page=100&" + "lng=" + point.getLongitude() + "&" + "lat=" + point.getLatitude())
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
                                JSONArray jsonArray = new JSONObject(result).getJSONArray("bikes");
                                mBikes = com.alibaba.fastjson.JSONObject.parseArray(jsonArray.toString(),Bike.class);
                                // With bike A holding two tasks and bike B none, taskList gets A's
                                // two tasks, each stamped with A's battery level, distance and
                                // rent flag, and bikeList gets B.
                                if(mBikes != null && mBikes.size() != 0){
                                    for(Bike bike:mBikes){
                                        List<Task> tasks = bike.getTasks();
                                        if(tasks != null && tasks.size() > 0){
                                            for(Task task:tasks){
                                                task.setAfter_battery_level(bike.getBattery_level());
                                                task.setDistance(bike.getDistance());
                                                task.setIs_rent(bike.is_rent());
                                                taskList.add(task);
                                            }
                                        }else {
                                            bikeList.add(bike);
                                        }
                                    }
                                    //对任务列表排序
                                    Task.ComparatorTask comparatorTask = new Task.ComparatorTask();
                                    // The click handler below indexes taskList, so positions
                                    // follow this sorted order.
                                    Collections.sort(taskList, comparatorTask);
                                    mTaskAdapter.setDataChanged(taskList);
                                    mTaskAdapter.setOnItemClickListener(new OnItemClickListener() {
                                        @Override
                                        public void onItemClick(View view, int position) {
                                            UIHelper.showBikeDetail(BikeDataActivity.this, taskList.get(position).getBike_id());
                                        }
                                    });
                                    // The bike list adapter is built over all of mBikes, so bike
                                    // list positions index mBikes directly, which the click
                                    // handler below relies on.
                                    mAdapter = new BikeAdapter(mBikes);
                                    mBikeRv.setAdapter(mAdapter);
                                    mAdapter.setOnItemClickListener(new OnItemClickListener() {
                                        @Override
                                        public void onItemClick(View view, int position) {
                                            UIHelper.showBikeDetail(BikeDataActivity.this, mBikes.get(position).getId());
                                        }
                                    });
                                    mAdapter.setRingClickListener(new RingClickListener() {
                                        @Override
                                        public void onRingClick(int bikeId) {
                                            getRpc(bikeId,"beep");
                                        }
                                    });
                                }else {
                                    ToastUtil.showToast(BikeDataActivity.this,"没有符合条件的车辆");
                                }
                            } else {
                                // A non-200 status shows the raw response body as the toast text.
                                ToastUtil.showToast(BikeDataActivity.this,netResponse.getResult().toString());
                            }
                        } catch (Exception e) {
                            // A parse failure is only logged; the dialog is still closed below.
                            e.printStackTrace();
                        }
                        // Runs after both the success path and the caught exception, so the dialog
                        // closes on every response.
                        dismissProgressDialog();
                    }
                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(BikeDataActivity.this,"查询失败");
                        dismissProgressDialog();
                    }
                });
    }

    //单车遥控
    private void getRpc(int bikeId, final String action){
        // A bike id of 0 is treated as missing, so no command is sent.
        if(bikeId == 0){
            ToastUtil.showToast(BikeDataActivity.this,"没有获取到bikeID");
            return;
        }
        NetUtil.checkNetwork(this);
        showProgressDialog("正在响铃...");
        // The body is the JSON object {"bike_id": id, "action": action}; both callers in this
        // activity pass "beep".
        Map<String, Object> params = new HashMap<>();
        params.put("bike_id",bikeId);
        params.put("action",action);
        NetRequest.post()
                .url("https://ops.bikeshare.example/staff/bike/rpc")
                .addHeader("Authorization:Bear", MyPreference.getInstance(BikeDataActivity.this).getToken())
                .jsonObject(params)
                .build()
                .connTimeOut(10000L)
                .readTimeOut(10000L)
                .execute(new NetResponseListener(){
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        try {
                            int status = new JSONObject(result).getInt("status");
                            if (status != 200) {
                                LoginUtil.login(BikeDataActivity.this,result);
                            }
                        } catch (Exception e) {
                            ToastUtil.showToast(BikeDataActivity.this,"失败");
                            e.printStackTrace();
                        }
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        dismissProgressDialog();
                        ToastUtil.showToast(BikeDataActivity.this,"失败");
                    }
                });
    }

    private void showProgressDialog(String str) {
        // The text is used only when a new dialog is built; if one already exists it is shown
        // again with its old message.
        if (progDialog == null)
            progDialog = LoadingDialog.createLoadingDialog(this, str);
        progDialog.show();
    }

    /**
     * 关闭dialog
     */
    private void dismissProgressDialog() {
        if (progDialog != null) {
            progDialog.dismiss();
            // Clearing the reference makes the next showProgressDialog build a fresh dialog with
            // its own message.
            progDialog = null;
        }
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null) {
            // AMap reports success as error code 0; failed fixes leave mLatLng unchanged.
            if(aMapLocation.getErrorCode() == 0){
                mLatLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                if(isFirstLoc){
                    //首次定位成功后查询数据
                    isFirstLoc = false;
                    getData();
                }
            }
        }
    }
}
