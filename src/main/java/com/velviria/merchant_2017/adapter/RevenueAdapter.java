/*
 * Binds each Statistic to a row showing its date, its revenue with two decimals and its ride
 * count. setDataChanged swaps in a new list and redraws all rows; a null list, in the constructor
 * or there, yields an empty list.
 */
package com.velviria.merchant_2017.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velviria.merchant_2017.R;
import com.velviria.merchant_2017.model.Statistic;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the revenue statistics of a period: one row per day or month with its revenue and rides.
 */
public class RevenueAdapter extends RecyclerView.Adapter<RevenueAdapter.ViewHolder> {
    private List<Statistic> mList = new ArrayList<>();

    public RevenueAdapter(List<Statistic> list) {
        if (list != null) {
            mList = list;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_revenue, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Statistic statistic = mList.get(position);
        holder.dateTv.setText(statistic.getDate() == null ? "" : statistic.getDate());
        // Revenue is rounded to two decimals before the unit, so 12.5 shows as 12.50; the format
        // needs a floating-point value.
        holder.revenueTv.setText(String.format("%.2f元", statistic.getRevenue()));
        // The count is concatenated as is, so 3 shows as 3 followed by the rides label.
        holder.countTv.setText(statistic.getRide_count() + "次骑行");
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView dateTv, revenueTv, countTv;

        public ViewHolder(View itemView) {
            super(itemView);
            dateTv = itemView.findViewById(R.id.revenue_date_tv);
            revenueTv = itemView.findViewById(R.id.revenue_amount_tv);
            countTv = itemView.findViewById(R.id.revenue_count_tv);
        }
    }

    /**
     * Replaces the held list with the given one and redraws.
     */
    public void setDataChanged(List<Statistic> list) {
        // The new list replaces the old reference outright, and notifyDataSetChanged redraws every
        // row because no per-item changes are tracked.
        mList = list == null ? new ArrayList<Statistic>() : list;
        notifyDataSetChanged();
    }
}
