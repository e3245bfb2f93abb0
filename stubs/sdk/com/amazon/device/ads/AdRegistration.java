// Stand-in for Amazon Publisher Services (the DTB SDK), which no registry serves here; only what
// the ad classes call. Amazon's bid service cannot be reached from here, so no bid is ever made.
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {
    private static AdRegistration instance;
    private static DTBAdNetworkInfo adNetworkInfo;

    private final String appKey;

    private AdRegistration(String appKey) {
        this.appKey = appKey;
    }

    public static AdRegistration getInstance(String appKey, Context context) {
        if (instance == null) {
            instance = new AdRegistration(appKey);
        }
        return instance;
    }

    public static void setAdNetworkInfo(DTBAdNetworkInfo networkInfo) {
        adNetworkInfo = networkInfo;
    }
}
