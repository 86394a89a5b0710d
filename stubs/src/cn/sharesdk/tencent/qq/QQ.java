// Stand-in for ShareSDK's QQ platform (cn.sharesdk.tencent.qq), which no registry serves: its name, which
// ShareSDK.getPlatform and setPlatformDevInfo take.
package cn.sharesdk.tencent.qq;

public final class QQ {

    public static final String NAME = "QQ";

    private QQ() {
    }
}
