/*
 * Shows a map around the device, loads nearby stations from the server and draws them with their
 * areas, and lets staff create, bind, list and delete iBeacons against those stations. A
 * continuous AMap location client moves the camera and loads stations on the first successful fix
 * after each resume. Tapping a marker starts a reverse geocode, and its result opens either the
 * station panel or the beacon panel, chosen by the marker's snippet. A Bluetooth LE scan runs from
 * onResume to onPause and collects filtered beacons into mLeDevices, sorted by signal strength.
 * Shared fields such as mMarker, tag, mIBeacon and mIBeaconBind carry the current selection from
 * one callback to the next, so searchIBeacon, bindIBeacon and showPop expect a marker to have been
 * tapped first.
 */
package com.velviria.merchant_2017.activity;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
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
import com.velviria.merchant_2017.R;
import com.velviria.merchant_2017.adapter.IBeaconAdapter;
import com.velviria.merchant_2017.http.okhttp.NetRequest;
import com.velviria.merchant_2017.http.okhttp.callback.NetResponse;
import com.velviria.merchant_2017.http.okhttp.callback.NetResponseListener;
import com.velviria.merchant_2017.listener.OnItemClickListener;
import com.velviria.merchant_2017.model.Lnglat;
import com.velviria.merchant_2017.model.Station;
import com.velviria.merchant_2017.model.iBeaconClass;
import com.velviria.merchant_2017.util.AMapUtil;
import com.velviria.merchant_2017.util.DensityUtil;
import com.velviria.merchant_2017.util.LogUtil;
import com.velviria.merchant_2017.util.LoginUtil;
import com.velviria.merchant_2017.util.MyPreference;
import com.velviria.merchant_2017.util.NetUtil;
import com.velviria.merchant_2017.util.ToastUtil;
import com.velviria.merchant_2017.view.LoadingDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own listener for location fixes, reverse-geocode results and marker clicks. It also
 * passes itself as the CancelableCallback for camera animations, whose onFinish and onCancel do
 * nothing.
 */
public class IBeaconBindActivity extends BaseActivity implements
        AMapLocationListener, GeocodeSearch.OnGeocodeSearchListener, AMap.OnMarkerClickListener, AMap.CancelableCallback {
    /**
     * Holds whichever array was parsed last, from either the stations response or the ibeacons
     * response; each reader uses it right after it is assigned.
     */
    private JSONArray jsonArray;

    private TextView station_name_tv,station_bike_num_tv,station_location_tv,
    station_distance_tv;
    private RelativeLayout layout_station,layout_dialog,layout_ibeacon;
    private ScrollView layout_ibeacon_bind;
    private RecyclerView mCreateRv,mBindRv;
    private ScrollView layout_ibeacon_create;
    private MapView mMapView = null;
    //定位类
    private AMapLocationClient mLocationClient = null;
    private AMapLocationClientOption mLocationOption = null;
    private LocationSource.OnLocationChangedListener mListener = null;
    //定位蓝点
    private MyLocationStyle myLocationStyle;

    /**
     * Set back to true on every resume, so the next successful fix recentres the camera and
     * reloads stations once.
     */
    private boolean isFirst = true;
    //第一次进入创建iBeacon
    private boolean isFirstCreate = false;

    private Dialog progDialog = null;
    private AMapLocation myMapLocation;
    /**
     * Station area overlays kept so that clearMap can remove them before stations are drawn again.
     */
    private List<Circle> mCircles =new ArrayList<>();
    private List<Polygon> mPolygon =new ArrayList<>();

    private GeocodeSearch geocoderSearch = null;
    private LatLng mLatLng;
    /**
     * mCenterMarker is pinned to the screen centre, and its map position becomes a new beacon's
     * location; mMarker is the marker the user tapped last and is read by showPop, searchIBeacon,
     * bindIBeacon and deleteIBeacon.
     */
    private Marker mCenterMarker,mMarker;
    /**
     * Records the centre of the latest station query.
     */
    private LatLng mLocation;
    private AMap mAMap;

    /**
     * Replaced with the parsed list each time a station query succeeds.
     */
    private List<Station> stations = new ArrayList<>();
    /**
     * Station markers, removed in clearMap.
     */
    private List<Marker> markers = new ArrayList<>();
    /**
     * Beacon markers from the last "show" search, removed at the start of showIBeacons.
     */
    private List<Marker> iBeaconMarkers = new ArrayList<>();

    /**
     * initView has to run before mMapView.onCreate because initView is the step that looks up
     * mMapView, and initMap needs the map view already created in order to get its AMap.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ibeacon_bind);

        initTop();
        initView();
        mMapView.onCreate(savedInstanceState);// 此方法必须重写
        initMap();
    }

    /**
     * The location client is only built once the map has loaded, so it can still be null if the
     * activity closes before that.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        //在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
        mMapView.onDestroy();
        if (mLocationClient != null){
            mLocationClient.onDestroy();
        }

        // bluetooth
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    /**
     * The adapter is fetched again on every resume. The receiver is registered before enable() so
     * that no STATE_ON broadcast is missed. If the radio is already on, the direct startLeScan
     * call starts scanning; if not, the receiver starts it later.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //在activity执行onResume时执行mMapView.onResume ()，实现地图生命周期管理
        mMapView.onResume();
        // Lets the first fix after returning to the screen move the camera and query stations
        // again.
        isFirst = true;

        //获取蓝牙设备
        final BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // enable() may return before the radio is on; the receiver then starts the scan.
        registerReceiver(mBluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        mBluetoothAdapter.enable();
        mBluetoothAdapter.startLeScan(mLeScanCallback);

    }

    /**
     * The unregisterReceiver call must pair with the registerReceiver call in onResume.
     * Unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    @Override
    protected void onPause() {
        super.onPause();
        //在activity执行onPause时执行mMapView.onPause ()，实现地图生命周期管理
        mMapView.onPause();
        // The scan stops while paused; onResume starts it again.
        unregisterReceiver(mBluetoothStateReceiver);
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    // Starts the scan once the radio reports it is on.
    private final BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //在activity执行onSaveInstanceState时执行mMapView.onSaveInstanceState (outState)，实现地图生命周期管理
        mMapView.onSaveInstanceState(outState);
    }


    /**
     * Looks up every panel and list and gives both RecyclerViews a vertical LinearLayoutManager.
     * Each close button hides layout_dialog together with its own panel, so only one panel is
     * visible over the map at a time.
     */
    private void initView() {

        NetUtil.checkNetwork(this);

        mTitletv.setText("iBeacon绑定");

        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The map view is looked up here, and onCreate then hands it the saved state.
        mMapView = findViewById(R.id.station_map);

        mMenutv.setVisibility(View.GONE);

        station_name_tv = findViewById(R.id.station_name_tv);
        station_bike_num_tv = findViewById(R.id.station_bike_num_tv);
        station_location_tv = findViewById(R.id.station_location_tv);
        layout_station = findViewById(R.id.layout_station);
        layout_ibeacon_bind = findViewById(R.id.layout_ibeacon_bind);
        layout_ibeacon = findViewById(R.id.layout_ibeacon);
        layout_ibeacon_create = findViewById(R.id.layout_ibeacon_create);
        layout_dialog = findViewById(R.id.layout_dialog);
        station_distance_tv = findViewById(R.id.station_distance_tv);
        mCreateRv = findViewById(R.id.ibeacon_create_rv);
        mBindRv = findViewById(R.id.ibeacon_bind_rv);
        mCreateRv.setLayoutManager(new LinearLayoutManager(this));
        mBindRv.setLayoutManager(new LinearLayoutManager(this));

        // 取消对话框
        findViewById(R.id.station_layout_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_dialog.setVisibility(View.GONE);
            }
        });

        // 取消对话框
        findViewById(R.id.ibeacon_bind_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_dialog.setVisibility(View.GONE);
                layout_ibeacon_bind.setVisibility(View.GONE);
            }
        });

        // 取消对话框
        findViewById(R.id.ibeacon_create_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_dialog.setVisibility(View.GONE);
                layout_ibeacon_create.setVisibility(View.GONE);
            }
        });

        // 创建ibeacon
        findViewById(R.id.create_ibeacon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only raises a flag. The create panel opens on the next LE scan callback for any
                // device, so if no advertisement arrives, nothing visible happens.
                isFirstCreate = true;
            }
        });

        // 创建ibeacon
        findViewById(R.id.ibeacon_create_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception thrown while the request is built, such as a null mIBeacon when no
                // scan result was picked, is printed, and the panels stay as they were.
                try {
                    createIBeacon();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        // 绑定ibeacon
        findViewById(R.id.ibeacon_bind_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    bindIBeacon();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        // 取消对话框
        findViewById(R.id.ibeacon_layout_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_ibeacon.setVisibility(View.GONE);
                layout_dialog.setVisibility(View.GONE);
            }
        });

    }

    // 绑定iBeacon
    private void bindIBeacon() {
        Map<String,Object> params = new HashMap<>();
        Station station = (Station) mMarker.getObject();
        if (station != null){
            params.put("station_id",station.getId());
            params.put("ibeacon_id",mIBeaconBind.id);

            // Every request here sends the token under the header name "Authorization:Bear" with
            // 10000 ms connect and read timeouts.
            NetRequest.put().url("https://ops.example/staff/ibeacons")
                    .addHeader("Authorization:Bear", MyPreference.getInstance(this).getToken())
                    .jsonObject(params).build().connTimeOut(10000).readTimeOut(10000)
                    .execute(new NetResponseListener() {
                        @Override
                        public void onSuccess(NetResponse response) {
                            String result = response.getResult().toString();
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int code = jsonObject.getInt("status");
                                if (code == 200){
                                    ToastUtil.showToast(IBeaconBindActivity.this, "iBeacon绑定成功");
                                    tag = "show";
                                    searchIBeacon();
                                } else {
                                    LoginUtil.login(IBeaconBindActivity.this,result);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                ToastUtil.showToast(IBeaconBindActivity.this, "iBeacon绑定失败");
                            }
                            layout_dialog.setVisibility(View.GONE);
                        }
                        @Override
                        public void onFailed(NetResponse response) {
                            ToastUtil.showToast(IBeaconBindActivity.this, "iBeacon绑定失败");
                            layout_dialog.setVisibility(View.GONE);
                        }
                    });
        }
    }

    // 创建iBeacon
    private void createIBeacon() {
        Map<String,Object> params = new HashMap<>();
        if (!TextUtils.isEmpty(mIBeacon.name)){
            mLatLng = mAMap.getCameraPosition().target;
            if(mLatLng != null) {
                LatLonPoint latLonPoint = AMapUtil.toWGS84Point(mCenterMarker.getPosition().latitude,mCenterMarker.getPosition().longitude);
                // Strips the colons from the address, so "AA:BB:CC:DD:EE:FF" is sent as
                // "AABBCCDDEEFF".
                String ble = mIBeacon.bluetoothAddress.replaceAll(":","");
                params.put("bluetooth_address",ble);
                params.put("name",mIBeacon.name);
                params.put("uuid",mIBeacon.uuid);
                params.put("major",mIBeacon.major);
                params.put("minor",mIBeacon.minor);
                params.put("rssi",mIBeacon.rssi);
                params.put("txPower",mIBeacon.txPower);
                params.put("lng",latLonPoint.getLongitude());
                params.put("lat",latLonPoint.getLatitude());
                NetRequest.post().url("https://ops.example/staff/ibeacons")
                        .addHeader("Authorization:Bear", MyPreference.getInstance(this).getToken())
                        .jsonObject(params).build().connTimeOut(10000).readTimeOut(10000)
                        .execute(new NetResponseListener() {
                            @Override
                            public void onSuccess(NetResponse response) {
                                String result = response.getResult().toString();
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    int code = jsonObject.getInt("status");
                                    if (code == 200) {
                                        ToastUtil.showToast(IBeaconBindActivity.this, "iBeacon创建成功");

                                    } else {
                                        LoginUtil.login(IBeaconBindActivity.this, result);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    LogUtil.d(e.getMessage());
                                    ToastUtil.showToast(IBeaconBindActivity.this, "iBeacon创建失败");
                                }
                                layout_dialog.setVisibility(View.GONE);
                            }

                            @Override
                            public void onFailed(NetResponse response) {
                                LogUtil.d("iBeacon创建失败");
                                ToastUtil.showToast(IBeaconBindActivity.this, "iBeacon创建失败");
                                layout_dialog.setVisibility(View.GONE);
                            }
                        });
            }
        }
    }

    /**
     * iBeacon蓝牙扫描
     */
    private iBeaconClass.iBeacon mIBeacon;
    private iBeaconClass.iBeacon mIBeaconBind;
    private IBeaconAdapter mIBeaconAdapter;
    private BluetoothAdapter mBluetoothAdapter = null;
    // 存储设备 ，去除重复设备
    private ArrayList<iBeaconClass.iBeacon> mLeDevices = new ArrayList<iBeaconClass.iBeacon>();
    // 添加ibeacon扫描到的内容
    private void addDevice(iBeaconClass.iBeacon device) {
        if (device==null){
            Log.d("DeviceScanActivity ","device==null ");
        }else{
            List<String>  addresses = new ArrayList<String>();
            for(iBeaconClass.iBeacon beacon : mLeDevices){
                addresses.add(beacon.bluetoothAddress);
            }
            // The address check runs before the name filter, so a device whose address is new but
            // whose name does not match is still dropped.
            if(!addresses.contains(device.bluetoothAddress)) {
                if (device.name != null && device.name.contains("SYX"))
                    mLeDevices.add(device);
            }
        }
    }

    /**
     * 扫描回调  扫描到蓝牙设备时回调
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                // Parses each advertisement with iBeaconClass.fromScanData before switching
                // threads; addDevice then deals with a null result.
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi,
                                     byte[] scanRecord) {
                    final iBeaconClass.iBeacon ibeacon = iBeaconClass.fromScanData(device, rssi, scanRecord);
                    // Scan callbacks are not delivered on the main thread, so mLeDevices and the
                    // dialog views are only touched inside runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDevice(ibeacon);
                            //rssi排序
                            Collections.sort(mLeDevices, new Comparator<iBeaconClass.iBeacon>() {
                                //降序排列
                                @Override
                                public int compare(iBeaconClass.iBeacon h1, iBeaconClass.iBeacon h2) {
                                    // Subtracting the values gives descending rssi: for -50 and
                                    // -70, h2 - h1 is -20, so the -50 device sorts first and the
                                    // strongest signal leads the list.
                                    return h2.rssi - h1.rssi;
                                }
                            });
                            LogUtil.d("ibeacon:" + mLeDevices + " address:" + device.getAddress() + "name:" + device.getName());
                            // Clearing the flag first means the create panel is built once per tap
                            // on the create button, even though scan callbacks keep arriving.
                            if (isFirstCreate) {
                                isFirstCreate = false;
                                layout_dialog.setVisibility(View.VISIBLE);
                                layout_station.setVisibility(View.GONE);
                                layout_ibeacon_bind.setVisibility(View.GONE);
                                layout_ibeacon.setVisibility(View.GONE);
                                layout_ibeacon_create.setVisibility(View.VISIBLE);

                                // The adapter wraps a copy of mLeDevices, so later scans that add to
                                // and re-sort the list move no row under it.
                                final List<iBeaconClass.iBeacon> devices = new ArrayList<iBeaconClass.iBeacon>(mLeDevices);
                                mIBeaconAdapter = new IBeaconAdapter(devices);
                                mCreateRv.setAdapter(mIBeaconAdapter);
                                // Preselects the strongest device so that create works without a
                                // tap. When nothing matched, the dialog closes again and a toast
                                // explains why.
                                if (mLeDevices.size() > 0) {
                                    mIBeacon = mLeDevices.get(0);
                                } else {
                                    layout_dialog.setVisibility(View.GONE);
                                    ToastUtil.showToast(IBeaconBindActivity.this,"当前搜索不到iBeacon");
                                }
                                mIBeaconAdapter.setOnItemClickListener(new OnItemClickListener() {
                                    @Override
                                    public void onItemClick(View view, int position) {
                                        mIBeaconAdapter.setCheckPos(position);
                                        // Reads from the copy that the adapter shows, so a row
                                        // position always maps to the device displayed in that
                                        // row.
                                        mIBeacon = devices.get(position);
                                    }
                                });
                            }
                        }
                    });
                }
            };


    /**
     * The last-known-location check only shows warnings: no fix at all, or a fix at exactly 0,0.
     * The map is set up in either case. Starting the location client and placing the centre pin
     * are deferred to aMapListener, which runs them once the map has loaded.
     */
    private void initMap() {

        Location location = getLocation(this);
        if (location == null) {
            Toast.makeText(getApplicationContext(), "未获取到当前定位，请确保打开GPS和数据网络！", Toast.LENGTH_LONG).show();
        } else {
            if (location.getLatitude() == 0 && location.getLongitude() == 0) {
                Toast.makeText(getApplicationContext(), "请确保打开该应用的定位权限和数据网络权限！", Toast.LENGTH_LONG).show();
            }
        }

        if (mAMap == null) {
            mAMap = mMapView.getMap();
        }

        //默认不显示高德地图缩放按钮和定位按钮
        mAMap.getUiSettings().setZoomControlsEnabled(false);
        mAMap.getUiSettings().setMyLocationButtonEnabled(false);

        //设置logo位置，最大缩放等级为19
        mAMap.getUiSettings().setLogoPosition(2);
        // With the maximum at 19, the long-press tilt to zoom 19 cannot go any further in.
        mAMap.setMaxZoomLevel(19.0f);
        //设置缩放级别为17
        mAMap.moveCamera(CameraUpdateFactory.zoomTo(17));

        //设置定位蓝点
        setLocationStyle();

        //地图加载监听事件
        aMapListener();

        //地图倾斜角
        findViewById(R.id.location_img).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Animates to the current camera target at zoom 19 with a tilt of 90 and a bearing
                // of 0.
                changeCamera(
                        CameraUpdateFactory.newCameraPosition(new CameraPosition(mAMap.getCameraPosition().target, 19, 90, 0)),
                        IBeaconBindActivity.this);
                return true;
            }
        });

        //回到我的位置
        findViewById(R.id.location_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                foundMyLocation();
            }
        });

        //刷新
        findViewById(R.id.refresh_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refreshing needs at least one successful fix. It then queries around the camera
                // centre, not around the device.
                if (myMapLocation!=null){
                    mLatLng = mAMap.getCameraPosition().target;
                    getStations(mLatLng);
                }
            }
        });
    }

    /**
     * 取得当前的位置信息
     *
     * @param context
     * @return 当前所在的位置Location
     */
    private Location getLocation(Context context) {
        Location location = null;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getApplicationContext(), "权限设置->打开定位权限和数据网络权限", Toast.LENGTH_LONG).show();
        } else {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }
        return location;
    }

    /**
     * 设置自定义定位蓝点
     * 自定义了定位蓝点的图标
     * 自定义了定位蓝点的精度圆圈的填充颜色、边框颜色、边框宽度
     */
    private void setLocationStyle() {
        // Hides the accuracy circle by making its fill and stroke transparent and its stroke width
        // zero.
        myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory
                .fromResource(R.drawable.location_marker));
        myLocationStyle.radiusFillColor(Color.TRANSPARENT);
        myLocationStyle.strokeColor(Color.TRANSPARENT);
        myLocationStyle.strokeWidth(0);
        // 设置定位蓝点的Style
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER);
        // 将自定义的 myLocationStyle 对象添加到地图上
        mAMap.setMyLocationEnabled(true);
        mAMap.setMyLocationStyle(myLocationStyle);
    }

    //设置高德蓝色地图
    private void setBlueMap(Context context,String file) {
        File styleFile = new File(context.getCacheDir(), file);
        try (InputStream is = context.getAssets().open(file);
             FileOutputStream fos = new FileOutputStream(styleFile)) {
            byte[] buffer = new byte[1024];
            int len = 0;
            // InputStream.read returns -1 at end of stream, which ends the loop.
            while ((len=is.read(buffer)) > 0){
                fos.write(buffer,0,len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        mAMap.setCustomMapStylePath(styleFile.getAbsolutePath());
        mAMap.setMapCustomEnable(true);
    }

    //地图加载完成后开始定位并添加中心点
    private void aMapListener() {

        // The location client, the centre pin and the marker click listener are set up only after
        // the map has loaded, because the pin's screen position comes from the map projection.
        mAMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                initLocation();
                addCenterToMap();
                mAMap.setOnMarkerClickListener(IBeaconBindActivity.this);
            }
        });
    }

    /**
     * Turns the camera target into a screen pixel and pins the marker by pixels, so it stays at
     * the same screen spot while the map pans. Its map position is therefore always whatever lies
     * under the centre. Because it is not clickable, it never reaches onMarkerClick. Any error is
     * printed, and mCenterMarker may then stay null.
     */
    private void addCenterToMap() {
        try {
            MarkerOptions markerOption = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.purple_pin))
                    .anchor(0.5f, 0.5f)
                    .visible(true);
            mLatLng = mAMap.getCameraPosition().target;
            Point screenPosition = mAMap.getProjection().toScreenLocation(mLatLng);
            mCenterMarker = mAMap.addMarker(markerOption);
            mCenterMarker.setPositionByPixels(screenPosition.x, screenPosition.y);
            mCenterMarker.setClickable(false);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    //3D视图更改
    private void changeCamera(CameraUpdate update, AMap.CancelableCallback callback) {
        mAMap.animateCamera(
                update, 600L, callback);
    }

    /**
     * 显示进度条对话框
     */
    private void showProgressDialog(String message) {
        if (progDialog == null) {
            progDialog = LoadingDialog.createLoadingDialog(IBeaconBindActivity.this, message);
        }
        progDialog.show();
    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onCancel() {

    }

    /**
     * 隐藏进度条对话框
     */
    private void dismissProgressDialog() {
        if (progDialog != null) {
            progDialog.dismiss();
            progDialog = null;
        }
    }


    /**
     * Recentres at zoom 17 with no tilt or bearing on the location the map's own location layer
     * reports. Any exception is printed and the camera does not move.
     */
    private void foundMyLocation() {
        try {
            if (mAMap != null) {
                Location location = mAMap.getMyLocation();
                LatLng target = new LatLng(location.getLatitude(), location.getLongitude());
                if (target != null) {
                    changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(target, 17, 0.0f, 0.00f)), this);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化定位
     */
    public void initLocation() {
        //初始化client
        mLocationClient = new AMapLocationClient(getApplicationContext());
        //设置定位监听
        mLocationClient.setLocationListener(this);

        //初始化定位参数
        mLocationOption = new AMapLocationClientOption();
        //设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置是否需要显示地址信息
        mLocationOption.setNeedAddress(true);
        // Setting this to false keeps fixes coming, which is what lets the refresh button rely on
        // myMapLocation being current.
        mLocationOption.setOnceLocation(false);
        //设置是否主动刷新WiFi
        mLocationOption.setWifiActiveScan(true);
        //设置是否允许模拟位置
        mLocationOption.setMockEnable(true);
        //设置定位间隔,单位毫秒
        mLocationOption.setInterval(2000);
        //设置是否使用定位缓存
        mLocationOption.setLocationCacheEnable(true);
        //给定位客户端对象设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
        //启动定位
        mLocationClient.startLocation();
    }


    /**
     * Every successful fix replaces myMapLocation. Only the first fix after a resume moves the
     * camera and starts a station query. Failed fixes are logged with their code and message, and
     * a null location is ignored.
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null) {
            if (aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                //地图中心移动到当前位置
                myMapLocation = aMapLocation;
                if (isFirst) {
                    isFirst = false;
                    LatLng latlng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                    changeCamera(
                            CameraUpdateFactory.newCameraPosition(new CameraPosition(latlng, 17, 0, 0)),
                            IBeaconBindActivity.this);
                    getStations(latlng);
                }
            } else {
                Log.e("AmapError", "location Error, ErrCode:"
                        + aMapLocation.getErrorCode() + ", errInfo:"
                        + aMapLocation.getErrorInfo());
            }
        }
    }

    /**
     * Checks the network and shows a progress dialog. It then converts the point with
     * AMapUtil.toWGS84Point and asks for stations within the distance value 10000, which matches
     * the 10 km wording in showStations' toast. On status 200 it parses "stations" with fastjson,
     * clears the old overlays and draws the new ones. Any other status shows the raw body. The
     * progress dialog is dismissed on every path.
     */
    private void getStations(LatLng latlng) {
        NetUtil.checkNetwork(this);
        if (latlng != null) {
            showProgressDialog("正在查询停车点...");

            mLocation = latlng;

            LatLonPoint latLonPoint = AMapUtil.toWGS84Point(latlng.latitude,latlng.longitude);
            // Locale.US keeps a dot as the decimal separator in every locale, and %f prints six
            // decimals, so a longitude of 116.4 is sent as "116.400000".
            String url = String.format(Locale.US, "https://ops.example/staff/stations/nearby?lng=%f&lat=%f&distance=%d",latLonPoint.getLongitude(),latLonPoint.getLatitude(),10000);

            NetRequest.get().url(url).addHeader("Authorization:Bear", MyPreference.getInstance(this).getToken())
                    .build().connTimeOut(10000).readTimeOut(10000)
                    .execute(new NetResponseListener() {
                        @Override
                        public void onSuccess(NetResponse response) {
                            String result = response.getResult().toString();
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int code = jsonObject.getInt("status");
                                if (code == 200) {
                                    jsonArray = new JSONObject(result).getJSONArray("stations");
                                    stations = com.alibaba.fastjson.JSONObject.parseArray(jsonArray.toString(), Station.class);
                                    clearMap();
                                    showStations(stations);
                                } else {
                                    ToastUtil.showToast(IBeaconBindActivity.this, response.getResult().toString());
                                }
                            } catch (Exception e) {
                                ToastUtil.showToast(IBeaconBindActivity.this, "停车点查看失败");
                                e.printStackTrace();
                            }
                            dismissProgressDialog();
                        }
                        @Override
                        public void onFailed(NetResponse response) {
                            ToastUtil.showToast(IBeaconBindActivity.this, "停车点查看失败");
                            dismissProgressDialog();
                        }
                    });
        }
    }

    /**
     * Converts each station's coordinates with AMapUtil.GpsConvertToGD before placing them. Every
     * station gets a marker with the snippet "station" and the Station as its object, which
     * showPop and searchIBeacon rely on. Stations of stype 2 also get a polygon, stations of stype
     * 3 a circle, and all other types only the marker.
     */
    private void showStations(List<Station> stations) {

        if (stations.size() == 0 ){
            ToastUtil.showToast(IBeaconBindActivity.this, "附近10km内无停车点");
        } else {

            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

            for (Station station:stations){

                LatLng latLng = AMapUtil.GpsConvertToGD(this, new LatLng(station.getLat(), station.getLng()));

                boundsBuilder.include(latLng);

                MarkerOptions markerOption = new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.search_center_ic))
                        .visible(true);
                Marker marker = mAMap.addMarker(markerOption.position(latLng));
                marker.setSnippet("station");
                marker.setObject(station);
                markers.add(marker);

                if (station.getStype() == 2) {

                    PolygonOptions polygonOptions = new PolygonOptions();
                    // The vertices come from a JSON string on the station. A null or empty list
                    // skips the polygon, but the station keeps its marker.
                    List<Lnglat> lnglat = com.alibaba.fastjson.JSONObject.parseArray(station.getLnglats(), Lnglat.class);

                    if (lnglat != null && lnglat.size() > 0) {
                        LatLng[] lats = new LatLng[lnglat.size()];
                        for (int i = 0; i < lnglat.size(); i++) {

                            lats[i] = AMapUtil.GpsConvertToGD(this, new LatLng(lnglat.get(i).getLat(), lnglat.get(i).getLng()));

                        }
                        polygonOptions.add(lats);
                        polygonOptions.strokeWidth(15)
                                .strokeColor(getResources().getColor(R.color.color_Orange_station))
                                .fillColor(getResources().getColor(R.color.color_Orange_station));
                        Polygon polygon = mAMap.addPolygon(polygonOptions);
                        mPolygon.add(polygon);
                    }
                } else if (station.getStype() == 3) {
                    // Draws the circle around the converted station point, using the station's
                    // radius.
                    Circle circle = mAMap.addCircle(new CircleOptions()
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
     * Removes the area overlays and the station markers, but keeps any marker whose position
     * equals the camera target exactly. Beacon markers are left in place.
     */
    private void clearMap() {

        if (mPolygon!= null ){
           for (Polygon p:mPolygon){
               p.remove();
           }
        }
        if (mCircles != null){
            for (Circle c:mCircles){
                c.remove();
            }
        }
        for (Marker m:markers){
            mLatLng = mAMap.getCameraPosition().target;
            // The comparison is exact LatLng equality with the camera target, which is read again
            // on each pass.
            if (!m.getPosition().equals(mLatLng)){
            m.remove();
            }
        }

    }

    /**
     * The progress dialog is closed on every result. A failed search code shows nothing at all,
     * and a success without a formatted address shows "未知位置".
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        dismissProgressDialog();

        // 1000 is the search success code. Only then is the popup shown.
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            if (result != null && result.getRegeocodeAddress() != null
                    && result.getRegeocodeAddress().getFormatAddress() != null) {
                try {
                    showPop(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                ToastUtil.showToast(this, "未知位置");
            }
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
    }

    /**
     * Centres the tapped marker at zoom 15, stores it in mMarker and starts a reverse geocode. The
     * panel appears later, in onRegeocodeSearched. Returning true consumes the click.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (mAMap != null) {
            //将此marker设置居中显示
            changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(marker.getPosition(), 15, 0.0f, 0.00f)), this);
            LatLonPoint mEndPoint = AMapUtil.convertToLatLonPoint(marker.getPosition());
            mMarker = marker;

            getAddress(mEndPoint);

        }
        return true;
    }

    /**
     * Builds a new GeocodeSearch on each call and asks for the address within 100 m of the point,
     * treating it as AMap coordinates. The result comes back asynchronously to
     * onRegeocodeSearched.
     */
    public void getAddress(final LatLonPoint latLonPoint) {
        showProgressDialog("正在加载...");
        geocoderSearch = new GeocodeSearch(this);
        geocoderSearch.setOnGeocodeSearchListener(this);
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 100, GeocodeSearch.AMAP);
        geocoderSearch.getFromLocationAsyn(query);
    }


    /**
     * Picks the panel from the snippet of the tapped marker: "ibeacon" opens the beacon details
     * with a delete button, and "station" opens the station details. A marker with any other
     * snippet shows no panel. Each time the panel opens, the button listener is replaced, so the
     * button always acts on the marker most recently shown.
     */
    private void showPop(RegeocodeResult location) {
        String flag = mMarker.getSnippet();

        if (flag.equals("ibeacon")) {

            // This local is the server record attached to the marker, not the scanned beacon held
            // in mIBeacon.
            final iBeaconClass.iBeacon beacon = (iBeaconClass.iBeacon) mMarker.getObject();
            layout_dialog.setVisibility(View.VISIBLE);
            layout_ibeacon_bind.setVisibility(View.GONE);
            layout_ibeacon.setVisibility(View.VISIBLE);
            layout_ibeacon_create.setVisibility(View.GONE);
            layout_station.setVisibility(View.GONE);
            
            mLatLng = mAMap.getCameraPosition().target;
            String addressName = location.getRegeocodeAddress().getFormatAddress();
            TextView infotv = findViewById(R.id.info_tv);
            infotv.setText("name:" + beacon.name + "   bluetoothAddress:" + beacon.bluetoothAddress + "\n" + addressName);
            findViewById(R.id.ibeacon_delete_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteIBeacon(beacon);

                }
            });

        } else if (flag.equals("station")) {

            final Station station = (Station) mMarker.getObject();

            layout_dialog.setVisibility(View.VISIBLE);
            layout_ibeacon_bind.setVisibility(View.GONE);
            layout_ibeacon_create.setVisibility(View.GONE);
            layout_ibeacon.setVisibility(View.GONE);
            layout_station.setVisibility(View.VISIBLE);

            mLatLng = mAMap.getCameraPosition().target;
            String addressName = location.getRegeocodeAddress().getFormatAddress();
            station_location_tv.setText(addressName);

            String distance;
            // Below 1000 the distance is shown in metres, for example 850 shows as "850.00m". From
            // 1000 up it is divided down to kilometres, so 2500 shows as "2.50km".
            if (station.getDistance() < 1000) {
                distance = String.format("%.2fm", station.getDistance());
            } else {
                distance = String.format("%.2fkm", station.getDistance() / 1000);
            }

            station_name_tv.setText("停车点编号：" + station.getId() + "（" + (station.getName()) + "）");
            station_distance_tv.setText("距离：" + distance);

            station_bike_num_tv.setText("车辆数量：" + station.getBikes_count());

            // Opening a station panel also loads the beacons bound to that station as map markers.
            tag = "show";
            searchIBeacon();

            // 绑定ibeacon
            findViewById(R.id.bind_station_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In "bind" mode searchIBeacon sends no station filter, so the list offers
                    // every beacon the server returns.
                    tag = "bind";
                    searchIBeacon();

                }
            });
        }
    }

    //删除iBeacon
    private void deleteIBeacon(final iBeaconClass.iBeacon beacon) {
        NetRequest.delete().url("https://ops.example/staff/ibeacons?ibeacon_id=" + beacon.getId())
                .addHeader("Authorization:Bear", MyPreference.getInstance(this).getToken())
                .build().connTimeOut(10000).readTimeOut(10000)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse response) {
                        String result = response.getResult().toString();
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int code = jsonObject.getInt("status");
                            if (code == 200) {
                                ToastUtil.showToast(IBeaconBindActivity.this,"iBeacon删除成功");
                                LogUtil.d("searchIBeacon ibeacon删除成功");
                                layout_ibeacon.setVisibility(View.GONE);
                                layout_dialog.setVisibility(View.GONE);
                                mMarker.remove();
                            } else {
                                ToastUtil.showToast(IBeaconBindActivity.this,response.getResult().toString());
                            }
                        } catch (Exception e) {
                            ToastUtil.showToast(IBeaconBindActivity.this,"iBeacon删除失败");
                            LogUtil.d("searchIBeacon ibeacon删除失败");
                            e.printStackTrace();
                        }
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse response) {
                        ToastUtil.showToast(IBeaconBindActivity.this,"iBeacon删除失败");
                        dismissProgressDialog();
                    }
                });

    }

    // 查询iBeacon
    private String tag = "";
    /**
     * Adds a station_id filter only in "show" mode with a Station marker, and fetches all beacons
     * otherwise. On status 200 it parses "ibeacons" with fastjson. An empty list returns straight
     * away, before the progress dialog is dismissed: the bind panel does not open and earlier
     * beacon markers stay on the map.
     */
    private void searchIBeacon() {
        Station station = (Station) mMarker.getObject();
        String stationQuery = "";
        if (station != null && tag.equals("show")) {
            stationQuery = "?station_id=" + station.getId();
        }

        String url = "https://ops.example/staff/ibeacons" + stationQuery;
        LogUtil.d("searchIBeacon url:" + url);
        NetRequest.get().url(url)
                .addHeader("Authorization:Bear", MyPreference.getInstance(this).getToken())
                .build().connTimeOut(10000).readTimeOut(10000)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse response) {
                        String result = response.getResult().toString();
                        LogUtil.d("searchIBeacon result:" + result);
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int code = jsonObject.getInt("status");
                            if (code == 200) {
                                jsonArray = new JSONObject(result).getJSONArray("ibeacons");
                                final List<iBeaconClass.iBeacon> iBeacons = com.alibaba.fastjson.JSONObject.parseArray(jsonArray.toString(), iBeaconClass.iBeacon.class);
                                if (iBeacons.size() == 0){
                                    return;
                                }
                                if (tag.equals("bind")) {
                                    layout_dialog.setVisibility(View.VISIBLE);
                                    layout_ibeacon_bind.setVisibility(View.VISIBLE);
                                    layout_ibeacon_create.setVisibility(View.GONE);
                                    layout_ibeacon.setVisibility(View.GONE);
                                    layout_station.setVisibility(View.GONE);
                                    // This replaces the shared adapter field that the create flow
                                    // also assigns, so only the list built last answers item
                                    // clicks through it.
                                    mIBeaconAdapter = new IBeaconAdapter(iBeacons);
                                    mBindRv.setAdapter(mIBeaconAdapter);
                                    // Preselects the first beacon, so bindIBeacon has a target
                                    // even if no row is tapped.
                                    mIBeaconBind = iBeacons.get(0);
                                    mIBeaconAdapter.setOnItemClickListener(new OnItemClickListener() {
                                        @Override
                                        public void onItemClick(View view, int position) {
                                            mIBeaconAdapter.setCheckPos(position);
                                            mIBeaconBind = iBeacons.get(position);
                                        }
                                    });
                                } else if (tag.equals("show")){
                                    showIBeacons(iBeacons);
                                }
                            } else {
                                ToastUtil.showToast(IBeaconBindActivity.this,response.getResult().toString());
                            }
                        } catch (Exception e) {
                            ToastUtil.showToast(IBeaconBindActivity.this,"iBeacon查询失败");
                            e.printStackTrace();
                        }
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse response) {
                        ToastUtil.showToast(IBeaconBindActivity.this,"iBeacon查询失败");
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * Removes the previous beacon markers first and then places one marker per beacon, each
     * converted with AMapUtil.GpsConvertToGD. Each marker gets the snippet "ibeacon" and the
     * beacon as its object, which showPop and deleteIBeacon read back.
     */
    private void showIBeacons(List<iBeaconClass.iBeacon> iBeacons) {

        for (Marker m : iBeaconMarkers){
            m.remove();
        }

        for (iBeaconClass.iBeacon beacon : iBeacons){

            LatLng latLng = AMapUtil.GpsConvertToGD(this, new LatLng(beacon.getLat(), beacon.getLng()));

            MarkerOptions markerOption = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_benkui))
                    .anchor(0.5f, 0.5f)
                    .visible(true);
            Marker marker = mAMap.addMarker(markerOption.position(latLng));
            marker.setSnippet("ibeacon");
            marker.setObject(beacon);
            iBeaconMarkers.add(marker);

            LogUtil.d("searchIBeacon lat："+beacon.getLat()+"lng："+beacon.getLng());

        }

    }

    /**
     * Converts a dip value to pixels and then to sp through DensityUtil, truncating the float
     * result toward zero.
     */
    private int getSp(int dipValue){
        float sp =
                DensityUtil.px2sp(this,DensityUtil.dip2px(this, dipValue));
        return (int) sp;
    }
}
