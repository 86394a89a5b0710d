package com.zenvonix.json;

/**
 * The text of a story (HTML).
 */
public class ContentGson {

    private String content;

    public String getContent() {
        return content;
    }
}
