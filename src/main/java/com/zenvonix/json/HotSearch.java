package com.zenvonix.json;

/**
 * A hot search word.
 */
public class HotSearch {

    private String keyword;

    public String getKeyword() {
        return keyword;
    }
}
