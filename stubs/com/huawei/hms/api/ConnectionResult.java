/* Stand-in for HMS Core's com.huawei.hms.api.ConnectionResult (README, "Stand-ins"): the SUCCESS code. */
package com.huawei.hms.api;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
