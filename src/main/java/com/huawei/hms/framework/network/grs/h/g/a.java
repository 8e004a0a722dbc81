/*
 * Builds the TLS pieces used for GRS network calls. a(Context) opens a brand-prefixed trust store
 * asset, wraps it in a TrustStoreManager and builds a TrustStoreSocketFactory from that and a
 * random source. a() hands out one verifier instance that is shared by every caller.
 */
package com.huawei.hms.framework.network.grs.h.g;

import android.content.Context;

import com.huawei.hms.framework.network.grs.GrsApp;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import random.RandomSource;
import reporting.ErrorReporter;
import ssl.TrustStoreManager;
import ssl.TrustStoreSocketFactory;
import verifier.GrsHostnameVerifier;

public class a {
    private static final HostnameVerifier a = new GrsHostnameVerifier();

    public static SSLSocketFactory a(Context context) {
        try {
            InputStream inputStream = context.getAssets().open(GrsApp.getInstance().getBrand("/") + "grs_sp.bks");
            TrustStoreManager trustManager = new TrustStoreManager(inputStream);
            return new TrustStoreSocketFactory(trustManager, RandomSource.get());
        } catch (IOException | NoSuchAlgorithmException | KeyManagementException e) {
            ErrorReporter.report(e);
            // IO and key or algorithm errors are reported and turned into null, so callers must
            // check the result before use.
            return null;
        }
    }

    public static HostnameVerifier a() {
        return a;
    }
}
