package com.zenvonix.json;

/**
 * An album (series) as the content server lists it; collectnum is its number of stories.
 */
public class GedanInfo {

    private String listid;
    private String title;
    private String desc;
    private String pic_300;
    private String collectnum;

    public String getListid() {
        return listid;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getPic_300() {
        return pic_300;
    }

    public String getCollectnum() {
        return collectnum;
    }
}
