// Stand-in for ShareSDK's entry point (cn.sharesdk.framework.ShareSDK), which no registry serves:
// keeps each platform's dev info and hands out one Platform per name.
package cn.sharesdk.framework;

import java.util.HashMap;

public class ShareSDK {

    private static final HashMap<String, HashMap<String, Object>> devInfos = new HashMap<String, HashMap<String, Object>>();
    private static final HashMap<String, Platform> platforms = new HashMap<String, Platform>();

    public static synchronized void setPlatformDevInfo(String name, HashMap<String, Object> devInfo) {
        devInfos.put(name, new HashMap<String, Object>(devInfo));
    }

    public static synchronized Platform getPlatform(String name) {
        Platform platform = platforms.get(name);
        if (platform == null) {
            platform = new Platform(name);
            platforms.put(name, platform);
        }
        return platform;
    }

    /** A platform is enabled unless its dev info sets "Enable" to "false". */
    static synchronized boolean isEnabled(String name) {
        HashMap<String, Object> devInfo = devInfos.get(name);
        return devInfo == null || !"false".equals(String.valueOf(devInfo.get("Enable")));
    }
}
