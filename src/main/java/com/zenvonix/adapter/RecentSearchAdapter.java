/*
 * Lists recent search keywords read from PlaylistTable and hands a tapped keyword's text to a
 * KeywordListener. The constructor loads the keywords once, and refresh reloads them and redraws.
 * Each holder handles its own taps and looks the keyword up in the current list by its position at
 * tap time, so the list field and the rows must stay in step through notify calls.
 */
package com.zenvonix.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvonix.R;
import com.zenvonix.fragmentnet.KeywordListener;
import com.zenvonix.provider.PlaylistTable;

import java.util.ArrayList;

/**
 * RecentSearchAdapter
 *
 */
public class RecentSearchAdapter extends RecyclerView.Adapter {
    /**
     * 关键词列表
     */
    private ArrayList<String> keywords = new ArrayList<String>();

    /**
     * listener
     */
    private KeywordListener listener;

    /**
     * context
     */
    private Context context;

    /**
     * 构造函数
     *
     * @param activity activity
     */
    public RecentSearchAdapter(Activity activity) {
        context = activity;
        PlaylistTable table = PlaylistTable.getInstance(activity);
        // Keywords are loaded once here; later changes show only after refresh.
        keywords = table.getKeywords();
    }

    /**
     * 刷新数据
     */
    public void refresh() {
        // The table is updated before it is read, so the keywords fetched next reflect that
        // update; the field then points at the new list and every row is rebound.
        PlaylistTable.getInstance(context).update(null);
        keywords = PlaylistTable.getInstance(context).getKeywords();
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Every holder comes from createHolder, so the cast to KeywordViewHolder holds.
        bindHolder((KeywordViewHolder)holder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleHolder((KeywordViewHolder)holder);
    }

    /**
     * 设置监听
     *
     * @param listener listener
     */
    public void setOnKeywordClickListener(KeywordListener listener) {
        this.listener = listener;
    }

    public KeywordViewHolder createHolder(ViewGroup parent, int type) {
        // Inflating with a null root means layout attributes on the item's root view are not
        // applied against the parent.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recent_search_item, null);
        return new KeywordViewHolder(v);
    }

    public void bindHolder(KeywordViewHolder holder, int position) {
        holder.titleView.setText(keywords.get(position));
    }

    /**
     * Nothing is released when a row is recycled; onViewRecycled routes here.
     */
    public void recycleHolder(KeywordViewHolder holder) {
    }

    @Override
    public int getItemCount() {
        return keywords.size();
    }

    /**
     * KeywordViewHolder
     *
     */
    public class KeywordViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * titleView
         */
        TextView titleView;

        /**
         * 构造函数
         *
         * @param itemView itemView
         */
        public KeywordViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A row waiting for the next layout has no position, and its tap is ignored.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            // Without a listener the tap does nothing.
            if (listener != null) {
                listener.onKeywordClick(keywords.get(getAdapterPosition()));
            }
        }
    }
}
