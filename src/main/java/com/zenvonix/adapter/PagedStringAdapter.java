/*
 * Shows one page of a string list in a RecyclerView, where page counts from 1 and row positions
 * are offset past the earlier pages. The page and page size are fixed by the constructor and
 * shared by getItemCount and onBindViewHolder.
 */
package com.zenvonix.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvonix.R;

import java.util.List;

/**
 * 项目列表
 *
 * 
 */
public class PagedStringAdapter extends RecyclerView.Adapter {
    /**
     * 项目
     */
    private List<String> items;

    /**
     * 页数
     */
    private int page;

    /**
     * 页容量
     */
    private int pageSize;

    /**
     * 构造函数
     *
     * @param items    项目
     * @param page     页数
     * @param pageSize 页容量
     */
    public PagedStringAdapter(List<String> items, int page, int pageSize) {
        super();
        this.items = items;
        this.page = page;
        this.pageSize = pageSize;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.all_class_item, parent, false);
        return new PageViewHolder(itemView);
    }

    /**
     * Maps a row to its list index: with page 3 and pageSize 10, row 4 shows items.get(24).
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        ((PageViewHolder) holder).titleView.setText(items.get((page - 1) * pageSize + position));
    }

    /**
     * With 25 items and pageSize 10, page 2 gets 10 rows because 25 > 20, while page 3 gets 25 -
     * 20 = 5 rows, the remainder.
     */
    @Override
    public int getItemCount() {
        // 总数超过页容量 返回当前页容量
        // 总数尚未能填充一页返回实际数量
        return items.size() > page * pageSize * 1 ? pageSize * 1 : items.size() - (page - 1) * pageSize * 1;
    }

    /**
     * 单项
     *
     */
    class PageViewHolder extends RecyclerView.ViewHolder {
        /**
         * 标签
         */
        TextView titleView;

        /**
         * 构造函数
         *
         * @param itemView
         */
        public PageViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.class_title);
        }
    }
}
