/*
 * Reserves a one-pixel gap after each item that should have a line and paints a #E5E5E5 rectangle
 * into that gap. getItemOffsets and onDraw both decide through hasLine, so the space an item gets
 * and the line drawn for it stay in step. Any orientation value other than
 * LinearLayoutManager.VERTICAL is handled as horizontal.
 */
package com.zenvonix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a 1px line after each item of a list: below it in a vertical list, right of it in a
 * horizontal one. The line after the last item is drawn only when drawLast is true.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int SIZE = 1;

    private final int orientation;
    private final boolean drawLast;
    private final Paint paint = new Paint();

    public DividerItemDecoration(Context context, int orientation, boolean drawLast) {
        this.orientation = orientation;
        this.drawLast = drawLast;
        paint.setColor(Color.parseColor("#E5E5E5"));
    }

    /**
     * A child with no adapter position gets no line, and the last item gets one only with
     * drawLast. With 5 items and drawLast false, positions 0 to 3 get lines and position 4 does
     * not.
     */
    private boolean hasLine(View child, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(child);
        return position != RecyclerView.NO_POSITION && (drawLast || position < state.getItemCount() - 1);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (!hasLine(view, parent, state)) {
            outRect.set(0, 0, 0, 0);
        } else if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, SIZE);
        } else {
            outRect.set(0, 0, SIZE, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasLine(child, parent, state)) {
                continue;
            }
            if (orientation == LinearLayoutManager.VERTICAL) {
                // Adding the translation keeps the line attached to the item while an item
                // animation moves it.
                int top = child.getBottom() + (int) child.getTranslationY();
                // The line spans the list's width inside its padding, from the item's bottom to
                // SIZE below it, which is the gap made by getItemOffsets.
                c.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + SIZE, paint);
            } else {
                int left = child.getRight() + (int) child.getTranslationX();
                c.drawRect(left, parent.getPaddingTop(), left + SIZE, parent.getHeight() - parent.getPaddingBottom(), paint);
            }
        }
    }
}
