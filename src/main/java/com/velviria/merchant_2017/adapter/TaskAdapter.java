/*
 * Binds a list of Task objects into RecyclerView rows inflated from view_task, showing distance, a
 * battery ring, bike or time details and a status label. onCreateViewHolder inflates a row and
 * records the parent's context, which onBindViewHolder then uses for every color lookup. Each bind
 * first resets the shared colors and battery rows, then branches on the task status, and last lays
 * rented-task styling over the title and ring. Taps on the row, the status label and the ring go
 * to three listeners that callers install through the setters. setDataChanged swaps in the whole
 * list and triggers a full rebind.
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
import com.velviria.merchant_2017.listener.AcceptClickListener;
import com.velviria.merchant_2017.listener.OnItemClickListener;
import com.velviria.merchant_2017.listener.RingClickListener;
import com.velviria.merchant_2017.model.BatteryDetail;
import com.velviria.merchant_2017.model.Task;
import com.velviria.merchant_2017.util.MyPreference;

import java.util.ArrayList;
import java.util.List;

public class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.ViewHolder> {
    /**
     * Set from the parent in onCreateViewHolder and read throughout onBindViewHolder; RecyclerView
     * creates a holder before binding it, so this is assigned before the first bind.
     */
    public Context context;
    /**
     * Starts empty so getItemCount is 0 until setDataChanged supplies a list; after that it is the
     * caller's own list object, since the setter assigns the reference.
     */
    private List<Task> mList = new ArrayList<>();

    /**
     * Called from the row click of status 0, 1 and 2 tasks; it must be set before such a row is
     * tapped, because the click handler calls it directly.
     */
    public OnItemClickListener mOnItemClickListener;
    /**
     * Fired from the status label; like the item listener, it must be installed before the label
     * is tapped.
     */
    private AcceptClickListener mAcceptClickListener;
    /**
     * Fired from the ring with the task's bike id; it must be installed before the ring is tapped.
     */
    private RingClickListener mRingClickListener;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_task, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // position indexes mList directly, so it is bounded by the size getItemCount reports.
        final Task task = mList.get(position);
        // Distances under 1000 are shown in metres and larger ones in kilometres, both to two
        // decimals; for example 850 shows as 850.00m and 1500 as 1.50km. Status 3 later replaces
        // this text with the bike label.
        if (task.getDistance() < 1000) {
            holder.distanceTv.setText(String.format("%.2fm", task.getDistance()));
        } else {
            holder.distanceTv.setText(String.format("%.2fkm", task.getDistance() / 1000));
        }
        // The ring shows after_battery_level for every status, even though statuses 3 and 4 hide
        // the ring.
        holder.progress.setProgress(task.getAfter_battery_level());

        // The stroke and the ring's text are reset to black on every bind because the rented-task
        // branch below may have turned them red or orange on this holder earlier.
        holder.progress.setFinishedStrokeColor(ContextCompat.getColor(context,R.color.color_black));
        holder.progress.setTextColor(ContextCompat.getColor(context,R.color.color_black));
        // Only a status-0 task with batteries fills the battery rows, so they are cleared first for
        // a holder that showed another task's batteries.
        holder.battery1_tv.setText("");
        holder.battery2_tv.setText("");
        holder.battery3_tv.setText("");

        // Each case sets the status text, ring visibility, date line and text colors; a status
        // outside 0 to 4 matches no case and leaves those views as the holder's previous binding
        // left them.
        switch (task.getTask_status()) {
            case 0:
                holder.statusTv.setText(R.string.str_task_accept);
                holder.progress.setVisibility(View.VISIBLE);

                holder.statusTv.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
                holder.statusTv.setBackgroundResource(R.drawable.shape_orange);

                holder.dateTv.setText("车辆编号："+task.getBike_id());

                holder.dateTv.setTextColor(ContextCompat.getColor(context,R.color.color_black));
                holder.titleTv.setTextColor(ContextCompat.getColor(context,R.color.color_black));
                holder.distanceTv.setTextColor(ContextCompat.getColor(context,R.color.color_black));

                // The position is read at click time with getLayoutPosition, so it gives where the
                // row sits now rather than the position it was bound at.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int pos = holder.getLayoutPosition();
                        mOnItemClickListener.onItemClick(holder.itemView, pos);
                    }
                });

                // Empty strings mark battery rows with nothing to show, and the checks further
                // down compare against them.
                String info1Str = "", info2Str = "", info3Str = "";

                // Percentages default to 0 for missing slots, so an absent battery counts as 0 in
                // the min comparisons below.
                int battery1_per = 0, battery2_per = 0, battery3_per = 0;
                if (task.getBatterys() != null) {
                    BatteryDetail battery1 = task.getBatterys().getBattery1();
                    if (battery1 != null) {
                        battery1_per = battery1.getRelative_percent();
                    }
                    BatteryDetail battery2 = task.getBatterys().getBattery2();
                    if (battery2 != null) {
                        battery2_per = battery2.getRelative_percent();
                    }
                    BatteryDetail battery3 = task.getBatterys().getBattery3();
                    if (battery3 != null) {
                        battery3_per = battery3.getRelative_percent();
                    }

                    //取电量最少的那个电池的信息
                    int lowest;
                    // A missing slot or a bms_id of 0 marks a slot as empty, and the first empty
                    // slot ends the list, so batteries after it are neither shown nor counted.
                    if (battery1 == null || battery1.getBms_id() == 0) {
                        lowest = Math.min(battery2_per, battery3_per);
                    } else if (battery2 == null || battery2.getBms_id() == 0) {
                        info1Str = battery1.getBattery_id() + "(" + battery1_per + "%)";
                        lowest = Math.min(battery1_per, battery3_per);
                    } else if (battery3 == null || battery3.getBms_id() == 0) {
                        info1Str = battery1.getBattery_id() + "(" + battery1_per + "%)";
                        info2Str = battery2.getBattery_id() + "(" + battery2_per + "%)";
                        lowest = Math.min(battery1_per, battery2_per);
                    } else {
                        info1Str = battery1.getBattery_id() + "(" + battery1_per + "%)";
                        info2Str = battery2.getBattery_id() + "(" + battery2_per + "%)";
                        info3Str = battery3.getBattery_id() + "(" + battery3_per + "%)";
                        lowest = Math.min(battery1_per, Math.min(battery2_per, battery3_per));
                    }

                    if (!info1Str.equals("")) {
                        holder.battery1_tv.setText(info1Str);
                    } else {
                        holder.battery1_tv.setText("");
                    }

                    // Battery 2 and 3 texts are prefixed with three spaces to separate them from
                    // the entry before them.
                    if (!info2Str.equals("")) {
                        holder.battery1_tv.setText(info1Str);
                        holder.battery2_tv.setText("   " + info2Str);
                    } else {
                        holder.battery2_tv.setText("");
                    }


                    if (!info3Str.equals("")) {
                        holder.battery1_tv.setText(info1Str);
                        holder.battery2_tv.setText("   " + info2Str);
                        holder.battery3_tv.setText("   " + info3Str);
                    } else {
                        holder.battery3_tv.setText("");
                    }


                    // When only battery1 is fitted, lowest was taken as min(battery1, battery3), and
                    // the empty slot's 0 would win. For example, battery1 at 60% with slot 3 empty
                    // gives min(60, 0) = 0, so lowest is reset to 60 here.
                    if ((battery2 == null || battery2.getBms_id() == 0) && (battery3 == null || battery3.getBms_id() == 0)) {
                        lowest = battery1_per;
                    }

                    // The three checks run in the order 3, 2, 1, and each later match overrides
                    // the earlier one, so on a tie the lower-numbered battery turns red; for
                    // example with 40%, 40% and 70%, battery2 turns red first, then battery1 also
                    // matches 40 and takes the red while battery2 goes back to black.
                    if (lowest == battery3_per) {
                        holder.battery3_tv.setTextColor(ContextCompat.getColor(context, R.color.color_red));
                        holder.battery1_tv.setTextColor(ContextCompat.getColor(context, R.color.color_black));
                        holder.battery2_tv.setTextColor(ContextCompat.getColor(context, R.color.color_black));
                    }
                    if (lowest == battery2_per) {
                        holder.battery2_tv.setTextColor(ContextCompat.getColor(context, R.color.color_red));
                        holder.battery1_tv.setTextColor(ContextCompat.getColor(context, R.color.color_black));
                        holder.battery3_tv.setTextColor(ContextCompat.getColor(context, R.color.color_black));
                    }
                    if (lowest == battery1_per) {
                        holder.battery1_tv.setTextColor(ContextCompat.getColor(context, R.color.color_red));
                        holder.battery2_tv.setTextColor(ContextCompat.getColor(context, R.color.color_black));
                        holder.battery3_tv.setTextColor(ContextCompat.getColor(context, R.color.color_black));
                    }
                }

                break;
            case 1:
                // Status 1 is styled like an accept button only when the task's staff_id equals
                // the user id MyPreference returns; for any other staff member the label is plain
                // orange text on a transparent background.
                int userId = MyPreference.getInstance(context).getUserId();
                if (userId == task.getStaff_id()) {
                    holder.statusTv.setText(R.string.str_task_accept);
                    holder.statusTv.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
                    holder.statusTv.setBackgroundResource(R.drawable.shape_orange);
                } else {
                    holder.statusTv.setText("已推送");
                    holder.statusTv.setBackgroundResource(R.color.colorTransparent);
                    holder.statusTv.setTextColor(ContextCompat.getColor(context, R.color.color_Orange));
                }
                // Statuses 0, 1 and 2 all set the ring visible, because a recycled holder may have
                // had it hidden by status 3 or 4.
                holder.progress.setVisibility(View.VISIBLE);

                holder.dateTv.setText("车辆编号："+task.getBike_id());
                holder.dateTv.setTextColor(ContextCompat.getColor(context, R.color.color_black));
                holder.titleTv.setTextColor(ContextCompat.getColor(context,R.color.color_black));
                holder.distanceTv.setTextColor(ContextCompat.getColor(context,R.color.color_black));

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int pos = holder.getLayoutPosition();
                        mOnItemClickListener.onItemClick(holder.itemView, pos);
                    }
                });

                break;
            case 2:
                // Status 2 shows a transparent orange label but, like statuses 0 and 1, keeps the
                // ring visible and the row clickable.
                holder.statusTv.setText(R.string.str_task_uncomplete);
                holder.progress.setVisibility(View.VISIBLE);
                holder.statusTv.setBackgroundResource(R.color.colorTransparent);
                holder.statusTv.setTextColor(ContextCompat.getColor(context, R.color.color_Orange));

                holder.dateTv.setText("车辆编号："+task.getBike_id());
                holder.dateTv.setTextColor(ContextCompat.getColor(context, R.color.color_black));
                holder.titleTv.setTextColor(ContextCompat.getColor(context,R.color.color_black));
                holder.distanceTv.setTextColor(ContextCompat.getColor(context,R.color.color_black));

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                int pos = holder.getLayoutPosition();
                mOnItemClickListener.onItemClick(holder.itemView, pos);
                }
                });
                break;
            // Statuses 3 and 4 open nothing, so they clear the row click listener an earlier
            // binding may have given a recycled row.
            case 3:
                holder.itemView.setOnClickListener(null);
                holder.statusTv.setText(R.string.str_task_complete);
                holder.progress.setVisibility(View.GONE);
                holder.statusTv.setBackgroundResource(R.color.colorTransparent);

                // Completed tasks are greyed out with the light black color across all four text
                // views.
                holder.dateTv.setTextColor(ContextCompat.getColor(context,R.color.color_black_light));
                holder.statusTv.setTextColor(ContextCompat.getColor(context,R.color.color_black_light));
                holder.distanceTv.setTextColor(ContextCompat.getColor(context,R.color.color_black_light));
                holder.titleTv.setTextColor(ContextCompat.getColor(context,R.color.color_black_light));
                holder.dateTv.setText("完成时间："+task.getFinished_time());

                // Overrides the distance text set before the switch with the bike id.
                holder.distanceTv.setText(task.getBike_id()+"号车");
                break;
            case 4:
                holder.itemView.setOnClickListener(null);
                holder.statusTv.setText("未完成");
                holder.progress.setVisibility(View.GONE);
                holder.statusTv.setBackgroundResource(R.color.colorTransparent);
                // Status 4 colors all four text views red and shows the distributed time in the
                // date line instead of the bike id.
                holder.dateTv.setTextColor(ContextCompat.getColor(context,R.color.color_red));
                holder.statusTv.setTextColor(ContextCompat.getColor(context,R.color.color_red));
                holder.distanceTv.setTextColor(ContextCompat.getColor(context,R.color.color_red));
                holder.titleTv.setTextColor(ContextCompat.getColor(context,R.color.color_red));
                holder.dateTv.setText("时间："+task.getDistributed_time());
                break;
        }

        // Both listeners are reattached on every bind, so they capture this binding's task rather
        // than the one a recycled holder showed before.
        holder.statusTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The accept listener fires only when the label's current text equals this
                // literal, so tapping a label that shows any other text does nothing.
                if (holder.statusTv.getText().equals("接受")) {
                    mAcceptClickListener.onAcceptClick(task.getId());
                }
            }
        });

        // The ring listener is attached for every status, including 3 and 4, where the ring is
        // hidden.
        holder.progress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The ring passes the bike id, not the task id, to the ring listener.
                mRingClickListener.onRingClick(task.getBike_id());
            }
        });

        // Runs after the switch, so for rented tasks its colors replace those the status case
        // chose; a rented status 3 task, for instance, gets black date and distance text instead
        // of light black.
        if (task.is_rent()) {
            // A locked rented task turns the title and ring red, and an unlocked one turns them
            // orange; each appends its own suffix to the task type name.
            if (task.is_lock()) {
                holder.titleTv.setText(task.getTaskTypeName()+"(骑行锁车)");
                holder.titleTv.setTextColor(ContextCompat.getColor(context,R.color.color_red));
                holder.progress.setFinishedStrokeColor(ContextCompat.getColor(context,R.color.color_red));
                holder.progress.setTextColor(ContextCompat.getColor(context,R.color.color_red));
            }else {
                holder.titleTv.setTextColor(ContextCompat.getColor(context,R.color.color_Orange));
                holder.progress.setFinishedStrokeColor(ContextCompat.getColor(context,R.color.color_Orange));
                holder.progress.setTextColor(ContextCompat.getColor(context,R.color.color_Orange));
                holder.titleTv.setText(task.getTaskTypeName()+"(骑行中)");
            }
            holder.dateTv.setTextColor(ContextCompat.getColor(context,R.color.color_black));
            holder.distanceTv.setTextColor(ContextCompat.getColor(context,R.color.color_black));
        }else{
            // A task that is not rented gets the bare type name as its title and keeps the title
            // color its status case set.
            holder.titleTv.setText(task.getTaskTypeName());
        }


    }

    @Override
    public int getItemCount() {
        // Reflects whichever list setDataChanged last supplied.
        return mList.size();
    }

    /**
     * Looks up the row's views once when a row is inflated, so each bind only sets their content
     * and colors.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView titleTv, distanceTv, dateTv, statusTv, battery1_tv, battery2_tv, battery3_tv;
        ArcProgress progress;

        public ViewHolder(View itemView) {
            super(itemView);
            titleTv = itemView.findViewById(R.id.task_title_tv);
            distanceTv = itemView.findViewById(R.id.task_distance_tv);
            dateTv = itemView.findViewById(R.id.task_date_tv);
            statusTv = itemView.findViewById(R.id.task_status_tv);
            progress = itemView.findViewById(R.id.item_progress);
            battery1_tv = itemView.findViewById(R.id.battery1_tv);
            battery2_tv = itemView.findViewById(R.id.battery2_tv);
            battery3_tv = itemView.findViewById(R.id.battery3_tv);
        }
    }

    /**
     * Replaces any earlier item listener; it is used by rows bound from then on.
     */
    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;

    }

    /**
     * Replaces the shown list and rebinds every visible row; tasks must not be null, since
     * getItemCount calls size on it.
     */
    public void setDataChanged(List<Task> tasks) {
        mList = tasks;
        notifyDataSetChanged();
    }

    /**
     * Replaces any earlier accept listener; the status label handler reads this field at click
     * time, so the new listener takes effect at once.
     */
    public void setAcceptClickListener(AcceptClickListener listener) {
        this.mAcceptClickListener = listener;
    }

    /**
     * Replaces any earlier ring listener; the ring handler reads this field at click time, so the
     * new listener takes effect at once.
     */
    public void setRingClickListener(RingClickListener listener) {
        this.mRingClickListener = listener;
    }


}
