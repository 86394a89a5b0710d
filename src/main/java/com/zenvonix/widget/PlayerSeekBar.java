package com.zenvonix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The player's progress bar. While a story is loading it cannot be dragged and its thumb is
 * dimmed.
 */
public class PlayerSeekBar extends SeekBar {

    private boolean loading;

    public PlayerSeekBar(Context context) {
        super(context);
    }

    public PlayerSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setLoading(boolean loading) {
        if (this.loading == loading) {
            return;
        }
        this.loading = loading;
        setEnabled(!loading);
        if (getThumb() != null) {
            getThumb().setAlpha(loading ? 96 : 255);
        }
        invalidate();
    }
}
