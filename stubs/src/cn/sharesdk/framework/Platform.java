// Stand-in for ShareSDK's Platform (cn.sharesdk.framework), which no registry serves: sharing is a
// service that can't be had, so share() reports to the listener, on the main looper, completion
// with the shared fields, or an error when the platform's dev info disables it.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * Fakes sharing: share() copies the params, checks the enabled flag when it is called, and posts
 * the result to the main looper. Unlike ShareSDK, which passes the content to the platform's app
 * or service, nothing is sent anywhere here, and onCancel is never called.
 */
public class Platform {

    public static final int SHARE_WEBPAGE = 4;
    public static final int SHARE_MUSIC = 5;
    public static final int ACTION_SHARE = 9;

    public static class ShareParams {
        final HashMap<String, Object> fields = new HashMap<String, Object>();

        public void setShareType(int shareType) {
            fields.put("shareType", shareType);
        }

        public void setTitle(String title) {
            fields.put("title", title);
        }

        public void setText(String text) {
            fields.put("text", text);
        }

        public void setImageUrl(String imageUrl) {
            fields.put("imageUrl", imageUrl);
        }

        public void setUrl(String url) {
            fields.put("url", url);
        }

        public void setTitleUrl(String titleUrl) {
            fields.put("titleUrl", titleUrl);
        }

        public void setMusicUrl(String musicUrl) {
            fields.put("musicUrl", musicUrl);
        }

        public void setSite(String site) {
            fields.put("site", site);
        }

        public void setSiteUrl(String siteUrl) {
            fields.put("siteUrl", siteUrl);
        }
    }

    private final String name;
    private PlatformActionListener listener;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void share(ShareParams params) {
        final PlatformActionListener target = listener;
        final HashMap<String, Object> result = new HashMap<String, Object>(params.fields);
        final boolean enabled = ShareSDK.isEnabled(name);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target == null) {
                    return;
                }
                if (enabled) {
                    target.onComplete(Platform.this, ACTION_SHARE, result);
                } else {
                    target.onError(Platform.this, ACTION_SHARE,
                            new IllegalStateException(name + " is not enabled"));
                }
            }
        });
    }
}
