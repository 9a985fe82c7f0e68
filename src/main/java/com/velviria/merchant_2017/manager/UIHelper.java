/*
 * Starts the app's screens: each method builds an explicit Intent for one Activity, adds the
 * extras that screen reads, and hands it to start. start adds FLAG_ACTIVITY_NEW_TASK when the
 * context isn't an Activity, so the methods can also be called with an application or service
 * context.
 */
package com.velviria.merchant_2017.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.velviria.merchant_2017.Common;
import com.velviria.merchant_2017.activity.BikeDataActivity;
import com.velviria.merchant_2017.activity.BikeDetailActivity;
import com.velviria.merchant_2017.activity.BikeManagementActivity;
import com.velviria.merchant_2017.activity.BikeSearchActivity;
import com.velviria.merchant_2017.activity.IBeaconBindActivity;
import com.velviria.merchant_2017.activity.NearByActivity;
import com.velviria.merchant_2017.activity.OrbitActivity;
import com.velviria.merchant_2017.activity.OrderManagementActivity;
import com.velviria.merchant_2017.activity.RevenueActivity;
import com.velviria.merchant_2017.activity.TaskDetailActivity;
import com.velviria.merchant_2017.activity.TaskIssueActivity;
import com.velviria.merchant_2017.activity.TaskListActivity;
import com.velviria.merchant_2017.activity.UserDetailActivity;

/**
 * Opens the app's screens.
 */
public class UIHelper {

    // 车辆管理
    public static void showBike(Context context) {
        start(context, new Intent(context, BikeManagementActivity.class));
    }

    // 附近车辆（地图）
    public static void showNearBy(Context context) {
        start(context, new Intent(context, NearByActivity.class));
    }

    // 车辆查询
    public static void showBikeSearch(Context context) {
        start(context, new Intent(context, BikeSearchActivity.class));
    }

    // 收益
    public static void showRevenue(Context context, int bikeId) {
        Intent intent = new Intent(context, RevenueActivity.class);
        // Bike screens here use the extra key bikeid, while the orbit and user screens use
        // bike_id, ride_id and user_id; each key must match what the receiving Activity reads.
        intent.putExtra("bikeid", bikeId);
        start(context, intent);
    }

    // 车辆详情（地图）
    public static void showBikeDetail(Context context, int bikeId) {
        // Opens TaskDetailActivity, not BikeDetailActivity, with the flag extra set to
        // Common.TaskList; showBikeDetailInfo is the method that opens BikeDetailActivity.
        Intent intent = new Intent(context, TaskDetailActivity.class);
        intent.putExtra("bikeid", bikeId);
        intent.putExtra(Common.flag, Common.TaskList);
        start(context, intent);
    }

    // 车辆详细信息
    public static void showBikeDetailInfo(Context context, int bikeId) {
        Intent intent = new Intent(context, BikeDetailActivity.class);
        intent.putExtra("bikeid", bikeId);
        start(context, intent);
    }

    // 统计数据对应的车辆，url 为 "请求地址*标题"
    public static void showBikeData(Context context, String url) {
        Intent intent = new Intent(context, BikeDataActivity.class);
        intent.putExtra("url", url);
        start(context, intent);
    }

    // 我的任务
    public static void showTaskList(Context context, String flag) {
        Intent intent = new Intent(context, TaskListActivity.class);
        // The flag string is passed through unchanged under Common.flag.
        intent.putExtra(Common.flag, flag);
        start(context, intent);
    }

    // 站点 iBeacon
    public static void showStation(Context context) {
        start(context, new Intent(context, IBeaconBindActivity.class));
    }

    // 用户与订单
    public static void showUser(Context context) {
        start(context, new Intent(context, OrderManagementActivity.class));
    }

    // 故障上报
    public static void showFeedback(Context context) {
        start(context, new Intent(context, TaskIssueActivity.class));
    }

    // 车辆轨迹
    public static void showBikeOrbit(Context context, int bikeId) {
        Intent intent = new Intent(context, OrbitActivity.class);
        // Both orbit methods open OrbitActivity and differ only in the extra key, bike_id here and
        // ride_id below.
        intent.putExtra("bike_id", bikeId);
        start(context, intent);
    }

    // 行程轨迹
    public static void showRideOrbit(Context context, int rideId) {
        Intent intent = new Intent(context, OrbitActivity.class);
        intent.putExtra("ride_id", rideId);
        start(context, intent);
    }

    // 用户详情
    public static void showUserDetail(Context context, int userId) {
        Intent intent = new Intent(context, UserDetailActivity.class);
        intent.putExtra("user_id", userId);
        start(context, intent);
    }

    private static void start(Context context, Intent intent) {
        // Starting an Activity from a context that isn't an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, otherwise Android throws; from an Activity the new screen stays
        // in the caller's task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
