/*
 * Shows one bike's record to staff and lets them take it online or offline. The bike id comes from
 * the launching intent, and the bike is fetched again on every resume and on each refresh tap. The
 * result fills text views with lock, online, rental, ROM and per-battery data, and the
 * lowest-charged battery's ID label is highlighted. Tapping the current or last ride id loads that
 * ride into an in-page panel, and its user id is kept for getUserInfo. online and offline open a
 * reason dialog whose result is posted to the matching endpoint. Every request sends the stored
 * token, uses 10-second timeouts and shares the one progDialog field.
 */
package com.velviria.merchant_2017.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velviria.merchant_2017.R;
import com.velviria.merchant_2017.http.okhttp.NetRequest;
import com.velviria.merchant_2017.http.okhttp.callback.NetResponse;
import com.velviria.merchant_2017.http.okhttp.callback.NetResponseListener;
import com.velviria.merchant_2017.manager.UIHelper;
import com.velviria.merchant_2017.model.BatteryDetail;
import com.velviria.merchant_2017.model.Bike;
import com.velviria.merchant_2017.model.Ride;
import com.velviria.merchant_2017.util.LoginUtil;
import com.velviria.merchant_2017.util.MyPreference;
import com.velviria.merchant_2017.util.NetUtil;
import com.velviria.merchant_2017.util.StringUtil;
import com.velviria.merchant_2017.util.ToastUtil;
import com.velviria.merchant_2017.view.LoadingDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no bike object as a field: each showBike call rebinds the views and click listeners from
 * the bike it is given, so a refresh replaces the earlier state.
 */
public class BikeDetailActivity extends BaseActivity {


    /**
     * Loading dialog created lazily by showProgressDialog and set back to null by
     * dismissProgressDialog, so a dialog is rebuilt with the new message only after the previous
     * one was dismissed.
     */
    private Dialog progDialog = null;

    /**
     * Stays -1 when the intent carries no "bikeid" extra; operate returns at once on -1.
     */
    private int bikeid = -1;
    private TextView info_tv;
    private RelativeLayout layout_dialog;
    /**
     * Starts at -1 and is set only when getRide loads a ride; it keeps the last loaded ride's user
     * even after the ride panel is closed.
     */
    private int user_id = -1;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bike_detail);
        initTop();
        initView();
    }


    /**
     * The title, back button, refresh menu, ride panel views and button listeners are wired only
     * when an id was passed; a missing id only shows the "information fetch failed" toast.
     */
    private void initView() {
        // getIntExtra returns the -1 default when the extra is absent, which is what the check
        // below tests for.
        bikeid = getIntent().getIntExtra("bikeid", -1);
        if (bikeid == -1) {
            ToastUtil.showToast(BikeDetailActivity.this, "信息获取失败");
        } else {
            mTitletv.setText("车辆详细信息");
            mBackImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    finish();
                }
            });

            // The refresh menu re-runs the same query in place, so the screen can be updated
            // without pausing and resuming it.
            mMenutv.setText("刷新");
            mMenutv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getBikeDetail();
                }
            });

            mMenutv.setVisibility(View.VISIBLE);

            // info_tv and layout_dialog form the in-page ride panel that getRide fills and shows,
            // and that the delete button below hides.
            info_tv = findViewById(R.id.info_tv);
            layout_dialog = findViewById(R.id.layout_dialog);

            findViewById(R.id.orbit_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UIHelper.showBikeOrbit(BikeDetailActivity.this, bikeid);
                }
            });

            // Only hides the panel; user_id keeps the value of the ride that was shown.
            findViewById(R.id.dialog_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    layout_dialog.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * onResume also runs right after onCreate, so this is the first load too, and the data is
     * fetched again after returning from the orbit or user screens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getBikeDetail();
    }

    /**
     * GETs the bike by id and, on status 200, maps the "bikes" array with fastjson into Bike
     * objects and shows the first one. Both the success and failure callbacks close the loading
     * dialog.
     */
    private void getBikeDetail() {
        NetUtil.checkNetwork(this);
        showProgressDialog("正在查询...");
        // Only bikeid varies in the query; the same request runs for the first load and for each
        // refresh tap.
        String url = "https://ops.bikeops.example/staff/bikes?bike_id=" + bikeid + "&detailed=true";
        NetRequest.get()
                .url(url)
                .addHeader("Authorization:Bear", MyPreference.getInstance(BikeDetailActivity.this).getToken())
                .build()
                .connTimeOut(10000L)
                .readTimeOut(10000L)
                .execute(
                        new NetResponseListener() {
                            @Override
                            public void onSuccess(NetResponse netResponse) {
                                // The body is read with org.json only to pick out status and the
                                // array, and the array is re-serialized for fastjson to map onto
                                // Bike fields.
                                String result = netResponse.getResult().toString();
                                try {
                                    int status = new JSONObject(result).getInt("status");
                                    if (status == 200) {
                                        JSONArray array = new JSONObject(result).getJSONArray("bikes");
                                        List<Bike> bikes = com.alibaba.fastjson.JSONObject.parseArray(array.toString(), Bike.class);
                                        // A null or empty list means no bike matched, and a toast
                                        // is shown instead; when several come back, only the first
                                        // is displayed.
                                        if (bikes == null || bikes.size() == 0) {
                                            ToastUtil.showToast(BikeDetailActivity.this, "查询失败");
                                        } else {
                                            showBike(bikes.get(0));
                                        }
                                    } else {
                                        // Any status other than 200 hands the raw body to
                                        // LoginUtil.login, not just login-related codes.
                                        LoginUtil.login(BikeDetailActivity.this, result);
                                    }
                                } catch (Exception e) {
                                    ToastUtil.showToast(BikeDetailActivity.this, "查询失败");
                                    e.printStackTrace();
                                }
                                // Sits outside the try, so the dialog is dismissed both after a
                                // normal parse and after the catch has shown its toast.
                                dismissProgressDialog();
                            }

                            @Override
                            public void onFailed(NetResponse netResponse) {
                                ToastUtil.showToast(BikeDetailActivity.this, "查询失败");
                                dismissProgressDialog();
                            }
                        }
                );
    }

    /**
     * Fills every detail view from one Bike and rebinds the two ride-id click listeners to it.
     * Because views are reused across refreshes, each visibility and color is set explicitly on
     * every branch. getBatterys() must be non-null; a null throws into getBikeDetail's catch,
     * which shows the query-failed toast.
     */
    private void showBike(final Bike bike) {
        String islock, isonline, isrent;
        if (bike.is_lock()) islock = "已锁车";
        else islock = "未上锁";
        if (bike.is_offline()) isonline = "不在线";
        else isonline = "在线";
        if (bike.is_rent()) isrent = "是";
        else isrent = "否";

        TextView bike_id_tv = findViewById(R.id.bike_id_tv);
        TextView bike_last_active_tv = findViewById(R.id.bike_last_active_tv);
        TextView bike_ride_id_tv = findViewById(R.id.bike_ride_id_tv);
        TextView bike_last_ride_tv = findViewById(R.id.bike_last_ride_tv);
        TextView bike_islock_tv = findViewById(R.id.bike_islock_tv);
        TextView bike_isonline_tv = findViewById(R.id.bike_isonline_tv);
        TextView bike_isrent_tv = findViewById(R.id.bike_isrent_tv);
        final TextView battery1_tv = findViewById(R.id.battery1_tv);
        final TextView battery2_tv = findViewById(R.id.battery2_tv);
        final TextView battery3_tv = findViewById(R.id.battery3_tv);
        TextView battery_tv = findViewById(R.id.battery_tv);
        TextView rom_version_tv = findViewById(R.id.rom_version_tv);
        final TextView battery1_id_tv = findViewById(R.id.battery1_id_tv);
        final TextView battery2_id_tv = findViewById(R.id.battery2_id_tv);
        final TextView battery3_id_tv = findViewById(R.id.battery3_id_tv);

        bike_id_tv.setText(bike.getId() + "号车");
        bike_last_active_tv.setText("车辆上一次与服务器通信时间：" + bike.getLast_active());
        bike_ride_id_tv.setText("正在进行的行程id：" + bike.getRide_id());
        bike_last_ride_tv.setText("最后一次骑行id：" + bike.getLast_ride_id());
        bike_islock_tv.setText("车锁状态：" + islock);
        bike_isonline_tv.setText("是否在线：" + isonline);
        bike_isrent_tv.setText("是否租借：" + isrent);
        rom_version_tv.setText("ROM版本：" + bike.getRom_version());

        // Main and backup levels are printed as received with a "%" suffix; no range check is
        // done.
        battery_tv.setText("电池电量：" + bike.getBatterys().getBattery_level() + "%" + "\n备用电池电量：" + bike.getBatterys().getBackup_battery_level() + "%");

        //判断电池电量最小的
        int battery1_per = 0;
        // An absent battery leaves its percent at 0, so the minimum below can treat 0 as "no
        // battery".
        int battery2_per = 0;
        int battery3_per = 0;

        // Each battery block that follows shows the ID label and a multi-line detail text when the
        // battery exists, and records its relative percent for the minimum.
        final BatteryDetail battery1 = bike.getBatterys().getBattery1();
        if (battery1 != null) {
            battery1_per = battery1.getRelative_percent();
            //显示电池ID
            battery1_id_tv.setVisibility(View.VISIBLE);
            battery1_id_tv.setText("电池ID：" + battery1.getBattery_id());
            battery1_tv.setText("bmsID:" + battery1.getBms_id() + "\n剩余容量：" + battery1.getRemain_cap() + "\n满充容量：" + battery1.getFull_charge_cap()
                    + "\n电压：" + battery1.getVoltage() + "\n电流：" + battery1.getCurrent() + "\n相对百分比：" + battery1.getRelative_percent()
                    + "%" + "\n绝对百分比：" + battery1.getAbsolute_percent() + "%");
        } else {
            // A missing first battery hides its ID label and shows "无" as its detail text.
            battery1_id_tv.setVisibility(View.GONE);
            battery1_tv.setText("无");
        }
        // Same handling as the first battery.
        final BatteryDetail battery2 = bike.getBatterys().getBattery2();
        if (battery2 != null) {
            battery2_per = battery2.getRelative_percent();
            //显示电池ID
            battery2_id_tv.setText("电池ID：" + battery2.getBattery_id());
            battery2_id_tv.setVisibility(View.VISIBLE);
            battery2_tv.setText("bmsID:" + battery2.getBms_id() + "\n剩余容量：" + battery2.getRemain_cap() + "\n满充容量：" + battery2.getFull_charge_cap()
                    + "\n电压：" + battery2.getVoltage() + "\n电流：" + battery2.getCurrent() + "\n相对百分比：" + battery2.getRelative_percent()
                    + "%" + "\n绝对百分比：" + battery2.getAbsolute_percent() + "%");
        } else {
            battery2_id_tv.setVisibility(View.GONE);
            battery2_tv.setText("无");
        }
        // Same handling as the first battery.
        final BatteryDetail battery3 = bike.getBatterys().getBattery3();
        if (battery3 != null) {
            battery3_per = battery3.getRelative_percent();
            //显示电池ID
            battery3_id_tv.setText("电池ID：" + battery3.getBattery_id());
            battery3_id_tv.setVisibility(View.VISIBLE);
            battery3_tv.setText("bmsID:" + battery3.getBms_id() + "\n剩余容量：" + battery3.getRemain_cap() + "\n满充容量：" + battery3.getFull_charge_cap()
                    + "\n电压：" + battery3.getVoltage() + "\n电流：" + battery3.getCurrent() + "\n相对百分比：" + battery3.getRelative_percent()
                    + "%" + "\n绝对百分比：" + battery3.getAbsolute_percent() + "%");
        } else {
            battery3_tv.setText("无");
            battery3_id_tv.setVisibility(View.GONE);
        }

        // Skips at most one zero. Examples: 0/40/70 gives min(40,70)=40; 30/0/70 gives 30;
        // 50/60/20 gives 20; 0/0/70 gives min(0,70)=0 because only the first zero is skipped.
        int battery_level;
        if (battery1_per == 0) {
            battery_level = Math.min(battery2_per, battery3_per);
        } else if (battery2_per == 0) {
            battery_level = Math.min(battery1_per, battery3_per);
        } else if (battery3_per == 0) {
            battery_level = Math.min(battery1_per, battery2_per);
        } else {
            battery_level = Math.min(battery1_per, battery2_per);
            battery_level = Math.min(battery_level, battery3_per);
        }

        // Resets all three labels to black first, so a highlight left from an earlier showBike
        // call does not stay.
        battery1_id_tv.setTextColor(getResources().getColor(R.color.color_black));
        battery2_id_tv.setTextColor(getResources().getColor(R.color.color_black));
        battery3_id_tv.setTextColor(getResources().getColor(R.color.color_black));
        // The else-if chain colors only one label, and ties go to the lower-numbered battery. For
        // example, 0/40/40 gives a level of 40, so battery 2 turns orange.
        if (battery1 != null && battery_level == battery1.getRelative_percent()) {
            battery1_id_tv.setTextColor(getResources().getColor(R.color.color_Orange));
        } else if (battery2 != null && battery_level == battery2.getRelative_percent()) {
            battery2_id_tv.setTextColor(getResources().getColor(R.color.color_Orange));
        } else if (battery3 != null && battery_level == battery3.getRelative_percent()) {
            battery3_id_tv.setTextColor(getResources().getColor(R.color.color_Orange));
        }

        // Runs after the level and highlight are computed, so a battery with bms id 0 still counts
        // in the minimum but ends up showing "无" with its ID label hidden. The last visibility
        // call is the one that holds.
        if (battery1 != null && battery1.getBms_id() == 0) {
            battery1_id_tv.setVisibility(View.VISIBLE);
            battery1_tv.setText("无");
            battery1_id_tv.setVisibility(View.GONE);
        }
        // Same bms id 0 handling for the second battery.
        if (battery2 != null && battery2.getBms_id() == 0) {
            battery2_id_tv.setVisibility(View.VISIBLE);
            battery2_tv.setText("无");
            battery2_id_tv.setVisibility(View.GONE);
        }
        // Same bms id 0 handling for the third battery.
        if (battery3 != null && battery3.getBms_id() == 0) {
            battery3_id_tv.setVisibility(View.VISIBLE);
            battery3_tv.setText("无");
            battery3_id_tv.setVisibility(View.GONE);
        }

        // Re-set on every showBike call, so the listener captures the newest bike. A ride id of 0
        // means there is no ongoing ride and gives a toast instead of a request.
        bike_ride_id_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bike.getRide_id() == 0) {
                    ToastUtil.showToast(BikeDetailActivity.this, "没有正在进行的行程");
                } else {
                    getRide(bike.getRide_id());
                }
            }
        });
        // A last-ride id of 0 means the bike has no recorded ride; otherwise the ride is loaded
        // into the panel.
        bike_last_ride_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bike.getLast_ride_id() == 0) {
                    ToastUtil.showToast(BikeDetailActivity.this, "没有最后一次骑行");
                } else {
                    try {
                        getRide(bike.getLast_ride_id());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * GETs one ride by id, fills info_tv, shows the panel and points the ride button at that
     * ride's orbit. Any status other than 200, or any parse error, hides the panel. A network
     * failure only toasts and leaves the panel as it was.
     */
    private void getRide(final int rideid) {
        // Both callers already filter out 0, so this branch only matters for other callers.
        if (rideid == 0) {
            ToastUtil.showToast(BikeDetailActivity.this, "没有当前行程");
        } else {

            NetUtil.checkNetwork(this);
            showProgressDialog("正在获取行程详情...");
            String url = "https://ops.bikeops.example/staff/rides?ride_id=" + rideid;
            NetRequest.get()
                    .url(url)
                    .addHeader("Authorization:Bear", MyPreference.getInstance(BikeDetailActivity.this).getToken())
                    .build()
                    .connTimeOut(10000L)
                    .readTimeOut(10000L)
                    .execute(
                            new NetResponseListener() {
                                @Override
                                public void onSuccess(NetResponse netResponse) {
                                    String result = netResponse.getResult().toString();
                                    try {
                                        int status = new JSONObject(result).getInt("status");
                                        if (status == 200) {
                                            // An empty "rides" array makes rides.get(0) throw. The
                                            // catch then toasts the exception message and hides
                                            // the panel.
                                            JSONArray array = new JSONObject(result).getJSONArray("rides");
                                            List<Ride> rides = com.alibaba.fastjson.JSONObject.parseArray(array.toString(), Ride.class);
                                            Ride ride = rides.get(0);
                                            String statusText = "";
                                            // Only codes 1 (riding) and 2 (ended) get a label; any
                                            // other status code shows an empty status line.
                                            if (ride.getStatus() == 1)
                                                statusText = "骑行中";
                                            else if (ride.getStatus() == 2)
                                                statusText = "已结束";
                                            String distance;
                                            // Distance under 1000 is printed in meters, otherwise
                                            // divided by 1000 and printed in km. Examples: 850
                                            // gives "850.00m" and 2500 gives "2.50km".
                                            if (ride.getDistance() < 1000)
                                                distance = String.format("%.2fm", ride.getDistance());
                                            else
                                                distance = String.format("%.2fkm", ride.getDistance() / 1000);
                                            // Shown before the text is set; both run on the
                                            // callback thread, so the filled text appears together
                                            // with the panel.
                                            layout_dialog.setVisibility(View.VISIBLE);
                                            String info = "行程id：" + ride.getId()
                                                    + "\n状态：" + statusText
                                                    + "\n用户id：" + ride.getUser_id()
                                                    + "\n车辆id：" + ride.getBike_id()
                                                    + "\n开始时间：" + ride.getTime_from()
                                                    + "\n最后更新时间：" + ride.getTime_to()
                                                    + "\n骑行距离：" + distance
                                                    + "\n骑行关联的订单：" + ride.getOrder_id()
                                                    + "\n花费实际金额：" + ride.getReal_fee();
                                            // Remembered so the user button (getUserInfo) can open
                                            // this ride's rider.
                                            user_id = ride.getUser_id();
                                            info_tv.setText(info);

                                            // Replaced on each successful load, and it captures
                                            // rideid, so the button always opens the orbit of the
                                            // ride now shown in the panel.
                                            findViewById(R.id.ride_tv).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    UIHelper.showRideOrbit(BikeDetailActivity.this, rideid);
                                                }
                                            });
                                        } else {
                                            ToastUtil.showToast(BikeDetailActivity.this, "获取行程失败");
                                            layout_dialog.setVisibility(View.GONE);
                                        }
                                    } catch (Exception e) {
                                        ToastUtil.showToast(BikeDetailActivity.this, e.getMessage());
                                        layout_dialog.setVisibility(View.GONE);
                                        e.printStackTrace();
                                    }

                                    dismissProgressDialog();
                                }

                                @Override
                                public void onFailed(NetResponse netResponse) {
                                    ToastUtil.showToast(BikeDetailActivity.this, "获取行程失败");
                                    dismissProgressDialog();
                                }
                            }
                    );
        }
    }

    /**
     * Public with a View parameter so a layout onClick attribute can call it; 4 is the action code
     * that operate and bikeLine treat as "online".
     */
    public void online(View view) {
        operate(4);
    }

    /**
     * 5 is the action code for "offline", used the same way as 4.
     */
    public void offline(View view) {
        operate(5);
    }

    /**
     * Works only after a ride has been loaded into the panel, since that is the sole place user_id
     * is set.
     */
    public void getUserInfo(View view) {
        if (user_id == -1) {
            ToastUtil.showToast(this, "用户id不存在");
        } else {
            UIHelper.showUserDetail(BikeDetailActivity.this, user_id);
        }
    }

    /**
     * 车辆上下线操作
     */
    private void operate(final int action) {
        // Nothing opens when the bike id is unknown; the -1 action check covers callers other than
        // online and offline, which pass 4 and 5.
        if (bikeid == -1 || action == -1)
            return;
        // The dialog is a two-step form: a category tap hides the category list and reveals the
        // free-text box and the yes/no buttons. The category and any typed text are then joined
        // into the reason sent by bikeLine.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View view = View.inflate(this, R.layout.custom_dialog_offline, null);
        builder.setView(view);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.show();

        final LinearLayout layout = view.findViewById(R.id.layout_class);
        final LinearLayout buttonLayout = view.findViewById(R.id.layout_button);
        TextView titleTv = view.findViewById(R.id.reason_title);
        TextView batteryTv = view.findViewById(R.id.tv_battery);
        TextView ecuTv = view.findViewById(R.id.tv_ecu);
        TextView badTv = view.findViewById(R.id.tv_bad);
        TextView otherTv = view.findViewById(R.id.tv_other);
        final EditText reasonTv = view.findViewById(R.id.et_reason);
        Button noBtn = view.findViewById(R.id.btn_no);
        Button yesBtn = view.findViewById(R.id.btn_yes);

        // Any action other than 4 or 5 leaves the title from the layout unchanged.
        if (action == 4)
            titleTv.setText("请输入上线原因");
        if (action == 5)
            titleTv.setText("请输入下线原因");

        // Shared by the four category listeners and the yes button. Each category tap clears it
        // first, so only the last category picked is kept.
        final StringBuffer reason = new StringBuffer("");

        // Each of the four category listeners differs only in the text it stores.
        batteryTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reason.delete(0, reason.length());
                reason.append("电池问题");
                layout.setVisibility(View.GONE);
                reasonTv.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.VISIBLE);
            }
        });
        ecuTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reason.delete(0, reason.length());
                reason.append("ecu问题");
                layout.setVisibility(View.GONE);
                reasonTv.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.VISIBLE);
            }
        });
        badTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reason.delete(0, reason.length());
                reason.append("车辆破损");
                layout.setVisibility(View.GONE);
                reasonTv.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.VISIBLE);
            }
        });
        otherTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reason.delete(0, reason.length());
                reason.append("其他");
                layout.setVisibility(View.GONE);
                reasonTv.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.VISIBLE);
            }
        });
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed text is appended after an underscore, e.g. "电池问题" plus "low" gives
                // "电池问题_low". Blank text leaves just the category.
                String reasonText = reasonTv.getText().toString().trim();
                if (!StringUtil.isEmpty(reasonText))
                    reason.append("_" + reasonText);
                // The request is started before the dialog is dismissed, but the request does not
                // depend on the dialog, so the order does not change what is sent.
                bikeLine(action, reason.toString());
                dialog.dismiss();
            }
        });
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * 车辆上下线
     *
     * @param action 4:上线，5:下线
     * @param reason 上下线原因
     */
    private void bikeLine(int action, String reason) {
        // An empty reason only produces a toast, and no request is sent.
        if (reason.equals(""))
            ToastUtil.showToast(BikeDetailActivity.this, "上下线理由不能为空");
        else {
            String url = "";
            // Picks the endpoint by action code; any code besides 4 and 5 leaves url empty, so
            // nothing is sent.
            if (action == 4)
                url = "https://ops.bikeops.example/staff/bikes/online";
            else if (action == 5)
                url = "https://ops.bikeops.example/staff/bikes/offline";
            if (!url.equals("")) {
                Map<String, Object> params = new HashMap<>();
                params.put("bike_id", bikeid);
                params.put("comment", reason);

                // The body is wrapped as {"bikes":[{"bike_id":id,"comment":reason}]}, a
                // one-element array of bike entries.
                Map<String, Object> p = new HashMap<>();
                Map[] maps = new Map[1];
                maps[0] = params;
                p.put("bikes", maps);

                // No loading dialog is shown for this request. The dismiss calls in its callbacks
                // close one only if another request left it open.
                NetRequest.post()
                        .url(url)
                        .addHeader("Authorization:Bear", MyPreference.getInstance(BikeDetailActivity.this).getToken())
                        .jsonObject(p)
                        .build()
                        .connTimeOut(10000L)
                        .readTimeOut(10000L)
                        .execute(
                                new NetResponseListener() {
                                    @Override
                                    public void onSuccess(NetResponse netResponse) {
                                        String result = netResponse.getResult().toString();
                                        try {
                                            int status = new JSONObject(result).getInt("status");
                                            if (status == 200) {
                                                ToastUtil.showToast(BikeDetailActivity.this, "操作成功");
                                            } else {
                                                // A non-200 status goes to LoginUtil.login, the same
                                                // as in getBikeDetail.
                                                LoginUtil.login(BikeDetailActivity.this, result);
                                            }
                                        } catch (Exception e) {
                                            ToastUtil.showToast(BikeDetailActivity.this, "失败");
                                            e.printStackTrace();
                                        }
                                        dismissProgressDialog();
                                    }

                                    @Override
                                    public void onFailed(NetResponse netResponse) {
                                        ToastUtil.showToast(BikeDetailActivity.this, "失败");
                                        dismissProgressDialog();
                                    }
                                }
                        );
            }
        }
    }

    /**
     * 车辆rpc
     */
    private void bikeRpc(int bikeid, String action) {
        // An empty action returns before the network check and the loading dialog, so no dialog is
        // left open.
        if (action.equals(""))
            return;

        NetUtil.checkNetwork(this);
        showProgressDialog("正在执行...");
        // Uses the same one-element "bikes" wrapper as bikeLine, with an "action" key instead of
        // "comment".
        Map<String, Object> params = new HashMap<>();
        params.put("bike_id", bikeid);
        params.put("action", action);

        Map<String, Object> p = new HashMap<>();
        Map[] maps = new Map[1];
        maps[0] = params;
        p.put("bikes", maps);

        // POSTs to the rpc endpoint; its success toast, non-200 and failure handling match
        // bikeLine.
        NetRequest.post()
                .url("https://ops.bikeops.example/staff/bikes/rpc")
                .addHeader("Authorization:Bear", MyPreference.getInstance(BikeDetailActivity.this).getToken())
                .jsonObject(p)
                .build()
                .connTimeOut(10000L)
                .readTimeOut(10000L)
                .execute(
                        new NetResponseListener() {
                            @Override
                            public void onSuccess(NetResponse netResponse) {
                                String result = netResponse.getResult().toString();
                                try {
                                    int status = new JSONObject(result).getInt("status");
                                    if (status == 200) {
                                        ToastUtil.showToast(BikeDetailActivity.this, "操作成功");
                                    } else {
                                        LoginUtil.login(BikeDetailActivity.this, result);
                                    }
                                } catch (Exception e) {
                                    ToastUtil.showToast(BikeDetailActivity.this, "失败");
                                    e.printStackTrace();
                                }
                                dismissProgressDialog();
                            }

                            @Override
                            public void onFailed(NetResponse netResponse) {
                                ToastUtil.showToast(BikeDetailActivity.this, "失败");
                                dismissProgressDialog();
                            }
                        }
                );
    }


    /**
     * When a dialog is still open, it is shown again with its first message. For example, tapping
     * refresh during a ride load keeps the ride-loading text.
     */
    private void showProgressDialog(String message) {
        if (progDialog == null) {
            progDialog = LoadingDialog.createLoadingDialog(this, message);
        }
        progDialog.show();
    }

    /**
     * Setting the field to null after dismissing makes the next showProgressDialog build a fresh
     * dialog carrying its own message.
     */
    private void dismissProgressDialog() {
        if (progDialog != null) {
            progDialog.dismiss();
            progDialog = null;
        }
    }

}
