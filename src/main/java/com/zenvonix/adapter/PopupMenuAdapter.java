/*
 * Lists menu entries by title and reports taps through a single OnItemClickListener. The adapter
 * itself is the click handler of every row, so onClick knows the entry only by the tag
 * onBindViewHolder puts on the row view, which is the item's iconRes as text rather than its
 * position.
 */
package com.zenvonix.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvonix.R;

import java.util.List;

/**
 * 面板
 *
 * 
 */
public class PopupMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    /**
     * 项目列表
     */
    public List<ListItem> items;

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
    public PopupMenuAdapter(Context context, List<ListItem> demos) {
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

    /**
     * The String cast relies on the tag set in onBindViewHolder; for an item whose iconRes is 7
     * the listener receives "7".
     */
    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onItemClick(v, (String)v.getTag());
        }
    }

    /**
     * OnItemClickListener 接口
     *
     * @param listener listener
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        // Passing null turns taps off, since onClick checks for a listener first.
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
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_delete_remarkreply_menu_item, parent, false);
        RecyclerView.ViewHolder mvh = new MenuViewHolder(v);
        // One shared listener serves all rows; which entry was tapped comes from the row's tag.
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
        // Because the tag below is the iconRes, two items with the same iconRes report the same
        // value and the listener cannot tell them apart.
        ListItem item = items.get(position);
        ((MenuViewHolder) holder).titleView.setText(item.getTitle());
        ((MenuViewHolder) holder).itemView.setTag("" + item.getIconRes());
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
    public class MenuViewHolder extends RecyclerView.ViewHolder {
        /**
         * 标题
         */
        TextView titleView;

        /**
         * 构建
         *
         * @param itemView 视图
         */
        MenuViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.pop_list_item);
        }
    }
}
