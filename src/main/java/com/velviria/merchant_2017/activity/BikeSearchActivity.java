/*
 * Shows a filterable, paged list of bikes for the signed-in staff member's group. The first fetch
 * in getStaff stores the group id and starts the first page load. loadData then builds the query
 * from the battery and status picks, the page number and the group id, and appends each returned
 * page to mBikes. Pulling down starts over from page 1. Pulling up asks for the next page. The map
 * icon hands the current list and the last query URL to the map screen, and the search icon opens
 * the detail screen for a typed bike number.
 */
package com.velviria.merchant_2017.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velviria.merchant_2017.R;
import com.velviria.merchant_2017.adapter.BikeSearchAdapter;
import com.velviria.merchant_2017.adapter.BikeStatusAdapter;
import com.velviria.merchant_2017.adapter.ListDropDownAdapter;
import com.velviria.merchant_2017.http.okhttp.NetRequest;
import com.velviria.merchant_2017.http.okhttp.callback.NetResponse;
import com.velviria.merchant_2017.http.okhttp.callback.NetResponseListener;
import com.velviria.merchant_2017.manager.UIHelper;
import com.velviria.merchant_2017.model.Bike;
import com.velviria.merchant_2017.model.Staff;
import com.velviria.merchant_2017.util.LoginUtil;
import com.velviria.merchant_2017.util.MyPreference;
import com.velviria.merchant_2017.util.NetUtil;
import com.velviria.merchant_2017.util.StringUtil;
import com.velviria.merchant_2017.util.ToastUtil;
import com.velviria.merchant_2017.view.LoadingDialog;
import com.velviria.merchant_2017.view.RecyclerItemClickListener;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.yyydjk.library.DropDownMenu;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 车辆查询
 */

public class BikeSearchActivity extends BaseActivity implements SwipyRefreshLayout.OnRefreshListener,View.OnClickListener{

    /**
     * Tab labels for the two drop-down menus; index 0 is the battery tab and index 1 the status
     * tab, and each is shown again whenever its filter is set back to the first option.
     */
    private String headers[] = {"电量", "状态"};
    private BikeSearchAdapter mAdapter;
    private SwipyRefreshLayout mSwipeLayout;
    private List<Bike> mBikes = new ArrayList<>();
    private DropDownMenu mDropDownMenu;
    private RecyclerView mBikeRv;
    /**
     * Battery filter options; each index here is matched by position in getBattery, so adding or
     * reordering entries means changing that method too.
     */
    private String[] battery = {"不限", "10%以下", "10%-33%", "34%-66%", "67%以上"};
    /**
     * Status filter options; getStatus sends the chosen index itself as the status value, so order
     * here is part of the request.
     */
    private String[] status = {"不限", "故障", "低电量", "长时间无人用", "失联车辆", "正在骑行", "下线"};
    private ListDropDownAdapter batteryAdapter;
    private BikeStatusAdapter statusAdapter;
    /**
     * Indices of the current choices in battery and status; 0 means no filter for both.
     */
    private int batteryPosition = 0;
    private int statusPosition = 0;
    /**
     * Page number sent as page, starting at 1; it is reset to 1 whenever the list is rebuilt and
     * raised by loadMore.
     */
    private int offset = 1;
    private int count = 10;
    /**
     * Group id taken from the staff response; it stays 0 until getStaff succeeds, and no load is
     * started while it is 0.
     */
    private int groupId;
    private List<View> popupViews = new ArrayList<>();
    /**
     * Full URL of the last list request, kept so the map screen can repeat the same query.
     */
    private String url;
    /**
     * Loading dialog; it is created when null and cleared on dismiss, so each request after a
     * dismissal gets a new dialog.
     */
    private Dialog progDialog = null;
    private ImageView mSearchImg;
    private ImageView mMapImg;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bike_search);
        initTop();
        initView();
    }

    /**
     * Builds the two filter pop-ups and the list area, then hands all three to the drop-down menu.
     * The staff request is started here, so the first page only loads once that request comes
     * back.
     */
    private void initView() {
        mTitletv.setText("车辆查询");
        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mSearchImg = findViewById(R.id.img_search);
        mMapImg = findViewById(R.id.img_map);
        mSearchImg.setOnClickListener(this);
        mMapImg.setOnClickListener(this);
        mDropDownMenu = findViewById(R.id.dropDownMenu);
        //------电量筛选
        final ListView batteryView = new ListView(this);
        batteryView.setDividerHeight(0);
        batteryAdapter = new ListDropDownAdapter(this, Arrays.asList(battery));
        batteryView.setAdapter(batteryAdapter);
        //------状态筛选
        View statusView = getLayoutInflater().inflate(R.layout.custom_layout, null);
        GridView statusGrid = statusView.findViewById(R.id.constellation);
        statusAdapter = new BikeStatusAdapter(this, Arrays.asList(status));
        statusGrid.setAdapter(statusAdapter);
        TextView ok = statusView.findViewById(R.id.ok_btn);
        getStaff();
        // The OK button applies the status grid choice: it updates the tab label, then clears the
        // list and reloads from page 1 with both current filters.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDropDownMenu.setTabText(statusPosition == 0 ? headers[1] : status[statusPosition]);
                mDropDownMenu.closeMenu();
                // A new list is assigned rather than cleared, so the adapter still holds the old
                // one until showBikes passes the new list through setDataChanged.
                mBikes = new ArrayList<>();
                offset = 1;
                loadData(offset,count);
            }
        });

        //init popupViews
        popupViews.add(batteryView);
        popupViews.add(statusView);

        //add item click event
        batteryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                batteryAdapter.setCheckItem(i);
                mDropDownMenu.setTabText(i == 0 ? headers[0] : battery[i]);
                mDropDownMenu.closeMenu();
                batteryPosition = i;
                mBikes = new ArrayList<>();
                offset = 1;
                loadData(offset,count);
            }
        });

        //add item click event
        statusGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A status tap only marks the cell and records the index; nothing reloads until
                // the OK button is pressed.
                statusAdapter.setCheckItem(i);
                statusPosition = i;
            }
        });



        View contentView = getLayoutInflater().inflate(R.layout.layout_bikes,null);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        mSwipeLayout = contentView.findViewById(R.id.swipeLayout);
        initSwipe();
        mBikeRv = contentView.findViewById(R.id.bike_rv);
        mBikeRv.setLayoutManager(new LinearLayoutManager(this));
        // The list view is passed to the drop-down menu as its content view, so it sits under the
        // filter tabs.
        mDropDownMenu.setDropDownMenu(Arrays.asList(headers), popupViews, contentView);
        mAdapter = new BikeSearchAdapter(this,mBikes);
        mBikeRv.setAdapter(mAdapter);

        // Taps open the detail screen for the bike at that position in mBikes, which holds the
        // rows in the order they were loaded.
        mBikeRv.addOnItemTouchListener(new RecyclerItemClickListener(this,mBikeRv, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (null==mBikes){
                    return;
                }
                UIHelper.showBikeDetail(BikeSearchActivity.this,mBikes.get(position).getId());
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
    }

    /**
     * Loads the staff record to learn the group id. A status of 200 with a non-zero group_id
     * starts the first page load. Any other status passes the raw response to LoginUtil.login, and
     * a parse error or a failed request shows the generic error toast.
     */
    private void getStaff() {
        NetRequest.get().url("https://ops.example/staff")
                .addHeader("Authorization:Bear", MyPreference.getInstance(this).getToken())
                .build()
                .connTimeOut(10000L)
                .readTimeOut(10000L)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if (jsonObject.getInt("status") == 200){
                                JSONObject staffJson = new JSONObject(result).getJSONObject("staff");
                                Staff  staff = com.alibaba.fastjson.JSONObject.parseObject(staffJson.toString(), Staff.class);
                                groupId = staff.getGroup_id();
                                if (groupId!=0){
                                    loadData(offset,count);
                                }
                            }else{
                                LoginUtil.login(BikeSearchActivity.this, result);
                            }
                        } catch (Exception e) {
                            ToastUtil.showToast(BikeSearchActivity.this,R.string.error_msg);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(BikeSearchActivity.this,R.string.error_msg);
                    }
                });
    }

    private void initSwipe() {
        mSwipeLayout.setColorSchemeResources(R.color.colorPrimary);
        mSwipeLayout.setEnabled(true);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);

    }

    /**
     * 重置参数
     */
    private void resetParam() {
        batteryPosition = 0;
        statusPosition = 0;
        batteryAdapter.setCheckItem(batteryPosition);
        statusAdapter.setCheckItem(statusPosition);
        mDropDownMenu.setTabText(batteryPosition == 0 ? headers[0] : battery[batteryPosition]);
        mDropDownMenu.setTabText(statusPosition == 0 ? headers[1] : status[statusPosition]);
    }

    /**
     * @param offset 页数
     * @param count 每页个数
     */
    private void loadData(int offset,int count) {
        // Requests one page of bikes with the current filters. For example, battery index 2,
        // status index 3, page 1, count 10 and group 5 give
        // bikes?battery_level[gte]=10&battery_level[lte]=33&status=3&page=1&per_page=10&group_id=5.
        // getBattery supplies the leading question mark, so the later parts each start with an
        // ampersand.
        NetUtil.checkNetwork(this);
        String str_battery = getBattery(batteryPosition);
        String str_status = getStatus(statusPosition);
        String page = "&page="+offset;
        String per_page = "&per_page="+count;
        String group = "&group_id="+groupId;
        url = "https://ops.example/staff/bikes"+str_battery+str_status+page+per_page+group;
        showProgressDialog("正在查询...");
        // 调用接口
        NetRequest.get().url(url)
                .addHeader("Authorization:Bear", MyPreference.getInstance(this).getToken())
                .build()
                .connTimeOut(10000L)
                .readTimeOut(10000L)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse netResponse) {
                        String result = netResponse.getResult().toString();
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // On status 200 the bikes array is parsed and appended to mBikes, so
                            // pages build up until a refresh or filter change replaces the list.
                            if (jsonObject.getInt("status") == 200) {
                                JSONArray jsonArray = new JSONObject(result).getJSONArray("bikes");
                                List<Bike> list = com.alibaba.fastjson.JSONObject.parseArray(jsonArray.toString(), Bike.class);
                                // An empty page shows the no-more toast; if the whole list is also
                                // empty, showBikes adds its own no-match toast, so a first page
                                // with no results shows both.
                                if (list.size()==0){
                                    ToastUtil.showToast(BikeSearchActivity.this,"没有更多");
                                }
                                for (int i = 0; i < list.size(); i++) {
                                    Bike bike = list.get(i);
                                    mBikes.add(bike);
                                }
                                showBikes();
                            } else {
                                // A non-200 status shows the raw response body as the toast text.
                                ToastUtil.showToast(BikeSearchActivity.this, netResponse.getResult().toString());
                            }
                        } catch (Exception e) {
                            ToastUtil.showToast(BikeSearchActivity.this, e.getMessage());
                            e.printStackTrace();
                        }
                        // Placed after the try/catch so the dialog closes whether the response
                        // parsed or threw.
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(BikeSearchActivity.this,"查询失败");
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * Passes the current mBikes to the adapter, which is needed because refresh and the filter
     * handlers swap in a new list object.
     */
    private void showBikes() {
        mAdapter.setDataChanged(mBikes);
        if (mBikes.size()==0){
            ToastUtil.showToast(BikeSearchActivity.this, "没有符合条件的车辆");
        }
    }

    /**
     * Turns the status index into a query part; index 0 gives an empty string, so no status filter
     * is sent.
     */
    private String getStatus(int status) {
        if (status ==0){
            return "";
        }else {
            return "&status="+status;
        }
    }

    /**
     * Maps the battery index to an inclusive gte/lte range on battery_level; index 0 still sends
     * the full 0 to 100 range, so the query always starts with a question mark for indices 0 to 4.
     */
    private String getBattery(int position) {
        String battery_level = "";
        if (position == 0) {
            battery_level = "?battery_level[gte]=0&battery_level[lte]=100";
        } else if (position == 1) {
            battery_level = "?battery_level[gte]=0&battery_level[lte]=9";
        } else if (position == 2) {
            battery_level = "?battery_level[gte]=10&battery_level[lte]=33";
        } else if (position == 3) {
            battery_level = "?battery_level[gte]=34&battery_level[lte]=66";
        } else if (position == 4) {
            battery_level = "?battery_level[gte]=67&battery_level[lte]=100";
        }
        return battery_level;
    }

    /**
     * The swipe spinner is stopped right after the request starts; the loading dialog shows
     * progress instead.
     */
    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        if (SwipyRefreshLayoutDirection.TOP == direction) {
            refresh();
            mSwipeLayout.setRefreshing(false);
        } else if (SwipyRefreshLayoutDirection.BOTTOM == direction){
            loadMore();
            mSwipeLayout.setRefreshing(false);
        }
    }

    /**
     * Only pages forward when something is already loaded, so pulling up on an empty list does
     * nothing. The page number goes up before the request and is not rolled back if that page
     * comes back empty.
     */
    private void loadMore() {
        if (mBikes.size()!=0){
            offset++;
            loadData(offset,count);
        }
    }

    /**
     * Starts over from page 1 with the current filters, replacing the loaded list.
     */
    private void refresh() {
        mBikes = new ArrayList<>();
        offset = 1;
        loadData(offset,count);
    }

    /**
     * Reuses the dialog if one is already showing, so overlapping requests share a single dialog.
     */
    private void showProgressDialog(String message) {
        if (null == progDialog) {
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

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.img_map:
                // An empty list stops here with a toast, so the map screen always gets at least
                // one bike.
                if (null==mBikes || mBikes.size()==0){
                    ToastUtil.showToast(BikeSearchActivity.this, "没有符合条件的车辆");
                    return;
                }
                Intent intent = new Intent(this, BikeDataMapActivity.class);
                // mBikes is only ever assigned an ArrayList, which is what makes this Serializable
                // cast work.
                intent.putExtra("list", (Serializable)mBikes);
                intent.putExtra("url",url);
                intent.putExtra("title", "");
                startActivity(intent);
                break;
            case R.id.img_search:
                search();
                break;
        }
    }

    /**
     * Asks for a bike number in a dialog and opens its detail screen directly, without using the
     * filters or the loaded list.
     */
    private void search() {
        final EditText editText = new EditText(this);
        editText.setHint("请输入车辆编号");
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        new AlertDialog.Builder(this)
                .setTitle("搜索")
                .setCancelable(true)
                .setView(editText)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("搜索", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String str_id = editText.getText().toString();
                        // A blank entry shows a toast instead of searching.
                        if (StringUtil.isBlank(str_id)){
                            Toast.makeText(BikeSearchActivity.this,"请输入车辆编号",Toast.LENGTH_SHORT).show();
                        }else {
                            dialog.dismiss();
                            try {
                                // The number keyboard allows digits only, but a value too large
                                // for an int still throws here and shows the failure toast.
                                int id = Integer.parseInt(str_id);
                                UIHelper.showBikeDetail(BikeSearchActivity.this,id);
                            } catch (NumberFormatException e) {
                                Toast.makeText(BikeSearchActivity.this,"查询失败",Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                })
                .show();
    }
}
