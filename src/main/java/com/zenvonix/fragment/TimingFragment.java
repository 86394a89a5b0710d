/*
 * Sleep-timer picker with seven rows, off plus presets from 30 to 300 minutes, each with a tick
 * icon. On opening, the tick follows the minute value read from MusicPlayer.getTimerMode(). A tap
 * writes the preset minutes and an absolute stop time in milliseconds into MusicPlayer, shows a
 * toast and closes the dialog. Afterwards the optional listener hears onTimerCancelled for the off
 * row, and onTimerSet whenever MusicPlayer then reports a mode above zero. The timer state itself
 * lives in MusicPlayer; duration, startTime and endTime here only hold the values from the last
 * tap.
 */
package com.zenvonix.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.bilibili.magicasakura.widgets.TintImageView;
import com.zenvonix.MainApplication;
import com.zenvonix.R;
import com.zenvonix.util.ui.ToastUtil;
import com.zenvonix.service.MusicPlayer;

/**
 * <p>
 * Description: 定时关闭对话框
 */

public class TimingFragment extends AttachDialogFragment implements View.OnClickListener {
    // 定时关闭时间
    private long duration;
    // 定时关闭开始时间
    private long startTime;
    // 定时关闭结束时间
    private long endTime;

    // 关闭定时器
    private LinearLayout closedLayout;
    // 30分钟定时器
    private LinearLayout min30Layout;
    // 60分钟定时器
    private LinearLayout min60Layout;
    // 120分钟定时器
    private LinearLayout min120Layout;
    // 180分钟定时器
    private LinearLayout min180Layout;
    // 240分钟定时器
    private LinearLayout min240Layout;
    // 300分钟定时器
    private LinearLayout min300Layout;

    // 关闭定时器选择状态
    private TintImageView closedSelected;
    // 30分钟定时器选择状态
    private TintImageView min30Selected;
    // 60分钟定时器选择状态
    private TintImageView min60Selected;
    // 120分钟定时器选择状态
    private TintImageView min120Selected;
    // 180分钟定时器选择状态
    private TintImageView min180Selected;
    // 240分钟定时器选择状态
    private TintImageView min240Selected;
    // 300分钟定时器选择状态
    private TintImageView min300Selected;

    // 监听器
    private OnTimerListener listener;

    /**
     * Adds nothing beyond the base class.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The dialog offers sleep-timer presets of 0 (off), 30, 60, 120, 180, 240 and 300 minutes,
     * with the state held in MusicPlayer. The tick shown on opening comes from MusicPlayer's timer
     * count.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature is dropped before the layout becomes the dialog's content.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_timing, container);

        // Each row is paired with its tick icon: the rows get the click listener, and the switch
        // below shows or hides the icons.
        closedLayout = (LinearLayout) view.findViewById(R.id.timing_closed_layout);
        closedSelected = (TintImageView) view.findViewById(R.id.timing_closed_selected);
        min30Layout = (LinearLayout) view.findViewById(R.id.timing_30min_layout);
        min30Selected = (TintImageView) view.findViewById(R.id.timing_30min_selected);
        min60Layout = (LinearLayout) view.findViewById(R.id.timing_60min_layout);
        min60Selected = (TintImageView) view.findViewById(R.id.timing_60min_selected);
        min120Layout = (LinearLayout) view.findViewById(R.id.timing_120min_layout);
        min120Selected = (TintImageView) view.findViewById(R.id.timing_120min_selected);
        min180Layout = (LinearLayout) view.findViewById(R.id.timing_180min_layout);
        min180Selected = (TintImageView) view.findViewById(R.id.timing_180min_selected);
        min240Layout = (LinearLayout) view.findViewById(R.id.timing_240min_layout);
        min240Selected = (TintImageView) view.findViewById(R.id.timing_240min_selected);
        min300Layout = (LinearLayout) view.findViewById(R.id.timing_300min_layout);
        min300Selected = (TintImageView) view.findViewById(R.id.timing_300min_selected);

        // All seven rows share onClick, which tells them apart by view id.
        closedLayout.setOnClickListener(this);
        min30Layout.setOnClickListener(this);
        min60Layout.setOnClickListener(this);
        min120Layout.setOnClickListener(this);
        min180Layout.setOnClickListener(this);
        min240Layout.setOnClickListener(this);
        min300Layout.setOnClickListener(this);

        // Minutes of the current preset, where 0 means off.
        int minute = MusicPlayer.getTimerMode();
        MusicPlayer.getTimerValue();

        // Each case shows one tick and hides the other six. A value other than 0, 30, 60, 120,
        // 180, 240 or 300 matches no case, so the ticks keep the visibility they have in the
        // layout.
        switch (minute) {
            case 0:
                closedSelected.setVisibility(View.VISIBLE);
                min30Selected.setVisibility(View.GONE);
                min60Selected.setVisibility(View.GONE);
                min120Selected.setVisibility(View.GONE);
                min180Selected.setVisibility(View.GONE);
                min240Selected.setVisibility(View.GONE);
                min300Selected.setVisibility(View.GONE);
                break;
            case 30:
                closedSelected.setVisibility(View.GONE);
                min30Selected.setVisibility(View.VISIBLE);
                min60Selected.setVisibility(View.GONE);
                min120Selected.setVisibility(View.GONE);
                min180Selected.setVisibility(View.GONE);
                min240Selected.setVisibility(View.GONE);
                min300Selected.setVisibility(View.GONE);
                break;
            case 60:
                closedSelected.setVisibility(View.GONE);
                min30Selected.setVisibility(View.GONE);
                min60Selected.setVisibility(View.VISIBLE);
                min120Selected.setVisibility(View.GONE);
                min180Selected.setVisibility(View.GONE);
                min240Selected.setVisibility(View.GONE);
                min300Selected.setVisibility(View.GONE);
                break;
            case 120:
                closedSelected.setVisibility(View.GONE);
                min30Selected.setVisibility(View.GONE);
                min60Selected.setVisibility(View.GONE);
                min120Selected.setVisibility(View.VISIBLE);
                min180Selected.setVisibility(View.GONE);
                min240Selected.setVisibility(View.GONE);
                min300Selected.setVisibility(View.GONE);
                break;
            case 180:
                closedSelected.setVisibility(View.GONE);
                min30Selected.setVisibility(View.GONE);
                min60Selected.setVisibility(View.GONE);
                min120Selected.setVisibility(View.GONE);
                min180Selected.setVisibility(View.VISIBLE);
                min240Selected.setVisibility(View.GONE);
                min300Selected.setVisibility(View.GONE);
                break;
            case 240:
                closedSelected.setVisibility(View.GONE);
                min30Selected.setVisibility(View.GONE);
                min60Selected.setVisibility(View.GONE);
                min120Selected.setVisibility(View.GONE);
                min180Selected.setVisibility(View.GONE);
                min240Selected.setVisibility(View.VISIBLE);
                min300Selected.setVisibility(View.GONE);
                break;
            case 300:
                closedSelected.setVisibility(View.GONE);
                min30Selected.setVisibility(View.GONE);
                min60Selected.setVisibility(View.GONE);
                min120Selected.setVisibility(View.GONE);
                min180Selected.setVisibility(View.GONE);
                min240Selected.setVisibility(View.GONE);
                min300Selected.setVisibility(View.VISIBLE);
                break;
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sized from the screen of attachedActivity, which comes from AttachDialogFragment; a 1080
        // x 1920 px screen gives width (int)(1080 * 0.79) = 853 and height (int)(1920 * 0.61) =
        // 1171.
        int height = (int) (attachedActivity.getResources().getDisplayMetrics().heightPixels * 0.61);
        int width = (int) (attachedActivity.getResources().getDisplayMetrics().widthPixels * 0.79);
        getDialog().getWindow().setLayout(width, height);
        // Touching outside closes the dialog and leaves the timer unchanged.
        getDialog().setCanceledOnTouchOutside(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Off row: the type and the stop time both go to 0, and only this row calls
            // onTimerCancelled.
            case R.id.timing_closed_layout:
                MusicPlayer.setTimingType(0);
                MusicPlayer.setStopTime(0L);
                if (listener != null) {
                    listener.onTimerCancelled();
                }
                // ToastUtil is given the application context before every show.
                ToastUtil.init(MainApplication.appContext);
                ToastUtil.show("定时停止播放已取消");
                dismiss();
                break;
            case R.id.timing_30min_layout:
                // The minutes passed here are the same values the switch in onCreateView tests
                // for, 30 in this row.
                MusicPlayer.setTimingType(30);
                startTime = System.currentTimeMillis();
                duration = 30 * 60 * 1000;
                // The stop time is absolute wall-clock milliseconds: a startTime of 1,000,000
                // gives an end of 1,000,000 + 1,800,000 = 2,800,000.
                endTime = startTime + duration;
                MusicPlayer.setStopTime(endTime);
                ToastUtil.init(MainApplication.appContext);
                ToastUtil.show("将在半小时后停止播放");
                // dismiss() comes before the listener check after the switch, so the callback
                // arrives once the dialog is already closing.
                dismiss();
                break;
            case R.id.timing_60min_layout:
                MusicPlayer.setTimingType(60);
                startTime = System.currentTimeMillis();
                duration = 60 * 60 * 1000;
                endTime = startTime + duration;
                MusicPlayer.setStopTime(endTime);
                ToastUtil.init(MainApplication.appContext);
                ToastUtil.show("将在1小时后停止播放");
                dismiss();
                break;
            case R.id.timing_120min_layout:
                MusicPlayer.setTimingType(120);
                startTime = System.currentTimeMillis();
                // Two hours is 60 * 60 * 1000 * 2 = 7,200,000 ms, computed in int and widened to
                // long on assignment.
                duration = 60 * 60 * 1000 * 2;
                endTime = startTime + duration;
                MusicPlayer.setStopTime(endTime);
                ToastUtil.init(MainApplication.appContext);
                ToastUtil.show("将在2小时后停止播放");
                dismiss();
                break;
            case R.id.timing_180min_layout:
                MusicPlayer.setTimingType(180);
                startTime = System.currentTimeMillis();
                // Three hours is 10,800,000 ms.
                duration = 60 * 60 * 1000 * 3;
                endTime = startTime + duration;
                MusicPlayer.setStopTime(endTime);
                ToastUtil.init(MainApplication.appContext);
                ToastUtil.show("将在3小时后停止播放");
                dismiss();
                break;
            case R.id.timing_240min_layout:
                MusicPlayer.setTimingType(240);
                startTime = System.currentTimeMillis();
                // Four hours is 14,400,000 ms.
                duration = 60 * 60 * 1000 * 4;
                endTime = startTime + duration;
                MusicPlayer.setStopTime(endTime);
                ToastUtil.init(MainApplication.appContext);
                ToastUtil.show("将在4小时停止播放");
                dismiss();
                break;
            case R.id.timing_300min_layout:
                MusicPlayer.setTimingType(300);
                startTime = System.currentTimeMillis();
                // Five hours is 18,000,000 ms, the largest preset and well inside int range, so
                // the int product does not overflow.
                duration = 60 * 60 * 1000 * 5;
                endTime = startTime + duration;
                MusicPlayer.setStopTime(endTime);
                ToastUtil.init(MainApplication.appContext);
                ToastUtil.show("将在5小时后停止播放");
                dismiss();
                break;
        }
        // This runs after dismiss() for every click. onTimerSet fires only when MusicPlayer reports
        // more than zero minutes, so the off option does not raise it.
        if (listener != null) {
            if (MusicPlayer.getTimerMode() > 0) {
                listener.onTimerSet();
            }
        }
    }

    /**
     * Optional; without a listener the timer is still written to MusicPlayer, and only the
     * callbacks are skipped.
     */
    public void setListener(OnTimerListener listener) {
        this.listener = listener;
    }

    /**
     * onTimerSet follows any tap after which MusicPlayer reports a mode above zero;
     * onTimerCancelled follows only the off row.
     */
    public interface OnTimerListener {
        void onTimerSet();

        void onTimerCancelled();
    }
}
