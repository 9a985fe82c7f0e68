/*
 * Lists either the bikes around the staff member or that member's own tasks, depending on the
 * string extra stored in flag. onCreate builds the views and starts AMap location updates, and
 * onResume calls initData. initData either fetches nearby bikes through getNearBy and
 * getBikeNearBy, or fetches tasks filtered by status through getTask. Every request sends the
 * stored token and treats any status other than 200 by passing the raw body to LoginUtil.login.
 * Success handlers rebuild mTaskList and mBikeList, sort the tasks, hand them to the adapters and
 * switch between the list layout and the empty layout. The flag, page, the two lists, mLatLng and
 * one shared loading dialog are state that all these callbacks read and write.
 */
package com.velviria.merchant_2017.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.flyco.tablayout.listener.OnTabSelectListener;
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
import com.velviria.merchant_2017.util.DensityUtil;
import com.velviria.merchant_2017.util.LogUtil;
import com.velviria.merchant_2017.util.LoginUtil;
import com.velviria.merchant_2017.util.MyPreference;
import com.velviria.merchant_2017.util.NetUtil;
import com.velviria.merchant_2017.util.ToastUtil;
import com.velviria.merchant_2017.view.LoadingDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as click handler for the menu, the empty-state button and the filter popup entries, as AMap
 * location listener feeding mLatLng, and as tab listener that filters or hides the lists.
 */
public class TaskListActivity extends BaseActivity implements View.OnClickListener,AMapLocationListener,OnTabSelectListener{

    /**
     * Outer scroll container; its scroll listener drives paging in nearby mode, and it is hidden
     * whenever mNoListLayout is shown.
     */
    private NestedScrollView mListLayout;
    /**
     * Empty-state container shown instead of mListLayout when a request returns nothing; it holds
     * the no-bike and no-task variants below.
     */
    private LinearLayout mNoListLayout;
    private LinearLayout mNoBikelayout;
    private LinearLayout mNoTasklayout;
    private Button mNoBtn;
    private RecyclerView mTaskRv;
    private RecyclerView mBikeRv;
    private PopupWindow mPop;
    private View mPopView;
    private TextView mNoTaskTv;
    /**
     * Tasks currently shown. Refreshes assign a new list rather than clearing it, and the
     * item-click listeners read this field at click time, so a position always indexes the latest
     * list.
     */
    private List<Task> mTaskList = new ArrayList<>();
    /**
     * Nearby bikes that carry no open tasks; bikes that do have tasks contribute those tasks to
     * mTaskList instead.
     */
    private List<Bike> mBikeList = new ArrayList<>();
    /**
     * Mode selector. initView overwrites the default with the intent extra Common.flag, and every
     * branch later calls flag.equals, so the extra must be present. The filter popup changes it so
     * a later onResume reloads with the chosen filter.
     */
    private String flag = Common.TaskList;
    /**
     * Single loading dialog shared by all requests; null means none is currently created.
     */
    private Dialog progDialog = null;
    /**
     * Latest known position, written by onLocationChanged and by getNearBy. findBike refuses to
     * run while it is null.
     */
    private LatLng mLatLng;
    public AMapLocationClient mlocationClient;
    public AMapLocationClientOption mLocationOption = null;
    private TaskAdapter mTaskAdapter;
    private BikeAdapter mBikeAdapter;
    /**
     * 1-based page number for the nearby bike query. It is reset to 1 by onResume, by the menu
     * button and after a task is accepted, and it is raised when the scroll view reaches its
     * bottom.
     */
    private int page = 1;
    boolean isTask = false;
    boolean isTask1 = false;
    boolean isTask2 = false;
    boolean isLow = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // No data is loaded here; onResume does that, so the list is also refetched each time the
        // screen returns to the foreground.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_list);
        initTop();
        initView();
        initMap();
    }

    /**
     * Starts continuous high-accuracy fixes every 2000 ms; each fix arrives in onLocationChanged,
     * so mLatLng keeps updating while the activity lives.
     */
    private void initMap() {
        //初始化定位
        mlocationClient = new AMapLocationClient(this);
        //初始化定位参数
        mLocationOption = new AMapLocationClientOption();
        //设置定位回调监听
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
    protected void onResume() {
        super.onResume();
        // Restarting at page 1 makes getBikeNearBy replace the lists instead of appending to them.
        page = 1;
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the periodic fixes and releases the client so no callbacks reach this activity
        // after it is destroyed.
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
    }

    private void initView() {
        mListLayout = findViewById(R.id.layout_list);
        mNoListLayout = findViewById(R.id.layout_nolist);
        mNoBikelayout = findViewById(R.id.layout_noBike);
        mNoTasklayout = findViewById(R.id.layout_noTask);
        mNoTaskTv = findViewById(R.id.notask_tv);
        mNoBtn = findViewById(R.id.no_btn);
        mTaskRv = findViewById(R.id.task_rv);
        mBikeRv = findViewById(R.id.bike_rv);
        mTaskAdapter = new TaskAdapter();
        mTaskRv.setAdapter(mTaskAdapter);
        // Replaces the default flag; every later branch in this class depends on this value.
        flag = getIntent().getStringExtra(Common.flag);
        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mNoBtn.setOnClickListener(this);
        mTaskRv.setLayoutManager(new AutoLinearLayoutManager(TaskListActivity.this));
        mBikeRv.setLayoutManager(new AutoLinearLayoutManager(TaskListActivity.this));
        // With inner scrolling off, the outer NestedScrollView does all scrolling, which is what
        // lets its scroll listener detect the bottom of the page.
        mTaskRv.setNestedScrollingEnabled(false);
        mBikeRv.setNestedScrollingEnabled(false);

        mPopView = getLayoutInflater().inflate(R.layout.view_pop_task,null);
        // Created non-focusable; showPop makes it focusable and outside-touchable each time it is
        // shown.
        mPop = new PopupWindow(mPopView,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,false);

        // Accept buttons in task rows send the task id to doAccept, which reloads the list when
        // the server confirms.
        mTaskAdapter.setAcceptClickListener(new AcceptClickListener() {
            @Override
            public void onAcceptClick(int id) {
                doAccept(id);
            }
        });
        mTaskAdapter.setRingClickListener(new RingClickListener() {
            @Override
            public void onRingClick(int bike_id) {
                getRpc(bike_id,"beep");
            }
        });

        // Only nearby mode gets the search icon, which opens a numeric input dialog whose text
        // goes to findBike.
        if(flag.equals(Common.TaskNearBy)){
            mMenuImg.setVisibility(View.VISIBLE);
            mMenuImg.setBackgroundResource(R.drawable.ic_menu_search);
            mMenuImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final EditText editText = new EditText(TaskListActivity.this);
                    editText.setHint("请输入车辆编号");
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    new AlertDialog.Builder(TaskListActivity.this)
                            .setTitle("查找车辆")
                            .setCancelable(true)
                            .setView(editText)
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The trimmed text is passed as is, so an empty entry is still
                                    // sent as an empty bike_id parameter.
                                    String str_id = editText.getText().toString().trim();
                                    findBike(str_id);
                                    dialogInterface.dismiss();
                                }
                            })
                            .show();

                }
            });
        }else {
            mMenuImg.setVisibility(View.GONE);
        }
        // Loads the next page in nearby mode when the view is scrolled to the end.
        mListLayout.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Bottom is reached when scrollY equals child height minus viewport height, for
                // example 3000 − 1200 = 1800; page is raised in every mode, but only nearby mode
                // fetches.
                if(scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()){
                    LogUtil.d("上拉刷新");
                    page ++;
                    if(flag.equals(Common.TaskNearBy)) {
                        getBikeNearBy();
                    }

                }
            }
        });

        // Opens a new instance of this screen in task list mode.
        findViewById(R.id.mytask).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.showTaskList(TaskListActivity.this,Common.TaskList);
            }
        });
    }

    /**
     *  响铃
     * @param bike_id bikeid
     * @param action 响铃
     */
    private void getRpc(int bike_id,String action) {
        // An id of 0 is treated as missing, so no request is sent and only a toast appears.
        if(bike_id==0){
            ToastUtil.showToast(this,"没有获取到bikeID");
        }else {
            NetUtil.checkNetwork(this);
            showProgressDialog("正在响铃...");

            // Request body is JSON such as {"bike_id":12,"action":"beep"}.
            Map<String,Object> params = new HashMap<>();
            params.put("bike_id",bike_id);
            params.put("action",action);

            NetRequest.post()
                    .url("https://ops.example/staff/bike/rpc")
                    .addHeader("Authorization:Bear", MyPreference.getInstance(this).getToken())
                    .jsonObject(params)
                    .build()
                    .connTimeOut(10000)
                    .readTimeOut(10000)
                    .execute(new NetResponseListener() {
                        @Override
                        public void onSuccess(NetResponse netResponse) {
                            String result = netResponse.getResult().toString();
                            try{
                                JSONObject jsonObject = new JSONObject(result);
                                // A non-200 status hands the raw body to LoginUtil.login; a 200
                                // needs no further handling here.
                                if(jsonObject.getInt("status")!=200){
                                    LoginUtil.login(TaskListActivity.this,result);
                                }
                            }catch (Exception e){
                                ToastUtil.showToast(TaskListActivity.this,"失败");
                                e.printStackTrace();
                            }
                            // Runs after both the parsed path and the exception path, so the
                            // dialog closes either way.
                            dismissProgressDialog();
                        }

                        @Override
                        public void onFailed(NetResponse netResponse) {
                            dismissProgressDialog();
                            ToastUtil.showToast(TaskListActivity.this,"失败");
                        }
                    });
        }
    }

    private void findBike(String str_id){
        // The search sends the current position, so it needs a fix from onLocationChanged or
        // getNearBy first.
        if (mLatLng == null) {
            Toast.makeText(getApplicationContext(), "未获取到当前定位，请确保打开GPS和数据网络！", Toast.LENGTH_LONG).show();
            return;
        }
        showProgressDialog("正在查询...");
        // Coordinates are converted to WGS84 before being placed in the query string, so the
        // server receives WGS84 values rather than mLatLng itself.
        LatLonPoint latLonPoint = AMapUtil.toWGS84Point(mLatLng.latitude,mLatLng.longitude);
        NetRequest.get()
                .url("https://ops.example/staff/bikes?bike_id="+str_id+"&lng="+latLonPoint.getLongitude()+"&lat="+latLonPoint.getLatitude())
                .addHeader("Authorization:Bear", MyPreference.getInstance(this).getToken())
                .build()
                .connTimeOut(10000)
                .readTimeOut(10000)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        try{
                            JSONObject jsonObject = new JSONObject(result);
                            if(jsonObject.getInt("status") == 200){
                                // A search replaces whatever was listed, including earlier pages,
                                // with the search result alone.
                                mTaskList = new ArrayList<>();
                                mBikeList = new ArrayList<>();
                                JSONArray jsonArray = new JSONObject(result).getJSONArray("bikes");
                                List<Bike> list = com.alibaba.fastjson.JSONObject.parseArray(jsonArray.toString(),Bike.class);
                                if(list==null||list.size()==0){
                                    mBikeRv.setVisibility(View.GONE);
                                }else{
                                    // Only the first returned bike is used. Its tasks get its
                                    // distance, rent and lock state copied onto them; if it has no
                                    // tasks, the bike itself goes to mBikeList.
                                    List<Task> tasks = list.get(0).getTasks();
                                    if(tasks!=null && tasks.size()>0){
                                        for(Task task : tasks){
                                            task.setDistance(list.get(0).getDistance());
                                            task.setIs_rent(list.get(0).is_rent());
                                            task.setIs_lock(list.get(0).is_lock());
                                            mTaskList.add(task);
                                        }
                                    }else{
                                        mBikeList.add(list.get(0));
                                    }
                                }

                                if(mTaskList==null || mBikeList== null){
                                    ToastUtil.showToast(TaskListActivity.this,"数据请求失败");
                                    return;
                                }else{
                                    // Nothing found: shows the empty container in its no-bike
                                    // variant and hides the button that leads to the nearby
                                    // screen.
                                    if((mTaskList==null||mTaskList.size()==0)&&(mBikeList==null||mBikeList.size()==0)){
                                        mListLayout.setVisibility(View.GONE);
                                        mNoListLayout.setVisibility(View.VISIBLE);
                                        mNoTasklayout.setVisibility(View.GONE);
                                        mNoBikelayout.setVisibility(View.VISIBLE);
                                        mNoBtn.setVisibility(View.GONE);
                                    }else{
                                        mListLayout.setVisibility(View.VISIBLE);
                                        mNoListLayout.setVisibility(View.GONE);
                                        mTaskRv.setVisibility(View.VISIBLE);
                                        // Tasks are sorted with ComparatorTask before display, the
                                        // same order getTask uses.
                                        Task.ComparatorTask comparator = new Task.ComparatorTask();
                                        Collections.sort(mTaskList, comparator);
                                        mTaskAdapter.setDataChanged(mTaskList);
                                        mTaskAdapter.setOnItemClickListener(new OnItemClickListener() {
                                            @Override
                                            public void onItemClick(View view, int position) {
                                                UIHelper.showBikeDetail(TaskListActivity.this,mTaskList.get(position).getBike_id());
                                            }
                                        });
                                        mListLayout.setVisibility(View.VISIBLE);
                                        mBikeRv.setVisibility(View.VISIBLE);
                                        // A fresh BikeAdapter is bound on every result, so its
                                        // click and ring listeners must be attached again each
                                        // time.
                                        mBikeAdapter = new BikeAdapter(mBikeList);
                                        mBikeRv.setAdapter(mBikeAdapter);
                                        mBikeAdapter.setOnItemClickListener(new OnItemClickListener() {
                                            @Override
                                            public void onItemClick(View view, int position) {
                                                UIHelper.showBikeDetail(TaskListActivity.this,mBikeList.get(position).getId());
                                            }
                                        });
                                        mBikeAdapter.setRingClickListener(new RingClickListener() {
                                            @Override
                                            public void onRingClick(int bike_id) {
                                                getRpc(bike_id,"beep");
                                            }
                                        });
                                    }
                                }
                            }else{
                                LoginUtil.login(TaskListActivity.this,result);
                            }
                        }catch (Exception e){
                            // Parse failures, including a missing "bikes" array, show the
                            // exception text.
                            ToastUtil.showToast(TaskListActivity.this,e.toString());
                            e.printStackTrace();
                        }
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(TaskListActivity.this,"查询失败");
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * 点击接收任务
     * @param task_id taskid
     */
    private void doAccept(int task_id) {
        // Task id 0 is treated as missing; nothing is sent.
        if(task_id ==0){
            ToastUtil.showToast(this,"获取任务失败");
        }else{
            NetUtil.checkNetwork(this);
            showProgressDialog("正在接受任务...");
            // Request body is JSON such as {"task_id":7}.
            Map<String,Integer> params = new HashMap<String, Integer>();
            params.put("task_id",task_id);
            NetRequest.post()
                    .url("https://ops.example/staff/task/accept")
                    .addHeader("Authorization:Bear", MyPreference.getInstance(this).getToken())
                    .jsonObject(params)
                    .build()
                    .connTimeOut(10000)
                    .readTimeOut(10000)
                    .execute(new NetResponseListener() {
                        @Override
                        public void onSuccess(NetResponse netResponse) {
                            String result = netResponse.getResult().toString();
                            try{
                                JSONObject jsonObject = new JSONObject(result);
                                // On success the dialog stays open: the reload reuses the existing
                                // progDialog, and the reload's own callback dismisses it. Page
                                // goes back to 1 so nearby mode rebuilds both lists from scratch.
                                if(jsonObject.getInt("status")==200){
                                    page = 1;
                                    if(flag.equals(Common.TaskNearBy))
                                        getNearBy();
                                    else
                                        initData();
                                }else{
                                    dismissProgressDialog();
                                    LoginUtil.login(TaskListActivity.this,result);
                                }
                            }catch (Exception e){
                                dismissProgressDialog();
                                ToastUtil.showToast(TaskListActivity.this,e.getMessage());
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailed(NetResponse netResponse) {
                            ToastUtil.showToast(TaskListActivity.this,"任务接受失败");
                            dismissProgressDialog();
                        }
                    });
        }
    }

    /**
     * Configures the title bar for the current mode and starts the matching fetch; it runs on
     * every onResume and from the refresh menu in nearby mode.
     */
    private void initData() {
        if(flag.equals(Common.TaskNearBy)){
            mTitletv.setText(R.string.title_bike_list);
            mMenutv.setVisibility(View.VISIBLE);
            mMenutv.setText("刷新");
            mMenutv.setOnClickListener(this);
            // The battery screen receives the same url extra and flag this screen was started
            // with.
            findViewById(R.id.nearby_battery).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TaskListActivity.this, BatteryListActivity.class);
                    intent.putExtra("url", getIntent().getStringExtra("url"));
                    intent.putExtra(Common.flag, flag);
                    startActivity(intent);
                }
            });
            // Nearby mode: the fetch uses the url extra and the location only updates mLatLng
            // afterwards.
            getNearBy();
        }else{
            // Task mode hides the nearby-only controls and the bike list, which only nearby
            // results fill.
            findViewById(R.id.mytask).setVisibility(View.GONE);
            findViewById(R.id.nearby_battery).setVisibility(View.GONE);
            mBikeRv.setVisibility(View.GONE);
            mTitletv.setText(R.string.title_task_my);
            mMenutv.setVisibility(View.VISIBLE);
            mMenutv.setText("筛选");
            mMenutv.setOnClickListener(this);
            // Maps the flag to the server's task_status value. For example, Common.complete gives
            // 3 and the request adds task_status=3. Any other flag, such as Common.all, stays 0,
            // which means no status filter.
            int status = 0;
            if(flag.equals(Common.unaccept)){
                status = 1;
            }else if(flag.equals(Common.uncomplete)){
                status = 2;
            }else if(flag.equals(Common.complete)){
                status = 3;
            }else if(flag.equals(Common.overtime)){
                status = 4;
            }
            getTask(status);
        }
    }

    /**
     * 获取附近车辆
     */
    private void getNearBy() {
        // Only exceptions thrown while the request is being built are caught here; response errors
        // are handled in its callbacks.
        try {
            getBikeNearBy();
        }catch (Exception e){
            ToastUtil.showToast(this,"加载失败");
            e.printStackTrace();
        }
        //获取当前位置
        Location location = getLocation(this);
        if (location==null){
            Toast.makeText(getApplicationContext(), "未获取到当前定位，请确保打开GPS和数据网络！", Toast.LENGTH_LONG).show();
        }else if(location.getLatitude()==0&& location.getLongitude()==0){
            Toast.makeText(getApplicationContext(), "请确保打开该应用的定位权限和数据网络权限！", Toast.LENGTH_LONG).show();
        }
        else {
            // Converts the GPS position to the map's coordinate system before storing it, so that
            // mLatLng matches what onLocationChanged stores.
            mLatLng = AMapUtil.GpsConvertToGD(this, new LatLng(location.getLatitude(), location.getLongitude()));
        }
    }

    //获取最近一次的定位结果
    private Location getLocation(Context context) {
        //获取地理位置管理器
        LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        //获取Location
        Location l = null;

        // Without fine or coarse permission it returns null after a toast; getNearBy then shows a
        // second toast for the null result.
        if (ActivityCompat.checkSelfPermission(TaskListActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(TaskListActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getApplicationContext(), "权限设置->打开定位权限和数据网络权限", Toast.LENGTH_LONG).show();
        } else {
            // Prefers the cached GPS fix and falls back to the network provider's cached fix;
            // neither call waits for a new fix.
            l = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // 获取GPS定位结果

            if (l == null) {
                l = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);// 获取NETWORK定位结果
            }
        }
        return l;
    }

    private void getBikeNearBy() {
        // The url extra must be non-null; an empty string skips the request entirely, and no
        // dialog is shown.
        String url = getIntent().getStringExtra("url");
        if(!url.equals("")){
            // The extra must already contain a query string, since parameters are appended with
            // '&'. For page 2 this adds "&distance=10000&page=2&per_page=50&detailed=true".
            url = url + "&distance=10000&page="+page+"&per_page=50&detailed=true";
            // Page 1 starts fresh lists; later pages append to the lists kept from earlier pages.
            if(page == 1){
                mTaskList = new ArrayList<>();
                mBikeList = new ArrayList<>();
            }
            NetUtil.checkNetwork(this);
            showProgressDialog("正在查询附近车辆...");
            NetRequest.get()
                    .url(url)
                    .addHeader("Authorization:Bear", MyPreference.getInstance(this).getToken())
                    .build()
                    .connTimeOut(10000)
                    .readTimeOut(10000)
                    .execute(new NetResponseListener() {
                        @Override
                        public void onSuccess(NetResponse netResponse) {
                            String result = netResponse.getResult().toString();
                            try{
                                JSONObject jsonObject = new JSONObject(result);
                                if(jsonObject.getInt("status")==200){
                                    JSONArray jsonArray = new JSONObject(result).getJSONArray("bikes");
                                    List<Bike> list = com.alibaba.fastjson.JSONObject.parseArray(jsonArray.toString(),Bike.class);
                                    // An empty page hides the bike list. Rows kept from earlier
                                    // pages still pass the check below, and that check makes the
                                    // list visible again.
                                    if(list==null||list.size()==0){
                                        mBikeRv.setVisibility(View.GONE);
                                    }else{
                                        for(final Bike bike : list){
                                            List<Task> tasks = bike.getTasks();
                                            if(tasks != null && tasks.size()>0){
                                                for(Task task : tasks){
                                                    // Each task gets its bike's battery level, distance,
                                                    // rent and lock state and battery list copied onto
                                                    // it, so the task row can show bike data without the
                                                    // bike object.
                                                    task.setAfter_battery_level(bike.getBattery_level());
                                                    task.setDistance(bike.getDistance());
                                                    task.setIs_rent(bike.is_rent());
                                                    task.setIs_lock(bike.is_lock());
                                                    task.setBatterys(bike.getBatterys());

                                                    mTaskList.add(task);
                                                }
                                            }else{
                                                mBikeList.add(bike);
                                            }
                                        }
                                    }
                                    if(mTaskList==null || mBikeList== null){
                                        ToastUtil.showToast(TaskListActivity.this,"数据请求失败");
                                        return;
                                    }else{
                                        if((mTaskList==null||mTaskList.size()==0)&&(mBikeList==null||mBikeList.size()==0)){
                                            mListLayout.setVisibility(View.GONE);
                                            mNoListLayout.setVisibility(View.VISIBLE);
                                            mNoTasklayout.setVisibility(View.GONE);
                                            mNoBikelayout.setVisibility(View.VISIBLE);
                                            mNoBtn.setVisibility(View.GONE);
                                        }else{
                                            mListLayout.setVisibility(View.VISIBLE);
                                            mNoListLayout.setVisibility(View.GONE);
                                            mTaskRv.setVisibility(View.VISIBLE);
                                            // Nearby mode sorts with ComparatorNearBy, while task
                                            // mode and search use ComparatorTask.
                                            Task.ComparatorNearBy comparator = new Task.ComparatorNearBy();
                                            Collections.sort(mTaskList, comparator);
                                            // The adapter receives the whole accumulated list, not
                                            // just the new page.
                                            mTaskAdapter.setDataChanged(mTaskList);
                                            mTaskAdapter.setOnItemClickListener(new OnItemClickListener() {
                                                @Override
                                                public void onItemClick(View view, int position) {
                                                    UIHelper.showBikeDetail(TaskListActivity.this,mTaskList.get(position).getBike_id());
                                                }
                                            });
                                            mBikeRv.setVisibility(View.VISIBLE);
                                            mNoListLayout.setVisibility(View.GONE);
                                            // The bike adapter is rebuilt over the accumulated
                                            // mBikeList on every page, so its listeners are
                                            // attached again.
                                            mBikeAdapter = new BikeAdapter(mBikeList);
                                            mBikeRv.setAdapter(mBikeAdapter);
                                            mBikeAdapter.setOnItemClickListener(new OnItemClickListener() {
                                                @Override
                                                public void onItemClick(View view, int position) {
                                                    UIHelper.showBikeDetail(TaskListActivity.this,mBikeList.get(position).getId());
                                                }
                                            });
                                            mBikeAdapter.setRingClickListener(new RingClickListener() {
                                                @Override
                                                public void onRingClick(int bike_id) {
                                                    getRpc(bike_id,"beep");
                                                }
                                            });
                                        }
                                    }
                                }else{
                                    LoginUtil.login(TaskListActivity.this,result);
                                }
                            }catch (Exception e){
                                ToastUtil.showToast(TaskListActivity.this,e.getMessage());
                                e.printStackTrace();
                            }
                            dismissProgressDialog();
                        }

                        @Override
                        public void onFailed(NetResponse netResponse) {
                            // Transport failure shows the shared error string; the lists kept from
                            // earlier pages stay as they were.
                            ToastUtil.showToast(TaskListActivity.this,R.string.error_msg);
                            dismissProgressDialog();
                        }
                    });
        }
    }

    /**
     * Always requests page 1 with 20 tasks and replaces mTaskList; status 0 leaves out the
     * task_status parameter.
     */
    private void getTask(int status) {
        mTaskList = new ArrayList<>();
        NetUtil.checkNetwork(this);
        showProgressDialog("正在获取任务...");
        int user_id = MyPreference.getInstance(this).getUserId();
        String url = "https://ops.example/staff/tasks?staff_id="+user_id+"&page=1&per_page=20";
        if(status!=0){
            url = "https://ops.example/staff/tasks?staff_id="+user_id+"&task_status="+status+"&page=1&per_page=20";
        }
        NetRequest.get()
                .url(url)
                .addHeader("Authorization:Bear", MyPreference.getInstance(this).getToken())
                .build()
                .connTimeOut(10000)
                .readTimeOut(10000)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        try{
                            JSONObject jsonObject = new JSONObject(result);
                            if(jsonObject.getInt("status")==200){
                                JSONArray jsonArray = new JSONObject(result).getJSONArray("tasks");
                                List<Task> list = com.alibaba.fastjson.JSONObject.parseArray(jsonArray.toString(),Task.class);
                                for(Task task : list){
                                    // Tasks whose own status is 0 are dropped from the display.
                                    if(task.getTask_status()!=0){
                                        mTaskList.add(task);
                                    }
                                }
                                // Empty result: shows the empty container and sets its message
                                // from the current flag through select.
                                if(mTaskList== null|| mTaskList.size()==0){
                                    mTaskRv.setVisibility(View.GONE);
                                    mListLayout.setVisibility(View.GONE);
                                    mNoListLayout.setVisibility(View.VISIBLE);
                                    select();
                                }else{
                                    // Sorted with ComparatorTask before the adapter gets the list.
                                    Task.ComparatorTask comparator = new Task.ComparatorTask();
                                    Collections.sort(mTaskList, comparator);
                                    mListLayout.setVisibility(View.VISIBLE);
                                    mTaskRv.setVisibility(View.VISIBLE);
                                    mNoListLayout.setVisibility(View.GONE);
                                    mTaskAdapter.setDataChanged(mTaskList);
                                    mTaskAdapter.setOnItemClickListener(new OnItemClickListener() {
                                        @Override
                                        public void onItemClick(View view, int position) {
                                            UIHelper.showBikeDetail(TaskListActivity.this,mTaskList.get(position).getBike_id());
                                        }
                                    });
                                }
                            }else{
                                LoginUtil.login(TaskListActivity.this,result);
                            }
                        }catch (Exception e){
                            ToastUtil.showToast(TaskListActivity.this,e.getMessage());
                            e.printStackTrace();
                        }
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(TaskListActivity.this,"获取任务失败");
                        dismissProgressDialog();
                    }
                });

    }

    @Override
    public void onClick(View v) {
        // Filter entries set flag before fetching, so a later onResume through initData keeps the
        // chosen filter; their status numbers match the mapping in initData.
        switch (v.getId()){
            case R.id.tv_menu:
                // In nearby mode the menu reads "refresh" and reloads from page 1; in task mode it
                // toggles the filter popup.
                page = 1;
                if(flag.equals(Common.TaskNearBy)){
                    initData();
                }else{
                    if(mPop.isShowing())
                        mPop.dismiss();
                    else
                        showPop();
                }
                break;
            case R.id.no_btn:
                // The empty-state button jumps to the nearby screen; findBike and getBikeNearBy
                // hide it when nothing is found.
                UIHelper.showNearBy(TaskListActivity.this);
                break;
            case R.id.uncomplete_tv:
                mPop.dismiss();
                flag = Common.uncomplete;
                getTask(2);
                break;
            case R.id.complete_tv:
                mPop.dismiss();
                flag = Common.complete;
                getTask(3);
                break;
            case R.id.unaccept_tv:
                mPop.dismiss();
                flag = Common.unaccept;
                getTask(1);
                break;
            case R.id.overtime_tv:
                mPop.dismiss();
                flag = Common.overtime;
                getTask(4);
                break;
            // Common.all maps to status 0 in initData, so reloading keeps showing unfiltered
            // tasks.
            case R.id.all_tv:
                mPop.dismiss();
                flag = Common.all;
                getTask(0);
                break;
        }
    }

    /**
     * Picks the empty-list message for the current flag; Common.all and any flag without a match
     * keep the generic text.
     */
    private void select() {
        String str = "当前没有任务";
        if(flag.equals(Common.unaccept)){
            str = "当前没有待接受任务";
        }else if(flag.equals(Common.uncomplete)){
            str = "当前没有待完成任务";
        }else if( flag.equals(Common.complete)){
            str="当前没有已完成任务";
        }else if(flag.equals(Common.overtime)){
            str = "当前没有未完成任务";
        }
        mNoTaskTv.setText(str);
    }

    private void showPop(){
        // A background drawable together with focusable and outside-touchable lets a touch outside
        // the popup dismiss it; update applies these settings to the window.
        mPop.setBackgroundDrawable(new BitmapDrawable());
        mPop.setFocusable(true);
        mPop.setOutsideTouchable(true);
        mPop.update();
        // The offsets come from getSp, so they are scaled by DensityUtil rather than given in raw
        // pixels.
        mPop.showAsDropDown(mMenutv,getSp(80),-getSp(40));
        // Listeners are attached again on each show, and all of them route to onClick.
        mPopView.findViewById(R.id.all_tv).setOnClickListener(this);
        mPopView.findViewById(R.id.unaccept_tv).setOnClickListener(this);
        mPopView.findViewById(R.id.uncomplete_tv).setOnClickListener(this);
        mPopView.findViewById(R.id.complete_tv).setOnClickListener(this);
        mPopView.findViewById(R.id.overtime_tv).setOnClickListener(this);
    }

    private int getSp(int sp){
        // Treats the value as dp, converts it to pixels and then converts those pixels to sp
        // through DensityUtil; the result is used as a pixel offset.
        return DensityUtil.px2sp(TaskListActivity.this,DensityUtil.dip2px(TaskListActivity.this,sp));
    }

    private void showProgressDialog(String strMsg) {
        // An existing dialog is reused with its original message; only a call made after
        // dismissProgressDialog shows new text.
        if (progDialog == null) {
            progDialog = LoadingDialog.createLoadingDialog(this, strMsg);
        }
        progDialog.show();
    }

    private void dismissProgressDialog() {

        if (progDialog != null) {
            progDialog.dismiss();
            // Clearing the field makes the next showProgressDialog create a dialog with its own
            // message.
            progDialog = null;
        }

    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if(aMapLocation!=null){
            // Only error code 0 counts as a valid fix; the coordinates are stored as delivered,
            // without the conversion that getNearBy applies.
            if(aMapLocation.getErrorCode()==0){
                mLatLng = new LatLng(aMapLocation.getLatitude(),aMapLocation.getLongitude());
            }
        }
    }

    @Override
    public void onTabSelect(int position) {
        // Each tab change shows a debugging toast with the tab position.
        Toast.makeText(this, "onTabSelect&position--->" + position, Toast.LENGTH_SHORT).show();
        // Tabs 0 and 1 only change visibility, so the adapter keeps whatever list it last
        // received. Tabs 2 and 3 give the adapter a new list of type 1 or type 2 tasks and leave
        // mTaskList unchanged.
        switch (position){
            case 0:
                mTaskRv.setVisibility(View.VISIBLE);
                mBikeRv.setVisibility(View.VISIBLE);
                break;
            case 1:
                mBikeRv.setVisibility(View.GONE);
                break;
            case 2:
                List<Task> swapTasks = new ArrayList<>();
                for(Task task : mTaskList){
                    if(task.getTask_type()== 1){
                        swapTasks.add(task);
                    }
                }
                mTaskAdapter.setDataChanged(swapTasks);
                break;
            case 3:
                List<Task> repairTasks = new ArrayList<>();
                for(Task task : mTaskList){
                    if(task.getTask_type()== 2){
                        repairTasks.add(task);
                    }
                }
                mTaskAdapter.setDataChanged(repairTasks);
                break;
        }
    }

    @Override
    public void onTabReselect(int position) {
        // Reselecting a tab only shows the position toast; the lists are not changed.
        Toast.makeText(this, "onTabReselect&position--->" + position, Toast.LENGTH_SHORT).show();
    }
}
