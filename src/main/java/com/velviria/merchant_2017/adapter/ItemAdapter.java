/*
 * Shows each string of the list in one row of item_text and forwards a row click, with the row
 * view and its current layout position, to the listener set by setOnItemClickListener; with no
 * listener set, clicks are ignored.
 */
package com.velviria.merchant_2017.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velviria.merchant_2017.R;
import com.velviria.merchant_2017.listener.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * One text row per string (menu lists). A click reports the row's position.
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {
    /**
     * The caller's list itself is held, not a copy; a null list in the constructor leaves this
     * empty one.
     */
    private List<String> mList = new ArrayList<>();
    private OnItemClickListener mOnItemClickListener;

    public ItemAdapter(List<String> list) {
        if (list != null) {
            mList = list;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_text, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.textTv.setText(mList.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    // The position is taken from the holder when clicked, not from the bind call,
                    // so it stays right after rows move.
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
        TextView textTv;

        public ViewHolder(View itemView) {
            super(itemView);
            textTv = itemView.findViewById(R.id.item_text_tv);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }
}
