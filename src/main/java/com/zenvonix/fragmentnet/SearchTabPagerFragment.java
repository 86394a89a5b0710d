/*
 * Shows a two-page tabbed search screen for the search key passed in the "key" argument.
 * onCreateView reads the key, inflates a layout holding a TabLayout and a ViewPager, and links the
 * two. It then fills the pager with two child fragments, each built from that key, and sets their
 * titles through SearchTabPagerAdapter. After layout, a posted Runnable reaches the TabLayout's
 * private mTabStrip field by reflection to clear each tab's padding and give every tab an equal
 * share of the width with side margins. onCreateView must run before onViewCreated, because
 * onViewCreated uses the pager.
 */
package com.zenvonix.fragmentnet;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bilibili.magicasakura.utils.ThemeUtils;
import com.zenvonix.R;
import com.zenvonix.fragment.AttachFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SearchTabPagerFragment extends AttachFragment implements PageSelector {

    /**
     * Assigned in onCreateView and null before it, which is why selectPage checks it.
     */
    private ViewPager viewPager;
    /**
     * Page index applied to the pager in onViewCreated; 0 selects the first tab.
     */
    private int currentPage = 0;
    /**
     * Set from the "key" argument in onCreateView; it stays null when the fragment has no
     * arguments.
     */
    String searchKeyword;

    @Override
    public void selectPage(int pageIndex) {
        if (viewPager != null) {
            viewPager.setCurrentItem(pageIndex);
        }
    }

    /**
     * Stores the key under "key", the same name onCreateView reads back, so the key travels with
     * the fragment's arguments.
     */
    public static SearchTabPagerFragment newInstance(String key) {
        SearchTabPagerFragment fragment = new SearchTabPagerFragment();
        Bundle args = new Bundle();
        args.putString("key", key);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 通过反射获取TabLayout的mTabStrip，为每个tab去掉padding并设置左右margin
     * @param tabs
     * @param dipLeft tab外部左边
     * @param dipRight tab外部右边
     */
    public void setTabPadding(TabLayout tabs, int dipLeft, int dipRight) {

        Field mTabStrip = null;
        Class<?> clazz = tabs.getClass();
        //获取到tabs的mTabStrip属性
        try {
            // getDeclaredField searches only the exact runtime class of tabs and not its
            // superclasses.
            mTabStrip = clazz.getDeclaredField("mTabStrip");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        mTabStrip.setAccessible(true);

        //获取tabStrip
        LinearLayout tabStrip = null;
        try {
            tabStrip = (LinearLayout) mTabStrip.get(tabs);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Converts dip to whole pixels with the system display metrics; for example, 50 dip at
        // density 2.0 gives 100 px, and the cast drops any fraction.
        int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipLeft, Resources.getSystem().getDisplayMetrics());
        int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipRight, Resources.getSystem().getDisplayMetrics());
        //为tab添加margin和重新布局
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            View tabView = tabStrip.getChildAt(i);

            // Cleared padding lets each tab's content fill the width its weight gives it.
            tabView.setPadding(0, 0, 0, 0);

            // Width 0 with weight 1 splits the strip evenly among the tabs, so two tabs each get
            // half the strip, less their margins.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1);
            params.leftMargin = left;
            params.rightMargin = right;
            tabView.setLayoutParams(params);

            tabView.invalidate();
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView has returned, so viewPager is already set here.
        viewPager.setCurrentItem(currentPage);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Keeps fragments and titles in two parallel lists, so index i of each list describes the same
     * page; addPage is the only way to add to them.
     */
    class SearchTabPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public SearchTabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addPage(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the stored instance for the position instead of creating a new fragment.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    private void setupPages(ViewPager vp, String searchKey) {
        // Uses the child fragment manager, so the page fragments belong to this fragment and not
        // to the activity.
        SearchTabPagerAdapter adapter = new SearchTabPagerAdapter(getChildFragmentManager());
        adapter.addPage(SearchUnitStoryFragment.newInstance(searchKey), "单集");
        adapter.addPage(SearchSeriesStoryFragment.newInstance(searchKey), "专辑");

        vp.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            searchKeyword = getArguments().getString("key");
        }

        View view = inflater.inflate(R.layout.fragment_net_tab, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        final TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        // Unselected tabs use text_color and the selected tab uses the default colour of the
        // themed blue state list, which also colours the indicator.
        tabLayout.setTabTextColors(ContextCompat.getColor(activity, R.color.text_color), ThemeUtils.getThemeColorStateList(activity, R.color.blue).getDefaultColor());
        tabLayout.setSelectedTabIndicatorColor(ThemeUtils.getThemeColorStateList(activity, R.color.blue).getDefaultColor());
        // Links tab selection and pager position; the adapter that supplies the titles is set
        // afterwards in setupPages.
        tabLayout.setupWithViewPager(viewPager);
        // The posted Runnable runs later on the UI thread, after this method has returned and the
        // pages have been added, so the strip holds the tab views by then.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                setTabPadding(tabLayout, 50, 50);
            }
        });
        if (viewPager != null) {
            setupPages(viewPager, searchKeyword);
            // A limit of 1 keeps the page next to the current one alive, and with two pages that
            // means both.
            viewPager.setOffscreenPageLimit(1);
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
