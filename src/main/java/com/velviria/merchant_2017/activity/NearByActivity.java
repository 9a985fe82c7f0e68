/*
 * Shows a map of nearby bikes and parking stations to staff. Staff can filter the bikes by task
 * type or low battery, inspect one bike, accept or finish its task, and send lock, unlock,
 * seat-unlock or beep commands to it. The first successful location update from the AMap location
 * client centers the camera and loads bikes within 10 km into mBikes, which feeds the badge counts
 * and the marker overlay. Tapping a marker loads that bike's detail, plans a walking route to it,
 * reverse-geocodes its position and lays out the panel from its first task. Remote commands go to
 * the server first, and the command string in the server's reply is written to the bike over BLE;
 * notifications from the bike are reassembled and uploaded back. The current bike and task survive
 * recreation through the saved instance state.
 */
package com.velviria.merchant_2017.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.github.lzyzsd.circleprogress.ArcProgress;
import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.Constants;
import com.inuker.bluetooth.library.connect.BleConnectManager;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleGeneralResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.velviria.merchant_2017.Common;
import com.velviria.merchant_2017.R;
import com.velviria.merchant_2017.http.okhttp.NetRequest;
import com.velviria.merchant_2017.http.okhttp.callback.NetResponse;
import com.velviria.merchant_2017.http.okhttp.callback.NetResponseListener;
import com.velviria.merchant_2017.listener.MarkerLoadListener;
import com.velviria.merchant_2017.manager.UIHelper;
import com.velviria.merchant_2017.model.BatteryDetail;
import com.velviria.merchant_2017.model.Bike;
import com.velviria.merchant_2017.model.Lnglat;
import com.velviria.merchant_2017.model.Staff;
import com.velviria.merchant_2017.model.Station;
import com.velviria.merchant_2017.model.Task;
import com.velviria.merchant_2017.overlay.MotorMarkOverlay;
import com.velviria.merchant_2017.overlay.WalkRouteOverlay;
import com.velviria.merchant_2017.util.AMapUtil;
import com.velviria.merchant_2017.util.LogUtil;
import com.velviria.merchant_2017.util.LoginUtil;
import com.velviria.merchant_2017.util.MyPreference;
import com.velviria.merchant_2017.util.NetUtil;
import com.velviria.merchant_2017.util.StringUtil;
import com.velviria.merchant_2017.util.ToastUtil;
import com.velviria.merchant_2017.view.LoadingDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own listener for clicks, location updates, camera animations, route and geocode
 * searches and map touches. The LocationSource methods only hold or drop the listener they are
 * given.
 */
public class NearByActivity extends BaseActivity implements View.OnClickListener, LocationSource, AMap.OnMarkerClickListener, AMapLocationListener, AMap.CancelableCallback, RouteSearch.OnRouteSearchListener, GeocodeSearch.OnGeocodeSearchListener, AMap.OnMapTouchListener {

    private static final String TAG = NearByActivity.class.getSimpleName();
    /**
     * Last successful location result from onLocationChanged. It is static, so it outlives this
     * instance and every instance shares it; getRoute falls back to it when mNaviStartPoint is
     * null.
     */
    public static AMapLocation myMapLocation = null;
    /**
     * Start point for walking routes. Each successful location update sets it, each walking route
     * result replaces it with the returned start position, and resetData clears it when a route
     * overlay exists.
     */
    private static LatLonPoint mNaviStartPoint = null;//导航开始点
    private Context mContext;
    private MapView mMapView;
    private AMap aMap = null;
    private Marker mCenterMarker;
    private RouteSearch mRouteSearch = null;
    private MyLocationStyle myLocationStyle;
    private AMapLocationClient mLocationClient = null;
    private AMapLocationClientOption mLocationOption = null;
    /**
     * True until the first successful location result; only that result moves the camera and
     * triggers the initial nearby-bike load.
     */
    private boolean isFirstLoc = true;
    private LocationSource.OnLocationChangedListener mListener = null;
    private WalkRouteResult mWalkRouteResult = null;

    private final int ROUTE_TYPE_WALK = 3;
    private Button mTask1Btn;
    private Button mTask2Btn;
    private Button mTaskBtn;
    private Button mLowBtn;
    private Dialog progDialog = null;
    private LinearLayout mStaffLayout;
    private LinearLayout mTaskLayout;
    private TextView title;
    private TextView info1;
    private TextView info3;
    private TextView info2;
    private TextView distance;
    private Button mTaskAcceptBtn;
    private LinearLayout mInfo3Layout;
    /**
     * initView replaces this default with the launching intent's Common.flag extra, which is null
     * when the intent carries none.
     */
    private String flag = Common.TaskList;
    private Task mTask;
    private LinearLayout mAcceptLayout;
    private LinearLayout mCompleteLayout;
    private ImageView mRingImg;
    private Bike mBike;
    /**
     * Action names sent as the action parameter of the remote-command request. The ring button
     * sends beep without a confirmation dialog; the other three are sent only after one.
     */
    String unlock_backseat = "unlock_backseat";
    String beep = "beep";
    String lock = "lock";
    String unlock = "unlock";
    /**
     * Flipped by earth(). Because initMap calls earth() once, it starts out true and the map
     * starts in the normal type.
     */
    boolean isEarth = false;
    /**
     * Filter flags. Each filter method toggles its own flag and clears the others, so at most one
     * is on at a time; the menu also passes them to the list screen.
     */
    boolean isTask = false;
    boolean isTask1 = false;
    boolean isTask2 = false;
    boolean isLow = false;
    boolean isOffline = false;
    private LinearLayout mFaultLayout;
    private ArcProgress mArcProgress;
    private LinearLayout mRpcLayout;
    private LinearLayout mBackUnlockLayout;
    private MotorMarkOverlay motorMarkOverlay = null;//车辆覆盖物
    private WalkRouteOverlay walkRouteOverlay = null;//路线
    private GeocodeSearch geocoderSearch = null;//反地理编码
    /**
     * Every bike from the last nearby load. The filters select from it, and showBike and showTask
     * add or replace the bike being viewed, matched by id, so the list always holds it.
     */
    private List<Bike> mBikes = new ArrayList<>();
    private Button task2_num_btn;
    private Button low_num_btn;
    private Button task1_num_btn;
    private Button task_num_btn;
    private BluetoothClient bluetoothClient;
    /**
     * Service and characteristic UUIDs used for every write, notify and unnotify sent to a bike.
     */
    public static String serviceUUID = "0000ffe0-0000-1000-8000-00805f9b34fb";
    public static String characterUUID = "0000ffe1-0000-1000-8000-00805f9b34fb";
    /**
     * Accumulates one device message that arrives across several notifications; notifyBLE fills
     * and clears it.
     */
    private String data_from_device = "";
    /**
     * Nearby query without its distance and page-size parameters, kept for the list screen opened
     * from the menu.
     */
    private String mUrl = "";
    /**
     * Station shapes drawn by showStations; clearMap removes them from the map before each redraw.
     */
    private List<Circle> mCircles = new ArrayList<>();
    private List<Polygon> mPolygon = new ArrayList<>();

    /**
     * The BLE client is created first so the adapter-state listener is registered early. The saved
     * bike and task are read back from the nested bundle written by onSaveInstanceState.
     * mMapView.onCreate must run before initMap asks the view for its map.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_nearby);
        mContext = NearByActivity.this;
        initBle();

        if (savedInstanceState != null) {
            Bundle bundle = savedInstanceState.getBundle("bundle");
            mBike = (Bike) bundle.getSerializable("bike");
            mTask = (Task) bundle.getSerializable("task");
        }

        initTop();
        mMapView = this.findViewById(R.id.bike_map);
        mMapView.onCreate(savedInstanceState);
        initMap();
        initView();
    }

    /**
     * Binds the panel views and their click handlers. The task panel and ring icon start hidden
     * and appear once a bike is selected.
     */
    private void initView() {
        mAcceptLayout = findViewById(R.id.layout_accept);
        mTaskLayout = findViewById(R.id.layout_task);
        mTaskLayout.setVisibility(View.GONE);

        mFaultLayout = findViewById(R.id.layout_fault);
        mStaffLayout = findViewById(R.id.layout_staff);
        mFaultLayout.setOnClickListener(NearByActivity.this);

        mBackUnlockLayout = findViewById(R.id.layout_backunlock);
        mBackUnlockLayout.setOnClickListener(NearByActivity.this);

        mCompleteLayout = findViewById(R.id.layout_complete);

        mRpcLayout = findViewById(R.id.layout_rpc);
        mRpcLayout.setOnClickListener(NearByActivity.this);

        mRingImg = findViewById(R.id.ring_img);
        mRingImg.setOnClickListener(NearByActivity.this);

        findViewById(R.id.accept_btn).setOnClickListener(NearByActivity.this);
        findViewById(R.id.earth_img).setOnClickListener(NearByActivity.this);
        findViewById(R.id.layout_lock).setOnClickListener(this);
        findViewById(R.id.layout_unlock).setOnClickListener(this);
        findViewById(R.id.complete_btn).setOnClickListener(NearByActivity.this);

        mTaskBtn = this.findViewById(R.id.task_img);
        mTaskBtn.setOnClickListener(this);

        mTask1Btn = this.findViewById(R.id.task1_img);
        mTask1Btn.setOnClickListener(this);

        mTask2Btn = this.findViewById(R.id.task2_img);
        mTask2Btn.setOnClickListener(this);

        mLowBtn = this.findViewById(R.id.low_img);
        mLowBtn.setOnClickListener(this);

        mArcProgress = this.findViewById(R.id.item_progress);
        mArcProgress.setMax(200);
        mArcProgress.setOnClickListener(this);
        mTaskAcceptBtn = this.findViewById(R.id.task_accept_btn);
        mTaskAcceptBtn.setOnClickListener(this);

        task_num_btn = this.findViewById(R.id.task_num_btn);
        task1_num_btn = this.findViewById(R.id.task1_num_btn);
        task2_num_btn = this.findViewById(R.id.task2_num_btn);
        low_num_btn = this.findViewById(R.id.low_num_btn);

        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NearByActivity.this.finish();
            }
        });

        findViewById(R.id.location_img).setOnClickListener(this);
        // Long press re-aims the camera at the current target with zoom 19, tilt 90 and bearing 0,
        // through the same 600 ms animation as other camera moves.
        findViewById(R.id.location_img).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(aMap.getCameraPosition().target, 19, 90, 0)), NearByActivity.this);
                return true;
            }
        });

        findViewById(R.id.refresh_img).setOnClickListener(this);

        Intent intent = getIntent();
        flag = intent.getStringExtra(Common.flag);
        title = this.findViewById(R.id.title_tv);
        distance = this.findViewById(R.id.distance_tv);
        info1 = this.findViewById(R.id.info1_tv);
        info2 = this.findViewById(R.id.info2_tv);
        info3 = this.findViewById(R.id.info3_tv);
        mInfo3Layout = findViewById(R.id.layout_info3);

        mRingImg.setVisibility(View.GONE);

        mTitletv.setText("附近车辆");
        mMenutv.setVisibility(View.VISIBLE);
        mMenutv.setText("列表");
        // The list screen receives the nearby query and the current filter flags so that it can
        // show the same selection as a list.
        mMenutv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NearByActivity.this, TaskListActivity.class);
                intent.putExtra(Common.flag, Common.TaskNearBy);
                intent.putExtra("url", mUrl);
                intent.putExtra("isTask", isTask);
                intent.putExtra("isTask1", isTask1);
                intent.putExtra("isTask2", isTask2);
                intent.putExtra("isLow", isLow);
                startActivity(intent);
                overridePendingTransition(R.anim.aliwx_slide_right_in, R.anim.aliwx_slide_left_out);
            }
        });

        mMenuImg.setVisibility(View.VISIBLE);
        // Search button: asks for a numeric bike number and looks it up with findBike. The text is
        // trimmed but passed on as it is.
        mMenuImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final EditText editText = new EditText(NearByActivity.this);
                editText.setHint("请输入车辆编号");
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                new AlertDialog.Builder(NearByActivity.this)
                        .setTitle("查找车辆")
                        .setCancelable(true)
                        .setView(editText)
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        String str_id = editText.getText()
                                                .toString().trim();
                                        findBike(str_id);
                                        dialog.dismiss();
                                    }
                                }).show();
            }
        });

        // Long press on the battery arc opens the bike detail screen; with no bike selected, the
        // id passed is -1.
        findViewById(R.id.item_progress).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int bikeid = -1;
                if (mBike != null) {
                    bikeid = mBike.getId();
                }
                UIHelper.showBikeDetailInfo(NearByActivity.this, bikeid);
                return true;
            }
        });
        findViewById(R.id.mytask).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.showTaskList(NearByActivity.this, Common.TaskList);
            }
        });
    }

    /**
     * Looks up one bike by number near the user and shows it. It needs mLatlng, which exists only
     * after the first successful location result. A 200 status in the JSON body with a non-empty
     * bikes array makes the first element the current bike; any other status goes to
     * LoginUtil.login with the raw body. Parse errors are only printed, and the progress dialog is
     * dismissed on every path.
     */
    private void findBike(String bikeid) {
        if (mLatlng == null) {
            ToastUtil.showToast(NearByActivity.this, "定位中，稍后再试...");
            return;
        }
        showProgressDialog("正在查询并规划路线...");
        // The device's map position goes through AMapUtil.toWGS84Point before its longitude and
        // latitude are put into the query string.
        LatLonPoint point = AMapUtil.toWGS84Point(mLatlng.latitude, mLatlng.longitude);
        NetRequest.get().url("https://api.fleet.example/staff/bikes?bike_id=" + bikeid
                + "&lng=" + point.getLongitude() + "&lat=" + point.getLatitude() + "&detailed=true")
                .addHeader("Authorization:Bear", MyPreference.getInstance(NearByActivity.this).getToken())
                .build()
                .connTimeOut(10000)
                .readTimeOut(10000)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        try {
                            int status = new JSONObject(result).getInt("status");
                            if (status == 200) {
                                JSONArray jsonArray = new JSONObject(result).getJSONArray("bikes");
                                List<Bike> list = JSON.parseArray(jsonArray.toString(), Bike.class);
                                if (list != null && list.size() != 0) {
                                    mBike = list.get(0);
                                    showBike();
                                } else {
                                    ToastUtil.showToast(NearByActivity.this, "查询失败");
                                }
                            } else {
                                LoginUtil.login(NearByActivity.this, result);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(NearByActivity.this, "查询失败");
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * Map setup. The location client itself starts only in onMapLoaded, so location results arrive
     * after the map has loaded and the center pin exists.
     */
    private void initMap() {
        // Shows a toast when neither fine nor coarse location permission is held.
        getLocation(this);
        if (aMap == null) {
            aMap = mMapView.getMap();
        }
        UiSettings settings = aMap.getUiSettings();
        settings.setZoomControlsEnabled(false);
        settings.setMyLocationButtonEnabled(false);
        settings.setLogoPosition(2);
        aMap.setMaxZoomLevel(19);

        // Initial zoom 17, the same zoom the first location result animates to.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(17));
        setLocationStyle();
        // This first call flips isEarth to true, which selects the normal map type.
        earth();

        aMapListener();

        mRouteSearch = new RouteSearch(this);
        mRouteSearch.setRouteSearchListener(this);

        geocoderSearch = new GeocodeSearch(this);
        geocoderSearch.setOnGeocodeSearchListener(this);

        aMap.setOnMapTouchListener(this);
    }

    //将assets中的地图样式文件复制到缓存目录后启用自定义样式
    private void setBlueMap(Context context, String styleName) {
        // Copies the asset into the cache directory under the same name in 1 KB reads, then points
        // the map at that copy. An IOException is only printed, and the style path is set anyway.
        File file = new File(context.getCacheDir(), styleName);
        try (InputStream inputStream = context.getAssets().open(styleName);
             FileOutputStream fos = new FileOutputStream(file)) {
            byte[] buffer = new byte[1024];
            int byteCount = 0;
            while ((byteCount = inputStream.read(buffer)) > 0) {
                fos.write(buffer, 0, byteCount);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        aMap.setCustomMapStylePath(file.getAbsolutePath());
        aMap.setMapCustomEnable(true);
    }


    /**
     * 设置自定义定位小蓝点
     */
    private void setLocationStyle() {
        // Zero fill colour, stroke colour and stroke width hide the accuracy circle. The chosen
        // location type keeps the dot following updates and rotating with heading without
        // re-centering the camera.
        myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
        myLocationStyle.radiusFillColor(0);
        myLocationStyle.strokeColor(0);
        myLocationStyle.strokeWidth(0);
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER);
        aMap.setMyLocationEnabled(true);
        aMap.setMyLocationStyle(myLocationStyle);
    }

    private void aMapListener() {
        // Runs once the map has loaded. The center pin needs a valid projection, and starting
        // location updates here means onLocationChanged only ever moves a ready map.
        aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                addCenterToMap();
                initLocation();
            }
        });

        // A tap on the center pin closes the bike panel. A tap on any other marker bounces it,
        // takes its attached object as the Bike (so every other marker must carry one) and loads
        // that bike's detail. Returning true consumes the tap.
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if(marker.equals(mCenterMarker)) {
                    mTaskLayout.setVisibility(View.GONE);
                    mRingImg.setVisibility(View.GONE);
                }else{
                    mTaskLayout.setVisibility(View.VISIBLE);
                    mRingImg.setVisibility(View.VISIBLE);
                    if (aMap != null) {
                        markerJump(marker);
                        mBike = (Bike) marker.getObject();
                        getNearByInfo(mBike.getId(), mLatlng, false);
                    }
                }
                return true;
            }
        });
    }


    //搜索路线
    public void searchRouteResult(int routeType, int mode, LatLonPoint mStartPoint, LatLonPoint mEndPoint) {
        // Starts an asynchronous walking route search; a null start point stops it with a toast.
        // Only ROUTE_TYPE_WALK issues a query, and the result arrives in onWalkRouteSearched,
        // which closes the dialog opened here.
        if (mStartPoint == null) {
            ToastUtil.showToast(NearByActivity.this, "定位中，稍后再试...");
            return;
        }
        if (mEndPoint == null) {
            ToastUtil.showToast(NearByActivity.this, "终点未设置");
        }
        showProgressDialog("路径搜索中...");
        final RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(mStartPoint, mEndPoint);
        if (routeType == ROUTE_TYPE_WALK) {// 步行路径规划
            RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(fromAndTo, mode);
            mRouteSearch.calculateWalkRouteAsyn(query);// 异步路径规划步行模式查询
        }
    }


    //反地址编码
    public void getAddress(final LatLonPoint latLonPoint) {
        // The formatted address is delivered to onRegeocodeSearched, which writes it into info3.
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 100, GeocodeSearch.AMAP);// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
        geocoderSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
    }



    //AMapLocationListener  定位返回
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Only results with error code 0 are used. Each one refreshes myMapLocation, mLatlng and
        // mNaviStartPoint, about every 2 s given the interval set in initLocation.
        if (aMapLocation != null) {
            if (aMapLocation.getErrorCode() == 0) {
                myMapLocation = aMapLocation;
                mLatlng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                mNaviStartPoint = new LatLonPoint(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                // First result only: animate to it at zoom 17 and load the bikes within 10 km of
                // it.
                if (isFirstLoc) {
                    if (aMap != null) {
                        changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(mLatlng, 17, 0, 0)), NearByActivity.this);
                    }
                    isFirstLoc = false;
                    getTaskNearBy(mLatlng, false);
                }
            }
        }
    }

    /**
     * Called from onMapLoaded. Registers this activity as the listener and requests continuous
     * updates every 2000 ms in high-accuracy mode, with caching and mock locations allowed.
     */
    public void initLocation() {
        //初始化client
        mLocationClient = new AMapLocationClient(getApplicationContext());
        mLocationClient.setLocationListener(NearByActivity.this);
        //设置定位参数
        mLocationOption = new AMapLocationClientOption();
        // 设置定位模式为高精度模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //返回地址信息
        mLocationOption.setNeedAddress(true);
        //设置是否只定位一次
        mLocationOption.setOnceLocation(false);
        //设置是否强制刷新WIFI
        mLocationOption.setWifiActiveScan(true);
        //设置是否允许模拟位置
        mLocationOption.setMockEnable(true);
        // 设置定位间隔,单位毫秒
        mLocationOption.setInterval(2000);
        mLocationOption.setLocationCacheEnable(true);
        //给定位客户端对象设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
        //启动定位
        mLocationClient.startLocation();
    }

    //获取Location位置信息
    private Location getLocation(Context context) {
        // Returns the last known GPS location, falling back to the network provider. It returns
        // null when neither permission is held or nothing is cached.
        Location location = null;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getApplicationContext(), "权限设置->打开定位权限和数据网络权限", Toast.LENGTH_LONG).show();
            return location;
        }
        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }




    /**
     * 方法必须重写
     */
    @Override
    protected void onDestroy() {
        // Teardown order: the map view, then the location client, the overlays, the BLE link to
        // the current bike, and last the adapter-state listener registered in initBle.
        super.onDestroy();
        mMapView.onDestroy();
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }
        clearAllOverlay();
        if (mBike != null) {
            DisconnectDevice(StringUtil.bluetoothMac(mBike.getBluetooth()));
        }
        bluetoothClient.unregisterBluetoothStateListener(mBluetoothStateListener);
    }

    /**
     * Errors while removing overlays are caught so that teardown continues.
     */
    protected void clearAllOverlay() {
        try {
            if (walkRouteOverlay != null) {
                walkRouteOverlay.removeFromMap();
            }
            if (motorMarkOverlay != null) {
                motorMarkOverlay.removeFromMap();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    /**
     * -1 means no bike, which makes getNearByInfo load the nearby list instead of a single bike.
     */
    private void getTaskNearBy(LatLng latLng, boolean isReset) {
        int bikeid = -1;
        try {
            getNearByInfo(bikeid, latLng, isReset);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads up to 1000 bikes within distance metres of latLng into mBikes. On a non-empty result
     * it calls getTaskBike and then refreshes the badge counts. Because getTaskBike toggles
     * isTask, a load with the flag off turns the task filter on. An empty result shows a toast and
     * draws no new markers, though mBikes is still replaced. A non-200 status goes to
     * LoginUtil.login.
     */
    private void getBikeNearBy(LatLng latLng, int distance, final boolean isReset) {
        NetUtil.checkNetwork(this);
        LatLonPoint point = AMapUtil.toWGS84Point(latLng.latitude, latLng.longitude);
        // Locale.US keeps a dot as the decimal separator in %f whatever the device locale is.
        mUrl = String.format(Locale.US, "https://api.fleet.example/staff/bike/nearby?lng=%f&lat=%f", point.getLongitude(), point.getLatitude());
        NetRequest.get().url(mUrl + "&distance=" + distance + "&per_page=1000")
                .addHeader("Authorization:Bear", MyPreference.getInstance(NearByActivity.this).getToken())
                .build()
                .connTimeOut(10000)
                .readTimeOut(10000)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        try {
                            int status = new JSONObject(result).getInt("status");
                            if (status == 200) {
                                JSONArray jsonArray = new JSONObject(result).getJSONArray("bikes");
                                mBikes = JSON.parseArray(jsonArray.toString(), Bike.class);
                                if (mBikes == null || mBikes.size() == 0) {
                                    ToastUtil.showToast(NearByActivity.this, "没有车辆");
                                } else {
                                    getTaskBike();
                                    getNum();
                                }
                            } else {
                                LoginUtil.login(NearByActivity.this, result);
                            }
                            dismissProgressDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                            dismissProgressDialog();
                        }
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(NearByActivity.this, R.string.error_msg);
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * Badge counts over mBikes. Each bike is classified by its first task only: types 1 and 2 each
     * get a count, and taskCount is their sum. For first-task types 1, 1, 2 and 3 the counts are
     * 2, 1 and a total of 3, while getTaskBike, which accepts any task, would show four bikes. A
     * bike can count as both low and task. A zero count hides its badge with INVISIBLE, so the
     * layout keeps the space.
     */
    private void getNum() {
        List<Bike> task1Bikes = new ArrayList<Bike>();
        List<Bike> task2Bikes = new ArrayList<Bike>();
        List<Bike> lowBikes = new ArrayList<Bike>();
        List<Bike> offlineBikes = new ArrayList<Bike>();

        for (Bike bike : mBikes) {

            if (bike.is_offline()) {
                offlineBikes.add(bike);
            }
            // Same below-30 threshold as the low-battery filter in getLow.
            if (bike.getBattery_level() < 30) {
                lowBikes.add(bike);
            }
            List<Task> t = bike.getTasks();
            if (t != null && t.size() > 0) {
                int type = t.get(0).getTask_type();
                if (type == 1) {
                    task1Bikes.add(bike);
                } else if (type == 2) {
                    task2Bikes.add(bike);
                }
            }
        }

        int task1Count = task1Bikes.size();

        int task2Count = task2Bikes.size();

        int lowCount = lowBikes.size();

        int offlineCount = offlineBikes.size();

        int taskCount = task1Count + task2Count;
        if (task1Count > 0) {
            task1_num_btn.setText(task1Count + "");
            task1_num_btn.setVisibility(View.VISIBLE);
        } else {
            task1_num_btn.setVisibility(View.INVISIBLE);
        }

        if (task2Count > 0) {
            task2_num_btn.setText(task2Count + "");
            task2_num_btn.setVisibility(View.VISIBLE);
        } else {
            task2_num_btn.setVisibility(View.INVISIBLE);
        }

        if (lowCount > 0) {
            low_num_btn.setText(lowCount + "");
            low_num_btn.setVisibility(View.VISIBLE);
        } else {
            low_num_btn.setVisibility(View.INVISIBLE);
        }

        if (taskCount > 0) {
            task_num_btn.setText(taskCount + "");
            task_num_btn.setVisibility(View.VISIBLE);
        } else {
            task_num_btn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * bikeid -1 loads the nearby list around latLng. Any other id fetches that bike's detail with
     * the same request and handling as findBike, measuring from mLatlng instead of latLng.
     */
    private void getNearByInfo(int bikeid, LatLng latLng, final boolean isReset) {
        if (bikeid == -1) {
            if (latLng != null) {
                getBikeNearBy(latLng, 10000, isReset);
            }
            return;
        }
        if (mLatlng == null) {
            ToastUtil.showToast(NearByActivity.this, "定位中，稍后再试...");
            return;
        }

        NetUtil.checkNetwork(this);
        showProgressDialog("正在查询...");
        LatLonPoint point = AMapUtil.toWGS84Point(mLatlng.latitude, mLatlng.longitude);
        NetRequest.get().url("https://api.fleet.example/staff/bikes?bike_id=" + bikeid
                + "&lng=" + point.getLongitude() + "&lat=" + point.getLatitude() + "&detailed=true")
                .addHeader("Authorization:Bear", MyPreference.getInstance(NearByActivity.this).getToken())
                .build()
                .connTimeOut(10000)
                .readTimeOut(10000)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        try {
                            int status = new JSONObject(result).getInt("status");
                            if (status == 200) {
                                JSONArray jsonArray = new JSONObject(result).getJSONArray("bikes");
                                List<Bike> list = JSON.parseArray(jsonArray.toString(), Bike.class);
                                if (list != null && list.size() != 0) {
                                    mBike = list.get(0);
                                    showBike();
                                } else {
                                    ToastUtil.showToast(NearByActivity.this, "查询失败");
                                }
                            } else {
                                LoginUtil.login(NearByActivity.this, result);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(NearByActivity.this, "查询失败");
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * Lays out the panel for mBike and hands over to showTask when the bike has a first task. It
     * also writes the bike's current command over BLE and starts the route and address lookups to
     * the bike.
     */
    private void showBike() {
        if (mBike != null) {
            // Any command carried in the detail response is written over BLE as soon as a bike is
            // shown.
            sendCmd(StringUtil.bluetoothMac(mBike.getBluetooth()), mBike.getCmd(), mBike.getId(), mBike.getHardware_version());
        }
        int battery1_per = 0;
        int battery2_per = 0;
        int battery3_per = 0;
        String info1Str = "";
        String info2Str = "";
        String info3Str = "";
        TextView battery1_tv = findViewById(R.id.battery1_tv);
        TextView battery2_tv = findViewById(R.id.battery2_tv);
        TextView battery3_tv = findViewById(R.id.battery3_tv);
        //初始化
        battery1_tv.setText("");
        battery2_tv.setText("");
        battery3_tv.setText("");
        // The server's latitude and longitude go through GpsConvertToGD before they become the
        // route end point.
        getRoute(AMapUtil.GpsConvertToGD(NearByActivity.this, mBike.getLat(), mBike.getLng()));
        mTaskLayout.setVisibility(View.VISIBLE);
        mRingImg.setVisibility(View.VISIBLE);
        mInfo3Layout.setVisibility(View.VISIBLE);
        title.setText("车辆编号：" + mBike.getId());
        info1.setVisibility(View.GONE);
        info2.setText("上次骑行时间：" + mBike.getLast_ride_time());

        // Below 1000 the distance is shown in metres, otherwise in kilometres: 850 shows "850.00m"
        // and 2345 shows "2.35km".
        if (mBike.getDistance() < 1000) {
            distance.setText(String.format("%.2fm", mBike.getDistance()));
        } else {
            distance.setText(String.format("%.2fkm", mBike.getDistance() / 1000));
        }

        mArcProgress.setProgress(mBike.getBattery_level());
        // Keeps the viewed bike in mBikes, matched by id, so that a later filter can still show
        // its marker.
        List<Integer> ids = new ArrayList<Integer>();
        for (Bike b : mBikes) {
            ids.add(b.getId());
        }
        if (!ids.contains(mBike.getId())) {
            mBikes.add(mBike);
        }
        List<Task> t = mBike.getTasks();
        if (t != null && t.size() > 0) {
            mTask = t.get(0);
            showTask();
        } else {
            // No task: an orange arc, with the command controls and fault entry shown and the
            // accept, complete and staff sections hidden.
            mArcProgress.setFinishedStrokeColor(ContextCompat.getColor(NearByActivity.this, R.color.color_Orange));
            mStaffLayout.setVisibility(View.GONE);
            mRpcLayout.setVisibility(View.VISIBLE);
            mBackUnlockLayout.setVisibility(View.VISIBLE);
            mCompleteLayout.setVisibility(View.GONE);
            mFaultLayout.setVisibility(View.VISIBLE);
            mAcceptLayout.setVisibility(View.GONE);
        }

        // Expects getBatterys() to be non-null. An absent slot leaves its percent at 0.
        BatteryDetail battery1 = mBike.getBatterys().getBattery1();
        if (battery1 != null) {
            battery1_per = battery1.getRelative_percent();
        }
        BatteryDetail battery2 = mBike.getBatterys().getBattery2();
        if (battery2 != null) {
            battery2_per = battery2.getRelative_percent();
        }
        BatteryDetail battery3 = mBike.getBatterys().getBattery3();
        if (battery3 != null) {
            battery3_per = battery3.getRelative_percent();
        }

        // A slot counts as present when it is non-null and has a non-zero bms id, checked in the
        // order 1, 2, 3. Text is built only for the slots before the first absent one. With slot 1
        // absent no text is built at all, and the minimum comes from slots 2 and 3.
        int min;
        if (battery1 == null || battery1.getBms_id() == 0) {
            //Battery1没有
            min = Math.min(battery2_per, battery3_per);
        } else if (battery2 == null || battery2.getBms_id() == 0) {
            //Battery2没有
            info1Str += battery1.getBattery_id() + "(" + battery1_per + "%)";
            min = Math.min(battery1_per, battery3_per);
        } else if (battery3 == null || battery3.getBms_id() == 0) {
            //Battery3没有
            info1Str += battery1.getBattery_id() + "(" + battery1_per + "%)";
            info2Str += battery2.getBattery_id() + "(" + battery2_per + "%)";
            min = Math.min(battery1_per, battery2_per);
        } else {
            info1Str += battery1.getBattery_id() + "(" + battery1_per + "%)";
            info2Str += battery2.getBattery_id() + "(" + battery2_per + "%)";
            info3Str += battery3.getBattery_id() + "(" + battery3_per + "%)";
            min = Math.min(battery1_per, Math.min(battery2_per, battery3_per));
        }

        // Each later block rewrites the earlier views with the same text. Slots 2 and 3 get three
        // leading spaces as separators.
        if (!info1Str.equals("")) {
            battery1_tv.setText(info1Str);
        } else {
            battery1_tv.setText("");
        }

        if (!info2Str.equals("")) {
            battery1_tv.setText(info1Str);
            battery2_tv.setText("   " + info2Str);
        } else {
            battery2_tv.setText("");
        }

        if (!info3Str.equals("")) {
            battery1_tv.setText(info1Str);
            battery2_tv.setText("   " + info2Str);
            battery3_tv.setText("   " + info3Str);
        } else {
            battery3_tv.setText("");
        }

        // With only slot 1 present, its percent becomes the minimum. The branch above had compared
        // it with absent slot 3's 0.
        if ((battery2 == null || battery2.getBms_id() == 0) && (battery3 == null || battery3.getBms_id() == 0)) {
            min = battery1_per;
        }

        // The slot whose percent equals the minimum is coloured orange and the others black. The
        // checks run 3, 2, 1, so on a tie the lowest-numbered slot wins: with 40%, 40% and 70%,
        // slot 1 ends up orange. With slot 1 at 80%, slot 2 at 40% and no slot 3, min is 40 and
        // slot 2 turns orange.
        if (battery3 != null && min == battery3.getRelative_percent()) {
            battery3_tv.setTextColor(getResources().getColor(R.color.color_Orange));
            battery1_tv.setTextColor(getResources().getColor(R.color.color_black));
            battery2_tv.setTextColor(getResources().getColor(R.color.color_black));
        }
        if (battery2 != null && min == battery2.getRelative_percent()) {
            battery2_tv.setTextColor(getResources().getColor(R.color.color_Orange));
            battery1_tv.setTextColor(getResources().getColor(R.color.color_black));
            battery3_tv.setTextColor(getResources().getColor(R.color.color_black));
        }
        if (battery1 != null && min == battery1.getRelative_percent()) {
            battery1_tv.setTextColor(getResources().getColor(R.color.color_Orange));
            battery2_tv.setTextColor(getResources().getColor(R.color.color_black));
            battery3_tv.setTextColor(getResources().getColor(R.color.color_black));
        }
    }

    /**
     * Starts the marker 60 px above its spot and bounces it back over 1 s. Every 16 ms the
     * BounceInterpolator maps elapsed/1000 to t, and the position is t·target + (1−t)·start: t = 0
     * is the raised point and t = 1 the real position. Frames stop once t reaches 1.
     */
    public void markerJump(final Marker marker) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = aMap.getProjection();
        final LatLng markerLatlng = marker.getPosition();
        Point markerPoint = proj.toScreenLocation(markerLatlng);
        markerPoint.offset(0, -60);
        final LatLng startLatLng = proj.fromScreenLocation(markerPoint);
        final Interpolator interpolator = new BounceInterpolator();
        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation(elapsed / (float) 1000);
                double lng = t * markerLatlng.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * markerLatlng.latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));
                if (t < 1.0) {
                    handler.postDelayed(this, 16);
                }
            }
        });
    }

    /**
     * Lays out the panel from mTask's status and the logged-in user. For status 0 or 1, the user's
     * own task or an unassigned one (staff id 0) shows the accept button; otherwise the assignee's
     * details are loaded. For status 2, only the assignee sees the complete button. Any other
     * status changes no layout and leaves info1 as it was.
     */
    private void showTask() {
        final int userId = MyPreference.getInstance(NearByActivity.this).getUserId();
        info1.setVisibility(View.VISIBLE);
        info2.setVisibility(View.VISIBLE);
        mInfo3Layout.setVisibility(View.VISIBLE);
        info3.setVisibility(View.VISIBLE);
        switch (mTask.getTask_status()) {
            case 0:
                if (userId == mTask.getStaff_id() || mTask.getStaff_id() == 0) {
                    mAcceptLayout.setVisibility(View.VISIBLE);
                    mStaffLayout.setVisibility(View.GONE);
                    mRpcLayout.setVisibility(View.VISIBLE);
                    mBackUnlockLayout.setVisibility(View.VISIBLE);
                    mFaultLayout.setVisibility(View.VISIBLE);
                    mCompleteLayout.setVisibility(View.GONE);
                } else {
                    getStaffInfo();
                }
                info1.setText("下发时间：" + mTask.getDistributed_time());
                break;
            case 1:
                if (userId == mTask.getStaff_id() || mTask.getStaff_id() == 0) {
                    mAcceptLayout.setVisibility(View.VISIBLE);
                    mStaffLayout.setVisibility(View.GONE);
                    mRpcLayout.setVisibility(View.VISIBLE);
                    mBackUnlockLayout.setVisibility(View.VISIBLE);
                    mFaultLayout.setVisibility(View.VISIBLE);
                    mCompleteLayout.setVisibility(View.GONE);
                } else {
                    getStaffInfo();
                }
                info1.setText("下发时间：" + mTask.getDistributed_time());
                break;
            case 2:
                if (userId == mTask.getStaff_id()) {
                    mAcceptLayout.setVisibility(View.GONE);
                    mStaffLayout.setVisibility(View.GONE);
                    mRpcLayout.setVisibility(View.VISIBLE);
                    mBackUnlockLayout.setVisibility(View.VISIBLE);
                    mFaultLayout.setVisibility(View.VISIBLE);
                    mCompleteLayout.setVisibility(View.VISIBLE);
                } else {
                    getStaffInfo();
                }
                info1.setText("接受时间：" + mTask.getAccepted_time());
                break;
        }
        // Makes mTask the bike's only task and replaces the bike in mBikes, matched by id.
        // Iterating over a copy lets the loop remove from mBikes without a
        // ConcurrentModificationException.
        List<Task> tasks = new ArrayList<>();
        tasks.add(mTask);
        mBike.setTasks(tasks);
        List<Bike> bikeList = new ArrayList<>(mBikes);
        for (Bike bike : bikeList) {
            if (bike.getId() == mBike.getId()) {
                mBikes.remove(bike);
            }
        }
        mBikes.add(mBike);
        LatLng latLng = AMapUtil.GpsConvertToGD(NearByActivity.this, mBike.getLat(), mBike.getLng());
        // Requests the route and address again, after showBike has already started them.
        getRoute(latLng);
        mArcProgress.setProgress(mBike.getBattery_level());
        // A black arc marks a bike with a task; showBike uses orange for one without.
        mArcProgress.setFinishedStrokeColor(ContextCompat.getColor(NearByActivity.this, R.color.color_black));
        mInfo3Layout.setVisibility(View.VISIBLE);
        title.setText("任务：" + mTask.getTaskTypeName());
        info2.setText("车辆编号：" + mTask.getBike_id() + "");
        if (mBike.getDistance() < 1000) {
            distance.setText(String.format("%.2fm", mBike.getDistance()));
        } else {
            distance.setText(String.format("%.2fkm", mBike.getDistance() / 1000));
        }
    }

    /**
     * Shows a task held by someone else. Status 1 labels it pushed and offers accept; status 2
     * labels it pending completion without accept; for status 0 the label keeps its previous text.
     * The assignee's name and phone are filled in when the staff request returns, and a failure
     * only shows a toast.
     */
    private void getStaffInfo() {
        int staffId = mTask.getStaff_id();
        int taskStatus = mTask.getTask_status();
        final TextView taskStatusTv = findViewById(R.id.task_status_tv);
        final TextView nameTv = findViewById(R.id.task_name_tv);
        final TextView phoneTv = findViewById(R.id.task_phone_tv);
        if (taskStatus == 1) {
            taskStatusTv.setText("已推送");
            mTaskAcceptBtn.setVisibility(View.VISIBLE);
        } else if (taskStatus == 2) {
            taskStatusTv.setText("待完成");
            mTaskAcceptBtn.setVisibility(View.GONE);
        }

        mAcceptLayout.setVisibility(View.GONE);
        mRpcLayout.setVisibility(View.VISIBLE);
        mBackUnlockLayout.setVisibility(View.VISIBLE);
        mCompleteLayout.setVisibility(View.GONE);
        mStaffLayout.setVisibility(View.VISIBLE);

        NetRequest.get().url("https://api.fleet.example/staff?staff_id=" + staffId)
                .addHeader("Authorization:Bear", MyPreference.getInstance(NearByActivity.this).getToken())
                .build()
                .connTimeOut(10000)
                .readTimeOut(10000)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        try {
                            int status = new JSONObject(result).getInt("status");
                            if (status == 200) {
                                JSONObject json = new JSONObject(result).getJSONObject("staff");
                                Staff staff = JSON.parseObject(json.toString(), Staff.class);
                                phoneTv.setText(staff.getPhone());
                                nameTv.setText(staff.getName());
                            } else {
                                LoginUtil.login(NearByActivity.this, result);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(NearByActivity.this, R.string.error_msg);
                    }
                });
    }

    /**
     * An empty list only closes the dialog and leaves the current overlay in place. Otherwise the
     * old overlay is removed and a new one is filled on the pool thread, and its load listener
     * closes the progress dialog. When aMap is null, the map is fetched again and nothing is drawn
     * on this call.
     */
    private void setMotorMarkers(List<Bike> markBikes, boolean isReset) {
        if (markBikes.size() < 1) {
            dismissProgressDialog();
            return;
        }
        if (motorMarkOverlay != null) {
            motorMarkOverlay.removeFromMap();//移除所有覆盖物
        }

        if (aMap != null) {
            motorMarkOverlay = new MotorMarkOverlay(NearByActivity.this, aMap, markBikes);
            motorMarkOverlay.setMarkerLoadListener(new MarkerLoadListener() {
                @Override
                public void loaded() {
                    dismissProgressDialog();
                }
            });
            Runnable task = new Runnable() {
                public void run() {
                    motorMarkOverlay.addToMap();
                }
            };
            // addToMap runs on a pool thread; the marker objects come from the overlay built on
            // the calling thread.
            ThreadPool.getThreadPool().execute(task);
        } else {
            try {
                aMap = mMapView.getMap();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only one dialog exists at a time. The message is used only when the dialog is created, so a
     * call made while one is showing keeps the first message. The first dismiss closes it for
     * every pending request.
     */
    private void showProgressDialog(String message) {
        if (progDialog == null) {
            progDialog = LoadingDialog.createLoadingDialog(this, message);
        }
        progDialog.show();
    }

    private void dismissProgressDialog() {
        if (progDialog != null) {
            progDialog.dismiss();
            progDialog = null;
        }
    }

    /**
     * Loads the stations within 10000 m of latlng. On a 200 status it removes the old shapes and
     * draws the new ones; any other status shows the raw body as a toast.
     */
    private void getStations(LatLng latlng) {
        NetUtil.checkNetwork(this);
        if (latlng != null) {
            LatLonPoint point = AMapUtil.toWGS84Point(latlng.latitude, latlng.longitude);
            String url = String.format(Locale.US, "https://api.fleet.example/staff/stations/nearby?lng=%f&lat=%f&distance=%d", point.getLongitude(), point.getLatitude(), 10000);
            NetRequest.get().url(url)
                    .addHeader("Authorization:Bear", MyPreference.getInstance(NearByActivity.this).getToken())
                    .build()
                    .connTimeOut(10000)
                    .readTimeOut(10000)
                    .execute(new NetResponseListener() {
                        @Override
                        public void onSuccess(NetResponse netResponse) {
                            String result = netResponse.getResult().toString();
                            try {
                                int status = new JSONObject(result).getInt("status");
                                if (status == 200) {
                                    JSONArray jsonArray = new JSONObject(result).getJSONArray("stations");
                                    List<Station> stations = JSON.parseArray(jsonArray.toString(), Station.class);
                                    clearMap();
                                    showStations(stations);
                                } else {
                                    dismissProgressDialog();
                                    ToastUtil.showToast(NearByActivity.this, netResponse.getResult().toString());
                                }
                            } catch (Exception e) {
                                dismissProgressDialog();
                                ToastUtil.showToast(NearByActivity.this, "停车点查看失败");
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailed(NetResponse netResponse) {
                            ToastUtil.showToast(NearByActivity.this, "停车点查看失败");
                            dismissProgressDialog();
                        }
                    });
        }
    }

    private void clearMap() {
        if (mPolygon != null) {
            for (Polygon p : mPolygon) {
                p.remove();
            }
        }
        if (mCircles != null) {
            for (Circle c : mCircles) {
                c.remove();
            }
        }

    }

    /**
     * Type 2 stations become a filled polygon built from the JSON point list in getLnglats, with
     * each point converted by GpsConvertToGD. Type 3 stations become a circle of getRadius around
     * the station. Other types draw nothing, as does a type 2 station with a null or empty point
     * list.
     */
    private void showStations(List<Station> stations) {
        if (stations.size() == 0) {
            ToastUtil.showToast(this, "附近10km内无停车点");
            return;
        }

        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        for (Station station : stations) {
            LatLng latLng = AMapUtil.GpsConvertToGD(NearByActivity.this, new LatLng(station.getLat(), station.getLng()));
            boundsBuilder.include(latLng);
            MarkerOptions markerOption = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.search_center_ic))
                    .visible(true);
            if (station.getStype() == 2) {
                PolygonOptions polygonOptions = new PolygonOptions();
                List<Lnglat> lnglat = JSON.parseArray(station.getLnglats(), Lnglat.class);
                if (lnglat != null && lnglat.size() > 0) {
                    LatLng[] lats = new LatLng[lnglat.size()];
                    for (int i = 0; i < lnglat.size(); i++) {
                        lats[i] = AMapUtil.GpsConvertToGD(NearByActivity.this, new LatLng(lnglat.get(i).getLat(),
                                lnglat.get(i).getLng()));
                    }
                    polygonOptions.add(lats);
                    polygonOptions
                            .strokeWidth(15)
                            .strokeColor(getResources().getColor(R.color.color_Orange_station))
                            .fillColor(getResources().getColor(R.color.color_Orange_station));
                    Polygon polygon = aMap.addPolygon(polygonOptions);
                    mPolygon.add(polygon);
                }
            } else if (station.getStype() == 3) {
                Circle circle = aMap.addCircle(new CircleOptions()
                        .center(latLng)
                        .radius(station.getRadius())
                        .strokeColor(getResources().getColor(R.color.color_Orange_station))
                        .fillColor(getResources().getColor(R.color.color_Orange_station))
                        .strokeWidth(15));
                mCircles.add(circle);
            }
        }
    }

    /**
     * Every camera move goes through a 600 ms animation that reports to this activity's onFinish
     * and onCancel, both of which are empty.
     */
    private void changeCamera(CameraUpdate update, AMap.CancelableCallback callback) {
        aMap.animateCamera(update, 600, callback);
    }

    /**
     * Returning false lets the map apply its default handling. Marker taps set up in aMapListener
     * go to the anonymous listener there.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    /**
     * 激活定位
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        mListener = listener;
    }

    /**
     * 停止定位
     */
    @Override
    public void deactivate() {
        // Drops the listener and stops and destroys the location client, so initLocation has to
        // run again before more location results arrive.
        mListener = null;
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }
        mLocationClient = null;
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onBusRouteSearched(BusRouteResult busRouteResult, int i) {

    }

    @Override
    public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int i) {

    }

    //步行结果返回
    @Override
    public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {
        // The dialog is closed first so that every outcome, errors included, ends the searching
        // state. The old route is removed before a new one is drawn, so at most one route is on
        // the map.
        dismissProgressDialog();//关闭进度对话框
        if (walkRouteOverlay != null) {
            walkRouteOverlay.removeFromMap();
        }
        //success 返回
        if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
            if (result == null || result.getPaths() == null) {
                ToastUtil.showToast(NearByActivity.this, "没有搜索到相关数据！");
                return;
            } else if (result.getPaths().size() <= 0) {
                return;
            }
            mWalkRouteResult = result;
            final WalkPath walkPath = mWalkRouteResult.getPaths().get(0);
            walkRouteOverlay = new WalkRouteOverlay(this, aMap, walkPath, mWalkRouteResult.getStartPos(), mWalkRouteResult.getTargetPos());
            // Later routes start from the start position returned by the search service.
            mNaviStartPoint = mWalkRouteResult.getStartPos();
            walkRouteOverlay.addToMap();
            int walkDistance = (int) walkPath.getDistance();
            int walkDuration = (int) walkPath.getDuration();
        } else if (errorCode == 3003) {

            ToastUtil.showToast(NearByActivity.this, "起点终点距离过长！");
        }
    }

    @Override
    public void onRideRouteSearched(RideRouteResult rideRouteResult, int i) {

    }

    //反地理编码
    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // Writes the formatted address into info3. It reads mBike's task list, so a bike must be
        // selected when the result arrives.
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            if (result != null && result.getRegeocodeAddress() != null && result.getRegeocodeAddress().getFormatAddress() != null) {
                String addressName = result.getRegeocodeAddress().getFormatAddress();
                List<Task> t = mBike.getTasks();
                List<Task> tasks = new ArrayList<>();
                int userId = MyPreference.getInstance(NearByActivity.this).getUserId();
                if (t != null && t.size() != 0) {
                    for (Task task : t) {
                        if (task.getStaff_id() == userId) {
                            tasks.add(task);
                        }
                    }

                }
                info3.setText(addressName);
            } else {
                ToastUtil.showToast(NearByActivity.this, "未知位置");
            }
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }

    /**
     * Moves the camera to the map's own location dot at zoom 17. When no location is available,
     * the exception is caught and only printed.
     */
    private void foundMyLocation() {
        try {
            if (aMap != null) {
                Location location = aMap.getMyLocation();
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                if (latLng != null) {
                    changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, 17, 0, 0)), NearByActivity.this);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears every filter and the route, then reloads bikes around the map point under the center
     * pin. The reload goes through getBikeNearBy, whose call to getTaskBike turns the task filter
     * back on.
     */
    private void resetData() {
        isTask = false;
        isTask1 = false;
        isTask2 = false;
        isLow = false;
        isOffline = false;

        mTaskBtn.setBackgroundResource(R.drawable.shape_black_circle);
        mTask1Btn.setBackgroundResource(R.drawable.shape_black_circle);
        mTask2Btn.setBackgroundResource(R.drawable.shape_black_circle);
        mLowBtn.setBackgroundResource(R.drawable.shape_black_circle);

        if (walkRouteOverlay != null) {
            walkRouteOverlay.removeFromMap();
            mNaviStartPoint = null;
        }

        if (aMap != null) {
            if (motorMarkOverlay != null) {
                motorMarkOverlay.removeFromMap();
            }
            // mCenterMarker exists only after onMapLoaded has run addCenterToMap.
            LatLng latLng = mCenterMarker.getPosition();
            getTaskNearBy(latLng, false);
        }
    }

    private LatLng mLatlng;

    /**
     * Reverse-geocodes the destination and plans a walk to it from mNaviStartPoint, or from
     * myMapLocation when that is null. With neither set, the exception is caught and no route is
     * drawn.
     */
    private void getRoute(LatLng latLng) {
        LatLonPoint mEndPoint = AMapUtil.convertToLatLonPoint(latLng);
        getAddress(mEndPoint);
        try {
            if (mNaviStartPoint != null) {
                searchRouteResult(ROUTE_TYPE_WALK, RouteSearch.WalkDefault, mNaviStartPoint, mEndPoint);
            } else {
                searchRouteResult(ROUTE_TYPE_WALK, RouteSearch.WalkDefault, new LatLonPoint(myMapLocation.getLatitude(),
                        myMapLocation.getLongitude()), mEndPoint);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // The filter buttons call aMap.clear first, which removes every overlay including the
        // center pin and the route; each filter method re-adds the pin at its end.
        switch (v.getId()) {
            case R.id.location_img:
                foundMyLocation();
                break;
            case R.id.refresh_img:
                resetData();
                break;
            case R.id.ring_img:
                ring();
                break;
            case R.id.earth_img:
                earth();
                break;
            case R.id.task_img:
                aMap.clear();
                getTaskBike();
                break;
            case R.id.task1_img:
                aMap.clear();
                getTask1();
                break;
            case R.id.task2_img:
                aMap.clear();
                getTask2();
                break;
            // Tapping the battery arc refreshes the current bike; with none selected, the
            // exception is caught.
            case R.id.item_progress:
                try {
                    findBike(mBike.getId() + "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.accept_btn:
                doAccept();
                break;
            case R.id.complete_btn:
                finishTask();
                break;
            // The accept button in the staff panel uses the same doAccept as the one in the task
            // panel.
            case R.id.task_accept_btn:
                doAccept();
                break;

            case R.id.layout_unlock:
                rpc("是否开锁？", unlock);
                break;
            case R.id.layout_lock:
                rpc("是否关锁？", lock);
                break;
            case R.id.layout_backunlock:
                rpc("是否开坐垫锁？", unlock_backseat);
                break;
            case R.id.layout_fault:
                UIHelper.showFeedback(NearByActivity.this);
                break;
            case R.id.low_img:
                aMap.clear();
                getLow();
                break;
        }
    }

    /**
     * Toggles the low-battery filter (below 30) and redraws the markers; turning it off shows
     * every bike. Like each filter method, it also reloads stations around the camera target and
     * shows the loading dialog, which closes when the markers load or the station request fails.
     */
    private void getLow() {
        showProgressDialog("正在加载...");
        getStations(aMap.getCameraPosition().target);
        List<Bike> bikes = new ArrayList<Bike>();

        isLow = !isLow;
        isTask = false;
        isTask1 = false;
        isTask2 = false;
        isOffline = false;
        if (isLow) {
            mLowBtn.setBackgroundResource(R.drawable.shape_orange_circle);
            mTaskBtn.setBackgroundResource(R.drawable.shape_black_circle);
            mTask1Btn.setBackgroundResource(R.drawable.shape_black_circle);
            mTask2Btn.setBackgroundResource(R.drawable.shape_black_circle);

            for (Bike bike : mBikes) {
                if (bike.getBattery_level() < 30) {
                    bikes.add(bike);
                }
            }
            setMotorMarkers(bikes, false);
        } else {
            mLowBtn.setBackgroundResource(R.drawable.shape_black_circle);
            setMotorMarkers(mBikes, false);
        }
        addCenterToMap();
    }

    /**
     * Same toggle as getLow, selecting bikes whose first task has type 1.
     */
    private void getTask1() {
        showProgressDialog("正在加载...");
        getStations(aMap.getCameraPosition().target);
        List<Bike> bikes = new ArrayList<Bike>();
        isTask1 = !isTask1;
        isTask = false;
        isTask2 = false;
        isLow = false;
        isOffline = false;

        if (isTask1) {
            mTask1Btn.setBackgroundResource(R.drawable.shape_orange_circle);
            mTaskBtn.setBackgroundResource(R.drawable.shape_black_circle);
            mTask2Btn.setBackgroundResource(R.drawable.shape_black_circle);
            mLowBtn.setBackgroundResource(R.drawable.shape_black_circle);

            for (Bike bike : mBikes) {
                List<Task> tasks = bike.getTasks();
                if (tasks != null && tasks.size() > 0) {
                    if (tasks.get(0).getTask_type() == 1) {
                        bikes.add(bike);
                    }
                }

            }
            setMotorMarkers(bikes, false);
        } else {
            mTask1Btn.setBackgroundResource(R.drawable.shape_black_circle);
            setMotorMarkers(mBikes, false);
        }
        addCenterToMap();
    }

    /**
     * Same toggle as getLow, selecting bikes whose first task has type 2.
     */
    private void getTask2() {
        showProgressDialog("正在加载...");
        getStations(aMap.getCameraPosition().target);
        List<Bike> bikes = new ArrayList<Bike>();
        isTask2 = !isTask2;
        isTask = false;
        isTask1 = false;
        isLow = false;
        isOffline = false;
        if (isTask2) {
            mTask2Btn.setBackgroundResource(R.drawable.shape_orange_circle);
            mTaskBtn.setBackgroundResource(R.drawable.shape_black_circle);
            mTask1Btn.setBackgroundResource(R.drawable.shape_black_circle);
            mLowBtn.setBackgroundResource(R.drawable.shape_black_circle);

            for (Bike bike : mBikes) {
                List<Task> tasks = bike.getTasks();
                if (tasks != null && tasks.size() > 0) {
                    if (tasks.get(0).getTask_type() == 2) {
                        bikes.add(bike);
                    }
                }

            }
            setMotorMarkers(bikes, false);
        } else {
            mTask2Btn.setBackgroundResource(R.drawable.shape_black_circle);
            setMotorMarkers(mBikes, false);
        }
        addCenterToMap();
    }

    /**
     * Same toggle as getLow, selecting bikes with any task at all; getBikeNearBy also calls it
     * after every non-empty load.
     */
    private void getTaskBike() {
        showProgressDialog("正在加载...");
        getStations(aMap.getCameraPosition().target);
        List<Bike> bikes = new ArrayList<Bike>();
        isTask = !isTask;
        isTask1 = false;
        isTask2 = false;
        isLow = false;
        isOffline = false;
        if (isTask) {
            mTaskBtn.setBackgroundResource(R.drawable.shape_orange_circle);
            mTask2Btn.setBackgroundResource(R.drawable.shape_black_circle);
            mTask1Btn.setBackgroundResource(R.drawable.shape_black_circle);
            mLowBtn.setBackgroundResource(R.drawable.shape_black_circle);

            for (Bike bike : mBikes) {
                List<Task> tasks = bike.getTasks();
                if (tasks != null && tasks.size() > 0) {
                    bikes.add(bike);
                }
            }
            setMotorMarkers(bikes, false);
        } else {
            mTaskBtn.setBackgroundResource(R.drawable.shape_black_circle);
            setMotorMarkers(mBikes, false);
        }
        addCenterToMap();
    }

    /**
     * A task id of 0 is refused with a toast. On a 200 status, showTask lays out the panel again
     * from the cached mTask, whose status is not updated here. The visibility calls after it then
     * override that layout with the accepted one.
     */
    private void doAccept() {
        if (mTask.getId() == 0) {
            ToastUtil.showToast(NearByActivity.this, "获取任务失败");
        } else {
            NetUtil.checkNetwork(this);
            showProgressDialog("正在接受任务...");
            Map<String, Integer> params = new HashMap<>();
            params.put("task_id", mTask.getId());
            NetRequest.post().url("https://api.fleet.example/staff/task/accept")
                    .addHeader("Authorization:Bear", MyPreference.getInstance(NearByActivity.this).getToken())
                    .jsonObject(params)
                    .build()
                    .connTimeOut(10000)
                    .readTimeOut(10000)
                    .execute(new NetResponseListener() {
                        @Override
                        public void onSuccess(NetResponse netResponse) {
                            String result = netResponse.getResult().toString();
                            try {
                                int status = new JSONObject(result).getInt("status");
                                if (status == 200) {
                                    showTask();
                                    mRpcLayout.setVisibility(View.VISIBLE);
                                    mStaffLayout.setVisibility(View.GONE);
                                    mAcceptLayout.setVisibility(View.GONE);
                                    mBackUnlockLayout.setVisibility(View.VISIBLE);
                                    mCompleteLayout.setVisibility(View.VISIBLE);
                                    mFaultLayout.setVisibility(View.VISIBLE);
                                } else {
                                    LoginUtil.login(NearByActivity.this, result);
                                }
                            } catch (Exception e) {
                                ToastUtil.showToast(NearByActivity.this, e.getMessage());
                                e.printStackTrace();
                            }
                            dismissProgressDialog();
                        }

                        @Override
                        public void onFailed(NetResponse netResponse) {
                            ToastUtil.showToast(NearByActivity.this, "任务接受失败");
                            dismissProgressDialog();
                        }
                    });
        }
    }

    /**
     * Alternates between the normal and satellite map types; the first call, from initMap, selects
     * normal.
     */
    private void earth() {
        isEarth = !isEarth;
        if (isEarth)
            aMap.setMapType(AMap.MAP_TYPE_NORMAL);
        else
            aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
    }

    /**
     * Beep is sent without confirmation and needs a selected bike.
     */
    private void ring() {
        int id = mBike.getId();
        LogUtil.d("bikeid:" + id);
        getRpc(mBike.getId(), beep);
    }

    /**
     * On a 200 status the bike is fetched again with findBike so the panel shows the task's new
     * state. Any other status shows a toast and goes to LoginUtil.login.
     */
    private void finishTask() {
        int taskId = mTask.getId();
        showProgressDialog("正在完成任务...");
        Map<String, Integer> params = new HashMap<>();
        params.put("task_id", taskId);
        NetRequest.post().url("https://api.fleet.example/staff/task/finish")
                .addHeader("Authorization:Bear", MyPreference.getInstance(NearByActivity.this).getToken())
                .jsonObject(params)
                .build()
                .connTimeOut(10000)
                .readTimeOut(10000)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        try {
                            int status = new JSONObject(result).getInt("status");
                            if (status == 200) {
                                try {
                                    findBike(mBike.getId() + "");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                ToastUtil.showToast(NearByActivity.this, "任务提交失败");
                                LoginUtil.login(NearByActivity.this, result);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(NearByActivity.this, "任务提交失败");
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * Asks for confirmation before sending the action to the current bike. The bike id is captured
     * when the dialog opens, so a bike change while it is open does not redirect the command.
     */
    private void rpc(String title, final String action) {
        try {
            final int bikeId = mBike.getId();
            new android.app.AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage("车辆编号：" + bikeId)
                    .setNegativeButton("取消", new
                            DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    getRpc(bikeId, action);
                }
            }).create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Commands go through the server: the request names the bike and the action, and the bike in a
     * 200 reply supplies the MAC and command string that sendCmd writes over BLE.
     */
    private void getRpc(int bikeId, String action) {
        NetUtil.checkNetwork(this);
        showProgressDialog("请稍后...");
        Map<String, Object> params = new HashMap<>();
        params.put("bike_id", bikeId);
        params.put("action", action);
        NetRequest.post().url("https://api.fleet.example/staff/bike/rpc")
                .addHeader("Authorization:Bear", MyPreference.getInstance(NearByActivity.this).getToken())
                .jsonObject(params)
                .build()
                .connTimeOut(10000)
                .readTimeOut(10000)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        try {
                            int status = new JSONObject(result).getInt("status");
                            if (status == 200) {
                                JSONObject json = new JSONObject(result).getJSONObject("bike");
                                Bike bike = JSON.parseObject(json.toString(), Bike.class);
                                String address = StringUtil.bluetoothMac(bike.getBluetooth());
                                sendCmd(address, bike.getCmd(), bike.getId(), bike.getHardware_version());
                            } else {
                                LoginUtil.login(NearByActivity.this, result);
                            }
                        } catch (Exception e) {
                            ToastUtil.showToast(NearByActivity.this, "失败");
                            e.printStackTrace();
                        }
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        dismissProgressDialog();
                        ToastUtil.showToast(NearByActivity.this, "失败");
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * Follows the Bluetooth adapter: when it turns on, the current bike is connected; when it
     * turns off, that bike's link and notifications are dropped.
     */
    private final BluetoothStateListener mBluetoothStateListener = new BluetoothStateListener() {
        @Override
        public void onBluetoothStateChanged(boolean openOrClosed) {
            if (openOrClosed) {
                if (mBike != null) {
                    ConnectDevice(StringUtil.bluetoothMac(mBike.getBluetooth()), mBike.getId());
                }
            } else {
                if (mBike != null) {
                    DisconnectDevice(StringUtil.bluetoothMac(mBike.getBluetooth()));
                }
            }
        }
    };

    /**
     * Uploads data received from the bike; an id of 0 is ignored. The bike in a 200 reply goes to
     * sendCmd, so any command it carries is written back to the device.
     */
    private void updateBikeInfo(String queryCmd, final long bike_id) {
        if (bike_id == 0) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("bike_id", bike_id);
        params.put("data", queryCmd);
        NetRequest.put().url("https://api.fleet.example/staff/bike/pub")
                .addHeader("Authorization:Bear", MyPreference.getInstance(NearByActivity.this).getToken())
                .jsonObject(params)
                .build()
                .connTimeOut(10000)
                .readTimeOut(10000)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        try {
                            int status = new JSONObject(result).getInt("status");
                            if (status == 200) {
                                Log.e(TAG, "车辆信息已成功上传到服务器！");
                                JSONObject json = new JSONObject(result).getJSONObject("bike");
                                Bike bike = JSON.parseObject(json.toString(), Bike.class);
                                sendCmd(StringUtil.bluetoothMac(bike.getBluetooth()), bike.getCmd(), bike.getId(), bike.getHardware_version());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * A two-second BLE scan followed by a two-second classic scan.
     */
    SearchRequest request = new SearchRequest.Builder()
            .searchBluetoothLeDevice(2000)
            .searchBluetoothClassicDevice(2000)
            .build();

    private void initBle() {
        bluetoothClient = new BluetoothClient(this);
        bluetoothClient.registerBluetoothStateListener(mBluetoothStateListener);
    }

    private void scanBeacon() {
        // The scan results are not acted on; the scan only runs ahead of the connect in sendCmd.
        bluetoothClient.search(request, new SearchResponse() {
            @Override
            public void onSearchStarted() {
            }

            @Override
            public void onDeviceFounded(SearchResult device) {
            }

            @Override
            public void onSearchStopped() {
            }

            @Override
            public void onSearchCanceled() {
            }
        });
    }

    /**
     * Starts a scan and a connection, then writes cmd only if MAC is already connected at that
     * moment. Because connect completes asynchronously, a first call for an unconnected bike only
     * sets up the link. Hardware "0.3.0" gets the whole string in one write; a blank or any other
     * version gets 20-character chunks.
     */
    public void sendCmd(final String MAC, final String cmd, final long bike_id, final String hardware_version) {
        scanBeacon();
        ConnectDevice(MAC, bike_id);

        if (StringUtil.isBlank(cmd)) {
            Log.e(TAG, "cmd is null");
        } else {
            // 2：已连接
            if (bluetoothClient.getConnectStatus(MAC) == Constants.STATUS_DEVICE_CONNECTED) {
                //硬件版本为0.3.0时整条发送，否则按20字节分包，延时100ms后发送
                if (StringUtil.isBlank(hardware_version) || !StringUtil.isEquals(hardware_version, "0.3.0")) {
                    // For a 45-character cmd, sendTimes is 2 and the chunks are 0–20, 20–40 and
                    // 40–45, the last one taken by the else branch.
                    int sendTimes = cmd.length() / 20;
                    for (int i = 0; i < sendTimes + 1; i++) {

                        final String data;
                        if (i != sendTimes) {
                            data = cmd.substring(20 * i, 20 * (i + 1));
                        } else {
                            data = cmd.substring(20 * sendTimes, cmd.length());
                        }

                        // Each chunk is posted with the same 100 ms delay on a Handler bound to
                        // the calling thread's looper. The chunks therefore run one after another
                        // in posting order, not 100 ms apart.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                bluetoothClient.write(MAC, UUID.fromString(serviceUUID), UUID.fromString(characterUUID), data.getBytes(),
                                        new BleWriteResponse() {
                                            @Override
                                            public void onResponse(int code) {
                                                if (code == Constants.REQUEST_SUCCESS) {
                                                    Log.e("蓝牙成功发送数据", data);
                                                }
                                            }
                                        });
                            }
                        }, 100);
                    }
                } else {
                    bluetoothClient.write(MAC, UUID.fromString(serviceUUID), UUID.fromString(characterUUID), cmd.getBytes(),
                            new BleWriteResponse() {
                                @Override
                                public void onResponse(int code) {
                                    if (code == Constants.REQUEST_SUCCESS) {
                                        Log.e("蓝牙成功发送数据", cmd);
                                    }
                                }
                            });
                }

            }
        }
    }

    /**
     * Subscribes to the bike's characteristic and reassembles messages framed by "$" and "!". A
     * notification holding a whole frame is uploaded at once. Otherwise a "$" starts a new buffer,
     * every piece is appended, and a piece ending in "!" uploads the buffer and clears it: "$AB"
     * followed by "CD!" uploads "$ABCD!".
     */
    public void notifyBLE(final String MAC, final long bike_id) {
        bluetoothClient.notify(MAC, UUID.fromString(serviceUUID), UUID.fromString(characterUUID), new BleNotifyResponse() {
            @Override
            public void onNotify(UUID service, UUID character, byte[] value) {
                try {
                    // The notification bytes are decoded as UTF-8.
                    String data = new String(value, "UTF-8");
                    if (data != null && data.length() > 0) {
                        //以$开头、以!结尾的完整数据直接上传
                        if (data.startsWith("$") && data.endsWith("!")) {
                            Log.e("【蓝牙0.3.0接收数据】", data);
                            updateBikeInfo(data, bike_id);
                        } else {
                            if (data.startsWith("$")) {
                                //先存在本地，然后再和其他数据拼凑成一个，然后发往服务器解析
                                data_from_device = "";
                            }
                            data_from_device += data;

                            if (data.endsWith("!")) {
                                updateBikeInfo(data_from_device, bike_id);
                                Log.e("【蓝牙2.0.0接收数据】", data_from_device);
                                data_from_device = "";
                            }
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(int code) {

            }
        });
    }

    /**
     * Cancels the notification subscription; a successful cancel is only logged.
     */
    private void unnotifyBLE(final String MAC) {
        bluetoothClient.unnotify(MAC, UUID.fromString(serviceUUID), UUID.fromString(characterUUID), new BleUnnotifyResponse() {
            @Override
            public void onResponse(int code) {
                if (code == Constants.REQUEST_SUCCESS) {
                    Log.i(TAG, "Cannel Notify BLE：" + MAC);
                }
            }
        });
    }

    /**
     * Registers the status listener on every call, then connects only in the states listed below.
     * On success it asks for a 512-byte MTU, then cancels any earlier subscription and subscribes
     * again, with bike_id captured for uploads.
     */
    private void ConnectDevice(final String address, final long bike_id) {
        int status = bluetoothClient.getConnectStatus(address);
        bluetoothClient.registerConnectStatusListener(address, mBleConnectStatusListener);
        // 未知、已断开或正在断开时才发起连接
        if (status == -1 || status == 0 || status == 3) {
            bluetoothClient.connect(address, options, new BleConnectResponse() {
                @Override
                public void onResponse(int code, BleGattProfile data) {
                    if (code == Constants.REQUEST_SUCCESS) {
                        Log.e(TAG, "ble connected!");
                        // The MTU response is only logged.
                        BleConnectManager.requestMtu(address, 512, new BleGeneralResponse() {
                            @Override
                            public void onResponse(int code, Bundle data) {
                                Log.e(TAG, "MTU Size:512," + data.toString());
                            }
                        });
                        unnotifyBLE(address);
                        notifyBLE(address, bike_id);
                    } else if (code == -1) {
                        Log.e(TAG, "ble connect failed!");
                    } else {
                        Log.e(TAG, "code:" + code);
                    }
                }
            });
        }
    }

    /**
     * Disconnects from the address, stops listening for its status changes and cancels its
     * notifications.
     */
    private void DisconnectDevice(final String address) {
        bluetoothClient.disconnect(address);
        bluetoothClient.unregisterConnectStatusListener(address, mBleConnectStatusListener);
        unnotifyBLE(address);
    }

    /**
     * Status changes are received here but not acted on.
     */
    private BleConnectStatusListener mBleConnectStatusListener = new BleConnectStatusListener() {

        @Override
        public void onConnectStatusChanged(String mac, int status) {
        }
    };

    /**
     * Used by every connect started in ConnectDevice.
     */
    BleConnectOptions options = new BleConnectOptions.Builder()
            .setConnectRetry(1)   // 连接如果失败重试1次
            .setConnectTimeout(5000)   // 连接超时5s
            .setServiceDiscoverRetry(1)  // 发现服务如果失败重试1次
            .setServiceDiscoverTimeout(10000)  // 发现服务超时10s
            .build();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onTouch(MotionEvent motionEvent) {
        // Dragging the map hides the bike panel and ring icon, as a tap on the center pin does.
        if(motionEvent.getAction() == MotionEvent.ACTION_MOVE){
            mTaskLayout.setVisibility(View.GONE);
            mRingImg.setVisibility(View.GONE);
        }
    }

    /**
     * Pins a marker at the screen pixel of the camera target. Because it is placed by pixels, it
     * stays at that screen spot while the map moves, and resetData reads its position as the map
     * point under it. aMap.clear removes it, so the filter methods call this again. Errors are
     * only printed.
     */
    private void addCenterToMap() {
        try {
            MarkerOptions centerOption = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.purple_pin))
                    .anchor(0.5f, 0.5f)
                    .visible(true);

            LatLng target = aMap.getCameraPosition().target;
            Projection projection = aMap.getProjection();
            Point screenPosition = projection.toScreenLocation(target);
            mCenterMarker = aMap.addMarker(centerOption);
            mCenterMarker.setPositionByPixels(screenPosition.x, screenPosition.y);
            mCenterMarker.setClickable(true);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Saves the bike and task in a nested bundle under "bundle", the key onCreate reads back. The
     * map view saves its own state into the same outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle bundle = new Bundle();
        bundle.putSerializable("bike", mBike);
        bundle.putSerializable("task", mTask);
        outState.putBundle("bundle", bundle);
        mMapView.onSaveInstanceState(outState);
    }

    /**
     * Shared executor used for marker loading. ThreadPoolExecutor adds threads beyond the core
     * size only when the queue is full, so 8 threads serve work until 50000 tasks are waiting.
     * Past 12 running threads and a full queue, AbortPolicy rejects with
     * RejectedExecutionException. Threads above the core size end after 30 s idle.
     */
    public static class ThreadPool {
        private static final int CORE_SIZE = 8;
        private static final long KEEP_ALIVE_TIME = 30L;
        private static final int MAX_SIZE = 12;
        private static final int QUEUE_SIZE = 50000;
        private static ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
                CORE_SIZE, MAX_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(
                QUEUE_SIZE), new ThreadPoolExecutor.AbortPolicy());

        public static ThreadPoolExecutor getThreadPool() {
            return threadPool;
        }
    }
}
