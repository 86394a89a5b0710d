package com.zenvonix.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Keeps a space in dp around each item: below it for the vertical orientation, left and right of
 * it for the horizontal one.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int orientation;
    private final float density;
    private int spacing;

    public SpacingItemDecoration(Context context, int orientation) {
        this.orientation = orientation;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    public void setSpacing(int dp) {
        spacing = (int) (dp * density + 0.5f);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.bottom = spacing;
        } else {
            outRect.left = spacing;
            outRect.right = spacing;
        }
    }
}
