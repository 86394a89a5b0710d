package com.zenvonix.json;

/**
 * A story or album class; num is its number of entries, -1 when not counted.
 */
public class StoryTag {

    private String tcode;
    private String tname;
    private int num;

    public String getTcode() {
        return tcode;
    }

    public String getTname() {
        return tname;
    }

    public int getNum() {
        return num;
    }
}
