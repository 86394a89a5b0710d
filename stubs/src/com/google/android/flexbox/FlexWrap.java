// Stand-in for Flexbox's FlexWrap constants (com.google.android.flexbox), whose served builds need
// androidx: the values that FlexboxLayoutManager takes.
package com.google.android.flexbox;

public final class FlexWrap {

    public static final int NOWRAP = 0;
    public static final int WRAP = 1;

    private FlexWrap() {
    }
}
