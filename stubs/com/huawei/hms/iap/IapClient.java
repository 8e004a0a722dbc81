/*
 * Stand-in for HMS Core's com.huawei.hms.iap.IapClient (README, "Stand-ins"). createPurchaseIntent gives a
 * checkout resolution addressed to HMS Core; the checkout's result, as parsePurchaseResultInfoFromIntent
 * reads it, is unpaid (ORDER_STATE_FAILED).
 */
package com.huawei.hms.iap;

import android.content.Intent;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;
import java.util.ArrayList;
import java.util.List;

public class IapClient {
    public interface PriceType {
        int IN_APP_CONSUMABLE = 0;
    }

    static final String ACTION_CHECKOUT = "com.huawei.hms.iap.action.CHECKOUT";
    static final String HMS_CORE_PACKAGE = "com.huawei.hwid";
    static final int ORDER_STATE_FAILED = -1;

    IapClient() {
    }

    /**
     * Always succeeds in this stub, while HMS Core fails this check when the user is not signed
     * in.
     */
    public Task<IsEnvReadyResult> isEnvReady() {
        return Task.forResult(new IsEnvReadyResult());
    }

    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        List<ProductInfo> found = new ArrayList<>();
        for (ProductInfo info : Iap.products) {
            if (req.getProductIds() != null && req.getProductIds().contains(info.getProductId())) found.add(info);
        }
        return Task.forResult(new ProductInfoResult(found));
    }

    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        Intent checkout = new Intent(ACTION_CHECKOUT).setPackage(HMS_CORE_PACKAGE)
                .putExtra("productId", req.getProductId());
        return Task.forResult(new PurchaseIntentResult(new Status(0, checkout)));
    }

    /**
     * Ignores data and always answers unpaid, unlike HMS Core, which reads the checkout result
     * that the intent carries.
     */
    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        return new PurchaseResultInfo(ORDER_STATE_FAILED, null, "Unpaid: this HMS stand-in takes no payment");
    }

    public Task<Void> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
        return Task.forResult(null);
    }
}
