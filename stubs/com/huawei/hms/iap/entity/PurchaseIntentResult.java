/* Stand-in for HMS Core's com.huawei.hms.iap.entity.PurchaseIntentResult (README, "Stand-ins"). */
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Status;

public class PurchaseIntentResult {
    private final Status status;

    public PurchaseIntentResult(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
