package com.zenvonix.fragmentnet;

/**
 * A paged screen whose page can be chosen from outside.
 */
public interface PageSelector {
    void selectPage(int pageIndex);
}
