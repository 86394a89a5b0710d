// Stand-in for the GDT ads SDK's AdError (com.qq.e.comm.util), which no registry serves:
// the reason an ad request gave no ad.
package com.qq.e.comm.util;

public class AdError {

    public final int errorCode;
    public final String errorMsg;

    public AdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }
}
