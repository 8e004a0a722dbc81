/* Stand-in for HMS Core's com.huawei.hms.iap.entity.InAppPurchaseData (README, "Stand-ins"): the purchase JSON. */
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseData {
    private final String purchaseToken;

    public InAppPurchaseData(String json) throws JSONException {
        purchaseToken = new JSONObject(json).optString("purchaseToken", null);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
