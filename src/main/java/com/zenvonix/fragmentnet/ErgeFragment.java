/*
 * Shows two pages, new and hot, in a ViewPager with two text tabs, a sliding indicator and a
 * search button. onCreateView inflates the layout, and initViews binds the views and listeners.
 * setupViewPager then installs the adapter, which must come second because it uses the viewPager
 * found in initViews. Tapping a tab and swiping a page both reset the two tab colors and then
 * highlight the one whose index matches, so the tabs follow the page however it changes. Search
 * opens SearchActivity only when the network is available; otherwise it shows a toast.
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
import com.zenvonix.net.NetworkUtil;
import com.zenvonix.util.ui.ToastUtil;
import com.zenvonix.fragment.AttachFragment;
import com.zenvonix.widget.ViewPagerIndicator;
import com.zenvonix.widget.ThrottleClickListener;

import java.util.ArrayList;
import java.util.List;

public class ErgeFragment extends AttachFragment  implements  View.OnClickListener{
    private TintImageView searchButton;
    private StoryTabAdapter tabAdapter;
    /**
     * The page list handed to the adapter; each index in it matches a tab index.
     */
    private List<Fragment> fragments = new ArrayList<Fragment>();
    private  ViewPager viewPager;
    private ViewPagerIndicator indicator;
    private TextView newTab;
    private TextView hotTab;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.fragment_erge,null);
        initViews(view);
        setupViewPager();

        return view;
    }
    private void initViews(View view){
        searchButton = (TintImageView)view.findViewById(R.id.search);
        searchButton.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The check uses hostContext, which is inherited from AttachFragment.
                if (!NetworkUtil.isNetworkAvailable(hostContext)) {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                    return;
                }
                Intent it =new Intent(getActivity(), SearchActivity.class);
                getActivity().startActivity(it);
                // Applies the given enter and exit animations to this transition; it only takes
                // effect when called right after startActivity.
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
            }
        });
        viewPager = (ViewPager)view.findViewById(R.id.frag_erge_vp);
        indicator = (ViewPagerIndicator)view.findViewById(R.id.indicator);
        newTab = (TextView)view.findViewById(R.id.new_tv);
        hotTab = (TextView)view.findViewById(R.id.hot_tv);
        // Page 0 shows first, so the new tab is highlighted up front, before any page event has
        // fired.
        newTab.setTextColor(Color.parseColor("#E72F18"));
        newTab.setOnClickListener(this);
        hotTab.setOnClickListener(this);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Moves the indicator with the finger. Halfway from page 0 to page 1 gives
                // position 0 and offset 0.5.
                indicator.updateScrollPosition(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                // Any position other than 0 or 1 would leave both tabs in the reset color.
                resetTabColors();
                switch (position) {
                    case 0:
                        newTab.setTextColor(Color.parseColor("#E72F18"));
                        break;
                    case 1:
                        hotTab.setTextColor(Color.parseColor("#E72F18"));
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void setupViewPager() {

        // The add order fixes the page indexes: 0 is new and 1 is hot. The child fragment manager
        // keeps the pages owned by this fragment. The list is emptied first, as the view, and so
        // this call, may come again on the same fragment.
        fragments.clear();
        ErgeNewFragment ergeNewFragment = new ErgeNewFragment();
        fragments.add(ergeNewFragment);
        ErgeHotFragment ergeHotFragment = new ErgeHotFragment();
        fragments.add(ergeHotFragment);
        tabAdapter = new StoryTabAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(tabAdapter);
    }
    @Override
    public void onClick(View v) {
        // setCurrentItem also fires onPageSelected when the page changes, which repeats the same
        // coloring. Tapping the tab that is already current changes no page and fires no event.
        resetTabColors();
        switch (v.getId()){
            case R.id.new_tv:
                newTab.setTextColor(Color.parseColor("#E72F18"));
                viewPager.setCurrentItem(0);
                break;
            case R.id.hot_tv:
                hotTab.setTextColor(Color.parseColor("#E72F18"));
                viewPager.setCurrentItem(1);
                break;
        }
    }
    private void resetTabColors(){
        // Both tabs return to the plain color, so that exactly one highlight is applied after this
        // call.
        newTab.setTextColor(Color.parseColor("#000000"));
        hotTab.setTextColor(Color.parseColor("#000000"));
    }
}
