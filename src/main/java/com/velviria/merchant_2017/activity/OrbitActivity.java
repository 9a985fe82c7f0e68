/*
 * Shows on the map the path that a single bike or a single ride has taken. onCreate binds the
 * MapView and reads the ids. getOrbit requests the points from the track endpoint, and on a 200
 * reply showOrbit converts them and draws one polyline. The MapView must receive each lifecycle
 * call of the activity, which the overrides below pass on. The loading dialog lives from the
 * request until its reply, or until the activity is destroyed.
 */
package com.velviria.merchant_2017.activity;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.velviria.merchant_2017.R;
import com.velviria.merchant_2017.http.HttpUrl;
import com.velviria.merchant_2017.http.okhttp.NetRequest;
import com.velviria.merchant_2017.http.okhttp.callback.NetResponse;
import com.velviria.merchant_2017.http.okhttp.callback.NetResponseListener;
import com.velviria.merchant_2017.model.Lnglat;
import com.velviria.merchant_2017.util.AMapUtil;
import com.velviria.merchant_2017.util.LoginUtil;
import com.velviria.merchant_2017.util.MyPreference;
import com.velviria.merchant_2017.util.NetUtil;
import com.velviria.merchant_2017.util.ToastUtil;
import com.velviria.merchant_2017.view.LoadingDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The track of a bike (int extra "bike_id") or of a ride (int extra "ride_id") drawn as a line on
 * the map, with the camera fitted to it.
 */
public class OrbitActivity extends BaseActivity {

    private MapView mMapView;
    private AMap aMap;
    private Polyline mPolyline;
    private Dialog progDialog = null;
    /**
     * -1 stands for "not given in the intent". When both ids arrive, bikeId wins for both the
     * title and the query.
     */
    private int bikeId = -1;
    private int rideId = -1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orbit);
        initTop();
        mMapView = findViewById(R.id.orbit_map);
        // The MapView has to get onCreate with the saved state before getMap is used.
        mMapView.onCreate(savedInstanceState);
        aMap = mMapView.getMap();
        initView();
    }

    private void initView() {
        bikeId = getIntent().getIntExtra("bike_id", -1);
        rideId = getIntent().getIntExtra("ride_id", -1);
        mTitletv.setText(bikeId != -1 ? "车辆轨迹" : "行程轨迹");
        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The back button is wired before this check, so the screen can still be left when neither
        // id came with the intent. In that case no request is made.
        if (bikeId == -1 && rideId == -1) {
            ToastUtil.showToast(this, "信息获取失败");
            return;
        }
        getOrbit();
    }

    private void getOrbit() {
        NetUtil.checkNetwork(this);
        showProgressDialog("正在查询...");
        // Only one query parameter is sent: bike_id when a bike id was given, otherwise ride_id.
        String url = bikeId != -1
                ? HttpUrl.ORBIT + "?bike_id=" + bikeId
                : HttpUrl.ORBIT + "?ride_id=" + rideId;
        NetRequest.get()
                .url(url)
                .addHeader("Authorization:Bear", MyPreference.getInstance(this).getToken())
                .build()
                .connTimeOut(10000L)
                .readTimeOut(10000L)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        try {
                            int status = new JSONObject(result).getInt("status");
                            if (status == 200) {
                                JSONArray array = new JSONObject(result).getJSONArray("lnglats");
                                List<Lnglat> lnglats = com.alibaba.fastjson.JSONObject.parseArray(array.toString(), Lnglat.class);
                                // A 200 reply with an empty or absent list only shows a toast, and
                                // the map stays empty.
                                if (lnglats == null || lnglats.size() == 0) {
                                    ToastUtil.showToast(OrbitActivity.this, "暂无轨迹");
                                } else {
                                    showOrbit(lnglats);
                                }
                            } else {
                                // Any non-200 status is passed whole to LoginUtil.login.
                                LoginUtil.login(OrbitActivity.this, result);
                            }
                        } catch (Exception e) {
                            // A parse error is only logged. The dialog is still closed, because
                            // dismissProgressDialog sits after the try.
                            e.printStackTrace();
                        }
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(OrbitActivity.this, "查询失败");
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * Draws the track (server points are WGS-84) and fits the camera to it.
     */
    private void showOrbit(List<Lnglat> lnglats) {
        if (aMap == null) {
            return;
        }
        // The line from an earlier call is dropped, so a repeat call draws one track, not two.
        if (mPolyline != null) {
            mPolyline.remove();
        }
        List<LatLng> points = new ArrayList<>();
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (Lnglat lnglat : lnglats) {
            // Each point is converted before use, and the same converted point feeds both the line
            // and the bounds, so the camera fits what is drawn. The call takes latitude before
            // longitude.
            LatLng point = AMapUtil.GpsConvertToGD(this, lnglat.getLat(), lnglat.getLng());
            points.add(point);
            builder.include(point);
        }
        mPolyline = aMap.addPolyline(new PolylineOptions()
                .addAll(points)
                .width(12)
                .color(Color.parseColor("#FF8A00")));
        // A single point gives bounds with no extent, so the camera centres on it at zoom 17
        // instead. For two or more points, the bounds are fitted with 50 px of padding.
        if (points.size() == 1) {
            aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(points.get(0), 17, 0, 0)));
        } else {
            aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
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

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        // Closes a loading dialog that is still shown because the reply has not come yet.
        dismissProgressDialog();
    }

    private void showProgressDialog(String message) {
        // An existing dialog is reused as it is, so the message passed in only takes effect when a
        // new dialog is created.
        if (progDialog == null) {
            progDialog = LoadingDialog.createLoadingDialog(this, message);
        }
        progDialog.show();
    }

    private void dismissProgressDialog() {
        if (progDialog != null) {
            progDialog.dismiss();
            // Clearing the field makes a later dismiss, such as a reply arriving after onDestroy,
            // do nothing. It also lets the next show build a fresh dialog.
            progDialog = null;
        }
    }
}
