// Stand-in for the GDT ads SDK's NativeExpressADView (com.qq.e.ads.nativ), which no registry
// serves: a plain placeholder block of the asked size; render() reports onRenderSuccess on the
// main looper, then its exposure once it is on screen.
package com.qq.e.ads.nativ;

import android.content.Context;

import com.qq.e.comm.PlaceholderAdView;

public class NativeExpressADView extends PlaceholderAdView {

    private final ADSize size;
    private final NativeExpressAD.NativeExpressADListener listener;

    NativeExpressADView(Context context, ADSize size, NativeExpressAD.NativeExpressADListener listener) {
        super(context);
        this.size = size;
        this.listener = listener;
    }

    public void render() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    listener.onRenderSuccess(NativeExpressADView.this);
                    markShown();
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = size.width == ADSize.FULL_WIDTH
                ? MeasureSpec.getSize(widthMeasureSpec) : resolveSize(dp(size.width), widthMeasureSpec);
        int height = size.height == ADSize.AUTO_HEIGHT
                ? resolveSize(dp(80), heightMeasureSpec) : resolveSize(dp(size.height), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onAdExposed() {
        listener.onADExposure(this);
    }

    @Override
    protected void onAdClicked() {
        listener.onADClicked(this);
    }
}
