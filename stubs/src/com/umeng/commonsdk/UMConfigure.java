// Stand-in for the Umeng analytics SDK's UMConfigure (com.umeng.commonsdk), which no registry
// serves: no statistics are sent; init keeps the application context and the device type.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    private static Context context;
    private static int deviceType;

    public static void init(Context context, int deviceType, String pushSecret) {
        UMConfigure.context = context.getApplicationContext();
        UMConfigure.deviceType = deviceType;
    }
}
