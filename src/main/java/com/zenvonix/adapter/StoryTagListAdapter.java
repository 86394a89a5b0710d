/*
 * Lists story tags, marking in red with a selected background the one whose code matches the code
 * given to the constructor, and reports taps by position. The adapter is the click handler of
 * every row; onClick reads the row's Integer tag, asks for all rows to be rebound, then calls the
 * listener.
 */
package com.zenvonix.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvonix.R;
import com.zenvonix.json.StoryTag;

import java.util.List;

/**
 * 面板
 *
 * 
 */
public class StoryTagListAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    private List<StoryTag> tags;
    private Context context;
    private String selectedCode;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindHolder((TagViewHolder) holder, position);
    }

    /**
     * 点击监听
     */
    private OnItemClickListener listener;

    /**
     * 构造方法
     *
     * @param demos demos
     */
    public StoryTagListAdapter(Context context,List<StoryTag> demos,String tcode) {
        tags = demos;
        selectedCode = tcode;
        this.context = context;
    }

    /**
     * TagViewHolder
     *
     * 
     */
    public static class TagViewHolder extends RecyclerView.ViewHolder {
        /**
         * titleView TextView
         */
         public TextView titleView;

        /**
         * 构造方法
         *
         * @param itemView view
         */
        public TagViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.class_title);
        }
    }

    public TagViewHolder createHolder(ViewGroup parent, int type) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.all_class_item, parent, false);
        // One shared handler serves all rows; bindHolder's tag identifies the row.
        v.setOnClickListener(this);
        return new TagViewHolder(v);
    }

    public void bindHolder(final TagViewHolder holder, int position) {
        StoryTag tag = tags.get(position);
        // A count of -1 shows the name alone; otherwise the count follows in brackets, e.g. name
        // Poems with count 12 shows "Poems(12)".
        holder.titleView.setText(tag.getNum() == -1 ? tag.getTname() : (tag.getTname() + "(" + tag.getNum()+")"));
        holder.itemView.setTag(position);
        // getTcode must not be null, as equals is called on it; a null selectedCode marks no row.
        if (tag.getTcode().equals(selectedCode)) {
            holder.titleView.setTextColor(Color.RED);
            holder.titleView.setBackgroundResource(R.drawable.story_class_selected);
        } else {
            holder.titleView.setTextColor(Color.BLACK);
            holder.titleView.setBackgroundColor(Color.rgb(0xff, 0xff, 0xff));
            // Clearing the background resource also removes the white color set just above, and
            // undoes the selected drawable a recycled holder may still carry.
            holder.titleView.setBackgroundResource(0);
        }
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    @Override
    public void onClick(View v) {
        // The position as of the row's last bind.
        int itemPosition = (int) v.getTag();
        // Asks for every row to be rebound; the rebind happens on the next layout, after the
        // listener has run.
        notifyDataSetChanged();
        if (listener != null) {
            listener.onItemClick(v, itemPosition);
        }
    }

    /**
     * 项目点击监听接口
     */
    public interface OnItemClickListener {

        /**
         * 点击回调
         *
         * @param view view
         * @param position position
         */
        void onItemClick(View view, int position);
    }

    /**
     * OnItemClickListener 接口
     *
     * @param listener listener
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
