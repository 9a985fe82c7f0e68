/*
 * Main screen for a staff user. On each resume it loads tasks in two chained requests, first with
 * task_status 1 and then with task_status 2, and merges and sorts the results. It shows them as
 * cards in a ViewPager with a dot indicator and a count badge. Accepting a card arrives as an
 * EventBus Message carrying the card position, which posts an accept request and then reloads the
 * list; a "PUSH" MessageItem also reloads it. At start it registers with EventBus and the 1px
 * receiver, binds the stored device token and starts the update check.
 */
package com.velviria.merchant_2017.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.autoupdate.IFlytekUpdate;
import com.iflytek.autoupdate.IFlytekUpdateListener;
import com.iflytek.autoupdate.UpdateInfo;
import com.iflytek.autoupdate.UpdateType;
import com.velviria.merchant_2017.Common;
import com.velviria.merchant_2017.R;
import com.velviria.merchant_2017.adapter.HomeAdapter;
import com.velviria.merchant_2017.http.okhttp.NetRequest;
import com.velviria.merchant_2017.http.okhttp.callback.NetResponse;
import com.velviria.merchant_2017.http.okhttp.callback.NetResponseListener;
import com.velviria.merchant_2017.listener.OnItemClickListener;
import com.velviria.merchant_2017.manager.UIHelper;
import com.velviria.merchant_2017.model.MessageItem;
import com.velviria.merchant_2017.model.Task;
import com.velviria.merchant_2017.navigator.ScaleCircleNavigator;
import com.velviria.merchant_2017.receiver.OnepxReceiver;
import com.velviria.merchant_2017.util.LogUtil;
import com.velviria.merchant_2017.util.LoginUtil;
import com.velviria.merchant_2017.util.MyPreference;
import com.velviria.merchant_2017.util.NetUtil;
import com.velviria.merchant_2017.util.ToastUtil;
import com.velviria.merchant_2017.view.LoadingDialog;
import com.zhy.magicviewpager.transformer.ScaleInTransformer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity implements View.OnClickListener {

    private ViewPager mViewPager;
    private HomeAdapter mAdapter;
    /**
     * Tasks behind the pager. The status 2 phase of getTask replaces it with a new merged list,
     * and click handlers and doAccept index into whatever list it holds at that moment.
     */
    private List<Task> mTasks = new ArrayList<>();
    /**
     * Single loading dialog reused across calls; dismissProgressDialog sets it back to null so the
     * next show creates a new one.
     */
    private Dialog progDialog = null;
    private TextView mTaskNumTv,mNoTaskTv;
    /**
     * Badge value, taken from the size of the merged list.
     */
    private int unacceptNum;
    /**
     * Time of the last back press in ms. It starts at 0, so the first press always falls outside
     * the 2000 ms window.
     */
    private long mExitTime;
    private MagicIndicator mMagicIndicator;
    private IFlytekUpdate updManager;
    private OnepxReceiver receiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Paired with unregister in onDestroy; without this registration the onEvent subscribers
        // receive no posts.
        EventBus.getDefault().register(this);
        OnepxReceiver.register1pxReceiver(this);
        getLocation(this);
        initView();
        bindDevice();
        initUpdate();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume keeps the cards current after returning from other screens.
        // Only status 1 is requested here, and its response handler chains the status 2 request.
        getTask(1,mTasks);
    }
    private void initView() {
        findViewById(R.id.layout_task_my).setOnClickListener(this);
        findViewById(R.id.layout_bike_nearby).setOnClickListener(this);
        findViewById(R.id.layout_station).setOnClickListener(this);
        findViewById(R.id.layout_user).setOnClickListener(this);
        mNoTaskTv = findViewById(R.id.notask_tv);
        mTaskNumTv = findViewById(R.id.task_num_tv);
        mMagicIndicator = findViewById(R.id.magic_indicator);
        mViewPager = findViewById(R.id.viewpager);
        // The margin is in pixels. An offscreen limit of 3 keeps up to three pages on each side of
        // the current one alive rather than rebuilding them during swipes.
        mViewPager.setPageMargin(40);
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }
    /**
     * Returns the last cached GPS fix, falling back to the network provider when GPS has none. It
     * returns null when neither location permission is granted (after a toast) or when no provider
     * has a cached fix. No new fix is requested.
     */
    private Location getLocation(Context context){
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this.getApplicationContext(),"权限设置->打开定位权限和数据网络权限",Toast.LENGTH_LONG).show();
        }else {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null){
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }
        return location;
    }
    /**
     * Configures the update checker to check on any network, with no notification icon and in
     * dialog style, then starts an automatic check whose result goes to updateListener.
     */
    private void initUpdate(){
        updManager = IFlytekUpdate.getInstance(this);
        updManager.setDebugMode(false);
        updManager.setParameter("update_wifi", "false");
        updManager.setParameter("update_icon", "false");
        updManager.setParameter("update_style","dialog");//设置为Dialog样式
        updManager.autoUpdate(this, updateListener);

    }
    /**
     * Shows the update dialog only when the check returned error code 0 with a non-null result
     * whose type is not NoNeed; every other outcome is only logged.
     */
    private IFlytekUpdateListener updateListener = new IFlytekUpdateListener(){

        @Override
        public void onResult(int errorcode, UpdateInfo result) {
            if (errorcode == 0 && result != null) {
                if (result.getUpdateType() != UpdateType.NoNeed ) {//需要更新的时候才弹出

                    updManager.showUpdateInfo(HomeActivity.this, result);

                } else {
                    LogUtil.d("已经是最新版本！");
                }
            } else {
                LogUtil.d("请求更新失败！"+"\n更新错误码："+errorcode);
            }
        }
    };

    /**
     * Posts the stored device token only when one is stored; an empty token skips the request. A
     * non-200 status hands the raw response to LoginUtil.login, while transport failures are only
     * logged.
     */
    private void bindDevice(){
        String deviceToken = MyPreference.getInstance(this).getDeviceToken();
        if(!deviceToken.equals("")){
            LogUtil.d("deviceToken: present");
            Map<String,String> params=new HashMap<>();
            params.put("action","ack");
            params.put("platform","android");
            params.put("token",deviceToken);

            NetRequest.post()
                    .url("https://api.merchant.example/deviceToken")
                    .addHeader("Authorization:Bear",MyPreference.getInstance(this).getToken())
                    .jsonObject(params)
                    .build()
                    .connTimeOut(10000)
                    .readTimeOut(10000)
                    .execute(new NetResponseListener() {
                        @Override
                        public void onSuccess(NetResponse netResponse) {
                            final String result=netResponse.getResult().toString();
                            try {
                                int status=new JSONObject(result).getInt("status");
                                if (status==200){
                                    LogUtil.d("devicetoken绑定成功");
                                }else {
                                    LogUtil.d("devicetoken绑定失败");
                                    LoginUtil.login(HomeActivity.this,result);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                LogUtil.d(e.getMessage());
                            }
                        }

                        @Override
                        public void onFailed(NetResponse netResponse) {
                            LogUtil.d("devicetoken绑定失败");
                        }
                    });
        }
    }
    /**
     * Counts every task in the merged list, from both statuses, and refreshes the badge.
     */
    private void getUnacceptNum(){
        unacceptNum = mTasks.size();
        setNum();
    }
   /*获取右上角的未接受任务数目*/
    private void setNum() {
        // A count of zero hides the badge instead of showing "0".
        if(unacceptNum!=0){
            mTaskNumTv.setText(""+unacceptNum) ;
            mTaskNumTv.setVisibility(View.VISIBLE);
        }else{
            mTaskNumTv.setVisibility(View.GONE);
        }
    }
    /**
     * Two-phase load. A call with status 1 fetches those tasks and passes them into a call with
     * status 2, which builds a new mTasks from the first list followed by the second, sorts it and
     * rebuilds the pager. The list argument is read only in the status 2 phase. Example: 2 tasks
     * with status 1 and 3 with status 2 give 5 cards, 5 dots and a badge of 5.
     */
    private void getTask(final int taskstatus, final List<Task> unacceptedTasks){
        NetUtil.checkNetwork(this);
        // In the second phase the dialog already exists, so the same dialog is shown again rather
        // than a second one.
        showProgressDialog("正在获取任务...");
        final int userId=MyPreference.getInstance(this).getUserId();
        final String url="https://api.merchant.example/staff/tasks?task_status="+taskstatus+"&staff_id="+userId;
        NetRequest.get()
                .url(url)
                .addHeader("Authorization:Bear",MyPreference.getInstance(this).getToken())
                .build()
                .connTimeOut(10000)
                .readTimeOut(10000)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        final String result=netResponse.getResult().toString();
                        try {
                            int status=new JSONObject(result).getInt("status");
                            if (status==200){
                                JSONArray jsonArray=new JSONObject(result).getJSONArray("tasks");
                                List<Task> fetchedTasks = com.alibaba.fastjson.JSONObject.parseArray(jsonArray.toString(), Task.class);

                                if (taskstatus==2){
                                    // A new list is built, so the current adapter keeps pointing
                                    // at the old list until it is replaced below.
                                    mTasks=new ArrayList<>();
                                    for(Task task:unacceptedTasks){
                                        mTasks.add(task);
                                    }
                                    for(Task task:fetchedTasks){
                                        mTasks.add(task);
                                    }
                                    if(mTasks.size()>0) {
                                        // The dot count depends only on the list size, so building
                                        // the navigator before sorting gives the same result.
                                        initMagicIndicator();
                                        Task.ComparatorTask comparatorTask = new Task.ComparatorTask();
                                        Collections.sort(mTasks, comparatorTask);

                                        mNoTaskTv.setVisibility(View.GONE);
                                        mMagicIndicator.setVisibility(View.VISIBLE);
                                        mViewPager.setVisibility(View.VISIBLE);

                                        // A new adapter is created on each load. Click positions
                                        // index into the sorted mTasks, the same list the adapter
                                        // was built from.
                                        mAdapter = new HomeAdapter(mTasks, HomeActivity.this,mViewPager);
                                        mViewPager.setAdapter(mAdapter);
                                        mViewPager.setPageTransformer(true,new ScaleInTransformer());
                                        mAdapter.setOnItemClickListener(new OnItemClickListener() {
                                            @Override
                                            public void onItemClick(View view, int position) {
                                                Intent intent = new Intent(HomeActivity.this, TaskDetailActivity.class);
                                                intent.putExtra("bikeid", mTasks.get(position).getBike_id());
                                                intent.putExtra(Common.flag, Common.TaskList);
                                                startActivity(intent);
                                            }
                                        });
                                    } else{
                                        mNoTaskTv.setVisibility(View.VISIBLE);
                                        mMagicIndicator.setVisibility(View.INVISIBLE);
                                        mViewPager.setVisibility(View.GONE);
                                    }
                                } else {
                                    // Hands the status 1 tasks to the status 2 request; the merge
                                    // happens only in that response.
                                    getTask(2,fetchedTasks);
                                    return;//第二次请求完成后再计数并关闭对话框
                                }
                                // Reached only in the status 2 phase, after the pager has been
                                // updated.
                                getUnacceptNum();

                            }else{
                                // Any non-200 status, in either phase, passes the raw response to
                                // LoginUtil.login and ends the chain.
                                LoginUtil.login(HomeActivity.this,result);
                            }
                        } catch (Exception e) {
                            // Parse errors, such as a missing status or tasks key, end the chain
                            // with a toast; the dialog is still dismissed below.
                            ToastUtil.showToast(HomeActivity.this,e.getMessage());
                            e.printStackTrace();
                        }
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        // A transport failure in either phase stops the chain. A failed status 2
                        // request leaves mTasks and the current cards as they were.
                        ToastUtil.showToast(HomeActivity.this,"获取任务失败");
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * Builds one dot per entry in mTasks and binds it to the pager, so scrolling moves the
     * selected dot and tapping a dot jumps to that page. It must run after mTasks holds the merged
     * list.
     */
    private void initMagicIndicator() {
        ScaleCircleNavigator scaleCircleNavigator = new ScaleCircleNavigator(this);
        scaleCircleNavigator.setCircleCount(mTasks.size());
        scaleCircleNavigator.setNormalCircleColor(Color.LTGRAY);
        scaleCircleNavigator.setSelectedCircleColor(ContextCompat.getColor(this, R.color.colorBlack));
        scaleCircleNavigator.setCircleClickListener(new ScaleCircleNavigator.OnCircleClickListener() {
            @Override
            public void onClick(int index) {
                mViewPager.setCurrentItem(index);
            }
        });
        mMagicIndicator.setNavigator(scaleCircleNavigator);
        ViewPagerHelper.bind(mMagicIndicator, mViewPager);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_bike_nearby:
                UIHelper.showBike(this);
                break;
            case R.id.layout_station:
                UIHelper.showStation(this);
                break;
            case R.id.layout_task_my:
                UIHelper.showTaskList(this, Common.TaskList);
            break;
            case R.id.layout_user:
                UIHelper.showUser(this);

            break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes both registrations made in onCreate so the destroyed activity receives no further
        // events.
        EventBus.getDefault().unregister(this);
        OnepxReceiver.unregister1pxReceiver(this);
    }
    /**
     * Replaces the pager's adapter with a new one over the given list. The parameter shadows the
     * field, so the field mTasks is left unchanged.
     */
    private void notifyRefreshAdapter(List<Task> mTasks){
        if(mAdapter!=null){
            mAdapter =null;
        }
        mAdapter=new HomeAdapter(mTasks,this,mViewPager);
        mViewPager.setAdapter(mAdapter);
    }


    /**
     * Accepts the task at the given position of mTasks and, on a 200 status, reloads both phases.
     * The position must be valid for the current mTasks, or get throws IndexOutOfBoundsException.
     */
    private void doAccept(int pos) {
        NetUtil.checkNetwork(this);
        showProgressDialog("正在接受任务...");

        final Task task=mTasks.get(pos);
        Map<String,Integer> params=new HashMap<>();
        params.put("task_id",task.getId());

        NetRequest.post()
                .url("https://api.merchant.example/staff/task/accept")
                .addHeader("Authorization:Bear",MyPreference.getInstance(this).getToken())
                .jsonObject(params)
                .build()
                .connTimeOut(10000)
                .readTimeOut(10000)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        final String result=netResponse.getResult().toString();
                        try {
                            int status=new JSONObject(result).getInt("status");
                            if (status==200){
                                /*数据刷新*/
                                getTask(1,mTasks);
                            }else{
                                LoginUtil.login(HomeActivity.this,result);
                            }
                        } catch (Exception e) {
                            ToastUtil.showToast(HomeActivity.this,e.getMessage());
                            e.printStackTrace();
                        }
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(HomeActivity.this,"任务接受失败");
                        dismissProgressDialog();
                    }
                });

    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Message msg){
        // msg.obj must be an Integer holding the card position, or the cast fails. The handler
        // runs on the main thread, as the dialog and UI work in doAccept require.
        int pos=(int)msg.obj;
        doAccept(pos);
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageItem msg) {
        // Only messages of type "PUSH" trigger a reload, and the type must be non-null because
        // equals is called on it.
        if(msg.getMsmType().equals("PUSH")){
            getTask(1,mTasks);
        }
    }


    /**
     * Reuses an existing dialog, so a call made while one is showing keeps the first message text.
     */
    private void showProgressDialog(String message) {
        if (progDialog == null) {
            progDialog= LoadingDialog.createLoadingDialog(this, message);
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
     * The first back press shows a toast and records the time; a second press within 2000 ms
     * finishes and exits the process. Example: presses at 10000 and 11500 ms exit, while presses
     * at 10000 and 12500 ms only show the toast again and restart the window.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)
                && (event.getRepeatCount() == 0)) {
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                mExitTime = System.currentTimeMillis();

                ToastUtil.showToast(HomeActivity.this,"再按一次退出程序");
            } else {
                finish();
                System.exit(0);
            }
            return true;
        }
        // Other keys are left to the default handling.
        return false;
    }
}
