/*
 * Turns each bike into one row with a distance text, a state word and its colour, a battery ring,
 * and up to three battery texts with the weakest one marked. The screen supplies the list and two
 * optional listeners; the adapter calls them with the row position or with the bike id. Rows are
 * recycled, so every bind sets each text and colour, including the default ones, instead of
 * relying on what a row showed before.
 */
package com.velviria.merchant_2017.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.velviria.merchant_2017.R;
import com.velviria.merchant_2017.listener.OnItemClickListener;
import com.velviria.merchant_2017.listener.RingClickListener;
import com.velviria.merchant_2017.model.BatteryDetail;
import com.velviria.merchant_2017.model.Bike;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists bikes (without tasks, or all bikes of a query): number, distance, state, battery ring and
 * the fitted batteries. A click on the ring rings the bike, a click on the row opens it.
 */
public class BikeAdapter extends RecyclerView.Adapter<BikeAdapter.ViewHolder> {
    /**
     * Taken from the parent in onCreateViewHolder, which runs before any bind that uses it for
     * colours.
     */
    public Context context;
    private List<Bike> mList = new ArrayList<>();

    private OnItemClickListener mOnItemClickListener;
    private RingClickListener mRingClickListener;

    /**
     * The list passed in is kept, not copied, so later changes to it show once the caller notifies
     * the adapter. A null list leaves an empty one.
     */
    public BikeAdapter(List<Bike> list) {
        if (list != null) {
            mList = list;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bike, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Bike bike = mList.get(position);

        holder.titleTv.setText("车辆编号：" + bike.getId());
        // Distance is in metres, shown with two decimals: 850 -> "850.00m", 1500 -> "1.50km".
        if (bike.getDistance() < 1000) {
            holder.distanceTv.setText(String.format("%.2fm", bike.getDistance()));
        } else {
            holder.distanceTv.setText(String.format("%.2fkm", bike.getDistance() / 1000));
        }

        int black = ContextCompat.getColor(context, R.color.color_black);
        int red = ContextCompat.getColor(context, R.color.color_red);
        int orange = ContextCompat.getColor(context, R.color.color_Orange);

        String state;
        // Black is the default, so a recycled row never keeps the red or orange of an earlier
        // bike.
        int stateColor = black;
        // Offline is checked first and hides the ride state. An online bike that is not in a ride
        // shows no state text.
        if (bike.is_offline()) {
            state = "失联";
        } else if (bike.is_rent()) {
            if (bike.is_lock()) {
                state = "骑行锁车";
                stateColor = red;
            } else {
                state = "骑行中";
                stateColor = orange;
            }
        } else {
            state = "";
        }
        holder.stateTv.setText(state);
        holder.stateTv.setTextColor(stateColor);

        holder.progress.setProgress(bike.getBattery_level());
        // Below 30 percent the ring and its number turn red; at 30 and above they are black.
        int ringColor = bike.getBattery_level() < 30 ? red : black;
        holder.progress.setFinishedStrokeColor(ringColor);
        holder.progress.setTextColor(ringColor);

        // One text per fitted battery ("id(percent%)"); a slot with bms_id 0 is empty. The lowest
        // battery is drawn in red.
        TextView[] batteryTvs = {holder.battery1_tv, holder.battery2_tv, holder.battery3_tv};
        BatteryDetail[] batteries = new BatteryDetail[3];
        if (bike.getBatterys() != null) {
            batteries[0] = bike.getBatterys().getBattery1();
            batteries[1] = bike.getBatterys().getBattery2();
            batteries[2] = bike.getBatterys().getBattery3();
        }
        int lowest = -1;
        for (int i = 0; i < 3; i++) {
            BatteryDetail battery = batteries[i];
            // Empty slots are set to null here, so the second loop blanks their texts.
            if (battery == null || battery.getBms_id() == 0) {
                batteries[i] = null;
                continue;
            }
            // The strict less-than keeps the earlier slot on a tie: percents 40, 25, 25 mark index
            // 1. With no fitted battery, lowest stays -1 and no text is red.
            if (lowest == -1 || battery.getRelative_percent() < batteries[lowest].getRelative_percent()) {
                lowest = i;
            }
        }
        for (int i = 0; i < 3; i++) {
            BatteryDetail battery = batteries[i];
            if (battery == null) {
                batteryTvs[i].setText("");
            } else {
                // Texts after the first get three leading spaces to keep them apart on the line.
                batteryTvs[i].setText((i == 0 ? "" : "   ") + battery.getBattery_id() + "(" + battery.getRelative_percent() + "%)");
            }
            batteryTvs[i].setTextColor(i == lowest ? red : black);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    // The position is read at click time, so it stays right when rows move after
                    // binding.
                    mOnItemClickListener.onItemClick(holder.itemView, holder.getLayoutPosition());
                }
            }
        });

        holder.progress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mRingClickListener != null) {
                    // The ring passes the id of the bike bound here, not a position.
                    mRingClickListener.onRingClick(bike.getId());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView titleTv, distanceTv, stateTv, battery1_tv, battery2_tv, battery3_tv;
        ArcProgress progress;

        public ViewHolder(View itemView) {
            super(itemView);
            titleTv = itemView.findViewById(R.id.bike_title_tv);
            distanceTv = itemView.findViewById(R.id.bike_distance_tv);
            stateTv = itemView.findViewById(R.id.bike_state_tv);
            progress = itemView.findViewById(R.id.bike_progress);
            battery1_tv = itemView.findViewById(R.id.bike_battery1_tv);
            battery2_tv = itemView.findViewById(R.id.bike_battery2_tv);
            battery3_tv = itemView.findViewById(R.id.bike_battery3_tv);
        }
    }

    /**
     * Listeners are looked up on each click, so they may be set after the adapter is attached.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public void setRingClickListener(RingClickListener listener) {
        this.mRingClickListener = listener;
    }
}
