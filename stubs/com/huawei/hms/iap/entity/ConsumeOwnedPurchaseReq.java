/* Stand-in for HMS Core's com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq (README, "Stand-ins"). */
package com.huawei.hms.iap.entity;

public class ConsumeOwnedPurchaseReq {
    private String purchaseToken;

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }
}
