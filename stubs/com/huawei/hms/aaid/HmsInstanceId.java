/*
 * Stand-in for HMS Push's com.huawei.hms.aaid.HmsInstanceId (README, "Stand-ins"). The push token is made
 * on this device the first time it is asked for (a random UUID) and stored in the stand-in's own
 * preferences, so later calls give the same token.
 */
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.UUID;

public class HmsInstanceId {
    private static final String PREFS = "hms_instance_id_stand_in";
    private static final String KEY_TOKEN = "token";

    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context.getApplicationContext();
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    public String getToken(String appId, String scope) {
        synchronized (HmsInstanceId.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_TOKEN, token).commit();
            }
            return token;
        }
    }
}
