package com.velviria.merchant_2017.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velviria.merchant_2017.R;

import java.util.List;

/**
 * Cells of the bike-status filter grid; the checked cell is drawn on the accent background.
 */
public class BikeStatusAdapter extends BaseAdapter {
    private Context context;
    private List<String> list;
    private int checkItemPosition = 0;

    public BikeStatusAdapter(Context context, List<String> list) {
        this.context = context;
        this.list = list;
    }

    public void setCheckItem(int position) {
        checkItemPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_bike_status, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.mText.setText(list.get(position));
        if (checkItemPosition == position) {
            viewHolder.mText.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            viewHolder.mText.setBackgroundResource(R.drawable.shape_orange);
        } else {
            viewHolder.mText.setTextColor(ContextCompat.getColor(context, R.color.color_black));
            viewHolder.mText.setBackgroundResource(R.color.colorTransparent);
        }
        return convertView;
    }

    static class ViewHolder {
        TextView mText;

        ViewHolder(View view) {
            mText = (TextView) view.findViewById(R.id.bike_status_text_tv);
        }
    }
}
