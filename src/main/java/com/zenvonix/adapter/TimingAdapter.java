/*
 * Lists timer options and marks the one active in the music player. Each item's iconRes holds a
 * timer mode value rather than an image; a row whose value equals MusicPlayer.getTimerMode() gets
 * orange text and a visible check mark, the others a plain color with the mark hidden. The adapter
 * is the click handler of every row and passes the row position, as text, to the listener.
 */
package com.zenvonix.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bilibili.magicasakura.widgets.TintImageView;
import com.zenvonix.R;
import com.zenvonix.service.MusicPlayer;

import java.util.List;

/**
 * 面板
 *
 * 
 */
public class TimingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    /**
     * 项目列表
     */
    public List<ListItem> items;

    //开始时间
    private long startTime;

    //结束时间
    private long endTime;

    /**
     * context
     */
    private Context context;

    /**
     * 构造方法
     *
     * @param context context
     * @param demos  列表
     */
    public TimingAdapter(Context context, List<ListItem> demos, long startTime, long endTime) {
        // The list is kept as passed, so later changes to it show after a notify call.
        items = demos;
        this.context = context;
    }

    /**
     * 点击监听
     */
    private OnItemClickListener listener = null;

    /**
     * ListView 点击监听
     *
     * 
     */
    public interface OnItemClickListener {
        /**
         * 点击回调
         *
         * @param view view
         * @param position position
         */
        void onItemClick(View view, String position);
    }

    @Override
    public void onClick(View v) {

        if (listener != null) {
            // The tag is the row position as text, e.g. "2" for the third row; the cast relies on
            // onBindViewHolder's string tag.
            listener.onItemClick(v, (String)v.getTag());
        }
    }

    /**
     * OnItemClickListener 接口
     *
     * @param listener listener
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * 视图创建
     *
     * @param parent   parent
     * @param viewType viewType
     * @return RecyclerView.ViewHolder
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Each row comes from the same item layout; there is one view type.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_unit_dingshi_item, parent, false);
        RecyclerView.ViewHolder mvh = new TimingViewHolder(v);
        // One shared handler serves all rows; the row's tag tells which option was tapped.
        v.setOnClickListener(this);
        return mvh;
    }

    /**
     * 视图绑定
     *
     * @param holder holder
     * @param position position
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        ListItem item = items.get(position);
        ((TimingViewHolder) holder).titleView.setText(item.getTitle());
        // The mode is read at each bind, so a new mode shows only after the rows are rebound.
        int timerMode = MusicPlayer.getTimerMode();
        // Both branches set the text color and the check mark's visibility, so a recycled holder
        // does not keep the previous row's look.
        if(item.getIconRes() == timerMode){
            ((TimingViewHolder) holder).titleView.setTextColor(ContextCompat.getColor(context, R.color.orange_dark));
            ((TimingViewHolder) holder).checkIcon.setImageTintList(R.color.orange_dark);
            ((TimingViewHolder) holder).checkIcon.setVisibility(View.VISIBLE);
        } else {
            ((TimingViewHolder) holder).titleView.setTextColor(ContextCompat.getColor(context, R.color.avatar_background));
            ((TimingViewHolder) holder).checkIcon.setVisibility(View.GONE);
        }
        ((TimingViewHolder) holder).itemView.setTag("" + position);
    }

    /**
     * 获得大小
     *
     * @return 大小
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * 视图元素
     *
     * 
     */
    public class TimingViewHolder extends RecyclerView.ViewHolder {
        /**
         * 标题
         */
        TextView titleView;

        /**
         * Visible only on the row of the active mode.
         */
        TintImageView checkIcon;

        /**
         * 构建
         *
         * @param itemView 视图
         */
        TimingViewHolder(View itemView) {
            super(itemView);
            checkIcon = (TintImageView) itemView.findViewById(R.id.timing_closed_selected);
            titleView = (TextView) itemView.findViewById(R.id.pop_list_item);
        }
    }
}
