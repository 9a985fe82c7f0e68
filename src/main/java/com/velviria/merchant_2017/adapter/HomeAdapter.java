/*
 * Builds one task card per list entry for a ViewPager: instantiateItem inflates a fresh card,
 * fills it from the Task at that position, adds it to the container and returns the card itself as
 * the page key, which isViewFromObject compares by identity and destroyItem removes. Whether a
 * card offers the accept control or a status label depends on the task status and on the user id
 * stored in MyPreference. A tap on the card goes to the listener set through
 * setOnItemClickListener, if there is one. A tap on the accept control is posted on EventBus
 * instead, so it works without any listener.
 */
package com.velviria.merchant_2017.adapter;

import android.content.Context;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.velviria.merchant_2017.R;
import com.velviria.merchant_2017.listener.OnItemClickListener;
import com.velviria.merchant_2017.model.Task;
import com.velviria.merchant_2017.util.MyPreference;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Task cards of the home pager. A tap on a card reports its position to the item listener; the
 * accept control posts an android.os.Message with the card position in obj on EventBus, which the
 * home screen turns into an accept request.
 */
public class HomeAdapter extends PagerAdapter {
    /**
     * Holds the caller's list itself rather than a copy, so later changes to that list show once
     * the pager is told to refresh; a null list leaves it empty and getCount returns 0.
     */
    private List<Task> mList = new ArrayList<>();
    private Context context;
    private ViewPager mViewPager;
    private OnItemClickListener mOnItemClickListener;

    public HomeAdapter(List<Task> list, Context context, ViewPager viewPager) {
        if (list != null) {
            mList = list;
        }
        this.context = context;
        this.mViewPager = viewPager;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // A new card is inflated for every page and never recycled, so the red colour set for
        // status 4 below can't leak onto another card. attachToRoot is false because the card is
        // added to the container at the end.
        View card = LayoutInflater.from(context).inflate(R.layout.item_home_card, container, false);
        Task task = mList.get(position);

        TextView titleTv = card.findViewById(R.id.card_title_tv);
        TextView bikeTv = card.findViewById(R.id.card_bike_tv);
        TextView distanceTv = card.findViewById(R.id.card_distance_tv);
        TextView timeTv = card.findViewById(R.id.card_time_tv);
        TextView statusTv = card.findViewById(R.id.card_status_tv);
        TextView acceptTv = card.findViewById(R.id.card_accept_tv);
        ArcProgress progress = card.findViewById(R.id.card_progress);

        titleTv.setText(task.getTaskTypeName());
        bikeTv.setText("车辆编号：" + task.getBike_id());
        // Distances under 1000 are shown in metres and the rest in kilometres, both with two
        // decimals: 850 shows as 850.00m, 1500 as 1.50km.
        if (task.getDistance() < 1000) {
            distanceTv.setText(String.format("%.2fm", task.getDistance()));
        } else {
            distanceTv.setText(String.format("%.2fkm", task.getDistance() / 1000));
        }
        // A null time is replaced by empty text, since concatenating null would print the word
        // null.
        timeTv.setText("下发时间：" + (task.getDistributed_time() == null ? "" : task.getDistributed_time()));
        progress.setProgress(task.getAfter_battery_level());

        // Status 0 (created) and status 1 pushed to me can be accepted; 2 is in progress.
        boolean canAccept = task.getTask_status() == 0
                || (task.getTask_status() == 1 && task.getStaff_id() == MyPreference.getInstance(context).getUserId());
        // Exactly one of the two views is visible: the accept control when the task can be taken,
        // otherwise the status label.
        if (canAccept) {
            statusTv.setVisibility(View.GONE);
            acceptTv.setVisibility(View.VISIBLE);
        } else {
            acceptTv.setVisibility(View.GONE);
            statusTv.setVisibility(View.VISIBLE);
            // Only reached when canAccept is false, so status 1 here means a task pushed to
            // another staff member; unknown codes clear the label.
            switch (task.getTask_status()) {
                case 1:
                    statusTv.setText("已推送");
                    break;
                case 2:
                    statusTv.setText(R.string.str_task_uncomplete);
                    break;
                case 3:
                    statusTv.setText(R.string.str_task_complete);
                    break;
                case 4:
                    statusTv.setText("未完成");
                    statusTv.setTextColor(ContextCompat.getColor(context, R.color.color_red));
                    break;
                default:
                    statusTv.setText("");
                    break;
            }
        }

        acceptTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Message.obtain takes a pooled Message; obj carries the card position boxed as an
                // Integer, not the task id, so the receiver has to look the task up in the same
                // list and order.
                Message msg = Message.obtain();
                msg.obj = position;
                EventBus.getDefault().post(msg);
            }
        });
        // The position is the one captured when the page was created; without a listener the tap
        // does nothing.
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(view, position);
                }
            }
        });

        // PagerAdapter leaves adding the page to instantiateItem; the returned card is the key
        // that isViewFromObject and destroyItem receive later.
        container.addView(card);
        return card;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }
}
