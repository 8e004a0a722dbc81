/* Stand-in for HMS Core's com.huawei.hms.iap.entity.PurchaseResultInfo (README, "Stand-ins"). */
package com.huawei.hms.iap.entity;

/**
 * Unlike HMS Core's class, no purchase-data signature is kept here.
 */
public class PurchaseResultInfo {
    private final int returnCode;
    private final String inAppPurchaseData;
    private final String errMsg;

    public PurchaseResultInfo(int returnCode, String inAppPurchaseData, String errMsg) {
        this.returnCode = returnCode;
        this.inAppPurchaseData = inAppPurchaseData;
        this.errMsg = errMsg;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getInAppPurchaseData() {
        return inAppPurchaseData;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
