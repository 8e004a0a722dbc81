/*
 * Stand-in for AppGallery Connect's com.huawei.agconnect.AGConnectOptionsBuilder (README, "Stand-ins"):
 * build reads the app's agconnect-services.json from its assets, as the AGConnect plugin supplies it.
 */
package com.huawei.agconnect;

import android.content.Context;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.json.JSONException;
import org.json.JSONObject;

public class AGConnectOptionsBuilder {
    public AGConnectOptions build(Context context) {
        try (InputStream in = context.getAssets().open("agconnect-services.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return new AGConnectOptions(new JSONObject(out.toString(StandardCharsets.UTF_8.name())));
        } catch (IOException | JSONException e) {
            return new AGConnectOptions(new JSONObject());
        }
    }
}
