package com.zenvonix.fragmentnet;

/**
 * A tapped search keyword (hot word or recent search): the listener runs the search for it.
 */
public interface KeywordListener {
    void onKeywordClick(String keyword);
}
