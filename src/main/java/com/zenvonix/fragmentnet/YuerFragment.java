/*
 * Shows two list pages, YuerNewFragment at index 0 and YuerHotFragment at index 1, in a ViewPager
 * under two text tabs, with a search icon beside them. initViews finds and wires the views, and
 * initFragments then fills the pager, which needs viewPager to be found first. The tab of the
 * current page is drawn red and the other black. A tap on a tab moves the pager, a swipe recolors
 * the tabs through onPageSelected, and scroll progress goes to the indicator on every frame.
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
import com.zenvonix.fragment.AttachFragment;
import com.zenvonix.net.NetworkUtil;
import com.zenvonix.util.ui.ToastUtil;
import com.zenvonix.widget.ThrottleClickListener;
import com.zenvonix.widget.ViewPagerIndicator;

import java.util.ArrayList;
import java.util.List;

public class YuerFragment extends AttachFragment implements View.OnClickListener {

    private ViewPagerIndicator indicator;
    private ViewPager viewPager;
    private TintImageView searchView;
    private TextView newTextView, hotTextView;
    private List<Fragment> fragmentList = new ArrayList<>();
    private StoryTabAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the layout's root takes no parameters from the container.
        View view = View.inflate(getActivity(), R.layout.fragment_yuer, null);
        initViews(view);
        initFragments();
        return view;
    }

    private void initViews(View view) {
        searchView = (TintImageView) view.findViewById(R.id.search);
        // With no network, only a toast is shown. Otherwise the search screen opens, sliding in
        // from the right, while the current screen leaves with no animation.
        searchView.setOnClickListener(new ThrottleClickListener() {

            @Override
            public void onThrottledClick(View v) {
                if (!NetworkUtil.isNetworkAvailable(context)) {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                } else {
                    Intent intent = new Intent(getActivity(), SearchActivity.class);
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                }
            }
        });

        viewPager = (ViewPager) view.findViewById(R.id.frag_yuer_vp);
        indicator = (ViewPagerIndicator) view.findViewById(R.id.indicator);
        newTextView = (TextView) view.findViewById(R.id.new_tv);
        hotTextView = (TextView) view.findViewById(R.id.hot_tv);

        // 设置当前的tab颜色
        newTextView.setTextColor(Color.parseColor("#E72F18"));
        // Page 0 is current when the view is built, so its tab starts red. Both tabs send their
        // taps to onClick.
        newTextView.setOnClickListener(this);
        hotTextView.setOnClickListener(this);

        //viewpager滑动的监听
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the page on the left and positionOffset is the fraction moved toward
                // the next page. For example, 0 and 0.5 mean halfway between the two tabs.
                indicator.updateScrollPosition(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                // Both tabs go black first and then the selected one turns red, so exactly one of
                // the two is highlighted after a swipe. Positions other than 0 and 1 would leave
                // both black.
                resetTabColors();
                switch (position) {
                    case 0:
                        newTextView.setTextColor(Color.parseColor("#E72F18"));
                        break;
                    case 1:
                        hotTextView.setTextColor(Color.parseColor("#E72F18"));
                        break;
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * List order fixes the page index. 0 is YuerNewFragment and 1 is YuerHotFragment, which
     * matches the cases in onPageSelected and onClick. The child fragment manager keeps the pages
     * owned by this fragment. The list is emptied first, as the view, and so this call, may come
     * again on the same fragment.
     */
    private void initFragments() {
        fragmentList.clear();

        YuerNewFragment yuerNewFragment = new YuerNewFragment();
        fragmentList.add(yuerNewFragment);
        YuerHotFragment yuerHotFragment = new YuerHotFragment();
        fragmentList.add(yuerHotFragment);
        adapter = new StoryTabAdapter(getChildFragmentManager(), fragmentList);
        viewPager.setAdapter(adapter);
    }

    /**
     * Black is the unselected tab color. Both onClick and onPageSelected call this before they
     * mark one tab red.
     */
    private void resetTabColors() {
        newTextView.setTextColor(Color.parseColor("#000000"));
        hotTextView.setTextColor(Color.parseColor("#000000"));

    }

    //两个tab的点击切换
    @Override
    public void onClick(View v) {
        // Colors the tab directly because setCurrentItem on the page already shown does not call
        // onPageSelected. When the page does change, onPageSelected applies the same coloring
        // again.
        resetTabColors();
        switch (v.getId()) {
            case R.id.new_tv:
                newTextView.setTextColor(Color.parseColor("#E72F18"));
                viewPager.setCurrentItem(0);
                break;
            case R.id.hot_tv:
                hotTextView.setTextColor(Color.parseColor("#E72F18"));
                viewPager.setCurrentItem(1);
                break;
        }
    }
}
