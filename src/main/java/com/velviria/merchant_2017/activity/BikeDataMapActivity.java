/*
 * Shows bikes on a map so staff can inspect one, see its battery and task state, and send remote
 * commands to it. Bikes come either from a serialized "list" intent extra or from the "url" extra,
 * and are drawn through MotorMarkOverlay with nearby parking stations. Tapping a marker fetches
 * the bike's detail (getBikeInfo → showBike → showTask/showBattery), reverse-geocodes its position
 * and plans a walking route to it. The location callback fills mLatlng, myMapLocation and
 * mNaviStartPoint, and the detail request and the route start both read them, so at least one
 * successful fix must arrive first. Every network call reuses one progress dialog through
 * showProgressDialog and dismissProgressDialog.
 */
package com.velviria.merchant_2017.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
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
import com.velviria.merchant_2017.R;
import com.velviria.merchant_2017.http.okhttp.NetRequest;
import com.velviria.merchant_2017.http.okhttp.callback.NetResponse;
import com.velviria.merchant_2017.http.okhttp.callback.NetResponseListener;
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
import com.velviria.merchant_2017.util.ToastUtil;
import com.velviria.merchant_2017.view.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 车辆数据查询
 */
public class BikeDataMapActivity extends BaseActivity
        implements AMap.CancelableCallback, AMapLocationListener, View.OnClickListener, RouteSearch.OnRouteSearchListener, GeocodeSearch.OnGeocodeSearchListener {
    /**
     * The hosting activity forwards onCreate, onResume, onPause, onSaveInstanceState and onDestroy
     * to this view.
     */
    private MapView mapView;

    /**
     * Action panels in the bottom card; showBike, showTask, getStaffInfo and doAccept switch them
     * between the accept, in-progress and other-staff states.
     */
    private LinearLayout mAcceptLayout, mTaskLayout, mStaffLayout, mFaultLayout, mBackUnlockLayout, mCompleteLayout,
            mInfo3Layout, mRpcLayout;
    private Button mTaskAcceptBtn, mAcceptBtn;
    private TextView distanceTv, title, info1, info2, info3;
    /**
     * Battery ring with a maximum of 200, so a battery level of 100 fills half the arc. It is
     * orange when the bike has no task and black when it has one.
     */
    private ArcProgress mArcProgress;
    private ImageView mRingImg;

    private AMap aMap;
    /**
     * Latest successful fix, null until onLocationChanged first succeeds; getBikeInfo refuses to
     * query while it is null.
     */
    private LatLng mLatlng;
    /**
     * Static, so it is shared across instances and outlives this activity. It is overwritten on
     * every successful fix, and getRoute falls back to it when mNaviStartPoint is null.
     */
    public static AMapLocation myMapLocation = null;

    /**
     * Set to false on the first successful fix in onLocationChanged.
     */
    private boolean isFirstLoc = true;
    private AMapLocationClient mLocationClient = null;
    private AMapLocationClientOption mLocationOption = null;
    private Dialog progDialog = null;
    private boolean mConnected;
    /**
     * Station shapes drawn by showStations; clearMap removes each of them from the map before
     * stations are redrawn.
     */
    private List<Circle> mCircles = new ArrayList<Circle>();
    private List<Polygon> mPolygon = new ArrayList<Polygon>();

    /**
     * Rebuilt from scratch in each setMotorMarkers call after the previous overlay is removed.
     */
    private MotorMarkOverlay motorMarkOverlay = null;

    private WalkRouteOverlay walkRouteOverlay = null;

    private GeocodeSearch geocoderSearch = null;

    /**
     * The only route type that searchRouteResult turns into a query.
     */
    private final int ROUTE_TYPE_WALK = 3;
    private RouteSearch mRouteSearch = null;

    private WalkRouteResult mWalkRouteResult = null;
    /**
     * Static walking-route start; each location fix sets it, and the start position returned by
     * each successful walk search overwrites it.
     */
    private static LatLonPoint mNaviStartPoint = null;

    /**
     * Currently selected bike. The marker click sets it to the bike attached to the marker, and
     * getBikeInfo replaces it with the server's detailed copy.
     */
    private Bike mBike;
    /**
     * First task of the selected bike; doAccept and finishTask send its id.
     */
    private Task mTask;
    /**
     * Bikes drawn as markers; showBike and showTask merge the selected bike into it by id.
     */
    private List<Bike> mBikes = new ArrayList<Bike>();

    /**
     * Clicks on this marker hide the bike card instead of selecting a bike.
     */
    private Marker mCenterMarker;

    /**
     * Action names sent as "action" in getRpc; unlock_backseat is the only one whose response also
     * triggers a Bluetooth write.
     */
    String unlock_backseat = "unlock_backseat";
    String beep = "beep";
    String lock = "lock";
    String unlock = "unlock";
    private BluetoothClient mClient;
    /**
     * True while the satellite layer is shown; earth() toggles it.
     */
    boolean isEarth = false;
    /**
     * Filled from the unlock_backseat RPC response and used for the Bluetooth connect and write.
     */
    private String MAC = "";
    private String cmd = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_detail);
        initTop();
        mapView = findViewById(R.id.bike_map);
        // mapView receives the saved state before initMap asks it for the map.
        mapView.onCreate(savedInstanceState);
        mClient = new BluetoothClient(this);
        initView();
        initMap();
    }

    /**
     * Wires every click target. The "title" extra sets the header text, with a default shown when
     * the extra is empty.
     */
    private void initView() {
        findViewById(R.id.refresh_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refresh reloads the whole bike list from the "url" extra.
                getBike();
            }
        });
        String titlestr = getIntent().getStringExtra("title");
        if (titlestr.equals("")) {
            mTitletv.setText("车辆查询");
        } else {
            mTitletv.setText(titlestr);
        }

        mRingImg = findViewById(R.id.ring_img);
        mRingImg.setVisibility(View.GONE);
        mRingImg.setOnClickListener(this);

        title = findViewById(R.id.title_tv);
        distanceTv = findViewById(R.id.distance_tv);
        info1 = findViewById(R.id.info1_tv);
        info2 = findViewById(R.id.info2_tv);
        info3 = findViewById(R.id.info3_tv);
        mInfo3Layout = findViewById(R.id.layout_info3);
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
        findViewById(R.id.item_progress).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press opens the detail screen even with no bike selected, passing -1 in
                // that case.
                int bikeid = -1;
                if (mBike != null) {
                    bikeid = mBike.getId();
                }
                UIHelper.showBikeDetailInfo(BikeDataMapActivity.this, bikeid);
                return true;
            }
        });
        findViewById(R.id.layout_lock).setOnClickListener(this);
        findViewById(R.id.layout_unlock).setOnClickListener(this);
        mArcProgress = findViewById(R.id.item_progress);
        // The arc's maximum is 200, and the progress shown is the bike's raw battery level.
        mArcProgress.setMax(200);
        mTaskAcceptBtn = findViewById(R.id.task_accept_btn);
        mTaskAcceptBtn.setOnClickListener(this);
        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.location_img).setOnClickListener(this);
        findViewById(R.id.location_img).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Animates over 600 ms to zoom 19 (the map's maximum, set in initMap) with a
                // 90-degree tilt, keeping the current centre.
                changeCamera(
                        CameraUpdateFactory.newCameraPosition(new CameraPosition(
                                aMap.getCameraPosition().target,
                                19f, 90, 0)),
                        BikeDataMapActivity.this);
                return true;
            }
        });
    }

    /**
     * The last-known-location check only produces a warning toast; map setup goes on either way,
     * and live fixes come later from initLocation.
     */
    private void initMap() {
        Location location = getLocation(this);
        if (location == null) {
            Toast.makeText(getApplicationContext(),
                    "未获取到当前定位，请确保打开GPS和数据网络！",
                    Toast.LENGTH_LONG).show();
        } else if (location.getLatitude() == 0.0 && location.getLongitude() == 0.0) {
            Toast.makeText(getApplicationContext(),
                    "请确保打开该应用的定位权限和数据网络权限！",
                    Toast.LENGTH_LONG).show();
        }
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        UiSettings settings = aMap.getUiSettings();
        settings.setZoomControlsEnabled(false);
        settings.setMyLocationButtonEnabled(false);
        settings.setLogoPosition(2);
        aMap.setMaxZoomLevel(19f);
        // Starts at zoom 17; setMotorMarkers later refits the camera to the bikes.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(17));
        setLocationStyle();

        // Location updates and bike loading wait for the map to finish loading, so no fix or
        // marker exists before this callback runs.
        aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                initLocation();
                if (getIntent().hasExtra("list")) {
                    // A bike list passed in the intent takes priority; getBike and the "url" extra
                    // are used only when no "list" extra is present.
                    mBikes = (List<Bike>) getIntent().getSerializableExtra("list");
                    setMotorMarkers();
                    if (mBikes.size() > 0)
                    getStations(new LatLng(mBikes.get(0).getLat(), mBikes.get(0).getLng()));
                } else {
                    getBike();
                }
            }
        });
        // Returning true consumes the click, so the map's own marker handling does not run.
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if (marker.equals(mCenterMarker)) {
                    mTaskLayout.setVisibility(View.GONE);
                    mRingImg.setVisibility(View.GONE);
                } else {
                    mTaskLayout.setVisibility(View.VISIBLE);
                    mRingImg.setVisibility(View.VISIBLE);
                    if (aMap != null) {
                        markerJump(marker);
                        // The cast expects every marker other than the centre pin to carry a Bike
                        // as its object; an id of -1 skips the detail request.
                        mBike = (Bike) marker.getObject();
                        if (mBike.getId() != -1) {
                            getBikeInfo();
                        }
                    }
                }
                return true;
            }
        });

        mRouteSearch = new RouteSearch(this);
        mRouteSearch.setRouteSearchListener(this);

        geocoderSearch = new GeocodeSearch(this);
        geocoderSearch.setOnGeocodeSearchListener(this);
    }

    /**
     * Refreshes stations around the current camera centre before the guards run, even when the
     * bike query is then refused. The staff position is converted to WGS84 before it is sent; on
     * status 200 the first element of "bikes" replaces mBike and is rendered by showBike.
     */
    private void getBikeInfo() {
        getStations(aMap.getCameraPosition().target);
        if (mBike.getId() == -1) {
            ToastUtil.showToast(BikeDataMapActivity.this, "获取信息失败");
        } else if (mLatlng == null) {
            ToastUtil.showToast(BikeDataMapActivity.this, "定位中，稍后再试...");
        } else {
            NetUtil.checkNetwork(BikeDataMapActivity.this);
            showProgressDialog("正在查询...");
            LatLonPoint point = AMapUtil.toWGS84Point(mLatlng.latitude, mLatlng.longitude);
            NetRequest
                    .get()
                    .url("https://ops.fleet-ops.example/staff/bikes?bike_id=" + mBike.getId() + "&lng=" + point.getLongitude() + "&lat=" + point.getLatitude() + "&detailed=true")
                    .addHeader("Authorization:Bear", MyPreference.getInstance(BikeDataMapActivity.this).getToken())
                    .build()
                    .connTimeOut(10000)//设置连接超时
                    .readTimeOut(10000)//设置读取超时
                    .execute(new NetResponseListener() {
                        @Override
                        public void onSuccess(NetResponse netResponse) {
                            String result = netResponse.getResult().toString();
                            try {
                                int status = new JSONObject(result).getInt("status");
                                if (status == 200) {
                                    JSONArray jsonArray = new JSONObject(result).getJSONArray("bikes");
                                    List<Bike> list = com.alibaba.fastjson.JSONObject.parseArray(jsonArray.toString(), Bike.class);
                                    if (list == null || list.size() == 0) {
                                        ToastUtil.showToast(BikeDataMapActivity.this, "查询失败");
                                    } else {
                                        mBike = list.get(0);
                                        showBike();
                                    }
                                } else {
                                    // Any non-200 body goes to LoginUtil.login with the raw
                                    // response text.
                                    LoginUtil.login(BikeDataMapActivity.this, result);
                                }
                            } catch (Exception e) {
                                ToastUtil.showToast(BikeDataMapActivity.this, "查询失败");
                                e.printStackTrace();
                            }
                            // Runs after both the parsed and the exception paths, so the dialog
                            // closes once per response.
                            dismissProgressDialog();
                        }

                        @Override
                        public void onFailed(NetResponse netResponse) {
                            ToastUtil.showToast(BikeDataMapActivity.this, "查询失败");
                            dismissProgressDialog();
                        }
                    });
        }
    }

    /**
     * The bike's coordinates go through GpsConvertToGD before routing, so the route and the
     * address lookup use the converted point.
     */
    private void showBike() {
        getRoute(AMapUtil.GpsConvertToGD(this, mBike.getLat(), mBike.getLng()));

        mTaskLayout.setVisibility(View.VISIBLE);
        mRingImg.setVisibility(View.VISIBLE);
        title.setText("车辆编号：" + mBike.getId());
        info1.setVisibility(View.GONE);
        info2.setVisibility(View.VISIBLE);
        mInfo3Layout.setVisibility(View.VISIBLE);
        info3.setVisibility(View.VISIBLE);
        info2.setText("上次骑行时间：" + mBike.getLast_ride_time());
        double distance = mBike.getDistance();
        // Distances under 1000 m print the raw double, e.g. 850.0 gives "850.0m"; 1530.0 goes to
        // the km branch and gives "1.53km".
        if (mBike.getDistance() < 1000) {
            distanceTv.setText(distance + "m");
        } else {
            distanceTv.setText(String.format("%.2fkm", distance / 1000));
        }
        mArcProgress.setProgress(mBike.getBattery_level());
        List<Integer> ids = new ArrayList<Integer>();
        for (Bike b : mBikes) {
            ids.add(b.getId());
        }
        // The bike is appended only when no bike with the same id is listed; setMotorMarkers then
        // redraws all markers and refits the camera.
        if (!ids.contains(mBike.getId())) {
            mBikes.add(mBike);
        }
        setMotorMarkers();
        mBackUnlockLayout.setVisibility(View.VISIBLE);

        List<Task> t = mBike.getTasks();
        // With no task, the ring turns orange and the accept and complete panels are hidden.
        // Otherwise the first task decides the panels in showTask.
        if (t == null || t.size() <= 0) {
            mArcProgress.setFinishedStrokeColor(ContextCompat.getColor(this, R.color.color_Orange));
            mStaffLayout.setVisibility(View.GONE);
            mRpcLayout.setVisibility(View.VISIBLE);
            mBackUnlockLayout.setVisibility(View.VISIBLE);
            mCompleteLayout.setVisibility(View.GONE);
            mFaultLayout.setVisibility(View.VISIBLE);
            mAcceptLayout.setVisibility(View.GONE);
        } else {
            mTask = t.get(0);
            showTask();
        }
        showBattery();
    }

    /**
     * A battery slot counts as present when it is non-null and its bms_id is non-zero; missing
     * slots keep a percentage of 0. Labels read "battery_id(percent%)" and are filled only for the
     * present slots in front of the first missing one, and the lowest percentage is highlighted in
     * orange.
     */
    private void showBattery() {
        int battery1_per = 0, battery2_per = 0, battery3_per = 0;
        int lowestPercent = 0;
        String info1Str = "", info2Str = "", info3Str = "";
        TextView battery1_tv = findViewById(R.id.battery1_tv);
        TextView battery2_tv = findViewById(R.id.battery2_tv);
        TextView battery3_tv = findViewById(R.id.battery3_tv);

        battery1_tv.setText("");
        battery2_tv.setText("");
        battery3_tv.setText("");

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
        // The first missing slot chooses the branch: with slot 2 missing, only slot 1 gets a label
        // and lowestPercent is the minimum of slots 1 and 3.
        if (battery1 == null || battery1.getBms_id() == 0) {
            lowestPercent = Math.min(battery2_per, battery3_per);
        } else if (battery2 == null || battery2.getBms_id() == 0) {
            info1Str = battery1.getBattery_id() + "(" + battery1_per + "%)";
            lowestPercent = Math.min(battery1_per, battery3_per);
        } else if (battery3 == null || battery3.getBms_id() == 0) {
            info1Str = battery1.getBattery_id() + "(" + battery1_per + "%)";
            info2Str = battery2.getBattery_id() + "(" + battery2_per + "%)";
            lowestPercent = Math.min(battery1_per, battery2_per);
        } else {
            info1Str = battery1.getBattery_id() + "(" + battery1_per + "%)";
            info2Str = battery2.getBattery_id() + "(" + battery2_per + "%)";
            info3Str = battery3.getBattery_id() + "(" + battery3_per + "%)";
            lowestPercent = Math.min(battery1_per, Math.min(battery2_per, battery3_per));
        }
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

        // With slots 2 and 3 both missing, the lowest percentage is simply slot 1's.
        if ((battery2 == null || battery2.getBms_id() == 0) && (battery3 == null || battery3.getBms_id() == 0)) {
            lowestPercent = battery1_per;
        }
        // The checks run slot 3, then 2, then 1, and each match repaints the others black, so on a
        // tie the lower slot wins. For example, 40, 40 and 70 all present give lowest 40, and slot
        // 1 ends up orange.
        if (battery3 != null && lowestPercent == battery3.getRelative_percent()) {
            battery3_tv.setTextColor(getResources().getColor(R.color.color_Orange));
            battery1_tv.setTextColor(getResources().getColor(R.color.color_black));
            battery2_tv.setTextColor(getResources().getColor(R.color.color_black));
        }
        if (battery2 != null && lowestPercent == battery2.getRelative_percent()) {
            battery2_tv.setTextColor(getResources().getColor(R.color.color_Orange));
            battery1_tv.setTextColor(getResources().getColor(R.color.color_black));
            battery3_tv.setTextColor(getResources().getColor(R.color.color_black));
        }
        if (battery1 != null && lowestPercent == battery1.getRelative_percent()) {
            battery1_tv.setTextColor(getResources().getColor(R.color.color_Orange));
            battery2_tv.setTextColor(getResources().getColor(R.color.color_black));
            battery3_tv.setTextColor(getResources().getColor(R.color.color_black));
        }
    }

    /**
     * Statuses 0 and 1 are handled the same way: a task held by another staff member (non-zero
     * staff_id that differs from the logged-in user) shows that person's panel, and otherwise the
     * accept panel is shown. For status 2 only the assignee sees the complete panel; any other
     * status changes no panels here.
     */
    private void showTask() {
        int userId = MyPreference.getInstance(BikeDataMapActivity.this).getUserId();
        info1.setVisibility(View.VISIBLE);
        info2.setVisibility(View.VISIBLE);
        mInfo3Layout.setVisibility(View.VISIBLE);
        info3.setVisibility(View.VISIBLE);

        switch (mTask.getTask_status()) {
            case 0://已创建
                if (userId != mTask.getStaff_id() && mTask.getStaff_id() != 0) {
                    getStaffInfo();
                } else {
                    mAcceptLayout.setVisibility(View.VISIBLE);
                    mStaffLayout.setVisibility(View.GONE);
                    mRpcLayout.setVisibility(View.VISIBLE);
                    mBackUnlockLayout.setVisibility(View.VISIBLE);
                    mFaultLayout.setVisibility(View.VISIBLE);
                    mCompleteLayout.setVisibility(View.GONE);
                }
                info1.setText("下发时间：" + mTask.getDistributed_time());
                break;
            case 1://已下发
                if (userId != mTask.getStaff_id() && mTask.getStaff_id() != 0) {
                    getStaffInfo();
                } else {
                    mAcceptLayout.setVisibility(View.VISIBLE);
                    mStaffLayout.setVisibility(View.GONE);
                    mRpcLayout.setVisibility(View.VISIBLE);
                    mBackUnlockLayout.setVisibility(View.VISIBLE);
                    mFaultLayout.setVisibility(View.VISIBLE);
                    mCompleteLayout.setVisibility(View.GONE);
                }
                info1.setText("下发时间：" + mTask.getDistributed_time());
                break;
            case 2://进行中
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
        // The selected bike keeps only this task, and the copy in mBikes with the same id is
        // swapped for it.
        List<Task> tasks = new ArrayList<Task>();
        tasks.add(mTask);
        mBike.setTasks(tasks);

        // The loop walks a copy of the list because removing from mBikes while iterating it would
        // throw ConcurrentModificationException.
        List<Bike> bikeList = new ArrayList<Bike>(mBikes);
        for (Bike bike : bikeList) {
            if (bike.getId() == mBike.getId()) {
                mBikes.remove(bike);
            }
        }
        mBikes.add(mBike);
        LatLng latLng = AMapUtil.GpsConvertToGD(BikeDataMapActivity.this, mBike.getLat(), mBike.getLng());
        getRoute(latLng);
        mArcProgress.setProgress(mBike.getBattery_level());
        mArcProgress.setFinishedStrokeColor(ContextCompat.getColor(this, R.color.color_black));
        mInfo3Layout.setVisibility(View.VISIBLE);
        title.setText("任务：" + mTask.getTaskTypeName());
        info2.setText("车辆编号：" + mTask.getBike_id());
        // Unlike showBike, metres are printed with two decimals here, so 850 reads "850.00m".
        if (mBike.getDistance() < 1000) {
            distanceTv.setText(String.format("%.2fm", mBike.getDistance()));
        } else {
            distanceTv.setText(String.format("%.2fkm", mBike.getDistance() / 1000));
        }
    }

    /**
     * 在地图中间增加标识
     */
    private void addCenterToMap() {
        try {
            // The pin is placed by the screen pixel position of the camera target, which anchors
            // it to the screen centre rather than to a map coordinate.
            MarkerOptions centerOption = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.purple_pin))
                    .anchor(0.5f, 0.5f)
                    .visible(true);
            LatLng mLatLng = aMap.getCameraPosition().target;
            Point screenPosition = aMap.getProjection().toScreenLocation(mLatLng);
            mCenterMarker = aMap.addMarker(centerOption);
            mCenterMarker.setPositionByPixels(screenPosition.x, screenPosition.y);
            mCenterMarker.setClickable(true);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Status 1 labels the task as pushed and shows a button that lets this user accept it; status
     * 2 hides that button; status 0 leaves the label unchanged. Name and phone fill in later from
     * the staff request, which shows no progress dialog.
     */
    private void getStaffInfo() {
        final int staffId = mTask.getStaff_id();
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

        NetRequest
                .get()
                .url("https://ops.fleet-ops.example/staff?staff_id=" + staffId)
                .addHeader("Authorization:Bear", MyPreference.getInstance(BikeDataMapActivity.this).getToken())
                .build()
                .connTimeOut(10000)//设置连接超时
                .readTimeOut(10000)//设置读取超时
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        try {
                            int status = new JSONObject(result).getInt("status");
                            if (status == 200) {
                                JSONObject staffJson = new JSONObject(result).getJSONObject("staff");
                                Staff staff = com.alibaba.fastjson.JSONObject.parseObject(staffJson.toString(), Staff.class);
                                phoneTv.setText(staff.getPhone());
                                nameTv.setText(staff.getName());
                            } else {
                                LoginUtil.login(BikeDataMapActivity.this, result);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(BikeDataMapActivity.this, R.string.error_msg);
                    }
                });
    }

    /**
     * 规划从当前位置到车辆的步行路径
     */
    private void getRoute(LatLng latLng) {
        // The reverse geocode fills info3 with the bike's address through onRegeocodeSearched,
        // separately from the route search.
        LatLonPoint endPoint = AMapUtil.convertToLatLonPoint(latLng);
        getAddress(endPoint);
        try {
            if (mNaviStartPoint != null) {
                searchRouteResult(ROUTE_TYPE_WALK, 0, mNaviStartPoint, endPoint);
            } else {
                // With no route start and no stored fix, myMapLocation is null; the exception is
                // caught here and no search starts.
                searchRouteResult(ROUTE_TYPE_WALK, 0, new LatLonPoint(myMapLocation.getLatitude(), myMapLocation.getLongitude()), endPoint);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 响应逆地理编码 经纬度转结构化地址
     */
    public void getAddress(final LatLonPoint latLonPoint) {
        // Searches within 100 m of the point using AMap coordinates; the result arrives
        // asynchronously in onRegeocodeSearched.
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 100F, GeocodeSearch.AMAP);
        geocoderSearch.getFromLocationAsyn(query);
    }

    /**
     * 开始搜索路径规划方案
     */
    public void searchRouteResult(int routeType, int mode, LatLonPoint mStartPoint, LatLonPoint mEndPoint) {
        // Without a start point nothing is searched. Otherwise the dialog shown here is dismissed
        // in onWalkRouteSearched.
        if (mStartPoint == null) {
            ToastUtil.showToast(this, "定位中，稍后再试...");
        } else {
            if (mEndPoint == null) {
                ToastUtil.showToast(this, "终点未设置");
            }
            showProgressDialog("路径搜索中...");
            RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(
                    mStartPoint, mEndPoint);
            if (routeType == ROUTE_TYPE_WALK) {// 步行路径规划
                RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(fromAndTo, mode);
                mRouteSearch.calculateWalkRouteAsyn(query);// 异步路径规划步行模式查询
            }
        }
    }

    /**
     * MarkerJump
     */
    public void markerJump(final Marker marker) {
        // The marker is first moved 60 px above its real position on screen, then eased back with
        // a bounce. Each frame, about 16 ms apart, computes t from the elapsed time over 1000 ms
        // and blends the two positions by t, so t = 0 is the raised point and t = 1 is the real
        // one.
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
                float t = interpolator.getInterpolation((float) elapsed / 1000);
                double lng = t * markerLatlng.longitude + (1 - t)
                        * startLatLng.longitude;
                double lat = t * markerLatlng.latitude + (1 - t)
                        * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));
                // BounceInterpolator reaches 1 when the input reaches 1, so the loop stops after
                // about 1000 ms.
                if (t < 1.0) {
                    handler.postDelayed(this, 16);
                }
            }
        });
    }

    private void setLocationStyle() {
        MyLocationStyle myLocationStyle = new MyLocationStyle();// 初始化定位蓝点样式类
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
        // A fill colour, stroke colour and stroke width of 0 hide the accuracy circle around the
        // location icon.
        myLocationStyle.radiusFillColor(0);
        myLocationStyle.strokeColor(0);
        myLocationStyle.strokeWidth(0);
        // This mode rotates the icon with the device but does not recentre the map on each fix,
        // leaving the camera where setMotorMarkers put it.
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER);
        aMap.setMyLocationEnabled(true);// 设置为true表示启动显示定位蓝点，false表示隐藏定位蓝点并不进行定位，默认是false。
        aMap.setMyLocationStyle(myLocationStyle);
    }

    /**
     * 返回手机现在位置
     *
     * @return
     */
    private Location getLocation(Context context) {
        Location location = null;
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getApplicationContext(),
                    "权限设置->打开定位权限和数据网络权限",
                    Toast.LENGTH_LONG).show();
        } else {
            // 优先取GPS的最后定位
            location = locationManager
                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                // 取不到再取网络的最后定位
                location = locationManager
                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }
        return location;
    }

    /**
     * Replaces mBikes entirely with the "bikes" array. An empty array still redraws the markers,
     * which clears them, before the failure toast. Stations are then loaded around the first bike.
     */
    private void getBike() {
        NetUtil.checkNetwork(BikeDataMapActivity.this);
        String url = getIntent().getStringExtra("url");
        if (url == null || url.equals("")) {
            ToastUtil.showToast(BikeDataMapActivity.this, "刷新失败");
        } else {
            showProgressDialog("正在刷新...");
            NetRequest
                    .get()
                    .url(url)
                    .addHeader("Authorization:Bear", MyPreference.getInstance(BikeDataMapActivity.this).getToken())
                    .build()
                    .connTimeOut(10000)//设置连接超时
                    .readTimeOut(10000)//设置读取超时
                    .execute(new NetResponseListener() {
                        @Override
                        public void onSuccess(NetResponse netResponse) {
                            String result = netResponse.getResult().toString();
                            try {
                                int status = new JSONObject(result).getInt("status");
                                if (status == 200) {
                                    JSONArray jsonArray = new JSONObject(result).getJSONArray("bikes");
                                    mBikes = com.alibaba.fastjson.JSONObject.parseArray(jsonArray.toString(), Bike.class);
                                    if (mBikes.size() == 0) {
                                        ToastUtil.showToast(BikeDataMapActivity.this, "刷新失败");
                                    }
                                    setMotorMarkers();
                                    if (mBikes.size() > 0)
                                    getStations(new LatLng(mBikes.get(0).getLat(), mBikes.get(0).getLng()));
                                } else {
                                    ToastUtil.showToast(BikeDataMapActivity.this, "刷新失败");
                                }
                            } catch (Exception e) {
                                // A parse failure shows the exception message itself as the toast.
                                ToastUtil.showToast(BikeDataMapActivity.this, e.getMessage());
                                e.printStackTrace();
                            }
                            dismissProgressDialog();
                        }

                        @Override
                        public void onFailed(NetResponse netResponse) {
                            ToastUtil.showToast(BikeDataMapActivity.this, "刷新失败");
                            dismissProgressDialog();
                        }
                    });
        }
    }

    /**
     * Recentres on the map's own location dot at zoom 17 with no tilt; when the map has no
     * location yet, the exception is caught and the camera stays put.
     */
    private void foundMyLocation() {
        try {
            if (aMap != null) {
                Location location = aMap.getMyLocation();
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                if (latLng != null) {
                    changeCamera(
                            CameraUpdateFactory.newCameraPosition(new CameraPosition(
                                    latLng,
                                    17f, 0, 0)),
                            BikeDataMapActivity.this);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void setupLocationStyle() {
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATE);
        aMap.setMyLocationStyle(myLocationStyle);
    }

    /**
     * The search radius is fixed at 10000 m, which matches the "within 10km" toast in
     * showStations. Coordinates are converted to WGS84, and %f formats them with six decimals.
     */
    private void getStations(LatLng latlng) {
        NetUtil.checkNetwork(BikeDataMapActivity.this);
        if (latlng != null) {
            LatLonPoint point = AMapUtil.toWGS84Point(latlng.latitude, latlng.longitude);
            String url = String.format("https://ops.fleet-ops.example/staff/stations/nearby?lng=%f&lat=%f&distance=%d",
                    point.getLongitude(), point.getLatitude(), 10000);
            LogUtil.d("url:" + url);
            NetRequest
                    .get()
                    .url(url)
                    .addHeader("Authorization:Bear", MyPreference.getInstance(BikeDataMapActivity.this).getToken())
                    .build()
                    .connTimeOut(10000)//设置连接超时
                    .readTimeOut(10000)//设置读取超时
                    .execute(new NetResponseListener() {
                        @Override
                        public void onSuccess(NetResponse netResponse) {
                            String result = netResponse.getResult().toString();
                            try {
                                int status = new JSONObject(result).getInt("status");
                                if (status == 200) {
                                    JSONArray jsonArray = new JSONObject(result).getJSONArray("stations");
                                    List<Station> stations = com.alibaba.fastjson.JSONObject.parseArray(jsonArray.toString(), Station.class);
                                    // Old shapes are removed only after a successful response, so
                                    // a failed request leaves the previous stations on screen.
                                    clearMap();
                                    showStations(stations);
                                } else {
                                    dismissProgressDialog();
                                    ToastUtil.showToast(BikeDataMapActivity.this,
                                            netResponse.getResult().toString());
                                }
                            } catch (Exception e) {
                                dismissProgressDialog();
                                ToastUtil.showToast(BikeDataMapActivity.this, "停车点查看失败");
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailed(NetResponse netResponse) {
                            ToastUtil.showToast(BikeDataMapActivity.this, "停车点查看失败");
                            dismissProgressDialog();
                        }
                    });
        }
    }

    private void showStations(List<Station> stations) {
        if (stations.size() == 0) {
            ToastUtil.showToast(BikeDataMapActivity.this, "附近10km内无停车点");
        } else {
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            for (Station station : stations) {
                LatLng latLng = AMapUtil.GpsConvertToGD(this, new LatLng(station.getLat(), station.getLng()));
                boundsBuilder.include(latLng);
                MarkerOptions markerOption = new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.search_center_ic))
                        .visible(true);
                // Stype 2 is drawn as a polygon built from the lnglats JSON string, each vertex
                // converted to map coordinates. Stype 3 is drawn as a circle of the given radius.
                // No other stype is drawn.
                if (station.getStype() == 2) {
                    // 多边形停车点
                    PolygonOptions polygonOptions = new PolygonOptions();
                    List<Lnglat> lnglat = com.alibaba.fastjson.JSONObject.parseArray(station.getLnglats(), Lnglat.class);
                    if (lnglat != null && lnglat.size() > 0) {
                        LatLng[] lats = new LatLng[lnglat.size()];
                        for (int i = 0; i < lnglat.size(); i++) {
                            lats[i] = AMapUtil.GpsConvertToGD(this,
                                    new LatLng(lnglat.get(i).getLat(), lnglat.get(i).getLng()));
                        }
                        polygonOptions.add(lats);

                        polygonOptions.strokeWidth(15)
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
     * Markers are redrawn from mBikes, and the camera is fitted to all bikes with 50 px padding.
     * An empty list leaves the camera as it was, because zoomToSpan ignores empty input.
     */
    private void setMotorMarkers() {
        if (motorMarkOverlay != null) {
            motorMarkOverlay.removeFromMap();
        }
        if (aMap != null) {
            motorMarkOverlay = new MotorMarkOverlay(this, aMap, mBikes);
            motorMarkOverlay.addToMap();
            List<LatLng> list = new ArrayList<LatLng>();
            for (Bike bike : mBikes) {
                list.add(AMapUtil.GpsConvertToGD(this, new LatLng(bike.getLat(), bike.getLng())));
            }
            zoomToSpan(list);
        }
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // Stops the continuous location client started in initLocation so no further fixes reach
        // this activity.
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }
    }

    /**
     * All animated moves take 600 ms and report to this activity's onFinish and onCancel, which do
     * nothing.
     */
    private void changeCamera(CameraUpdate update, AMap.CancelableCallback callback) {
        aMap.animateCamera(update, 600L, callback);
    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onCancel() {

    }

    //地圖定位
    public void initLocation() {
        //初始化client
        mLocationClient = new AMapLocationClient(getApplicationContext());
//设置定位监听
        mLocationClient.setLocationListener(this);
//设置定位参数
        mLocationOption = new AMapLocationClientOption();
// 设置高精度定位模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // 设置定位获取数据为地址
        mLocationOption.setNeedAddress(true);
// 设置为多次定位模式
        mLocationOption.setOnceLocation(false);
// 设置是否开启wifi扫描
        mLocationOption.setWifiActiveScan(true);
// 设置是否允许模拟位置
        mLocationOption.setMockEnable(true);
// 每2秒定位一次
        mLocationOption.setInterval(2000);
// 设置是否使用缓存定位
        mLocationOption.setLocationCacheEnable(true);
//设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
//启动定位
        mLocationClient.startLocation();
    }


    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null) {
            // Error code 0 marks a usable fix; failed fixes leave all the stored positions
            // unchanged.
            if (aMapLocation.getErrorCode() == 0) {
                myMapLocation = aMapLocation;
                mLatlng = new LatLng(aMapLocation.getLatitude(),
                        aMapLocation.getLongitude());
                mNaviStartPoint = new LatLonPoint(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                if (isFirstLoc) {
                    isFirstLoc = false;
                }
            }
        }
    }


    /**
     * 移动地图到指定位置
     */
    public void zoomToSpan(List<LatLng> pointList) {
        if (pointList != null && pointList.size() > 0) {
            if (aMap == null) {
                return;
            }
            LatLngBounds bounds = getLatLngBounds(pointList);
            aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
        }
    }

    /**
     * The bounds grow to include every point in turn; zoomToSpan only calls this with a non-empty
     * list.
     */
    private LatLngBounds getLatLngBounds(List<LatLng> pointList) {
        LatLngBounds.Builder b = LatLngBounds.builder();
        for (int i = 0; i < pointList.size(); i++) {
            LatLng p = pointList.get(i);
            b.include(p);
        }
        return b.build();
    }

    private void showProgressDialog(String msg) {
        // One dialog is shared by all requests and keeps the message it was created with. A second
        // call while it is open keeps the first text, for example "正在查询..." stays when "正在刷新..."
        // is requested.
        if (progDialog == null) {
            progDialog = LoadingDialog.createLoadingDialog(this, msg);
        }
        progDialog.show();
    }

    private void dismissProgressDialog() {
        if (progDialog != null) {
            progDialog.dismiss();
            // Clearing the field makes the next show create a new dialog with the new message.
            progDialog = null;
        }
    }

    @Override
    public void onClick(View view) {
        // Ring sends its command immediately, while lock, unlock and seat unlock go through the
        // rpc confirmation dialog first; a tap on the battery ring refreshes the bike detail.
        switch (view.getId()) {
            case R.id.location_img:
                foundMyLocation();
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
        }
    }

    private void doAccept() {
        // A task id of 0 means no valid task was loaded. On success the panels switch to the
        // in-progress state locally, without fetching the bike again.
        if (mTask.getId() == 0) {
            ToastUtil.showToast(this, "获取任务失败");
        } else {
            NetUtil.checkNetwork(BikeDataMapActivity.this);
            showProgressDialog("正在接受任务...");
            Map<String, Integer> params = new HashMap<String, Integer>();
            params.put("task_id", mTask.getId());
            NetRequest
                    .post()
                    .url("https://ops.fleet-ops.example/staff/task/accept")
                    .addHeader("Authorization:Bear", MyPreference.getInstance(BikeDataMapActivity.this).getToken())
                    .jsonObject(params)
                    .build()
                    .connTimeOut(10000)//设置连接超时
                    .readTimeOut(10000)//设置读取超时
                    .execute(new NetResponseListener() {
                        @Override
                        public void onSuccess(NetResponse netResponse) {
                            String result = netResponse.getResult().toString();
                            try {
                                int status = new JSONObject(result).getInt("status");
                                if (status == 200) {
                                    mRpcLayout.setVisibility(View.VISIBLE);
                                    mStaffLayout.setVisibility(View.GONE);
                                    mAcceptLayout.setVisibility(View.GONE);
                                    mBackUnlockLayout.setVisibility(View.VISIBLE);
                                    mCompleteLayout.setVisibility(View.VISIBLE);
                                    mFaultLayout.setVisibility(View.VISIBLE);
                                } else {
                                    LoginUtil.login(BikeDataMapActivity.this, result);
                                }
                            } catch (Exception e) {
                                ToastUtil.showToast(BikeDataMapActivity.this, e.getMessage());
                                e.printStackTrace();
                            }
                            dismissProgressDialog();
                        }

                        @Override
                        public void onFailed(NetResponse netResponse) {
                            ToastUtil.showToast(BikeDataMapActivity.this, "任务接受失败");
                            dismissProgressDialog();
                        }
                    });
        }
    }

    private void earth() {
        // Each tap flips between the satellite and normal map layers.
        isEarth = !isEarth;
        if (isEarth) {
            aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
        } else {
            aMap.setMapType(AMap.MAP_TYPE_NORMAL);
        }
    }

    private void ring() {
        // Sends the beep action for the selected bike with no confirmation dialog.
        LogUtil.d("bikeid:" + mBike.getId());
        getRpc(mBike.getId(), beep);
    }

    /**
     * On success getBikeInfo runs again, so the panels redraw from the server's updated task
     * state.
     */
    private void finishTask() {
        showProgressDialog("正在完成任务...");
        Map<String, Integer> params = new HashMap<String, Integer>();
        params.put("task_id", mTask.getId());
        NetRequest
                .post()
                .url("https://ops.fleet-ops.example/staff/task/finish")
                .addHeader("Authorization:Bear", MyPreference.getInstance(BikeDataMapActivity.this).getToken())
                .jsonObject(params)
                .build()
                .connTimeOut(10000)//设置连接超时
                .readTimeOut(10000)//设置读取超时
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        try {
                            int status = new JSONObject(result).getInt("status");
                            if (status == 200) {
                                try {
                                    getBikeInfo();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                LoginUtil.login(BikeDataMapActivity.this, result);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(BikeDataMapActivity.this, "任务提交失败");
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * The dialog shows the bike id; only the positive button sends the command, and Cancel just
     * closes the dialog.
     */
    private void rpc(String title, final String action) {
        try {
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage("车辆编号：" + mBike.getId())
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    })
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            getRpc(mBike.getId(), action);
                        }
                    })
                    .create()
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts bike_id and action to the RPC endpoint. Only the unlock_backseat response is read
     * further; other actions just close the dialog on status 200.
     */
    private void getRpc(int bikeId, final String action) {
        NetUtil.checkNetwork(BikeDataMapActivity.this);
        if (action.equals(unlock_backseat)) {
            showProgressDialog("正在开锁...");
        } else {
            showProgressDialog("正在响铃...");
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("bike_id", bikeId);
        params.put("action", action);
        NetRequest
                .post()
                .url("https://ops.fleet-ops.example/staff/bike/rpc")
                .addHeader("Authorization:Bear", MyPreference.getInstance(BikeDataMapActivity.this).getToken())
                .jsonObject(params)
                .build()
                .connTimeOut(10000)//设置连接超时
                .readTimeOut(10000)//设置读取超时
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        try {
                            int status = new JSONObject(result).getInt("status");
                            if (status == 200) {
                                if (action.equals(unlock_backseat)) {
                                    JSONObject json = new JSONObject(result).getJSONObject("bike");
                                    String mac = json.getString("bluetooth");
                                    // 每两位插入冒号，转为MAC地址格式
                                    StringBuffer address = new StringBuffer(mac);
                                    // The bound is rechecked as the string grows: colons go in at
                                    // index 2, 5, 8 and so on, so a 12-character hex string
                                    // becomes 17 characters with five colons.
                                    for (int index = 2; index < address.length(); index += 3) {
                                        address.insert(index, ':');
                                    }
                                    MAC = address.toString();
                                    cmd = json.getString("cmd");
                                    mClient.connect(MAC, null, null);
                                    // Writes the cmd bytes, in the platform default charset, to
                                    // the service and characteristic UUIDs held as static fields
                                    // on TaskDetailActivity.
                                    mClient.write(MAC, UUID.fromString(TaskDetailActivity.serviceUUID), UUID.fromString(TaskDetailActivity.characterUUID), cmd.getBytes(), null);
                                }
                            } else {
                                LoginUtil.login(BikeDataMapActivity.this, result);
                            }
                        } catch (Exception e) {
                            ToastUtil.showToast(BikeDataMapActivity.this, "失败");
                            e.printStackTrace();
                        }
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        dismissProgressDialog();
                        ToastUtil.showToast(BikeDataMapActivity.this, "失败");
                    }
                });
    }

    @Override
    public void onBusRouteSearched(BusRouteResult busRouteResult, int i) {

    }

    @Override
    public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int i) {

    }

    @Override
    public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {
        dismissProgressDialog();
        // The previous route is removed before the result is checked, so a failed search leaves no
        // route on the map.
        if (walkRouteOverlay != null) {
            walkRouteOverlay.removeFromMap();
        }
        if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
            if (result != null && result.getPaths() != null) {
                if (result.getPaths().size() > 0) {
                    mWalkRouteResult = result;
                    WalkPath walkPath = mWalkRouteResult.getPaths()
                            .get(0);
                    walkRouteOverlay = new WalkRouteOverlay(
                            this, aMap, walkPath,
                            mWalkRouteResult.getStartPos(),
                            mWalkRouteResult.getTargetPos());

                    // Later route searches start from the start position the service returned, not
                    // from the raw fix.
                    mNaviStartPoint = mWalkRouteResult.getStartPos();
                    walkRouteOverlay.addToMap();
                    int dis = (int) walkPath.getDistance();
                    // The camera is fitted only when the path is longer than 1 m, with 150 px of
                    // bottom padding for the bike card.
                    if (dis > 1) {
                        walkRouteOverlay.zoomToSpan(BikeDataMapActivity.this, 70, 70, 70, 150);
                    }

                } else if (result != null && result.getPaths() == null) {
                    ToastUtil.showToast(this, "没有搜索到相关数据！");
                }

            } else {
                ToastUtil.showToast(this, "没有搜索到相关数据！");
            }
        } else if (errorCode == 3003) {
            ToastUtil.showToast(this, "起点终点距离过长！");
        } else {
            ToastUtil.showToast(this, "路径规划失败，请重试！");
        }
    }

    @Override
    public void onRideRouteSearched(RideRouteResult rideRouteResult, int i) {

    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // Only a successful search with a formatted address changes the screen; the address
        // becomes the bike's location line in info3.
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            if (result != null && result.getRegeocodeAddress() != null
                    && result.getRegeocodeAddress().getFormatAddress() != null) {
                String addressName = result.getRegeocodeAddress()
                        .getFormatAddress();
                List<Task> t = mBike.getTasks();
                List<Task> tasks = new ArrayList<Task>();
                int userId = MyPreference.getInstance(BikeDataMapActivity.this).getUserId();
                if (t != null && t.size() != 0) {
                    for (Task task : t) {
                        if (task.getStaff_id() == userId) {
                            tasks.add(task);
                        }
                    }
                }
                info3.setText(addressName);
            } else {
                ToastUtil.showToast(this, "未知位置");
            }
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }

}
