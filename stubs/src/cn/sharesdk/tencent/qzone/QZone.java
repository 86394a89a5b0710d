// Stand-in for ShareSDK's QZone platform (cn.sharesdk.tencent.qzone), which no registry serves: its name, which
// ShareSDK.getPlatform and setPlatformDevInfo take.
package cn.sharesdk.tencent.qzone;

public final class QZone {

    public static final String NAME = "QZone";

    private QZone() {
    }
}
