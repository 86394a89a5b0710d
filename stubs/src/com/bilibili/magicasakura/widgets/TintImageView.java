// Stand-in for MagicaSakura's TintImageView (com.bilibili.magicasakura.widgets), which no registry
// serves in a support-library build: an ImageView whose setImageTintList(int) tints its image with
// the colour resource as the current theme maps it (ThemeUtils' switchColor).
package com.bilibili.magicasakura.widgets;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bilibili.magicasakura.utils.ThemeUtils;

public class TintImageView extends ImageView {

    public TintImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageTintList(@ColorRes int colorId) {
        setImageTintList(ThemeUtils.getThemeColorStateList(getContext(), colorId));
    }
}
