/*
 * Offers a bottom sheet of sleep-timer choices for playback and stores the chosen one in
 * MusicPlayer. onCreateView sets up the window and RecyclerView, then populateItems builds the
 * seven rows and the adapter, setupAdapter attaches the click handler, and addDivider draws row
 * dividers. setupAdapter relies on populateItems having created the adapter first. A pick sets a
 * timing type and a stop time on MusicPlayer, broadcasts a change or cancel action, and closes the
 * sheet.
 */
package com.zenvonix.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenvonix.R;
import com.zenvonix.adapter.TimingAdapter;
import com.zenvonix.adapter.ListItem;
import com.zenvonix.service.MusicPlayer;
import com.zenvonix.widget.DividerItemDecoration;
import com.zenvonix.widget.ThrottleClickListener;

import java.util.ArrayList;
import java.util.List;

public class UnitDingshiFragment extends AttachDialogFragment {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private TimingAdapter adapter;
    /**
     * Rows in display order. Each call of populateItems appends seven more to this same list.
     */
    private List<ListItem> items = new ArrayList<ListItem>();

    /**
     * These are scratch values for the click handler. endTime ends up as either a clock time or a
     * remaining length, depending on the option picked.
     */
    private long startTime;
    private long endTime;
    private long durationMillis;
    private TextView cancelButton;

    public static UnitDingshiFragment newInstance() {
        return new UnitDingshiFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setAttributes(params);
        View view = inflater.inflate(R.layout.fragment_unit_dingshi, container);

        recyclerView = (RecyclerView) view.findViewById(R.id.pop_list);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        cancelButton = (TextView) view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View view) {
                dismiss();
            }
        });

        // Order matters here: setupAdapter only wires and attaches the adapter if populateItems
        // has already created it.
        populateItems();
        setupAdapter();
        addDivider();

        return view;
    }


    private void addDivider() {
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                activity,
                LinearLayoutManager.VERTICAL, false);
        recyclerView.addItemDecoration(dividerItemDecoration);
    }

    /**
     * The number given with each title equals the timing type that its matching case sets (0, 5,
     * 10 up to 90); it is not a list position.
     */
    private void populateItems() {
        addItem("不开启", 0);
        addItem("播完当前故事后停止", 5);
        addItem("10分钟后停止播放", 10);
        addItem("20分钟后停止播放", 20);
        addItem("30分钟后停止播放", 30);
        addItem("60分钟后停止播放", 60);
        addItem("90分钟后停止播放", 90);
        // The adapter is built over the whole items list only after all seven rows have been
        // added.
        adapter = new TimingAdapter(activity, items, 0L, 0L);
    }

    /**
     * repeat is stored through setIconRes, and title becomes the row text.
     */
    public void addItem(String title, int repeat) {
        ListItem item = new ListItem();
        item.setIconRes(repeat);
        item.setTitle(title);
        items.add(item);
    }

    private void setupAdapter() {
        if (adapter != null) {
            adapter.setOnItemClickListener(new TimingAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View itemView, String itemData) {
                    // itemData is parsed as a decimal int to pick the case. Integer.parseInt
                    // throws NumberFormatException on any other text, and a number outside 0 to 6
                    // falls through to default, which leaves the sheet open.
                    int index = Integer.parseInt(itemData);
                    switch (index) {
                        default:
                            break;
                        case 0:
                            // Type 0 with stop time 0 clears the timer, and the cancel action is
                            // broadcast instead of the changed one.
                            MusicPlayer.setTimingType(0);
                            MusicPlayer.setStopTime(0L);
                            activity.sendBroadcast(new Intent("com.zenvonix.stopplaytimecancle"));
                            dismiss();
                            break;
                        case 1:
                            // Example: duration 180000 ms and position 60000 ms give endTime
                            // 120000, which is stored as the stop time. This value is a remaining
                            // length in ms, unlike the clock times stored by the minute options.
                            long duration = MusicPlayer.getDuration();
                            long position = MusicPlayer.getPosition();
                            // 当前故事的剩余播放时长
                            endTime = duration - position;
                            // With less than one second left, nothing is set or broadcast, but the
                            // sheet still closes.
                            if (endTime >= 1000) {
                                MusicPlayer.setStopTime(endTime);
                                MusicPlayer.setTimingType(5);
                                activity.sendBroadcast(new Intent("com.zenvonix.stopplaytimechanged"));
                            }
                            dismiss();
                            break;
                        case 2:
                            MusicPlayer.setTimingType(10);
                            startTime = System.currentTimeMillis();
                            // Example: picked at clock time 1,000,000 ms, the stop time becomes
                            // 1,000,000 + 600,000 = 1,600,000 ms since the epoch.
                            durationMillis = 10 * 60 * 1000;
                            endTime = startTime + durationMillis;
                            MusicPlayer.setStopTime(endTime);
                            activity.sendBroadcast(new Intent("com.zenvonix.stopplaytimechanged"));
                            dismiss();
                            break;
                        case 3:
                            // Same steps as the 10-minute case, with a 1,200,000 ms offset.
                            MusicPlayer.setTimingType(20);
                            startTime = System.currentTimeMillis();
                            durationMillis = 20 * 60 * 1000;
                            endTime = startTime + durationMillis;
                            MusicPlayer.setStopTime(endTime);
                            activity.sendBroadcast(new Intent("com.zenvonix.stopplaytimechanged"));
                            dismiss();
                            break;
                        case 4:
                            MusicPlayer.setTimingType(30);
                            startTime = System.currentTimeMillis();
                            durationMillis = 30 * 60 * 1000;
                            endTime = startTime + durationMillis;
                            MusicPlayer.setStopTime(endTime);
                            activity.sendBroadcast(new Intent("com.zenvonix.stopplaytimechanged"));
                            dismiss();
                            break;
                        case 5:
                            MusicPlayer.setTimingType(60);
                            startTime = System.currentTimeMillis();
                            durationMillis = 60 * 60 * 1000;
                            endTime = startTime + durationMillis;
                            MusicPlayer.setStopTime(endTime);
                            activity.sendBroadcast(new Intent("com.zenvonix.stopplaytimechanged"));
                            dismiss();
                            break;
                        case 6:
                            MusicPlayer.setTimingType(90);
                            startTime = System.currentTimeMillis();
                            // The product is computed in int before it is widened to long;
                            // 5,400,000 is far inside int range.
                            durationMillis = 90 * 60 * 1000;
                            endTime = startTime + durationMillis;
                            MusicPlayer.setStopTime(endTime);
                            activity.sendBroadcast(new Intent("com.zenvonix.stopplaytimechanged"));
                            dismiss();
                            break;
                    }
                }
            });
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The frameless style must be set here, before the dialog is built, for it to apply.
        setStyle(STYLE_NO_FRAME, R.style.CustomDatePickerDialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Applied after super.onStart, once the dialog window exists: full width, with height
        // wrapping the list. Tapping outside dismisses the sheet.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getDialog().setCanceledOnTouchOutside(true);
    }
}
