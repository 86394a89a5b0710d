// Stand-in for ShareSDK's Wechat platform (cn.sharesdk.wechat.friends), which no registry serves: its name, which
// ShareSDK.getPlatform and setPlatformDevInfo take.
package cn.sharesdk.wechat.friends;

public final class Wechat {

    public static final String NAME = "Wechat";

    private Wechat() {
    }
}
