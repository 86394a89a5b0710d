package com.zenvonix.fragmentnet;

/**
 * 育儿最新: the parenting tab's first page, the hot page's grid over the newest albums.
 */
public class YuerNewFragment extends YuerHotFragment {

    public YuerNewFragment() {
        order = 0;
        title = "最新推荐";
        subtitle = "推荐大家最近正在听的育儿宝典";
    }
}
