/*
 * Shows one bike, and the first task attached to it, on an AMap map for field staff, and lets them
 * act on that bike over both the server and Bluetooth LE. onCreate sets up the BLE client,
 * restores any saved bike and task, builds the map and starts continuous location fixes. The first
 * good fix centres the camera and, if the intent named a bike, calls getBikeInfo. getBikeInfo
 * loads nearby stations and the bike's detail, and showBike then connects to the bike, plans a
 * walking route, fills the panel, redraws markers and picks the task or no-task layout. Action
 * buttons call server endpoints whose replies carry a command that sendCmd relays to the bike,
 * while framed notifications from the bike are uploaded by updateBikeInfo, whose reply is relayed
 * back the same way.
 */
package com.velviria.merchant_2017.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is itself the listener for its own clicks, location fixes, walking-route and
 * reverse-geocode results, map touches and camera animations, so most results arrive back as
 * callbacks below rather than as return values.
 */
public class TaskDetailActivity extends BaseActivity implements View.OnClickListener, LocationSource,
        AMap.OnMarkerClickListener, AMapLocationListener, AMap.CancelableCallback, RouteSearch.OnRouteSearchListener,
        GeocodeSearch.OnGeocodeSearchListener, AMap.OnMapTouchListener {

    private static final String TAG = TaskDetailActivity.class.getSimpleName();
    private AMap aMap = null;
    private MapView mMapView = null;
    private RouteSearch mRouteSearch = null;
    /**
     * Static, so it outlives the activity instance. Every good fix overwrites it, a finished
     * walking route resets it to that route's start, and resetData clears it; getRoute uses it as
     * the route origin and falls back to myMapLocation when it is null.
     */
    private static LatLonPoint mNaviStartPoint = null;
    private MyLocationStyle myLocationStyle;
    private AMapLocationClient mLocationClient = null;
    private AMapLocationClientOption mLocationOption = null;
    /**
     * Only the first successful fix moves the camera and triggers getDetail; later fixes just
     * update the position fields.
     */
    private boolean isFirstLoc = true;
    private OnLocationChangedListener mListener = null;
    /**
     * Latest fix in map coordinates, null until the first successful fix; getBikeInfo refuses to
     * query while it is null.
     */
    private LatLng mLatlng;
    private ImageView mRingImg;
    private LinearLayout mFaultLayout, mBackUnlockLayout, mCompleteLayout, mAcceptLayout, mStaffLayout,
            mRpcLayout, mTaskLayout, mInfo3Layout;
    private Button mAcceptBtn, mTaskAcceptBtn;
    private Task mTask;
    private Bike mBike;
    private TextView title, distanceTv, info1, info2, info3;
    private Marker mCenterMarker;
    /**
     * -1 means no bike. It is set from the "bikeid" intent extra, from a tapped bike marker, or
     * from the task's bike id in getStaffInfo.
     */
    private int mBikeId;
    private Context mContext;
    private WalkRouteResult mWalkRouteResult = null;
    private final int ROUTE_TYPE_WALK = 3;
    /**
     * One shared loading dialog. showProgressDialog reuses it while it exists, so a second message
     * is not shown until dismissProgressDialog nulls it out.
     */
    private Dialog progDialog = null;
    /**
     * Overwritten in initView with the intent's extra, which is null when the extra is absent.
     */
    private String flag = Common.TaskList;
    /**
     * This service UUID and the characteristic UUID below are used for every BLE write, notify and
     * unnotify in this class.
     */
    public static String serviceUUID = "0000ffe0-0000-1000-8000-00805f9b34fb";
    public static String characterUUID = "0000ffe1-0000-1000-8000-00805f9b34fb";
    /**
     * Buffer for a bike message that arrives split across several notifications; notifyBLE resets
     * it on a "$" fragment and flushes it on a "!" fragment.
     */
    private String data_from_device = "";
    /**
     * These four strings are sent verbatim as the "action" field of the rpc request; getRpc
     * compares the action by equals against unlock_backseat to choose its progress text.
     */
    String unlock_backseat = "unlock_backseat";
    String beep = "beep";
    String lock = "lock";
    String unlock = "unlock";
    /**
     * Toggled by earth(); initMap calls earth() once, so the map starts with this true and in
     * normal mode.
     */
    boolean isEarth = false;
    private MotorMarkOverlay motorMarkOverlay = null;
    private WalkRouteOverlay walkRouteOverlay = null;
    private GeocodeSearch geocoderSearch = null;
    private ArcProgress mArcProgress;
    /**
     * Static copy of the last successful fix, used by getRoute as the start point when
     * mNaviStartPoint is null.
     */
    public static AMapLocation myMapLocation = null;
    /**
     * Bikes handed to MotorMarkOverlay; showBike and showTask make sure the current bike is in it,
     * matched by id, before redrawing.
     */
    private List<Bike> mBikes = new ArrayList<>();
    /**
     * Station circles and polygons drawn by showStations, kept so clearMap can remove them from
     * the map before a redraw.
     */
    List<Circle> mCircles = new ArrayList<>();
    List<Polygon> mPolygon = new ArrayList<>();
    private BluetoothClient bluetoothClient;
    /**
     * Shared by scanBeacon: two seconds of BLE scanning followed by two seconds of classic
     * scanning.
     */
    SearchRequest request = new SearchRequest.Builder()
            .searchBluetoothLeDevice(2000)   // 先扫BLE设备2s
            .searchBluetoothClassicDevice(2000) // 再扫经典蓝牙2s
            .build();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_detail);
        mContext = this;
        // The BLE client must exist before anything can connect, and onDestroy unregisters its
        // state listener unconditionally. mBluetoothStateListener is a field initializer, so it is
        // already set by the time this runs.
        initBle();
        // Restores the bike and task that onSaveInstanceState packed under the "bundle" key.
        // mBikeId is not restored here; initView reads it again from the intent.
        if (savedInstanceState != null) {
            Bundle bundle = savedInstanceState.getBundle("bundle");
            mBike = (Bike) bundle.getSerializable("bike");
            mTask = (Task) bundle.getSerializable("task");
        }
        initTop();
        mMapView = findViewById(R.id.bike_map);// 初始化地图控件
        // The MapView must receive the saved state and be created before initMap asks it for the
        // AMap instance.
        mMapView.onCreate(savedInstanceState);// 此方法必须重写
        initMap();
        initView();
    }

    /**
     * Binds the panel views and routes most clicks to onClick. The back button, the battery arc's
     * long press and the location button's long press have their own handlers. The task panel
     * starts hidden until bike data arrives, and the bike id comes from the intent, where -1 means
     * none was passed.
     */
    private void initView() {
        mAcceptLayout = findViewById(R.id.layout_accept);
        mTaskLayout = findViewById(R.id.layout_task);
        mTaskLayout.setVisibility(View.GONE);
        mStaffLayout = findViewById(R.id.layout_staff);
        mFaultLayout = findViewById(R.id.layout_fault);
        mFaultLayout.setOnClickListener(this);
        mBackUnlockLayout = findViewById(R.id.layout_backunlock);
        mBackUnlockLayout.setOnClickListener(this);
        mCompleteLayout = findViewById(R.id.layout_complete);
        findViewById(R.id.complete_btn).setOnClickListener(this);
        mRingImg = findViewById(R.id.ring_img);
        mRingImg.setOnClickListener(this);
        mRpcLayout = findViewById(R.id.layout_rpc);
        mRpcLayout.setOnClickListener(this);
        mAcceptBtn = findViewById(R.id.accept_btn);
        mAcceptBtn.setOnClickListener(this);
        findViewById(R.id.earth_img).setOnClickListener(this);
        findViewById(R.id.item_progress).setOnClickListener(this);
        // A long press on the battery arc opens the bike detail screen for the loaded bike, or
        // with -1 when no bike is loaded yet.
        findViewById(R.id.item_progress).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int bikeid = -1;
                if (mBike != null) {
                    bikeid = mBike.getId();
                }
                UIHelper.showBikeDetailInfo(TaskDetailActivity.this, bikeid);
                return true;
            }
        });
        findViewById(R.id.layout_lock).setOnClickListener(this);
        findViewById(R.id.layout_unlock).setOnClickListener(this);
        mArcProgress = findViewById(R.id.item_progress);
        // The arc's scale runs to 200; showBike and showTask set the bike's battery_level directly
        // as its progress.
        mArcProgress.setMax(200);
        mTaskAcceptBtn = findViewById(R.id.task_accept_btn);
        mTaskAcceptBtn.setOnClickListener(this);
        //返回
        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.location_img).setOnClickListener(this);
        findViewById(R.id.location_img).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Re-animates around the current camera target at zoom 19, which is the maximum
                // set in initMap, with tilt argument 90 and bearing 0. This activity is passed as
                // the finish/cancel callback.
                changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(aMap.getCameraPosition().target, 19f, 90, 0)), TaskDetailActivity.this);
                return true;
            }
        });
        findViewById(R.id.refresh_img).setOnClickListener(this);
        Intent intent = getIntent();
        flag = intent.getStringExtra(Common.flag);
        title = findViewById(R.id.title_tv);
        distanceTv = findViewById(R.id.distance_tv);
        info1 = findViewById(R.id.info1_tv);
        info2 = findViewById(R.id.info2_tv);
        info3 = findViewById(R.id.info3_tv);
        mInfo3Layout = findViewById(R.id.layout_info3);
        // With the default -1, getDetail does nothing on the first fix, and the panel fills only
        // after a bike marker is tapped.
        mBikeId = intent.getIntExtra("bikeid", -1);
        mTitletv.setText("详情");
        mRingImg.setVisibility(View.VISIBLE);
    }

    /**
     * Offers the online and offline choices. Each dismisses this chooser before opening its own
     * dialog.
     */
    private void showDialog() {
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.custom_dialog_line, null);
        build.setView(view);
        build.setCancelable(true);
        TextView online = view.findViewById(R.id.online);
        TextView offline = view.findViewById(R.id.offline);
        final AlertDialog dialog = build.create();
        dialog.show();
        online.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                showOnline();
            }
        });
        offline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                showOffline();
            }
        });
    }

    /**
     * Builds a dialog titled with the current mBikeId; cancel just dismisses it.
     */
    private void showOnline() {
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.custom_dialog_online, null);
        build.setView(view);
        build.setCancelable(true);
        EditText text = view.findViewById(R.id.reason_et);
        TextView title = view.findViewById(R.id.title_tv);
        Button btn_cancel = view.findViewById(R.id.cancel);
        Button btn_comfirm = view.findViewById(R.id.comfirm);
        title.setText("上线" + mBikeId + "号车");
        final AlertDialog dialog = build.create();
        dialog.show();
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        btn_comfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    /**
     * Same layout as showOnline but titled for taking the bike offline; cancel just dismisses it.
     */
    private void showOffline() {
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.custom_dialog_online, null);
        build.setView(view);
        build.setCancelable(true);
        EditText text = view.findViewById(R.id.reason_et);
        TextView title = view.findViewById(R.id.title_tv);
        Button btn_cancel = view.findViewById(R.id.cancel);
        Button btn_comfirm = view.findViewById(R.id.comfirm);
        title.setText("下线" + mBikeId + "号车");
        final AlertDialog dialog = build.create();
        dialog.show();
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        btn_comfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    /**
     * Called only from the first successful fix, so mLatlng is already set when getBikeInfo needs
     * it for the distance query.
     */
    private void getDetail() {
        if (mBikeId != -1) {
            getBikeInfo();
            mTitletv.setText("车辆详情");
        }
    }

    /**
     * initLocation starts fixes before the map is styled, and setLocationStyle turns on the
     * my-location layer. The single earth() call flips isEarth from false to true, which selects
     * the normal map. The route and geocode searchers report back to this activity's callbacks.
     */
    private void initMap() {
        if (aMap == null) {
            aMap = mMapView.getMap();
        }
        initLocation();
        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);// 设置默认定位按钮是否显示
        uiSettings.setLogoPosition(2);
        // Zoom is capped at 19 and the camera starts at 17; the first fix animates again to 17 at
        // the user's position.
        aMap.setMaxZoomLevel(19f);
        aMap.moveCamera(CameraUpdateFactory.zoomTo(17));
        setLocationStyle();
        earth();
        aMapListener();
        mRouteSearch = new RouteSearch(this);
        mRouteSearch.setRouteSearchListener(this);
        geocoderSearch = new GeocodeSearch(this);
        geocoderSearch.setOnGeocodeSearchListener(this);
        aMap.setOnMapTouchListener(this);

    }

    /**
     * Copies the named asset into the cache directory in 1 KB chunks and points the map's custom
     * style at that copy. An IOException is only printed, and the path is applied afterwards
     * anyway.
     */
    private void setBlueMap(Context context, String customName) {
        File file = new File(context.getCacheDir(), customName);
        try (InputStream inputStream = context.getAssets().open(customName);
             FileOutputStream outputStream = new FileOutputStream(file)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        aMap.setCustomMapStylePath(file.getAbsolutePath());
        aMap.setMapCustomEnable(true);
    }

    /**
     * @Description: 自定义设置定位
     */
    private void setLocationStyle() {
        myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory
                .fromResource(R.drawable.location_marker));
        myLocationStyle.radiusFillColor(Color.TRANSPARENT);
        myLocationStyle.strokeColor(Color.TRANSPARENT);
        myLocationStyle.strokeWidth(0f);
        // ROTATE_NO_CENTER moves and rotates the location icon on each fix without re-centring the
        // camera, so the user's panning is not undone every two seconds. The accuracy circle is
        // made fully transparent.
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER);
        aMap.setMyLocationEnabled(true);
        aMap.setMyLocationStyle(myLocationStyle);
    }

    private void aMapListener() {
        // The centre pin is added only once the map has loaded, because addCenterToMap needs a
        // laid-out projection to turn the camera target into screen pixels.
        aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                addCenterToMap();
            }
        });
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {// 点击事件
                // A click on the centre pin hides the panel. Any other marker is cast to a Bike
                // through its attached object, bounced, and its detail is reloaded.
                if (marker.equals(mCenterMarker)) {
                    mTaskLayout.setVisibility(View.GONE);
                    mRingImg.setVisibility(View.GONE);
                } else {
                    mTaskLayout.setVisibility(View.VISIBLE);// 点击marker显示对话框
                    mRingImg.setVisibility(View.VISIBLE);
                    if (aMap != null) {
                        markerJump(marker);
                        mBike = (Bike) marker.getObject();
                        mBikeId = mBike.getId();
                        if (mBikeId != -1) {
                            getBikeInfo();
                        }
                    }
                }
                // Returning true consumes the click, so the map does not apply its own default
                // marker behaviour.
                return true;
            }
        });
    }

    /**
     * Only ROUTE_TYPE_WALK starts a query. The result arrives asynchronously in
     * onWalkRouteSearched, which is where the progress dialog shown here is dismissed. A null
     * start point shows a toast and returns before the dialog appears.
     */
    public void searchRouteResult(int routeType, int mode, LatLonPoint mStartPoint, LatLonPoint mEndPoint) {
        if (mStartPoint == null) {
            ToastUtil.showToast(TaskDetailActivity.this, "定位中，稍后再试...");
            return;
        }
        if (mEndPoint == null) {
            ToastUtil.showToast(TaskDetailActivity.this, "终点未设置");
        }
        showProgressDialog("路径搜索中...");
        RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(mStartPoint, mEndPoint);
        if (routeType == ROUTE_TYPE_WALK) {// 步行路径规划
            RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(fromAndTo, mode);
            mRouteSearch.calculateWalkRouteAsyn(query);// 异步路径规划步行模式查询
        }
    }

    /**
     * @param latLonPoint
     * @Description: 坐标转地址
     */
    public void getAddress(LatLonPoint latLonPoint) {
        // The result comes back in onRegeocodeSearched, which writes the formatted address into
        // info3.
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 100, GeocodeSearch.AMAP);// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
        geocoderSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
    }

    /**
     * @Description: 定位
     */
    public void initLocation() {
        // The application context keeps the client from holding this activity. Fixes arrive in
        // onLocationChanged every 2000 ms in high-accuracy mode, with mock and cached locations
        // both accepted, until onDestroy or deactivate stops the client.
        mLocationClient = new AMapLocationClient(getApplicationContext());
        mLocationClient.setLocationListener(this);
        // 初始化定位参数
        mLocationOption = new AMapLocationClientOption();
        // 设置定位模式为高精度模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationOption.setNeedAddress(true);// 设置返回地址信息
        mLocationOption.setOnceLocation(false);// 设置是否只定位一次
        mLocationOption.setWifiActiveScan(true);// 设置是否强制刷新WIFI
        mLocationOption.setMockEnable(true);// 设置是否允许模拟位置
        mLocationOption.setInterval(2000);// 设置定位间隔
        mLocationOption.setLocationCacheEnable(true);
        mLocationClient.setLocationOption(mLocationOption);// 给定位客户端对象设置定位参数
        mLocationClient.startLocation();// 启动定位
    }

    /**
     * Returns the platform's last known GPS fix, then the network fix. It returns null after a
     * toast when neither location permission is granted, and also null when neither provider has a
     * cached fix.
     */
    private Location getLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getApplicationContext(), "权限设置->打开定位权限和数据网络权限", Toast.LENGTH_LONG).show();
            return null;
        }
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }

    /**
     * Tears down in this order: map, location client, route and marker overlays, then the BLE link
     * to the current bike. The disconnect is skipped when no bike was loaded; the state listener
     * is unregistered either way.
     */
    @Override
    protected void onDestroy() {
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
     * Catching Throwable lets onDestroy continue even if removing an overlay fails.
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

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    /**
     * @Description: 请求附近车辆
     */
    private void getBikeNearBy(LatLng latLng, int distance) {
        // Positions are converted to WGS84 before being sent, and bike positions from the server
        // are converted back with GpsConvertToGD before drawing. A non-200 status hands the raw
        // body to LoginUtil.login, the same rule every request here follows.
        NetUtil.checkNetwork(TaskDetailActivity.this);
        showProgressDialog("正在获取数据...");
        LatLonPoint latLonPoint = AMapUtil.toWGS84Point(latLng.latitude, latLng.longitude);
        String url = String.format("https://ops.fleet.example/staff/bike/nearby?lng=%f&lat=%f", latLonPoint.getLongitude(), latLonPoint.getLatitude(), distance, 1000);
        NetRequest.get().url(url).addHeader("Authorization:Bear", MyPreference.getInstance(this).getToken()).build().connTimeOut(10000).readTimeOut(10000).execute(new NetResponseListener() {
            @Override
            public void onSuccess(NetResponse response) {
                String result = response.getResult().toString();
                try {
                    if (new JSONObject(result).getInt("status") == 200) {
                        JSONArray jsonArray = new JSONObject(result).getJSONArray("bikes");
                        mBikes = com.alibaba.fastjson.JSONObject.parseArray(jsonArray.toString(), Bike.class);
                        if (mBikes == null || mBikes.size() == 0) {
                            ToastUtil.showToast(TaskDetailActivity.this, "没有车辆");
                        } else {
                            setMotorMarkers(mBikes);
                        }
                    } else {
                        LoginUtil.login(TaskDetailActivity.this, result);
                    }
                } catch (Exception e) {
                    ToastUtil.showToast(TaskDetailActivity.this, e.getMessage());
                    e.printStackTrace();
                }
                dismissProgressDialog();
            }

            @Override
            public void onFailed(NetResponse response) {
                ToastUtil.showToast(TaskDetailActivity.this, R.string.error_msg);
                dismissProgressDialog();
            }
        });
    }

    /**
     * Nearby stations are requested first; getStations ignores a null position. The bike query
     * needs both a bike id and a fix, because the position goes into the request and the server's
     * reply carries the distance. Only the first bike in the returned array is used, and the
     * progress dialog is dismissed on every outcome.
     */
    private void getBikeInfo() {
        getStations(mLatlng);
        if (mBikeId == -1) {
            ToastUtil.showToast(TaskDetailActivity.this, "获取信息失败");
        } else if (mLatlng == null) {
            ToastUtil.showToast(TaskDetailActivity.this, "定位中，稍后再试...");
        } else {
            NetUtil.checkNetwork(this);
            showProgressDialog("正在查询...");
            LatLonPoint latLonPoint = AMapUtil.toWGS84Point(mLatlng.latitude, mLatlng.longitude);
            NetRequest.get().url("https://ops.fleet.example/staff/bikes?bike_id=" + mBikeId + "&lng=" + latLonPoint.getLongitude() + "&lat=" + latLonPoint.getLatitude() + "&detailed=true").addHeader("Authorization:Bear", MyPreference.getInstance(this).getToken()).build().connTimeOut(10000).readTimeOut(10000).execute(new NetResponseListener() {
                @Override
                public void onSuccess(NetResponse response) {
                    String result = response.getResult().toString();
                    try {
                        if (new JSONObject(result).getInt("status") == 200) {
                            JSONArray jsonArray = new JSONObject(result).getJSONArray("bikes");
                            List<Bike> bikeList = com.alibaba.fastjson.JSONObject.parseArray(jsonArray.toString(), Bike.class);
                            if (bikeList != null && bikeList.size() != 0) {
                                mBike = bikeList.get(0);
                                showBike();
                            } else {
                                ToastUtil.showToast(TaskDetailActivity.this, "查询失败");
                            }

                        } else {
                            LoginUtil.login(TaskDetailActivity.this, result);
                        }
                    } catch (Exception e) {
                        ToastUtil.showToast(TaskDetailActivity.this, "查询失败");
                        e.printStackTrace();
                    }
                    dismissProgressDialog();
                }

                @Override
                public void onFailed(NetResponse response) {
                    ToastUtil.showToast(TaskDetailActivity.this, "查询失败");
                    dismissProgressDialog();
                }
            });
        }
    }

    /**
     * Connects to the bike and relays its pending command, then plans a walking route from the
     * user to the bike's map-converted position. Below 1000 the distance is shown raw in metres,
     * so 850.0 gives "850.0m"; 1534.0 gives "1.53km". The bike is appended to mBikes only if no
     * entry has its id, then all markers are redrawn. Only the first task counts; with none, the
     * arc turns orange and the accept and complete panels hide.
     */
    private void showBike() {
        if (mBike != null) {
            ConnectDevice(StringUtil.bluetoothMac(mBike.getBluetooth()), mBike.getId());
            sendCmd(StringUtil.bluetoothMac(mBike.getBluetooth()), mBike.getCmd(), mBike.getId(), mBike.getHardware_version());
        }
        LatLng latLng_gaode = AMapUtil.GpsConvertToGD(this, mBike.getLat(), mBike.getLng());
        getRoute(latLng_gaode);
        mTaskLayout.setVisibility(View.VISIBLE);// 点击marker显示对话框
        mRingImg.setVisibility(View.VISIBLE);
        title.setText("车辆编号：" + mBike.getId());
        info1.setVisibility(View.GONE);
        info2.setVisibility(View.VISIBLE);
        mInfo3Layout.setVisibility(View.VISIBLE);
        info3.setVisibility(View.VISIBLE);
        info2.setText("上次骑行时间：" + mBike.getLast_ride_time());
        double distance = mBike.getDistance();
        if (mBike.getDistance() < 1000) {
            distanceTv.setText(distance + "m");
        } else {
            distanceTv.setText(String.format("%.2fkm", distance / 1000));
        }
        mArcProgress.setProgress(mBike.getBattery_level());
        List<Integer> ids = new ArrayList<>();
        for (Bike b : mBikes) {
            ids.add(b.getId());
        }
        if (!ids.contains(mBike.getId())) {
            mBikes.add(mBike);
        }
        setMotorMarkers(mBikes);
        mBackUnlockLayout.setVisibility(View.VISIBLE);
        List<Task> tasks = mBike.getTasks();
        if (tasks != null && tasks.size() > 0) {
            mTask = tasks.get(0);
            showTask();
        } else {
            mArcProgress.setFinishedStrokeColor(ContextCompat.getColor(this, R.color.color_Orange));
            mStaffLayout.setVisibility(View.GONE);
            mRpcLayout.setVisibility(View.VISIBLE);
            mBackUnlockLayout.setVisibility(View.VISIBLE);
            mCompleteLayout.setVisibility(View.GONE);
            mFaultLayout.setVisibility(View.VISIBLE);
            mAcceptLayout.setVisibility(View.GONE);
        }
        showBattery();
    }

    /**
     * Treats a pack as absent when it is null or its bms_id is 0. The cascade stops at the first
     * absent pack, so if pack 1 is absent no text is shown at all. An absent pack keeps percent 0.
     */
    private void showBattery() {
        if (mBike.getBatterys() == null) {
            ToastUtil.showToast(TaskDetailActivity.this, "查询不到电池信息");

        } else {
            int b1_percent = 0, b2_percent = 0, b3_percent = 0, lowest = 0;
            String b1_info = "";
            String b2_info = "";
            String b3_info = "";
            TextView battery1Tv = findViewById(R.id.battery1_tv);
            TextView battery2Tv = findViewById(R.id.battery2_tv);
            TextView battery3Tv = findViewById(R.id.battery3_tv);
            battery1Tv.setText("");
            battery2Tv.setText("");
            battery3Tv.setText("");
            BatteryDetail b1 = mBike.getBatterys().getBattery1();
            if (b1 != null) {
                b1_percent = b1.getRelative_percent();
            }
            BatteryDetail b2 = mBike.getBatterys().getBattery2();
            if (b2 != null) {
                b2_percent = b2.getRelative_percent();
            }
            BatteryDetail b3 = mBike.getBatterys().getBattery3();
            if (b3 != null) {
                b3_percent = b3.getRelative_percent();
            }
            if (b1 == null || b1.getBms_id() == 0) {
                lowest = Math.min(b2_percent, b3_percent);
            } else if (b2 == null || b2.getBms_id() == 0) {
                b1_info = b1.getBattery_id() + "(" + b1_percent + "%)";
                lowest = Math.min(b1_percent, b3_percent);
            } else if (b3 == null || b3.getBms_id() == 0) {
                b1_info = b1.getBattery_id() + "(" + b1_percent + "%)";
                b2_info = b2.getBattery_id() + "(" + b2_percent + "%)";
                lowest = Math.min(b1_percent, b2_percent);
            } else {
                b1_info = b1.getBattery_id() + "(" + b1_percent + "%)";
                b2_info = b2.getBattery_id() + "(" + b2_percent + "%)";
                b3_info = b3.getBattery_id() + "(" + b3_percent + "%)";
                lowest = Math.min(b1_percent, Math.min(b2_percent, b3_percent));
            }
            if (!b1_info.equals("")) {
                battery1Tv.setText(b1_info);
            } else {
                battery1Tv.setText("");
            }
            if (!b2_info.equals("")) {
                battery1Tv.setText(b1_info);
                battery2Tv.setText("   " + b2_info);
            } else {
                battery2Tv.setText("");
            }
            if (!b3_info.equals("")) {
                battery1Tv.setText(b1_info);
                battery2Tv.setText("   " + b2_info);
                battery3Tv.setText("   " + b3_info);
            } else {
                battery3Tv.setText("");
            }
            // With only pack 1 present, lowest is its own percent, so the zeros of the absent
            // packs cannot win the colouring below.
            if ((b2 == null || b2.getBms_id() == 0) && (b3 == null || b3.getBms_id() == 0)) {
                lowest = b1_percent;
            }

            // The checks run in the order 3, 2, 1 and each match recolours all three, so ties go
            // to the lower pack number. For example, 40/25/25 gives lowest 25: pack 3 matches
            // first, then pack 2 matches and ends orange.
            if (lowest == b3_percent) {
                battery3Tv.setTextColor(getResources().getColor(R.color.color_Orange));
                battery1Tv.setTextColor(getResources().getColor(R.color.color_black));
                battery2Tv.setTextColor(getResources().getColor(R.color.color_black));
            }
            if (lowest == b2_percent) {
                battery2Tv.setTextColor(getResources().getColor(R.color.color_Orange));
                battery1Tv.setTextColor(getResources().getColor(R.color.color_black));
                battery3Tv.setTextColor(getResources().getColor(R.color.color_black));
            }
            if (lowest == b1_percent) {
                battery1Tv.setTextColor(getResources().getColor(R.color.color_Orange));
                battery2Tv.setTextColor(getResources().getColor(R.color.color_black));
                battery3Tv.setTextColor(getResources().getColor(R.color.color_black));
            }
        }
    }

    /**
     * Starts the marker 60 px above its real spot, converted back to a map position, and lets it
     * fall over one second with a bounce. Each 16 ms frame sets position = t·end + (1−t)·start,
     * with t the bounce-interpolated fraction of elapsed/1000. At 1000 ms t reaches 1.0, the
     * marker sits exactly on its spot, and no further frame is posted.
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
                long elapased = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation((float) elapased / 1000);
                double lng = t * markerLatlng.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * markerLatlng.latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));
                if (t < 1.0) {
                    handler.postDelayed(this, 16);
                }
            }
        });
    }

    private void showTask() {
        int userId = MyPreference.getInstance(this).getUserId();
        info1.setVisibility(View.VISIBLE);
        info2.setVisibility(View.VISIBLE);
        mInfo3Layout.setVisibility(View.VISIBLE);
        info3.setVisibility(View.VISIBLE);
        // Statuses 0 and 1 are handled the same way: the assignee, or anyone when the task is
        // unassigned (staff id 0), gets the accept panel, and everyone else gets the staff panel.
        // For status 2 only the assignee sees the complete button. Any other status changes no
        // layout and leaves info1 as it was.
        switch (mTask.getTask_status()) {
            case 0:
                if ((userId == mTask.getStaff_id()) || mTask.getStaff_id() == 0) {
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
                if ((userId == mTask.getStaff_id()) || mTask.getStaff_id() == 0) {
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
        // The bike is made to carry just this task. Every mBikes entry with the same id is removed
        // before it is re-added, so the marker reflects the task. The Iterator's remove avoids a
        // concurrent modification error during the loop.
        List<Task> tasks = new ArrayList<>();
        tasks.add(mTask);
        mBike.setTasks(tasks);
        Iterator<Bike> iterator = mBikes.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getId() == mBike.getId()) {
                iterator.remove();
            }
        }
        mBikes.add(mBike);
        LatLng latLng = AMapUtil.GpsConvertToGD(this, mBike.getLat(), mBike.getLng());
        getRoute(latLng);
        mArcProgress.setProgress(mBike.getBattery_level());
        mArcProgress.setFinishedStrokeColor(ContextCompat.getColor(this, R.color.color_black));
        mInfo3Layout.setVisibility(View.VISIBLE);
        title.setText("任务：" + mTask.getTaskTypeName());
        info2.setText("车辆编号：" + mTask.getBike_id());
        double distance = mBike.getDistance();
        if (distance < 1000) {
            // Unlike showBike, metres are shown here with two decimals, so 850 gives "850.00m".
            distanceTv.setText(String.format("%.2fm", distance));
        } else {
            distanceTv.setText(String.format("%.2fkm", distance / 1000));
        }
        setMotorMarkers(mBikes);
        showBattery();
    }

    /**
     * Shows who holds the task. Status 1 is labelled as pushed and keeps the accept button
     * visible; status 2 is labelled as in progress and hides it; any other status leaves the label
     * untouched. The name and phone fill in asynchronously, and a parse failure is only logged.
     */
    private void getStaffInfo() {
        int staffId = mTask.getStaff_id();
        int taskStatus = mTask.getTask_status();
        mBikeId = mTask.getBike_id();
        final TextView taskStatusTv = findViewById(R.id.task_status_tv);
        final TextView nameTv = findViewById(R.id.task_name_tv);
        final TextView phoneTv = findViewById(R.id.task_phone_tv);
        if (taskStatus == 1) {
            taskStatusTv.setText("已推送");
            mTaskAcceptBtn.setVisibility(View.VISIBLE);
        } else if (taskStatus == 2) {
            taskStatusTv.setText("执行中");
            mTaskAcceptBtn.setVisibility(View.GONE);
        }
        mAcceptLayout.setVisibility(View.GONE);
        mRpcLayout.setVisibility(View.VISIBLE);
        mBackUnlockLayout.setVisibility(View.VISIBLE);
        mCompleteLayout.setVisibility(View.GONE);
        mStaffLayout.setVisibility(View.VISIBLE);
        NetRequest.get().url("https://ops.fleet.example/staff?staff_id=" + staffId).addHeader("Authorization:Bear", MyPreference.getInstance(this).getToken()).build().connTimeOut(10000).readTimeOut(10000).execute(new NetResponseListener() {
            @Override
            public void onSuccess(NetResponse response) {
                String result = response.getResult().toString();
                try {
                    if (new JSONObject(result).getInt("status") == 200) {
                        JSONObject staffJson = new JSONObject(result).getJSONObject("staff");
                        Staff staff = com.alibaba.fastjson.JSONObject.parseObject(staffJson.toString(), Staff.class);
                        phoneTv.setText(staff.getPhone());
                        nameTv.setText(staff.getName());
                    } else {
                        LoginUtil.login(TaskDetailActivity.this, result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(NetResponse response) {
                ToastUtil.showToast(TaskDetailActivity.this, R.string.error_msg);
            }
        });
    }

    /**
     * Always rebuilds the overlay from the given list rather than diffing it. The overlay's loaded
     * callback dismisses the progress dialog. If aMap is still null, this call only fetches the
     * map, and the markers appear on the next call.
     */
    private void setMotorMarkers(List<Bike> markBikes) {
        if (motorMarkOverlay != null) {
            motorMarkOverlay.removeFromMap();
        }
        if (aMap != null) {
            motorMarkOverlay = new MotorMarkOverlay(this, aMap, markBikes);
            motorMarkOverlay.setMarkerLoadListener(new MarkerLoadListener() {
                @Override
                public void loaded() {
                    dismissProgressDialog();
                }
            });
            motorMarkOverlay.addToMap();
        } else {
            try {
                aMap = mMapView.getMap();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @param msg
     * @Description: 显示进度条对话框
     */
    private void showProgressDialog(String msg) {
        // When a dialog already exists it is shown again with its original message; msg is used
        // only when a new one is created.
        if (progDialog == null) {
            progDialog = LoadingDialog.createLoadingDialog(this, msg);
        }
        progDialog.show();
    }

    /**
     * @Description: 隐藏进度条对话框
     */
    private void dismissProgressDialog() {
        if (progDialog != null) {
            progDialog.dismiss();
            progDialog = null;
        }
    }

    /**
     * Error code 0 marks a good fix; failed fixes leave all position state unchanged. Every good
     * fix, every two seconds, overwrites mNaviStartPoint, so a later route starts from the newest
     * position.
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
            myMapLocation = aMapLocation;
            mLatlng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
            mNaviStartPoint = new LatLonPoint(aMapLocation.getLatitude(), aMapLocation.getLongitude());
            if (isFirstLoc) {
                isFirstLoc = false;
                if (aMap != null) {
                    changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(mLatlng, 17, 0, 0)), TaskDetailActivity.this);
                    getDetail();
                }
            }
        }
    }

    /**
     * @param latlng
     * @Description: 寻找附近停车点
     */
    private void getStations(LatLng latlng) {
        NetUtil.checkNetwork(TaskDetailActivity.this);
        if (latlng != null) {
            LatLonPoint latLonPoint = AMapUtil.toWGS84Point(latlng.latitude, latlng.longitude);
            String url = String.format("https://ops.fleet.example/staff/stations/nearby?lng=%f&lat=%f&distance=%d", latLonPoint.getLongitude(), latLonPoint.getLatitude(), 10000);
            NetRequest.get().url(url).addHeader("Authorization:Bear", MyPreference.getInstance(this).getToken()).build().connTimeOut(10000).readTimeOut(10000).execute(new NetResponseListener() {
                @Override
                public void onSuccess(NetResponse response) {
                    String result = response.getResult().toString();
                    try {
                        if (new JSONObject(result).getInt("status") == 200) {
                            JSONArray jsonArray = new JSONObject(result).getJSONArray("stations");
                            List<Station> stations = com.alibaba.fastjson.JSONObject.parseArray(jsonArray.toString(), Station.class);
                            clearMap();
                            showStations(stations);
                        } else {
                            dismissProgressDialog();
                            ToastUtil.showToast(TaskDetailActivity.this, response.getResult().toString());
                        }
                    } catch (Exception e) {
                        dismissProgressDialog();
                        ToastUtil.showToast(TaskDetailActivity.this, "停车点查看失败");
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(NetResponse response) {
                    ToastUtil.showToast(TaskDetailActivity.this, "停车点查看失败");
                    dismissProgressDialog();
                }
            });
        }
    }

    /**
     * Removes the drawn shapes from the map. The null checks guard the lists, which are
     * field-initialised.
     */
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
     * Station type 2 becomes a polygon built from the station's lnglats JSON string, with each
     * vertex converted to map coordinates; a missing or empty list draws nothing. Type 3 becomes a
     * circle of the station's radius around its converted point. Any other type draws nothing.
     */
    private void showStations(List<Station> stations) {
        if (stations.size() == 0) {
            ToastUtil.showToast(TaskDetailActivity.this, "附近10km内无停车点");
        } else {
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            for (Station station : stations) {
                LatLng latLng = AMapUtil.GpsConvertToGD(TaskDetailActivity.this, new LatLng(station.getLat(), station.getLng()));
                boundsBuilder = boundsBuilder.include(latLng);
                new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.search_center_ic)).visible(true);
                if (station.getStype() == 2) {
                    PolygonOptions polygonOptions = new PolygonOptions();
                    List<Lnglat> lnglat = com.alibaba.fastjson.JSONObject.parseArray(station.getLnglats(), Lnglat.class);
                    if (lnglat != null && lnglat.size() > 0) {
                        LatLng latLngs[] = new LatLng[lnglat.size()];
                        for (int i = 0; i < lnglat.size(); i++) {
                            latLngs[i] = AMapUtil.GpsConvertToGD(TaskDetailActivity.this, new LatLng(lnglat.get(i).getLat(), lnglat.get(i).getLng()));
                        }
                        polygonOptions.add(latLngs);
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
    }

    /**
     * Every camera move in this class animates over 600 ms through this method.
     */
    private void changeCamera(CameraUpdate update, AMap.CancelableCallback callback) {
        aMap.animateCamera(update, 600, callback);
    }

    /**
     * aMapListener registers its own anonymous marker listener on the map, not this method.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        mListener = onLocationChangedListener;
    }

    /**
     * Stops and releases the location client and nulls it, so onDestroy's null check then skips
     * it.
     */
    @Override
    public void deactivate() {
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

    /**
     * The dialog from searchRouteResult is dismissed before anything else, and any previous route
     * is removed, so the map never shows two routes. Only the first path is drawn, and its start
     * point becomes the new mNaviStartPoint.
     */
    @Override
    public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {
        dismissProgressDialog();
        if (walkRouteOverlay != null) {
            walkRouteOverlay.removeFromMap();
        }
        if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
            if (result != null && result.getPaths() != null) {
                if (result.getPaths().size() > 0) {
                    mWalkRouteResult = result;
                    final WalkPath walkPath = mWalkRouteResult.getPaths().get(0);
                    walkRouteOverlay = new WalkRouteOverlay(TaskDetailActivity.this, aMap, walkPath, result.getStartPos(), result.getTargetPos());
                    mNaviStartPoint = result.getStartPos();
                    walkRouteOverlay.addToMap();
                    int dis = (int) walkPath.getDistance();
                    // The int cast drops fractions, so a 1.9 m path counts as 1 and the camera
                    // does not zoom. Longer paths are framed with 70 px padding on three sides and
                    // 150 px on the fourth.
                    if (dis > 1) {
                        walkRouteOverlay.zoomToSpan(TaskDetailActivity.this, 70, 70, 70, 150);
                    }
                } else if (result != null && result.getPaths() == null) {
                    ToastUtil.showToast(TaskDetailActivity.this, "没有搜索到相关数据！");
                }
            } else {
                ToastUtil.showToast(TaskDetailActivity.this, "没有搜索到相关数据！");
            }
        } else if (errorCode == 3003) {
            ToastUtil.showToast(TaskDetailActivity.this, "起点终点距离过长！");
        } else {
            ToastUtil.showToast(TaskDetailActivity.this, "路径规划失败，请重试！");
        }
    }

    @Override
    public void onRideRouteSearched(RideRouteResult rideRouteResult, int i) {

    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // A failed reverse geocode shows nothing; a successful one without an address shows an
        // unknown-location toast.
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            if (result != null && result.getRegeocodeAddress() != null && result.getRegeocodeAddress().getFormatAddress() != null) {
                String addressName = result.getRegeocodeAddress().getFormatAddress(); // 逆转地里编码不是每次都可以得到对应地图上的opi
                mInfo3Layout.setVisibility(View.VISIBLE);
                info3.setVisibility(View.VISIBLE);
                info3.setText(addressName);
            } else {
                ToastUtil.showToast(TaskDetailActivity.this, "未知位置");
            }
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }

    private void foundMyLocation() {
        try {
            if (aMap != null) {
                Location location = aMap.getMyLocation();//如果没有myLocation, 会出现空指针异常, 可以用 定位类的实例location 来代替
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                if (latLng != null) {
                    // Animates to the location layer's position at zoom 17 with no tilt; before
                    // the first fix the exception is caught and nothing happens.
                    changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, 17, 0, 0)), TaskDetailActivity.this);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The refresh button clears the route and the bike markers, then reloads the bike, which
     * redraws both. The route origin is cleared only when a route existed, so getRoute then falls
     * back to myMapLocation.
     */
    private void resetData() {
        if (walkRouteOverlay != null) {
            walkRouteOverlay.removeFromMap();
            mNaviStartPoint = null;
        }
        if (aMap != null) {
            if (motorMarkOverlay != null) {
                motorMarkOverlay.removeFromMap();
            }
            if (mBikeId != -1) {
                getBikeInfo();
            }
        }
    }

    /**
     * The reverse geocode for the address and the walking-route search both start here and
     * complete independently. If neither mNaviStartPoint nor myMapLocation exists yet, the
     * exception is caught and only logged.
     */
    private void getRoute(LatLng latLng) {
        LatLonPoint mEndPoint = AMapUtil.convertToLatLonPoint(latLng);
        getAddress(mEndPoint);
        try {
            if (mNaviStartPoint != null) {
                searchRouteResult(ROUTE_TYPE_WALK, RouteSearch.WalkDefault, mNaviStartPoint, mEndPoint);
            } else {
                searchRouteResult(ROUTE_TYPE_WALK, RouteSearch.WalkDefault, new LatLonPoint(myMapLocation.getLatitude(), myMapLocation.getLongitude()), mEndPoint);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Both accept buttons go to doAccept, and lock, unlock and seat unlock all pass through the
     * confirmation dialog in rpc. Ring sends its request straight away.
     */
    @Override
    public void onClick(View v) {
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
            case R.id.item_progress:
                try {
                    getBikeInfo();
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
                UIHelper.showFeedback(this);
                break;
            default:
                break;
        }
    }

    /**
     * A task id of 0 is treated as no task. A 200 reply switches the panel to the accepted layout
     * locally, with the complete button shown, without reloading the bike.
     */
    private void doAccept() {
        if (mTask.getId() == 0) {
            ToastUtil.showToast(TaskDetailActivity.this, "获取任务失败");
        } else {
            NetUtil.checkNetwork(TaskDetailActivity.this);
            showProgressDialog("正在接受任务...");
            Map<String, Integer> params = new HashMap<>();
            params.put("task_id", mTask.getId());
            NetRequest.post().url("https://ops.fleet.example/staff/task/accept").addHeader("Authorization:Bear", MyPreference.getInstance(this).getToken()).jsonObject(params).build().connTimeOut(10000).readTimeOut(10000).execute(new NetResponseListener() {
                @Override
                public void onSuccess(NetResponse response) {
                    String result = response.getResult().toString();
                    try {
                        if (new JSONObject(result).getInt("status") == 200) {
                            mRpcLayout.setVisibility(View.VISIBLE);
                            mStaffLayout.setVisibility(View.GONE);
                            mAcceptLayout.setVisibility(View.GONE);
                            mBackUnlockLayout.setVisibility(View.VISIBLE);
                            mCompleteLayout.setVisibility(View.VISIBLE);
                            mFaultLayout.setVisibility(View.VISIBLE);
                        } else {
                            LoginUtil.login(TaskDetailActivity.this, result);
                        }
                    } catch (Exception e) {
                        ToastUtil.showToast(TaskDetailActivity.this, e.getMessage());
                        e.printStackTrace();
                    }
                    dismissProgressDialog();
                }

                @Override
                public void onFailed(NetResponse response) {
                    ToastUtil.showToast(TaskDetailActivity.this, "任务接受失败");
                    dismissProgressDialog();
                }
            });
        }
    }

    // 在普通地图和卫星地图之间切换
    private void earth() {
        // Each call flips the map between normal and satellite; the first call, from initMap,
        // selects normal.
        isEarth = !isEarth;
        if (isEarth) {
            aMap.setMapType(AMap.MAP_TYPE_NORMAL);
        } else {
            aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
        }
    }

    /**
     * @Description: 响铃
     */
    private void ring() {
        if (mBike != null) {
            int id = mBike.getId();
            LogUtil.d("bikeid:" + id);
            getRpc(mBike.getId(), beep);
        }
    }

    /**
     * On a 200 reply the bike is reloaded, which redraws the panel for whatever task, if any, the
     * server now reports.
     */
    private void finishTask() {
        showProgressDialog("正在完成任务...");
        Map<String, Integer> params = new HashMap<>();
        params.put("task_id", mTask.getId());
        NetRequest.post().url("https://ops.fleet.example/staff/task/finish").addHeader("Authorization:Bear", MyPreference.getInstance(this).getToken()).jsonObject(params).build().connTimeOut(10000).readTimeOut(10000).execute(new NetResponseListener() {
            @Override
            public void onSuccess(NetResponse response) {
                String result = response.getResult().toString();
                try {
                    if (new JSONObject(result).getInt("status") == 200) {
                        try {
                            getBikeInfo();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        LoginUtil.login(TaskDetailActivity.this, result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dismissProgressDialog();
            }

            @Override
            public void onFailed(NetResponse response) {
                ToastUtil.showToast(TaskDetailActivity.this, "任务提交失败");
                dismissProgressDialog();
            }
        });
    }

    /**
     * Confirms the action with the bike id before sending it; cancel does nothing. If building the
     * dialog throws, for example with no bike loaded, the exception is logged and no dialog
     * appears.
     */
    private void rpc(String title, final String action) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setMessage("车辆编号：" + mBike.getId()).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    getRpc(mBike.getId(), action);
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The server replies with the bike record and its command, and the phone relays that command
     * to the bike's Bluetooth MAC through sendCmd. Every action except unlock_backseat uses the
     * ringing progress text.
     */
    private void getRpc(final int bikeId, String action) {
        NetUtil.checkNetwork(TaskDetailActivity.this);
        if (action.equals(unlock_backseat)) {
            showProgressDialog("正在开锁...");
        } else {
            showProgressDialog("正在响铃...");
        }
        Map<String, Object> params = new HashMap<>();
        params.put("bike_id", bikeId);
        params.put("action", action);
        NetRequest.post().url("https://ops.fleet.example/staff/bike/rpc").addHeader("Authorization:Bear", MyPreference.getInstance(this).getToken()).jsonObject(params).build().connTimeOut(10000).readTimeOut(10000).execute(new NetResponseListener() {
            @Override
            public void onSuccess(NetResponse response) {
                String result = response.getResult().toString();
                try {
                    if (new JSONObject(result).getInt("status") == 200) {
                        JSONObject json = new JSONObject(result).getJSONObject("bike");
                        Bike bike = JSON.parseObject(json.toString(), Bike.class);
                        String address = StringUtil.bluetoothMac(bike.getBluetooth());
                        sendCmd(address, bike.getCmd(), bike.getId(), bike.getHardware_version());
                    } else {
                        LoginUtil.login(TaskDetailActivity.this, result);
                    }
                } catch (Exception e) {
                    ToastUtil.showToast(TaskDetailActivity.this, "失败");
                    e.printStackTrace();
                }
                dismissProgressDialog();
            }

            @Override
            public void onFailed(NetResponse response) {
                dismissProgressDialog();
                ToastUtil.showToast(TaskDetailActivity.this, "失败");
            }
        });
    }

    /**
     * Uploads one complete frame received from the bike with a PUT. On a 200 reply, the bike
     * command it returns is sent back over BLE. A bike id of 0 skips the upload entirely.
     */
    private void updateBikeInfo(String queryCmd, final long bike_id) {
        if (bike_id != 0) {
            Map<String, Object> params = new HashMap<>();
            params.put("bike_id", bike_id);
            params.put("data", queryCmd);
            NetRequest.put().url("https://ops.fleet.example/staff/bike/pub").addHeader("Authorization:Bear", MyPreference.getInstance(this).getToken()).jsonObject(params).build().connTimeOut(10000).readTimeOut(10000).execute(new NetResponseListener() {
                @Override
                public void onSuccess(NetResponse response) {
                    String result = response.getResult().toString();
                    try {
                        if (new JSONObject(result).getInt("status") == 200) {
                            Log.d(TAG, "车辆信息已成功上传到服务器！");
                            JSONObject json = new JSONObject(result).getJSONObject("bike");
                            Bike bike = JSON.parseObject(json.toString(), Bike.class);
                            sendCmd(StringUtil.bluetoothMac(bike.getBluetooth()), bike.getCmd(), bike.getId(), bike.getHardware_version());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(NetResponse response) {
                    dismissProgressDialog();
                }
            });
        }
    }

    private void initBle() {
        bluetoothClient = new BluetoothClient(this);
        bluetoothClient.registerBluetoothStateListener(mBluetoothStateListener);
    }

    /**
     * Follows the Bluetooth adapter state: on connects to the current bike and off disconnects
     * from it; nothing happens when no bike is loaded.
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
     * Runs the two-phase scan from request; every callback is empty, so the results are not used.
     */
    private void scanBeacon() {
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
     * Starts a connection first, but writes only if getConnectStatus already reports connected at
     * this moment, because connect is asynchronous. A blank command is logged and nothing is
     * written.
     */
    public void sendCmd(final String MAC, final String cmd, final long bike_id, String hardware_version) {
        scanBeacon();
        ConnectDevice(MAC, bike_id);
        if (StringUtil.isBlank(cmd)) {
            Log.e(TAG, "cmd is null");
        } else {
            int status = bluetoothClient.getConnectStatus(MAC);
            // 2: 已连接
            if (status == Constants.STATUS_DEVICE_CONNECTED) {
                // Hardware version 0.3.0 takes the whole command in one write.
                if (!StringUtil.isBlank(hardware_version) && StringUtil.isEquals(hardware_version, "0.3.0")) {
                    bluetoothClient.write(MAC, UUID.fromString(serviceUUID), UUID.fromString(characterUUID), cmd.getBytes(), new BleWriteResponse() {
                        @Override
                        public void onResponse(int code) {
                            if (code == Constants.REQUEST_SUCCESS) {
                                Log.e("蓝牙成功发送数据", cmd);
                            }
                        }
                    });
                } else {
                    // 其他硬件版本按每段20字节分包发送
                    final int sendTimes = cmd.length() / 20;
                    for (int i = 0; i < sendTimes + 1; i++) {
                        String sub_cmd = "";
                        if (i != sendTimes) {
                            sub_cmd = cmd.substring(i * 20, (i + 1) * 20);
                        } else {
                            sub_cmd = cmd.substring(sendTimes * 20, cmd.length());
                        }
                        final String data = sub_cmd;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                bluetoothClient.write(MAC, UUID.fromString(serviceUUID), UUID.fromString(characterUUID), data.getBytes(), new BleWriteResponse() {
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
                }
            }
        }
    }

    /**
     * Notification text is decoded as UTF-8. A packet that both starts with "$" and ends with "!"
     * is uploaded as it is. Otherwise a "$" packet restarts the buffer and packets accumulate
     * until one ends with "!"; for example "$AB" then "CD!" uploads "$ABCD!" and empties the
     * buffer.
     */
    public void notifyBLE(String MAC, final long bike_id) {
        bluetoothClient.notify(MAC, UUID.fromString(serviceUUID), UUID.fromString(characterUUID), new BleNotifyResponse() {
            @Override
            public void onNotify(UUID service, UUID character, byte[] value) {
                try {
                    String data = new String(value, "UTF-8");
                    if (data != null && data.length() > 0) {
                        if (data.startsWith("$") && data.endsWith("!")) {
                            Log.e("【蓝牙0.3.0接收数据】", data);
                            updateBikeInfo(data, bike_id);
                        } else {
                            if (data.startsWith("$")) {
                                data_from_device = "";
                            }
                            data_from_device = data_from_device + data;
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
     * The status listener is registered on every call. Notifications are enabled right after
     * connect is started, not inside its response callback. After a successful connection an MTU
     * of 512 is requested.
     */
    private void ConnectDevice(final String address, final long bike_id) {
        int status = bluetoothClient.getConnectStatus(address);
        bluetoothClient.registerConnectStatusListener(address, mBleConnectStatusListener);
        // 未知、已断开或正在断开时重新连接
        if (status == -1 || status == 0 || status == 3) {
            bluetoothClient.connect(address, options, new BleConnectResponse() {
                @Override
                public void onResponse(int code, BleGattProfile data) {
                    if (code == Constants.REQUEST_SUCCESS) {
                        Log.e(TAG, "ble connected!");
                        BleConnectManager.requestMtu(address, 512, new BleGeneralResponse() {
                            @Override
                            public void onResponse(int code, Bundle data) {
                                Log.e(TAG, "MTU Size:512," + data.toString());
                            }
                        });
                    } else if (code == -1) {
                        Log.e(TAG, "ble connect failed!");
                    } else {
                        Log.e(TAG, "code:" + code);
                    }
                }
            });
            notifyBLE(address, bike_id);
        }
    }

    private BleConnectStatusListener mBleConnectStatusListener = new BleConnectStatusListener() {
        @Override
        public void onConnectStatusChanged(String address, int status) {
        }
    };

    BleConnectOptions options = new BleConnectOptions.Builder()
            .setConnectRetry(1)   // 连接如果失败重试1次
            .setConnectTimeout(5000)   // 连接超时5s
            .setServiceDiscoverRetry(1)  // 发现服务如果失败重试1次
            .setServiceDiscoverTimeout(10000)  // 发现服务超时10s
            .build();

    /**
     * Disconnects, drops the status listener and cancels notifications for the given address;
     * onDestroy and the adapter-off path use this.
     */
    private void DisconnectDevice(final String address) {
        bluetoothClient.disconnect(address);
        bluetoothClient.unregisterConnectStatusListener(address, mBleConnectStatusListener);
        unnotifyBLE(address);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onTouch(MotionEvent motionEvent) {
        // Dragging the map hides the panel and ring button; tapping a bike marker shows them
        // again.
        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            mTaskLayout.setVisibility(View.GONE);
            mRingImg.setVisibility(View.GONE);
        }
    }

    /**
     * Places the pin at the screen pixel of the camera target. A pixel-positioned marker stays
     * fixed on screen as the map moves, and the centre anchor puts its middle on that point. It is
     * clickable so the marker listener can hide the panel when it is tapped.
     */
    private void addCenterToMap() {
        try {
            MarkerOptions otMarkerOptions = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.purple_pin)).anchor(0.5f, 0.5f)
                    .visible(true);
            LatLng center = aMap.getCameraPosition().target;
            Point screenPosition = aMap.getProjection().toScreenLocation(center);
            mCenterMarker = aMap.addMarker(otMarkerOptions);
            mCenterMarker.setPositionByPixels(screenPosition.x, screenPosition.y);
            mCenterMarker.setClickable(true);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Bike and task are saved as Serializable under "bundle", the key onCreate reads back, and
        // the map saves its own state into the same outState.
        super.onSaveInstanceState(outState);
        Bundle bundle = new Bundle();
        bundle.putSerializable("bike", mBike);
        bundle.putSerializable("task", mTask);
        outState.putBundle("bundle", bundle);
        mMapView.onSaveInstanceState(outState);
    }
}
