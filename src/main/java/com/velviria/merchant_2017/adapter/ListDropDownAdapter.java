/*
 * Feeds a drop-down list with one text row per string, reusing row views through a ViewHolder
 * stored in the view tag. The row at checkItemPosition gets the orange colour from showChecked and
 * all others black; setCheckItem moves that mark and redraws. Subclasses can pass their own layout
 * and override showChecked.
 */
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
 * Rows of a drop-down filter list; the checked row is drawn in the accent colour.
 */
public class ListDropDownAdapter extends BaseAdapter {
    private Context context;
    private List<String> list;
    /**
     * Row layout resource; it must contain drop_down_text_tv, or the holder's text view is null.
     */
    private int layout;
    /**
     * Defaults to 0, so the first row is marked until setCheckItem is called.
     */
    private int checkItemPosition = 0;

    public ListDropDownAdapter(Context context, List<String> list) {
        this(context, list, R.layout.item_list_drop_down);
    }

    /** The layout holds a TextView drop_down_text_tv. */
    protected ListDropDownAdapter(Context context, List<String> list, int layout) {
        this.context = context;
        this.list = list;
        this.layout = layout;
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
        // A null convertView means a new row must be inflated and its holder attached as the tag;
        // otherwise the holder saved in the tag is reused, avoiding another findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layout, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.mText.setText(list.get(position));
        // The colour is set on every call in both states since a reused view still carries the
        // colour of its previous row.
        showChecked(viewHolder.mText, checkItemPosition == position);
        return convertView;
    }

    protected void showChecked(TextView text, boolean checked) {
        text.setTextColor(ContextCompat.getColor(context, checked ? R.color.color_Orange : R.color.color_black));
    }

    static class ViewHolder {
        TextView mText;

        ViewHolder(View view) {
            mText = view.findViewById(R.id.drop_down_text_tv);
        }
    }
}
