// Stand-in for Flexbox's FlexDirection constants (com.google.android.flexbox), whose served builds need
// androidx: the values that FlexboxLayoutManager takes.
package com.google.android.flexbox;

public final class FlexDirection {

    public static final int ROW = 0;

    private FlexDirection() {
    }
}
