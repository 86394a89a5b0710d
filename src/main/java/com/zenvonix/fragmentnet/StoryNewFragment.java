package com.zenvonix.fragmentnet;

import com.zenvonix.net.ApiUrls;

/**
 * 最新推荐: the stories tab's fourth page, the hot list's screen over the newest stories of all
 * classes.
 */
public class StoryNewFragment extends StoryHotFragment {

    public StoryNewFragment() {
        title = "最新推荐";
        subtitle = "推荐大家最近正在听的故事";
    }

    @Override
    protected String listUrl(int page) {
        return ApiUrls.getStoryListUrl(page, 20, "", null);
    }
}
