/*
 * Shows the bikes within 100 m that the server reports, with their battery and task details, and
 * lets staff accept a task or make a bike beep. onCreate sets the layout, wires the views and
 * adapters in initView, then starts AMap location updates in initMap. getNearBy reads a device
 * location and calls getBatteryNearBy, which sends the query URL passed in the Intent and splits
 * the reply into a task list and a bike list. Accepting a task posts to the server and then reruns
 * the nearby query. All requests share one progress dialog and the same token header.
 */
package com.velviria.merchant_2017.activity;

import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.velviria.merchant_2017.Common;
import com.velviria.merchant_2017.R;
import com.velviria.merchant_2017.adapter.BikeAdapter;
import com.velviria.merchant_2017.adapter.TaskAdapter;
import com.velviria.merchant_2017.http.okhttp.NetRequest;
import com.velviria.merchant_2017.http.okhttp.callback.NetResponse;
import com.velviria.merchant_2017.http.okhttp.callback.NetResponseListener;
import com.velviria.merchant_2017.listener.AcceptClickListener;
import com.velviria.merchant_2017.listener.OnItemClickListener;
import com.velviria.merchant_2017.listener.RingClickListener;
import com.velviria.merchant_2017.manager.AutoLinearLayoutManager;
import com.velviria.merchant_2017.manager.UIHelper;
import com.velviria.merchant_2017.model.Bike;
import com.velviria.merchant_2017.model.Task;
import com.velviria.merchant_2017.util.AMapUtil;
import com.velviria.merchant_2017.util.LoginUtil;
import com.velviria.merchant_2017.util.MyPreference;
import com.velviria.merchant_2017.util.NetUtil;
import com.velviria.merchant_2017.util.ToastUtil;
import com.velviria.merchant_2017.view.LoadingDialog;
import com.umeng.message.common.UmengMessageDeviceConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BatteryListActivity extends BaseActivity implements AMapLocationListener, View.OnClickListener {

    /**
     * Created in initMap and released in onDestroy; each fix it delivers goes to
     * onLocationChanged.
     */
    public AMapLocationClient mlocationClient;
    /**
     * Created lazily by showProgressDialog and set back to null by dismissProgressDialog, so the
     * next show builds a fresh dialog with its own message.
     */
    private Dialog progDialog = null;
    private RecyclerView mTaskRv;
    private RecyclerView mBikeRv;
    private TaskAdapter mTaskAdapter;
    private BikeAdapter mBikeAdapter;
    private LinearLayout mNoTasklayout;
    private LinearLayout mNoBikelayout;
    private Button mNoBtn;
    private LinearLayout mNoListLayout;
    private NestedScrollView mListLayout;
    /**
     * One row per task, flattened from every bike in the reply that has tasks; rebuilt on each
     * query.
     */
    private List<Task> mTaskList = new ArrayList<Task>();
    /**
     * Bikes in the reply that have no tasks; rebuilt on each query.
     */
    private List<Bike> mBikeList = new ArrayList<Bike>();
    public AMapLocationClientOption mLocationOption = null;
    /**
     * Nothing in this class changes page, so it stays 1 and every query resets both lists before
     * filling them.
     */
    private int page = 1;
    /**
     * Written by getNearBy with a converted GPS fix and by onLocationChanged with the raw AMap
     * fix, whichever ran last.
     */
    private LatLng mLatLng;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_list);
        initTop();
        initView();
        initMap();
    }

    /**
     * Sets up the title bar, lists and listeners. It also runs the first nearby query, whose reply
     * is handled in a callback.
     */
    private void initView() {
        mTitletv.setText("100m内电池信息");
        mMenuImg.setVisibility(View.GONE);
        mMenutv.setVisibility(View.VISIBLE);
        mMenutv.setText("刷新");
        // The menu text acts as a refresh button; clicks go to onClick.
        mMenutv.setOnClickListener(this);
        findViewById(R.id.nearby_battery).setVisibility(View.GONE);
        getNearBy();
        mListLayout = findViewById(R.id.layout_list);
        mTaskRv = findViewById(R.id.task_rv);
        mBikeRv = findViewById(R.id.bike_rv);

        mTaskAdapter = new TaskAdapter();
        mTaskRv.setAdapter(mTaskAdapter);

        mNoListLayout = findViewById(R.id.layout_nolist);
        mNoBikelayout = findViewById(R.id.layout_noBike);
        mNoTasklayout = findViewById(R.id.layout_noTask);

        mNoBtn = findViewById(R.id.no_btn);

        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTaskRv.setLayoutManager(new AutoLinearLayoutManager(this));
        mBikeRv.setLayoutManager(new AutoLinearLayoutManager(this));
        // Nested scrolling is turned off on both lists so the enclosing NestedScrollView scrolls
        // them together as one page.
        mTaskRv.setNestedScrollingEnabled(false);
        mBikeRv.setNestedScrollingEnabled(false);
        // Accept buttons in task rows send the row's task id to doAccept.
        mTaskAdapter.setAcceptClickListener(new AcceptClickListener() {
            @Override
            public void onAcceptClick(int task_id) {
                doAccept(task_id);
            }
        });
        mTaskAdapter.setRingClickListener(new RingClickListener() {
            @Override
            public void onRingClick(int bikeid) {
                getRpc(bikeid, "beep");
            }
        });
        // Opens the staff member's own task list rather than the nearby one.
        findViewById(R.id.mytask).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.showTaskList(BatteryListActivity.this, Common.TaskList);
            }
        });
    }

    /**
     * High-accuracy mode with a 2000 ms interval means onLocationChanged may be called about every
     * two seconds while the activity lives.
     */
    private void initMap() {
        // 实时定位
        mlocationClient = new AMapLocationClient(this);
        mLocationOption = new AMapLocationClientOption();
        // 设置定位监听
        mlocationClient.setLocationListener(this);
        // 设置为高精度定位模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationOption.setInterval(2000);
        // 设置定位参数
        mlocationClient.setLocationOption(mLocationOption);
        // 启动定位
        mlocationClient.startLocation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping before destroying ends the periodic updates before the client is released.
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
    }

    /**
     * 接受任务
     */
    private void doAccept(int task_id) {
        // A task id of 0 is treated as missing, so no request is sent.
        if (task_id == 0) {
            ToastUtil.showToast(this, "获取任务失败");
        } else {
            NetUtil.checkNetwork(this);
            // On a 200 reply this dialog is left open: getNearBy shows the same dialog again (its
            // message still reads as accepting), and the query's callback dismisses it.
            showProgressDialog("正在接受任务...");

            Map<String, Integer> params = new HashMap<>();
            params.put("task_id", task_id);

            NetRequest.post().url("https://ops.fleet.example/staff/task/accept")
                    .addHeader("Authorization:Bear", MyPreference.getInstance(this).getToken())
                    .jsonObject(params)
                    .build()
                    .connTimeOut(10000).readTimeOut(10000)
                    .execute(new NetResponseListener() {
                        @Override
                        public void onSuccess(NetResponse response) {
                            String result = response.getResult().toString();
                            try {
                                // A status of 200 means accepted, and the list is reloaded so the
                                // accepted task shows its new state. Any other status passes the
                                // body to LoginUtil.login.
                                if (new JSONObject(result).getInt("status") == 200) {
                                    getNearBy();
                                } else {
                                    dismissProgressDialog();
                                    LoginUtil.login(BatteryListActivity.this, result);
                                }
                            } catch (Exception e) {
                                dismissProgressDialog();
                                ToastUtil.showToast(BatteryListActivity.this, e.getMessage());
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailed(NetResponse response) {
                            dismissProgressDialog();
                            ToastUtil.showToast(BatteryListActivity.this, "任务接受失败");
                        }
                    });
        }
    }

    /**
     * 查询100m内电池
     */
    private void getNearBy() {
        // The location only decides which warning is shown and updates mLatLng. The query below
        // runs in every case.
        Location goodLocation = UmengMessageDeviceConfig.getLocation(this);
        if (goodLocation == null) {
            Toast.makeText(getApplicationContext(), "未获取到当前定位，请确保打开GPS和数据网络！", Toast.LENGTH_LONG).show();
        } else if (goodLocation.getLatitude() == 0 && goodLocation.getLongitude() == 0) {
            Toast.makeText(getApplicationContext(),
                    "请确保打开该应用的定位权限和数据网络权限！", Toast.LENGTH_LONG).show();
        } else {
            // Converts the raw GPS coordinate into the AMap coordinate system before storing it.
            mLatLng = AMapUtil.GpsConvertToGD(this, new LatLng(goodLocation.getLatitude(), goodLocation.getLongitude()));
        }
        // Catches exceptions thrown while the request is built. For example, a missing "url" extra
        // makes url null, so url.equals throws and "加载失败" is shown.
        try {
            getBatteryNearBy();
        } catch (Exception e) {
            ToastUtil.showToast(this, "加载失败");
            e.printStackTrace();
        }
    }

    /**
     * 查询100m内电池
     */
    private void getBatteryNearBy() {
        // The base query comes from the starting Intent. The parameters below are joined with "&",
        // so the base is expected to already carry a query string. Given "U", the request becomes
        // "U&distance=100&page=1&per_page=50&detailed=true".
        String url = getIntent().getStringExtra("url");

        // An empty URL sends nothing and shows no dialog.
        if (!url.equals("")) {
            url = url + "&distance=100&page=" + page + "&per_page=50&detailed=true";
            if (page == 1) {
                mTaskList = new ArrayList<Task>();
                mBikeList = new ArrayList<Bike>();
            }
            NetUtil.checkNetwork(this);
            showProgressDialog("正在查询100m内车辆电池...");
            NetRequest.get().url(url)
                    .addHeader("Authorization:Bear", MyPreference.getInstance(this).getToken())
                    .build()
                    .connTimeOut(10000).readTimeOut(10000)
                    .execute(new NetResponseListener() {
                        @Override
                        public void onSuccess(NetResponse response) {
                            String result = response.getResult().toString();
                            try {
                                if (new JSONObject(result).getInt("status") == 200) {

                                    // The body is parsed once with org.json to check the status
                                    // and get the array, then the array text is parsed again with
                                    // fastjson into Bike objects.
                                    JSONArray jsonArray = new JSONObject(result).getJSONArray("bikes");

                                    List<Bike> bikes = com.alibaba.fastjson.JSONObject.parseArray(jsonArray.toString(), Bike.class);
                                    // An empty bike array leaves both lists empty, so the
                                    // empty-state branch below is taken.
                                    if (bikes == null || bikes.size() == 0) {
                                        mBikeRv.setVisibility(View.GONE);
                                    }else {
                                        // A bike with tasks adds one row per task, each carrying
                                        // copies of the bike's battery level, distance, rent and
                                        // lock flags and batteries. A bike without tasks adds
                                        // itself to mBikeList. For example, bike A with 2 tasks
                                        // and bike B with none give 2 task rows and 1 bike row.
                                        for (Bike bike : bikes) {
                                            List<Task> tasks = bike.getTasks();
                                            if (tasks != null && tasks.size() > 0) {
                                                for (Task task : tasks) {
                                                    task.setAfter_battery_level(bike.getBattery_level());
                                                    task.setDistance(bike.getDistance());
                                                    task.setIs_rent(bike.is_rent());
                                                    task.setBatterys(bike.getBatterys());
                                                    task.setIs_lock(bike.is_lock());
                                                    mTaskList.add(task);
                                                }
                                            } else {
                                                mBikeList.add(bike);
                                            }
                                        }
                                    }
                                    if (mTaskList == null || mBikeList == null) {
                                        ToastUtil.showToast(BatteryListActivity.this, "数据请求失败");
                                        return;
                                    } else if ((mTaskList == null || mTaskList.size() == 0)
                                            && (mBikeList == null || mBikeList.size() == 0)) {
                                        mListLayout.setVisibility(View.GONE);
                                        mNoListLayout.setVisibility(View.VISIBLE);
                                        mNoTasklayout.setVisibility(View.GONE);
                                        mNoBikelayout.setVisibility(View.VISIBLE);
                                        mNoBtn.setVisibility(View.GONE);
                                    } else {
                                        mListLayout.setVisibility(View.VISIBLE);
                                        mNoListLayout.setVisibility(View.GONE);
                                        mTaskRv.setVisibility(View.VISIBLE);

                                        // The adapter receives the sorted list, so row positions
                                        // match mTaskList indexes, which the click handler below
                                        // relies on.
                                        Task.ComparatorNearBy comparatorNearBy = new Task.ComparatorNearBy();
                                        Collections.sort(mTaskList, comparatorNearBy);
                                        mTaskAdapter.setDataChanged(mTaskList);
                                        mTaskAdapter.setOnItemClickListener(new OnItemClickListener() {
                                            @Override
                                            public void onItemClick(View view, int position) {
                                                // Opens the bike detail by the task's bike id, since
                                                // a task row stands for a bike.
                                                UIHelper.showBikeDetail(BatteryListActivity.this, mTaskList.get(position).getBike_id());
                                            }
                                        });

                                        mBikeRv.setVisibility(View.VISIBLE);
                                        mNoListLayout.setVisibility(View.GONE);
                                        // A new BikeAdapter is built on each load, so its click
                                        // and ring listeners are attached again each time.
                                        mBikeAdapter = new BikeAdapter(mBikeList);
                                        mBikeRv.setAdapter(mBikeAdapter);
                                        mBikeAdapter.setOnItemClickListener(new OnItemClickListener() {
                                            @Override
                                            public void onItemClick(View view, int position) {
                                                UIHelper.showBikeDetail(BatteryListActivity.this, mBikeList.get(position).getId());
                                            }
                                        });
                                        mBikeAdapter.setRingClickListener(new RingClickListener() {
                                            @Override
                                            public void onRingClick(int bikeid) {
                                                getRpc(bikeid, "beep");
                                            }
                                        });
                                        // Returns to the top so a refreshed list is not shown
                                        // mid-scroll.
                                        mListLayout.scrollTo(0, 0);
                                    }
                                } else {
                                    // Any status other than 200 hands the body to LoginUtil.login.
                                    LoginUtil.login(BatteryListActivity.this, result);
                                }
                            } catch (Exception e) {
                                ToastUtil.showToast(BatteryListActivity.this, e.getMessage());
                                e.printStackTrace();
                            }
                            // Runs after a handled reply and after a caught parse error alike.
                            dismissProgressDialog();
                        }

                        @Override
                        public void onFailed(NetResponse response) {
                            ToastUtil.showToast(BatteryListActivity.this, R.string.error_msg);
                            dismissProgressDialog();
                        }
                    });
        }
    }

    //命令车辆响铃
    private void getRpc(int bikeid, String action) {
        // A bike id of 0 means no id was available, so no command is sent. Both ring listeners
        // here pass the action "beep".
        if (bikeid == 0) {
            ToastUtil.showToast(this, "没有获取到bikeID");
        } else {
            NetUtil.checkNetwork(this);
            showProgressDialog("正在响铃...");
            Map<String, Object> params = new HashMap<>();

            params.put("bike_id", bikeid);
            params.put("action", action);

            NetRequest.post().url("https://ops.fleet.example/staff/bike/rpc")
                    .addHeader("Authorization:Bear", MyPreference.getInstance(this).getToken())
                    .jsonObject(params)
                    .build()
                    .connTimeOut(10000).readTimeOut(10000)
                    .execute(new NetResponseListener() {
                        @Override
                        public void onSuccess(NetResponse response) {
                            String result = response.getResult().toString();
                            try {
                                // Only a status other than 200 gets a reaction, through
                                // LoginUtil.login. A successful beep just closes the dialog.
                                if (new JSONObject(result).getInt("status") != 200) {
                                    LoginUtil.login(BatteryListActivity.this, result);
                                }
                            } catch (Exception e) {
                                ToastUtil.showToast(BatteryListActivity.this, "失败");
                                e.printStackTrace();
                            }
                            dismissProgressDialog();
                        }

                        @Override
                        public void onFailed(NetResponse response) {
                            dismissProgressDialog();
                            ToastUtil.showToast(BatteryListActivity.this, "失败");
                        }
                    });
        }
    }


    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null) {
            // An error code of 0 marks a successful fix. Failed fixes leave the last mLatLng in
            // place.
            if (aMapLocation.getErrorCode() == 0) {
                mLatLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
            }
        }
    }

    /**
     * 显示进度框
     */
    private void showProgressDialog(String message) {
        // An open dialog is reused as is, so a new message is ignored until the dialog has been
        // dismissed.
        if (progDialog == null) {
            progDialog = LoadingDialog.createLoadingDialog(this, message);
        }
        progDialog.show();
    }

    /**
     * 隐藏进度框
     */
    private void dismissProgressDialog() {
        // Safe to call more than once, because the null check skips the dismiss when no dialog
        // exists.
        if (progDialog != null) {
            progDialog.dismiss();
            progDialog = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Only a click on the view with id tv_menu reruns the nearby query. Other ids are ignored.
        switch (v.getId()) {
            case R.id.tv_menu:
                getNearBy();
                break;
            default:
                break;
        }
    }

}
