/*
 * Holds one public constant, a, which is set to 0 in a static initializer; f reads it only to make
 * sure that initializer has run.
 */
package com.huawei.location;

import java.util.HashMap;

public abstract class a {
    public static final int a;

    static {
        HashMap hashMap = new HashMap();
        // Because a is assigned in the static block and not as a compile-time constant, reading
        // a.a really triggers class initialization.
        a = 0;
        hashMap.put("", "");
        hashMap.put("msmnile", "snapdragon855");
        hashMap.put("lito", "snapdragon765");
        hashMap.put("kona", "snapdragon865");
        hashMap.put("lahaina", "snapdragon888");
        hashMap.put("kirin970", "kirin970");
        hashMap.put("kirin980", "kirin980");
        hashMap.put("kirin990", "kirin990");
        hashMap.put("erd9815_r", "exynos1080");
        hashMap.put("mt6853", "tj720");
        hashMap.put("mt6873", "tj800");
        hashMap.put("mt6885", "tj1000");
    }
}
