/*
 * Serves a fixed list of fragments to a view pager: page i is fragments.get(i) and the page count
 * is the list size, so the list's order is the tab order.
 */
package com.zenvonix.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Fragment的Adapter
 * 
 */
public class StoryTabAdapter extends FragmentPagerAdapter {
    /**
     * fragment
     */
    List<Fragment> fragments;

    /**
     * 构造方法
     *
     * @param fm fm
     * @param fs fs
     */
    public StoryTabAdapter(FragmentManager fm, List<Fragment> fs) {
        super(fm);
        fragments = fs;
    }

    @Override
    public Fragment getItem(int i) {
        return fragments.get(i);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

}
