// Stand-in for Flexbox's AlignItems constants (com.google.android.flexbox), whose served builds need
// androidx: the values that FlexboxLayoutManager takes.
package com.google.android.flexbox;

public final class AlignItems {

    public static final int FLEX_START = 0;

    private AlignItems() {
    }
}
