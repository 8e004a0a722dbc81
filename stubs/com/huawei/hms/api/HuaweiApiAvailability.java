/*
 * Stand-in for HMS Core's com.huawei.hms.api.HuaweiApiAvailability (README, "Stand-ins"). HMS Core is a
 * device service that is not rebuilt here; its part is played by the other HMS stand-ins in stubs/, which
 * are always on hand, so the check answers SUCCESS.
 */
package com.huawei.hms.api;

import android.content.Context;

public class HuaweiApiAvailability {
    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
