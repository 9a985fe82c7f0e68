/*
 * Serves as an order menu: a RecyclerView lists three fixed text entries through ItemAdapter, and
 * tapping one starts another screen. onCreate inflates the layout and sets up the title bar and
 * list in initView. initData then builds the entries and attaches the adapter, so the list only
 * has content once initData has run.
 */
package com.velviria.merchant_2017.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velviria.merchant_2017.R;
import com.velviria.merchant_2017.adapter.ItemAdapter;
import com.velviria.merchant_2017.listener.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class OrderManagementActivity extends BaseActivity {
    /**
     * Gets a linear layout manager in initView; its adapter is attached later, in initData.
     */
    private RecyclerView mOrderRv;
    private ItemAdapter mAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_management);
        initTop();
        initView();
        initData();
    }

    private void initView() {
        mTitletv.setText(R.string.title_order);
        mBackImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mOrderRv = findViewById(R.id.order_rv);
        mOrderRv.setLayoutManager(new LinearLayoutManager(this));
    }

    private void initData() {
        // The order of these entries must match the position cases in the click handler below,
        // because the handler switches on position, not on the label.
        List<String> list = new ArrayList<>();
        list.add("历史订单查询");
        list.add("调整订单费用");
        list.add("远程结束订单");
        mAdapter = new ItemAdapter(list);
        mAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(final View view, final int position) {
                // Position 0 opens OrderHistoryActivity, 1 opens OrderCostActivity and 2 opens
                // OrderFinishActivity; any other position starts nothing.
                switch (position){
                    case 0:
                        Intent i = new Intent(OrderManagementActivity.this,OrderHistoryActivity.class);
                        OrderManagementActivity.this.startActivity(i);
                        break;
                    case 1:
                        i = new Intent(OrderManagementActivity.this,OrderCostActivity.class);
                        OrderManagementActivity.this.startActivity(i);
                        break;
                    case 2:
                        i = new Intent(OrderManagementActivity.this,OrderFinishActivity.class);
                        OrderManagementActivity.this.startActivity(i);
                        break;

                }
            }
        });
        mOrderRv.setAdapter(mAdapter);
    }

}
