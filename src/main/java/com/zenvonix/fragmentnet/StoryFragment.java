/*
 * Hosts a four-page ViewPager of child fragments under a row of four text tabs, plus a search
 * button that opens the search screen. onCreateView inflates the layout and calls initViews before
 * initFragments, which needs the viewPager that initViews finds. The tabs and pager stay in step
 * both ways: tapping a tab moves the pager through onClick, and swiping fires onPageSelected. Both
 * paths reset all four labels to black and then paint the current one red, while the indicator
 * follows the live scroll offset.
 */
package com.zenvonix.fragmentnet;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bilibili.magicasakura.widgets.TintImageView;
import com.zenvonix.R;
import com.zenvonix.activity.SearchActivity;
import com.zenvonix.adapter.StoryTabAdapter;
import com.zenvonix.util.ui.ToastUtil;
import com.zenvonix.fragment.AttachFragment;
import com.zenvonix.net.NetworkUtil;
import com.zenvonix.widget.ThrottleClickListener;
import com.zenvonix.widget.ViewPagerIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 *     项目名:     zenvonix
 *     描述:       故事页面fragment
 *  </pre>
 */
public class StoryFragment extends AttachFragment implements View.OnClickListener {
    private TextView unitTv;
    private TextView seriesTv;
    private TextView bangTv;
    private TextView recommendTv;

    private TintImageView searchButton;

    private StoryTabAdapter adapter;
    /**
     * This list is handed to the adapter, and initFragments clears and refills it in a fixed
     * order.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private ViewPager viewPager;
    private ViewPagerIndicator indicator;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated with no parent, so nothing is attached here; the fragment
        // framework attaches the returned view.
        View frag_story = View.inflate(getActivity(), R.layout.fragment_story, null);
        initViews(frag_story);
        initFragments();
        return frag_story;
    }

    private void initViews(View view) {
        searchButton = (TintImageView) view.findViewById(R.id.search);

        // Without a network connection only a toast is shown and no activity is started.
        searchButton.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View view) {
                if (!NetworkUtil.isNetworkAvailable(context)) {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                    return;
                }
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                getActivity().startActivity(intent);
                // The new screen slides in from the right and the current one does not animate, as
                // overridePendingTransition takes the enter animation first and then the exit
                // animation.
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
            }
        });
        viewPager = (ViewPager) view.findViewById(R.id.frag_story_vp);
        // With four pages, a limit of 4 keeps the other three pages alive from any position, so
        // switching tabs does not rebuild them.
        viewPager.setOffscreenPageLimit(4);
        indicator = (ViewPagerIndicator) view.findViewById(R.id.indicator);
        unitTv = (TextView) view.findViewById(R.id.unit_tv);
        seriesTv = (TextView) view.findViewById(R.id.series_tv);
        bangTv = (TextView) view.findViewById(R.id.bang_tv);
        recommendTv = (TextView) view.findViewById(R.id.recommend_tv);

        // This highlights the first tab to match page 0, which the pager shows once the adapter is
        // set; onPageSelected is not called for that first page.
        unitTv.setTextColor(Color.parseColor("#E72F18"));

        unitTv.setOnClickListener(this);
        seriesTv.setOnClickListener(this);
        bangTv.setOnClickListener(this);
        recommendTv.setOnClickListener(this);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The position is the left page of the two being shown, and the offset is the
                // fraction scrolled toward the next one. For example, halfway from page 1 to page
                // 2 gives (1, 0.5).
                indicator.updateScrollPosition(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                resetTabColors();
                // Positions 0 to 3 match the add order in initFragments; any other position would
                // leave every label black.
                switch (position) {
                    case 0:
                        unitTv.setTextColor(Color.parseColor("#E72F18"));
                        break;
                    case 1:
                        seriesTv.setTextColor(Color.parseColor("#E72F18"));
                        break;
                    case 2:
                        bangTv.setTextColor(Color.parseColor("#E72F18"));
                        break;
                    case 3:
                        recommendTv.setTextColor(Color.parseColor("#E72F18"));
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * The add order fixes the page indices 0 to 3, which must match the tab mapping in
     * onPageSelected and onClick. The list is emptied first, as the view, and so this call, may
     * come again on the same fragment.
     */
    private void initFragments() {
        fragments.clear();
        UnitStoryFragment unitStoryFragment = new UnitStoryFragment();
        fragments.add(unitStoryFragment);
        SeriesStoryFragment seriesStoryFragment = new SeriesStoryFragment();
        fragments.add(seriesStoryFragment);
        StoryHotFragment storyHotFragment = new StoryHotFragment();
        fragments.add(storyHotFragment);
        StoryNewFragment storyNewFragment = new StoryNewFragment();
        fragments.add(storyNewFragment);
        adapter = new StoryTabAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
    }

    /**
     * Callers then paint exactly one label red, so at most one tab is highlighted at a time.
     */
    private void resetTabColors() {
        unitTv.setTextColor(Color.parseColor("#000000"));
        seriesTv.setTextColor(Color.parseColor("#000000"));
        bangTv.setTextColor(Color.parseColor("#000000"));
        recommendTv.setTextColor(Color.parseColor("#000000"));
    }

    @Override
    public void onClick(View view) {
        resetTabColors();
        // The label is painted here as well as in onPageSelected, because setCurrentItem on the
        // page already shown does not fire onPageSelected. Without this, tapping the current tab
        // would leave it black after the reset.
        switch (view.getId()) {
            case R.id.unit_tv:
                unitTv.setTextColor(Color.parseColor("#E72F18"));
                viewPager.setCurrentItem(0);
                break;
            case R.id.series_tv:
                seriesTv.setTextColor(Color.parseColor("#E72F18"));
                viewPager.setCurrentItem(1);
                break;
            case R.id.bang_tv:
                bangTv.setTextColor(Color.parseColor("#E72F18"));
                viewPager.setCurrentItem(2);
                break;
            case R.id.recommend_tv:
                recommendTv.setTextColor(Color.parseColor("#E72F18"));
                viewPager.setCurrentItem(3);
                break;
        }
    }
}
