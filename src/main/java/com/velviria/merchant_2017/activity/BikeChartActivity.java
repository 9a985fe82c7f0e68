/*
 * Shows bike statistics for the staff member's group in two charts: a pie chart of bike counts by
 * battery-level band and a bar chart of counts by status code. Each resume fetches the staff
 * record for its group id. It then runs a strictly sequential chain of GET requests that read only
 * the JSON count field: four battery bands, then statuses 5, 3 and 6. Only the reply for status 6
 * builds both charts, so neither chart changes until all seven counts have arrived. Every chart
 * entry carries a query URL plus a '*'-separated label as its data, and a tap on an entry passes
 * that string to UIHelper.showBikeData.
 */
package com.velviria.merchant_2017.activity;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.velviria.merchant_2017.R;
import com.velviria.merchant_2017.http.okhttp.NetRequest;
import com.velviria.merchant_2017.http.okhttp.callback.NetResponse;
import com.velviria.merchant_2017.http.okhttp.callback.NetResponseListener;
import com.velviria.merchant_2017.manager.UIHelper;
import com.velviria.merchant_2017.model.Staff;
import com.velviria.merchant_2017.util.LoginUtil;
import com.velviria.merchant_2017.util.MyPreference;
import com.velviria.merchant_2017.util.NetUtil;
import com.velviria.merchant_2017.util.ToastUtil;
import com.velviria.merchant_2017.view.LoadingDialog;
import com.velviria.merchant_2017.view.MyAxisValueFormatter;
import com.velviria.merchant_2017.view.MyCustomXAxisValueFormatter;
import com.velviria.merchant_2017.view.XYMarkerView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 电单车数据统计
 */

public class BikeChartActivity extends BaseActivity implements
        OnChartValueSelectedListener {

    /**
     * Created in initView and styled once by initPie; setPieChart rebuilds its data from the four
     * battery counts.
     */
    private PieChart mPieChart;
    private BarChart mBarChart;
    /**
     * Shared by every request in the chain, and null whenever no dialog is held, because
     * dismissProgressDialog clears it.
     */
    private Dialog progDialog = null;
    /**
     * Loaded in initPie, which runs from onCreate, so it is set before initBar or setPieChart read
     * it.
     */
    private Typeface tf;
    /**
     * Bike counts for battery bands 0-20, 21-30, 31-50 and 51-100, filled in that order by
     * showBattery and summed by setPieChart.
     */
    private int count1 = 0;
    private int count2 = 0;
    private int count3 = 0;
    private int count4 = 0;
    /**
     * Bike counts for status codes 3, 5 and 6, filled by showState in the order 5, 3, 6 and
     * plotted by setBarChart.
     */
    private int state3 = 0;
    private int state5 = 0;
    private int state6 = 0;
    /**
     * Group id from the staff record, appended to every count query and entry URL so each count is
     * limited to that group.
     */
    private int mGroupId;

    /**
     * Axis labels handed to MyCustomXAxisValueFormatter for the three bars, which sit at x 1, 2
     * and 3.
     */
    String[] mStatus = new String[]{
            "骑行中", "长时间无人骑", "下线"
    };

    /**
     * Holds the last query built by showBattery or showState; each request sends it with
     * &per_page=0 appended and reads only the count field of the reply.
     */
    String mUrl = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bike_chart);
        initTop();
        // initView also runs initPie, which loads the typeface that initBar uses later.
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads every count on each resume, so returning to the screen refreshes both charts; on
        // a repeat load the bar chart takes the update branch of setBarChart.
        getStaff();
    }

    /**
     * Fetches the staff record with the stored token, keeps its group id, and starts the count
     * chain.
     */
    private void getStaff() {
        NetRequest.get().url("https://ops.bikeshare.example/staff").addHeader("Authorization:Bear", MyPreference.getInstance(this).getToken())
                .build().connTimeOut(10000).readTimeOut(10000)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse result) {
                        String Msg = result.getResult().toString();
                        try {
                            // The JSON status field, not the transport result, decides success;
                            // any other value hands the raw body to LoginUtil.login.
                            if (new JSONObject(Msg).getInt("status") == 200) {
                                JSONObject staffJson = new JSONObject(Msg).getJSONObject("staff");
                                Staff staff = com.alibaba.fastjson.JSONObject.parseObject(staffJson.toString(), Staff.class);
                                mGroupId = staff.getGroup_id();
                                // Group 0 only hides the charts and shows a toast; the count chain
                                // below still runs, with group_id=0 sent in each query.
                                if (staff.getGroup_id() == 0) {
                                    ToastUtil.showToast(BikeChartActivity.this, "您当前没有权限查看数据统计");
                                    mBarChart.setVisibility(View.INVISIBLE);
                                    mPieChart.setVisibility(View.INVISIBLE);
                                }
                                // Starts the chain with the lowest band; each reply triggers the
                                // next request.
                                showBattery(0, 20);
                            } else {
                                LoginUtil.login(BikeChartActivity.this, Msg);
                            }

                        } catch (Exception e) {
                            // Any parse failure, including a missing staff or status field, ends
                            // here with a generic toast and no counts loaded.
                            ToastUtil.showToast(BikeChartActivity.this, R.string.error_msg);
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(BikeChartActivity.this, R.string.error_msg);

                    }
                });

    }

    /**
     * Requests the number of bikes whose battery level lies in [low, high], both ends inclusive,
     * and stores the count according to high. Example: showBattery(0, 20) writes count1 and calls
     * showBattery(21, 30). After high 100 the chain moves on to showState(5). A high other than
     * 20, 30, 50 or 100 matches no branch and starts no further request.
     */
    private void showBattery(final int low, final int high) {
        NetUtil.checkNetwork(this);
        String str_battery = "?battery_level[gte]=" + low + "&battery_level[lte]=" + high + "&group_id=" + mGroupId;
        mUrl = "https://ops.bikeshare.example/staff/bikes" + str_battery;
        // Called once per band. The first call creates the dialog; later calls show the same
        // instance again, since the field is still non-null.
        showProgressDialog("正在查询...");
        NetRequest.get().url(mUrl+"&per_page=0").addHeader("Authorization:Bear",
                MyPreference.getInstance(this).getToken())
                .build().connTimeOut(10000).readTimeOut(10000)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse result) {
                        String Msg = result.getResult().toString();
                        try {
                            if (new JSONObject(Msg).getInt("status") == 200) {

                                int count = new JSONObject(Msg).getInt("count");
                                // Branching on high works because the four upper bounds are
                                // distinct.
                                if (high == 20) {
                                    count1 = count;
                                    showBattery(21,30);
                                } else if (high == 30) {
                                    count2 = count;
                                    showBattery(31,50);
                                } else if (high == 50) {
                                    count3 = count;
                                    showBattery(51,100);
                                } else if (high == 100) {
                                    count4 = count;
                                    showState(5);
                                }

                            } else {
                                // A non-200 status stops the chain here, leaving the later counts
                                // at their previous values, so the dialog is closed and the raw
                                // body is shown.
                                dismissProgressDialog();
                                ToastUtil.showToast(BikeChartActivity.this, result.getResult().toString());
                            }
                        } catch (Exception e) {
                            dismissProgressDialog();
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(BikeChartActivity.this, "查询失败");
                        dismissProgressDialog();
                    }
                });

    }

    /**
     * Requests the bike count for one status code and chains 5 to 3 to 6. Only after status 6 are
     * both charts built, so the pie, whose counts are ready once the battery chain ends, also
     * waits for the status replies.
     */
    private void showState(final int status) {
        NetUtil.checkNetwork(this);
        String state = "?status=" + status + "&group_id=" + mGroupId;
        mUrl = "https://ops.bikeshare.example/staff/bikes" + state;
        NetRequest.get().url(mUrl+"&per_page=0").addHeader("Authorization:Bear",
                MyPreference.getInstance(this).getToken())
                .build().connTimeOut(10000).readTimeOut(10000)
                .execute(new NetResponseListener() {
                    @Override
                    public void onSuccess(NetResponse result) {
                        String Msg = result.getResult().toString();
                        try {
                            if (new JSONObject(Msg).getInt("status") == 200) {

                                int count = new JSONObject(Msg).getInt("count");
                                // Example: showState(5) stores state5 and calls showState(3),
                                // which stores state3 and calls showState(6), which stores state6
                                // and draws both charts.
                                if (status == 5) {
                                    state5 = count;
                                   showState(3);
                                }else if (status == 3) {
                                    state3 = count;
                                  showState(6);

                                } else if (status == 6) {
                                    state6 = count;
                                    // initBar sets up the axes, legend and marker, then calls
                                    // setBarChart to load the three counts.
                                    initBar();
                                    setPieChart();

                                }

                            } else {
                                ToastUtil.showToast(BikeChartActivity.this, result.getResult().toString());
                            }
                        } catch (Exception e) {
                            ToastUtil.showToast(BikeChartActivity.this, "查询失败");
                            e.printStackTrace();
                        }
                        // Runs after every reply, including the replies for statuses 5 and 3 that
                        // have just started the next request, so the dialog closes when the first
                        // status count arrives.
                        dismissProgressDialog();


                    }

                    @Override
                    public void onFailed(NetResponse netResponse) {
                        ToastUtil.showToast(BikeChartActivity.this, "查询失败");
                        dismissProgressDialog();
                    }
                });

    }

    /**
     * Wires the title and back button, finds both charts, and routes taps on either chart to
     * onValueSelected.
     */
    private void initView() {
        mTitletv.setText("数据统计");
        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mPieChart = findViewById(R.id.piechart);
        mBarChart = findViewById(R.id.barchart);

        mPieChart.setOnChartValueSelectedListener(this);
        mBarChart.setOnChartValueSelectedListener(this);

        // Bar zooming is turned off for both pinch scaling and double tap.
        mBarChart.setScaleEnabled(false);
        mBarChart.setDoubleTapToZoomEnabled(false);

        initPie();
    }

    /**
     * Styles the bar chart's axes, legend and marker, then fills it. Called on every completed
     * chain, so the styling is reapplied each time.
     */
    private void initBar() {
        mBarChart.setDrawBarShadow(false);
        mBarChart.setDrawValueAboveBar(true);

        mBarChart.getDescription().setEnabled(false);

        // scaling can now only be done on x- and y-axis separately
        mBarChart.setMaxVisibleValueCount(60);
        mBarChart.setPinchZoom(false);

        mBarChart.setDrawGridBackground(false);

        // The same formatter feeds the axis labels and the marker below, so a tapped bar's marker
        // uses the same label text as its axis.
        IAxisValueFormatter xAxisFormatter = new MyCustomXAxisValueFormatter(mStatus);

        XAxis xAxis = mBarChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTypeface(tf);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f); // only intervals of 1
        // Three labels, one per bar.
        xAxis.setLabelCount(3);
        xAxis.setValueFormatter(xAxisFormatter);

        IAxisValueFormatter custom = new MyAxisValueFormatter();

        YAxis leftAxis = mBarChart.getAxisLeft();
        leftAxis.setTypeface(tf);
        leftAxis.setLabelCount(8, false);
        leftAxis.setValueFormatter(custom);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setSpaceTop(15f);
        // Both value axes start at 0 and leave 15% headroom above the tallest bar.
        leftAxis.setAxisMinimum(0f);

        YAxis rightAxis = mBarChart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setTypeface(tf);
        rightAxis.setLabelCount(8, false);
        rightAxis.setValueFormatter(custom);
        rightAxis.setSpaceTop(15f);
        rightAxis.setAxisMinimum(0f);

        Legend l = mBarChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setForm(Legend.LegendForm.SQUARE);
        l.setFormSize(9f);
        l.setTextSize(11f);
        l.setXEntrySpace(4f);

        // The marker is bound to the chart so it is drawn within the chart's bounds when a bar is
        // highlighted.
        XYMarkerView mv = new XYMarkerView(this, xAxisFormatter);
        mv.setChartView(mBarChart); // For bounds control
        mBarChart.setMarker(mv); // Set the marker to the chart

        setBarChart();
    }


    /**
     * Builds three bar entries at x 1, 2 and 3 for statuses 3, 6 and 5. Each entry holds its count
     * and a query URL with '*' and a label appended, which onValueSelected reads back. On a first
     * load it creates the data set; on later loads it replaces the values of the existing set.
     */
    private void setBarChart() {
        ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
        String url = "https://ops.bikeshare.example/staff/bikes?status=3&group_id="+mGroupId+"*长时间无人骑";
        yVals1.add(new BarEntry(1,  state3,url));
        url = "https://ops.bikeshare.example/staff/bikes?status=6&group_id="+mGroupId+"*下线车辆";
        yVals1.add(new BarEntry(2,  state6,url));
        url = "https://ops.bikeshare.example/staff/bikes?status=5&group_id="+mGroupId+"*骑行中";
        yVals1.add(new BarEntry(3,  state5,url));

        // An existing data set means the chart was filled on an earlier resume. Its values are
        // swapped, then both the data and the chart are told to recalculate instead of building
        // new objects.
        if (mBarChart.getData() != null &&
                mBarChart.getData().getDataSetCount() > 0) {
            BarDataSet set1 = (BarDataSet) mBarChart.getData()
                    .getDataSetByIndex(0);
            set1.setValues(yVals1);
            set1.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    // Values arrive as floats; the cast drops the fraction before the suffix is
                    // appended, so 12.0 is drawn as 12 followed by the suffix.
                    return (int) value + "辆";//自定义值显示
                }
            });
            mBarChart.getData().notifyDataChanged();
            mBarChart.notifyDataSetChanged();

        } else {
            BarDataSet set1;

            set1 = new BarDataSet(yVals1, "不同状态车辆");
            set1.setValues(yVals1);
            set1.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    return (int) value + "辆";//自定义值显示
                }
            });

            // Colors are taken from the template in entry order, one per bar.
            set1.setColors(ColorTemplate.MATERIAL_COLORS);

            ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
            dataSets.add(set1);

            BarData data = new BarData(dataSets);
            data.setValueTextSize(10f);
            data.setValueTypeface(tf);
            // A bar width of 0.9 within the 1-unit x spacing leaves a small gap between
            // neighbouring bars.
            data.setBarWidth(0.9f);

            mBarChart.setData(data);
        }
    }


    /**
     * Sets the pie's fixed look once, from initView, and also loads tf, which initBar and
     * setPieChart use for text.
     */
    private void initPie() {
        // Slice values are shown as percentages of the total and are paired with the
        // PercentFormatter set in setPieChart.
        mPieChart.setUsePercentValues(true);
        mPieChart.getDescription().setEnabled(false);
        mPieChart.setExtraOffsets(5, 10, 5, 5);

        mPieChart.setDragDecelerationFrictionCoef(0.95f);


        tf = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");
        mPieChart.setCenterTextTypeface(Typeface.createFromAsset(getAssets(), "OpenSans-Light.ttf"));

        // Replaces the offsets set just above, leaving 20 on the left and right and none at the
        // top and bottom.
        mPieChart.setExtraOffsets(20.f, 0.f, 20.f, 0.f); // 左右延展

        mPieChart.setDrawHoleEnabled(true);
        mPieChart.setHoleColor(getResources().getColor(R.color.colorGrayWhite));

        mPieChart.setTransparentCircleColor(Color.WHITE);
        mPieChart.setTransparentCircleAlpha(110);

        // Hole radius 58 and translucent ring 61 are percentages of the pie radius, so a 3%
        // translucent ring edges the hole.
        mPieChart.setHoleRadius(58f);
        mPieChart.setTransparentCircleRadius(61f);

        mPieChart.setDrawCenterText(true);

        mPieChart.setRotationAngle(0);
        // enable rotation of the chart by touch
        mPieChart.setRotationEnabled(true);
        mPieChart.setHighlightPerTapEnabled(true);
    }


    /**
     * Builds four slices, one per battery band, from count1 to count4, and shows their sum in the
     * center. Example: counts 5, 10, 20 and 65 give a center total of 100 and slices of 5%, 10%,
     * 20% and 65%. Each slice label starts with its count, and each slice's data is a query URL
     * with '*' and a band label appended.
     */
    private void setPieChart() {
        int count = count1+count2+count3+count4;
        mPieChart.setCenterText("共" + count + "辆");
        mPieChart.setCenterTextColor(getResources().getColor(R.color.color_black));
        mPieChart.setCenterTextSize(20);
        ArrayList<PieEntry> entries = new ArrayList<PieEntry>();

        String url = "https://ops.bikeshare.example/staff/bikes?battery_level[gte]=0&battery_level[lte]=20&group_id="+mGroupId+"*电量0-20%";
        entries.add(new PieEntry(count1,  count1+"辆 0-20%",url));
        url = "https://ops.bikeshare.example/staff/bikes?battery_level[gte]=21&battery_level[lte]=30&group_id="+mGroupId+"*电量21-30%";
        entries.add(new PieEntry(count2,  count2+"辆 21-30%",url));
        url = "https://ops.bikeshare.example/staff/bikes?battery_level[gte]=31&battery_level[lte]=50&group_id="+mGroupId+"*电量31-50%";
        entries.add(new PieEntry(count3,  count3+"辆 31-50%",url));
        url = "https://ops.bikeshare.example/staff/bikes?battery_level[gte]=51&battery_level[lte]=100&group_id="+mGroupId+"*电量51-100%";
        entries.add(new PieEntry(count4,  count4+"辆 51-100%",url));

        PieDataSet dataSet = new PieDataSet(entries, "Election Results");
        dataSet.setSliceSpace(3f); // 两块之间有缝隙
        dataSet.setSelectionShift(5f); // 点击放大

        dataSet.setColor(R.color.colorGray);

        // One color per slice in entry order, from the 0-20% band to the 51-100% band; setColors
        // replaces the single color set above.
        ArrayList<Integer> colors = new ArrayList<Integer>();

        colors.add(Color.rgb(237,75,40));
        colors.add(Color.rgb(253,145,55));
        colors.add(Color.rgb(0, 204, 255));
        colors.add(Color.rgb(0, 204, 0));

        dataSet.setColors(colors);
        dataSet.setValueLinePart1OffsetPercentage(80.f);
        dataSet.setValueLinePart1Length(0.2f);
        dataSet.setValueLinePart2Length(0.4f);
        // Values are drawn outside the slices on two-part lines sized by the three settings above.
        dataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);

        PieData data = new PieData(dataSet);

        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(11f);
        data.setValueTextColor(Color.BLACK);
        data.setValueTypeface(tf);
        mPieChart.setData(data);

        // undo all highlights
        mPieChart.highlightValues(null);

        mPieChart.invalidate();

        // Animates the slices in over 1400 ms after the redraw request.
        mPieChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

        Legend l = mPieChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        l.setDrawInside(false);
        // The legend is disabled, so the alignment set above takes effect only if it is
        // re-enabled.
        l.setEnabled(false);

    }

    /**
     * 显示进度条
     */
    private void showProgressDialog(String msg) {
        // Reuses the held dialog, so the msg of later calls is ignored until dismissProgressDialog
        // clears the field.
        if (progDialog == null) {
            progDialog = LoadingDialog.createLoadingDialog(this, msg);
        }
        progDialog.show();
    }

    /**
     * 隐藏进度条
     */
    private void dismissProgressDialog() {
        // Nulling the field lets the next showProgressDialog create a fresh dialog with its own
        // message; if no dialog is held, nothing happens.
        if (progDialog != null) {
            progDialog.dismiss();
            progDialog = null;
        }


    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
        String url = (String) e.getData();
        UIHelper.showBikeData(this,url);
    }

    @Override
    public void onNothingSelected() {

    }
}
