/*
 * Binds each iBeacon of the list to a row showing its name, Bluetooth address and major, minor and
 * rssi values, with a radio button checked only on the row whose position equals mCheckPos. A row
 * click reports its position to the listener but doesn't change the check itself; the caller does
 * that through setCheckPos, which redraws every row.
 */
package com.velviria.merchant_2017.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velviria.merchant_2017.R;
import com.velviria.merchant_2017.listener.OnItemClickListener;
import com.velviria.merchant_2017.model.iBeaconClass;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists iBeacons (name, address, signal) with one checked row; row 0 is checked until another is
 * chosen.
 */
public class IBeaconAdapter extends RecyclerView.Adapter<IBeaconAdapter.ViewHolder> {
    private List<iBeaconClass.iBeacon> mList = new ArrayList<>();
    private OnItemClickListener mOnItemClickListener;
    /**
     * Position of the checked row; 0 checks the first row by default, and a value outside the list
     * checks none.
     */
    private int mCheckPos = 0;

    public IBeaconAdapter(List<iBeaconClass.iBeacon> list) {
        if (list != null) {
            mList = list;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ibeacon, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        iBeaconClass.iBeacon beacon = mList.get(position);
        holder.nameTv.setText(beacon.name);
        holder.addressTv.setText(beacon.bluetoothAddress);
        holder.infoTv.setText("major:" + beacon.major + "  minor:" + beacon.minor + "  rssi:" + beacon.rssi);
        // Set on every bind, both ways, because recycled holders keep the checked state of the row
        // they showed before.
        holder.checkRb.setChecked(position == mCheckPos);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    // getLayoutPosition is read at click time, so the reported position follows
                    // the row's current place rather than the one captured when it was bound.
                    mOnItemClickListener.onItemClick(holder.itemView, holder.getLayoutPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameTv, addressTv, infoTv;
        RadioButton checkRb;

        public ViewHolder(View itemView) {
            super(itemView);
            nameTv = itemView.findViewById(R.id.ibeacon_name_tv);
            addressTv = itemView.findViewById(R.id.ibeacon_address_tv);
            infoTv = itemView.findViewById(R.id.ibeacon_info_tv);
            checkRb = itemView.findViewById(R.id.ibeacon_check_rb);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    /**
     * Marks the given row as the chosen one and redraws.
     */
    public void setCheckPos(int pos) {
        mCheckPos = pos;
        // The whole list is redrawn because both the old and the new checked rows change.
        notifyDataSetChanged();
    }
}
