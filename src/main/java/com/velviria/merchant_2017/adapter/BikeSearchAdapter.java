/*
 * Shows each bike of a search result as a row with its number, battery percentage and a state
 * word. The screen passes the list in the constructor and can swap it later with setDataChanged,
 * which redraws every row.
 */
package com.velviria.merchant_2017.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velviria.merchant_2017.R;
import com.velviria.merchant_2017.model.Bike;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the bikes found by the search filters: number, battery level and state. Clicks are handled
 * by the screen through a RecyclerItemClickListener.
 */
public class BikeSearchAdapter extends RecyclerView.Adapter<BikeSearchAdapter.ViewHolder> {
    /**
     * Used in onBindViewHolder to pick the battery text colour.
     */
    private Context context;
    private List<Bike> mList = new ArrayList<>();

    public BikeSearchAdapter(Context context, List<Bike> list) {
        this.context = context;
        if (list != null) {
            mList = list;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bike_search, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Bike bike = mList.get(position);
        holder.idTv.setText("车辆编号：" + bike.getId());
        holder.batteryTv.setText("电量：" + bike.getBattery_level() + "%");
        // Below 30 percent the battery text is red. Both branches set a colour, so a recycled row
        // never keeps the red of an earlier bike.
        if (bike.getBattery_level() < 30) {
            holder.batteryTv.setTextColor(ContextCompat.getColor(context, R.color.color_red));
        } else {
            holder.batteryTv.setTextColor(ContextCompat.getColor(context, R.color.color_black));
        }
        String state;
        // Offline takes priority over every other state. Rented bikes show riding or ride-locked,
        // and idle bikes show locked or unlocked.
        if (bike.is_offline()) {
            state = "失联";
        } else if (bike.is_rent()) {
            state = bike.is_lock() ? "骑行锁车" : "骑行中";
        } else {
            state = bike.is_lock() ? "已锁车" : "未锁车";
        }
        holder.stateTv.setText(state);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView idTv, batteryTv, stateTv;

        public ViewHolder(View itemView) {
            super(itemView);
            idTv = itemView.findViewById(R.id.bike_search_id_tv);
            batteryTv = itemView.findViewById(R.id.bike_search_battery_tv);
            stateTv = itemView.findViewById(R.id.bike_search_state_tv);
        }
    }

    /**
     * Replaces the held list with the given one and redraws.
     */
    public void setDataChanged(List<Bike> bikes) {
        // Null becomes an empty list, so getItemCount never reads a null list.
        mList = bikes == null ? new ArrayList<Bike>() : bikes;
        notifyDataSetChanged();
    }
}
