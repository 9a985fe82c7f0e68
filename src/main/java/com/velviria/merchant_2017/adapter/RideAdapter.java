/*
 * Binds each Ride of the list to a row of item_ride: ride and bike numbers, a status label, the
 * rider's name and phone, the fee, the from and to times and the distance. Every field is set on
 * each bind, fallbacks included, so a recycled row never keeps another ride's text.
 */
package com.velviria.merchant_2017.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velviria.merchant_2017.R;
import com.velviria.merchant_2017.model.Ride;
import com.velviria.merchant_2017.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists rides (orders): ride and bike number, rider, fee, times, distance and status.
 */
public class RideAdapter extends RecyclerView.Adapter<RideAdapter.ViewHolder> {
    private Context context;
    /**
     * The caller's list is held by reference; a null list leaves this empty one.
     */
    private List<Ride> mList = new ArrayList<>();

    public RideAdapter(Context context, List<Ride> list) {
        this.context = context;
        if (list != null) {
            mList = list;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ride, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Ride ride = mList.get(position);
        holder.idTv.setText("订单编号：" + ride.getId());
        holder.bikeTv.setText("车辆编号：" + ride.getBike_id());
        // 1 = riding, 2 = ended (the same codes BikeDetailActivity decodes).
        if (ride.getStatus() == 1) {
            holder.statusTv.setText("骑行中");
        } else if (ride.getStatus() == 2) {
            holder.statusTv.setText("已结束");
        } else {
            // Any other status code clears the label so a recycled row doesn't keep an earlier
            // status.
            holder.statusTv.setText("");
        }
        User user = ride.getUser();
        // A ride with no user still gets the label, with nothing after it, for the same reason.
        if (user != null) {
            holder.userTv.setText("用户：" + user.getReal_name() + "  " + user.getPhone());
        } else {
            holder.userTv.setText("用户：");
        }
        holder.feeTv.setText("费用：" + ride.getFee() + "元");
        holder.timeTv.setText(ride.getTime_from() + " 至 " + ride.getTime_to());
        // Same split as the home cards: under 1000 in metres, otherwise divided by 1000 and shown
        // in kilometres, so 2500 shows as 2.50km.
        if (ride.getDistance() < 1000) {
            holder.distanceTv.setText(String.format("距离：%.2fm", ride.getDistance()));
        } else {
            holder.distanceTv.setText(String.format("距离：%.2fkm", ride.getDistance() / 1000));
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView idTv, bikeTv, statusTv, userTv, feeTv, timeTv, distanceTv;

        public ViewHolder(View itemView) {
            super(itemView);
            idTv = itemView.findViewById(R.id.ride_id_tv);
            bikeTv = itemView.findViewById(R.id.ride_bike_tv);
            statusTv = itemView.findViewById(R.id.ride_status_tv);
            userTv = itemView.findViewById(R.id.ride_user_tv);
            feeTv = itemView.findViewById(R.id.ride_fee_tv);
            timeTv = itemView.findViewById(R.id.ride_time_tv);
            distanceTv = itemView.findViewById(R.id.ride_distance_tv);
        }
    }
}
