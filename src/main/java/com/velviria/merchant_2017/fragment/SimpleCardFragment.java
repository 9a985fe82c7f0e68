/*
 * Shows one tab of the nearby list as two stacked RecyclerViews, tasks above bikes, with an empty
 * text when both lists are empty. getInstance copies both lists into the arguments Bundle and
 * onCreate reads them back into mTasks and mBikes, so the lists come back when the fragment is
 * recreated. onCreateView then builds both adapters over those same lists. Row taps look the item
 * up by position in those lists and open it through UIHelper.showBikeDetail, tasks by their bike
 * id and bikes by their own id.
 */
package com.velviria.merchant_2017.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velviria.merchant_2017.R;
import com.velviria.merchant_2017.adapter.BikeAdapter;
import com.velviria.merchant_2017.adapter.TaskAdapter;
import com.velviria.merchant_2017.listener.AcceptClickListener;
import com.velviria.merchant_2017.listener.OnItemClickListener;
import com.velviria.merchant_2017.listener.RingClickListener;
import com.velviria.merchant_2017.manager.UIHelper;
import com.velviria.merchant_2017.model.Bike;
import com.velviria.merchant_2017.model.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * One tab of the nearby list: the given tasks above the given bikes. A tap on a row opens the bike.
 */
public class SimpleCardFragment extends Fragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_TASKS = "tasks";
    private static final String ARG_BIKES = "bikes";

    /**
     * Both start empty so onCreateView works even with no arguments or missing entries.
     */
    private List<Task> mTasks = new ArrayList<>();
    private List<Bike> mBikes = new ArrayList<>();

    public static SimpleCardFragment getInstance(String title, List<Task> tasks, List<Bike> bikes) {
        SimpleCardFragment sf = new SimpleCardFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        // The lists are copied into ArrayLists because putSerializable needs a Serializable value
        // and a List in general isn't one; their elements must be serializable as well for the
        // bundle to be saved. Null becomes an empty list.
        args.putSerializable(ARG_TASKS, tasks == null ? new ArrayList<Task>() : new ArrayList<>(tasks));
        args.putSerializable(ARG_BIKES, bikes == null ? new ArrayList<Bike>() : new ArrayList<>(bikes));
        sf.setArguments(args);
        return sf;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Unchecked casts: getInstance put these values in as ArrayLists of these types.
            List<Task> tasks = (List<Task>) args.getSerializable(ARG_TASKS);
            List<Bike> bikes = (List<Bike>) args.getSerializable(ARG_BIKES);
            if (tasks != null) {
                mTasks = tasks;
            }
            if (bikes != null) {
                mBikes = bikes;
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_simple_card, container, false);
        TextView emptyTv = v.findViewById(R.id.card_empty_tv);
        RecyclerView taskRv = v.findViewById(R.id.card_task_rv);
        RecyclerView bikeRv = v.findViewById(R.id.card_bike_rv);

        taskRv.setLayoutManager(new LinearLayoutManager(getActivity()));
        bikeRv.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Nested scrolling is turned off for both lists so they don't scroll on their own and
        // leave scrolling to their parent.
        taskRv.setNestedScrollingEnabled(false);
        bikeRv.setNestedScrollingEnabled(false);

        TaskAdapter taskAdapter = new TaskAdapter();
        // TaskAdapter calls all three listeners without a null check, so all are set. Accepting
        // and ringing are done on the other screens; here they do nothing.
        taskAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position indexes mTasks, the list the adapter is given below, so the adapter
                // must keep that order.
                UIHelper.showBikeDetail(getActivity(), mTasks.get(position).getBike_id());
            }
        });
        taskAdapter.setAcceptClickListener(new AcceptClickListener() {
            @Override
            public void onAcceptClick(int taskId) {
            }
        });
        taskAdapter.setRingClickListener(new RingClickListener() {
            @Override
            public void onRingClick(int bikeId) {
            }
        });
        taskRv.setAdapter(taskAdapter);
        // The list is handed over after the adapter is attached; the click listener above reads
        // the same mTasks.
        taskAdapter.setDataChanged(mTasks);

        BikeAdapter bikeAdapter = new BikeAdapter(mBikes);
        bikeAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Bikes open by their own id, tasks above by the bike id the task carries; both
                // land on the same screen.
                UIHelper.showBikeDetail(getActivity(), mBikes.get(position).getId());
            }
        });
        bikeRv.setAdapter(bikeAdapter);

        // The empty text shows only when both lists are empty; one non-empty list is enough to
        // hide it.
        emptyTv.setVisibility(mTasks.isEmpty() && mBikes.isEmpty() ? View.VISIBLE : View.GONE);
        return v;
    }
}
