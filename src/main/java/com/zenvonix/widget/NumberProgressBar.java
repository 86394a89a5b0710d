/*
 * setProgress clamps the value to 0..100 and calls postInvalidate, which is what lets it run off
 * the main thread; the volatile field carries the value to onDraw. onMeasure sizes the height to
 * one line of text plus padding. onDraw lays out the row from left to right: the reached bar, the
 * percentage text, then the unreached bar in whatever space is left.
 */
package com.zenvonix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal progress bar from 0 to 100 with the percentage written at the end of the reached
 * part. setProgress may be called from any thread.
 */
public class NumberProgressBar extends View {

    private static final int MAX = 100;

    private final Paint reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float barHeight;
    private final float textOffset;
    private volatile int progress;

    public NumberProgressBar(Context context) {
        this(context, null);
    }

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        barHeight = 2 * density;
        textOffset = 3 * density;
        reachedPaint.setColor(Color.parseColor("#E72F18"));
        unreachedPaint.setColor(Color.parseColor("#CCCCCC"));
        textPaint.setColor(Color.parseColor("#E72F18"));
        textPaint.setTextSize(12 * scaledDensity);
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(MAX, progress));
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height follows the text's ascent-to-descent span, because the 2dp bar is thinner
        // than the text. resolveSize lets an exact or smaller size from the parent win.
        int height = (int) Math.ceil(textPaint.descent() - textPaint.ascent()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = progress + "%";
        float textWidth = textPaint.measureText(text);
        float left = getPaddingLeft();
        // This is the length the reached bar covers at 100, with the text and a gap on each side
        // of it kept out. For example, a 300px inner width, 30px text and a 9px offset (density 3)
        // give 252, so at 50 the bar ends 126px in.
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - textWidth - 2 * textOffset;
        float centerY = getHeight() / 2f;
        float reachedEnd = left + width * progress / MAX;
        if (progress > 0) {
            canvas.drawRect(left, centerY - barHeight / 2, reachedEnd, centerY + barHeight / 2, reachedPaint);
        }
        // At 0 no reached bar is drawn, and the text starts at the left padding with no gap.
        float textStart = progress > 0 ? reachedEnd + textOffset : left;
        // Subtracting half of descent + ascent, which is negative, lowers the baseline so the
        // text's vertical middle sits on centerY.
        canvas.drawText(text, textStart, centerY - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        float unreachedStart = textStart + textWidth + textOffset;
        float right = getWidth() - getPaddingRight();
        // At 100, unreachedStart works out to exactly right, so no unreached bar is drawn.
        if (unreachedStart < right) {
            canvas.drawRect(unreachedStart, centerY - barHeight / 2, right, centerY + barHeight / 2, unreachedPaint);
        }
    }
}
