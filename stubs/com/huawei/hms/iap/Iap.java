/*
 * Stand-in for HMS Core's in-app purchases, com.huawei.hms.iap.Iap (README, "Stand-ins"). The stand-in
 * store sells nothing: it lists only the products a test puts in `products`, and its checkout answers
 * unpaid.
 */
package com.huawei.hms.iap;

import android.app.Activity;
import com.huawei.hms.iap.entity.ProductInfo;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Iap {
    public static final List<ProductInfo> products = new CopyOnWriteArrayList<>();

    public static IapClient getIapClient(Activity activity) {
        return new IapClient();
    }
}
