/* Stand-in for HMS Core's com.huawei.hms.location.LocationCallback (README, "Stand-ins"). */
package com.huawei.hms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
