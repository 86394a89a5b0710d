// Stand-in for Flexbox's JustifyContent constants (com.google.android.flexbox), whose served builds need
// androidx: the values that FlexboxLayoutManager takes.
package com.google.android.flexbox;

public final class JustifyContent {

    public static final int FLEX_START = 0;

    private JustifyContent() {
    }
}
