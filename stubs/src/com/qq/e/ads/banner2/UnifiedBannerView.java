// Stand-in for the GDT ads SDK's UnifiedBannerView (com.qq.e.ads.banner2), which no registry
// serves: a plain placeholder banner (a solid block with "AD", 640:100 when its height wraps);
// loadAD() reports onADReceive on the main looper, or onNoAD when the app or position id is
// empty, then its exposure once it is on screen.
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.text.TextUtils;

import com.qq.e.comm.PlaceholderAdView;
import com.qq.e.comm.util.AdError;

public class UnifiedBannerView extends PlaceholderAdView {

    private final String appId;
    private final String posId;
    private final UnifiedBannerADListener listener;

    public UnifiedBannerView(Activity activity, String appId, String posId, UnifiedBannerADListener listener) {
        super(activity);
        this.appId = appId;
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(posId)) {
                    listener.onNoAD(new AdError(5004, "no ad for this position"));
                    return;
                }
                listener.onADReceive();
                markShown();
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(width * 100 / 640, heightMeasureSpec));
    }

    @Override
    protected void onAdExposed() {
        listener.onADExposure();
    }

    @Override
    protected void onAdClicked() {
        listener.onADClicked();
    }
}
