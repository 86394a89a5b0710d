// Stand-in for ShareSDK's WechatMoments platform (cn.sharesdk.wechat.moments), which no registry serves: its name, which
// ShareSDK.getPlatform and setPlatformDevInfo take.
package cn.sharesdk.wechat.moments;

public final class WechatMoments {

    public static final String NAME = "WechatMoments";

    private WechatMoments() {
    }
}
