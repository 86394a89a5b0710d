/*
 * Turns AppBarLayout scroll offsets into three states and calls onStateChanged only when the state
 * actually changes, starting from IDLE.
 */
package com.zenvonix.activity;

import android.support.design.widget.AppBarLayout;

/**
 * Listens for state changes in AppBarLayout
 */

public abstract class AppBarStateChangeListener implements AppBarLayout.OnOffsetChangedListener {

    public enum State {
        EXPANDED,
        COLLAPSED,
        IDLE
    }

    private State currentState = State.IDLE;

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        // Offset 0 means expanded. With a scroll range of 300, an offset of -300 or beyond means
        // collapsed and anything between, say -120, is IDLE. The field is updated every time, but
        // the callback fires only on a transition.
        if (offset == 0) {
            if (currentState != State.EXPANDED) {
                onStateChanged(appBarLayout, State.EXPANDED);
            }
            currentState = State.EXPANDED;
        } else if (Math.abs(offset) >= appBarLayout.getTotalScrollRange()) {
            if (currentState != State.COLLAPSED) {
                onStateChanged(appBarLayout, State.COLLAPSED);
            }
            currentState = State.COLLAPSED;
        } else {
            if (currentState != State.IDLE) {
                onStateChanged(appBarLayout, State.IDLE);
            }
            currentState = State.IDLE;
        }
    }

    public abstract void onStateChanged(AppBarLayout appBarLayout, State state);
}
