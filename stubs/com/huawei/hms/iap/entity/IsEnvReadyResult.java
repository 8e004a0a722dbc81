/* Stand-in for HMS Core's com.huawei.hms.iap.entity.IsEnvReadyResult (README, "Stand-ins"). */
package com.huawei.hms.iap.entity;

public class IsEnvReadyResult {
}
