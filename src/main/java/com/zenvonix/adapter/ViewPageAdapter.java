/*
 * Pages through a fixed list of ready-made views, each returned as its own page key so
 * isViewFromObject compares by identity. notifyDataSetChanged is replaced to refresh each page's
 * RecyclerView adapter, so every view must be a RecyclerView with an adapter set, and the
 * PagerAdapter version is not called.
 */
package com.zenvonix.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Adapter
 *
 * 
 */
public class ViewPageAdapter extends PagerAdapter {
    /**
     * 视图
     */
    private List<View> lists;

    /**
     * 构造
     *
     * @param lists lists
     */
    public ViewPageAdapter(List<View> lists) {
        this.lists = lists;
    }

    /**
     * 获得大小
     *
     * @return 大小
     */
    @Override
    public int getCount() {
        return lists.size();
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(lists.get(position));
    }

    @Override
    public void notifyDataSetChanged() {
        for(View v:lists){
            ((RecyclerView)v).getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A view still attached elsewhere is detached first, since addView fails on a view that
        // already has a parent.
        ViewGroup vp = (ViewGroup) lists.get(position).getParent();
        if (vp != null)
            vp.removeView(lists.get(position));
        container.addView(lists.get(position));
        return lists.get(position);
    }
}
