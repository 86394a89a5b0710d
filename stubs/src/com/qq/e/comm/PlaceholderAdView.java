// Stand-in for the GDT ads SDK's ad views, which no registry serves: an ad is a plain placeholder,
// a solid block with the word "AD". It reports its exposure once it has been shown (loaded or
// rendered) and is attached to a window; a tap reports a click; destroy removes it for good.
package com.qq.e.comm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

public abstract class PlaceholderAdView extends View {

    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean shown;
    private boolean exposed;
    protected boolean destroyed;

    protected PlaceholderAdView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0xDD, 0xDD, 0xDD));
        textPaint.setColor(Color.rgb(0x55, 0x55, 0x55));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(16 * getResources().getDisplayMetrics().density);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!destroyed) {
                    onAdClicked();
                }
            }
        });
    }

    protected abstract void onAdExposed();

    protected abstract void onAdClicked();

    /** Marks the ad as shown; its exposure is reported as soon as it is also attached. */
    protected void markShown() {
        shown = true;
        reportExposureIfVisible();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reportExposureIfVisible();
    }

    private void reportExposureIfVisible() {
        if (shown && !exposed && !destroyed && getWindowToken() != null) {
            exposed = true;
            onAdExposed();
        }
    }

    protected int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText("AD", getWidth() / 2f, y, textPaint);
    }

    public void destroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
