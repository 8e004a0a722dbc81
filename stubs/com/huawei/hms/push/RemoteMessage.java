/*
 * Stand-in for HMS Push's com.huawei.hms.push.RemoteMessage (README, "Stand-ins"), made from a Bundle:
 * "data" holds the data payload as a JSON object string; "notification_title" and "notification_body",
 * when either is there, make the notification part.
 */
package com.huawei.hms.push;

import android.os.Bundle;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteMessage {
    /**
     * Only title and body are kept here; HMS Core's Notification also carries icon, image, channel
     * and other fields.
     */
    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle != null ? bundle : new Bundle();
    }

    public Map<String, String> getDataOfMap() {
        Map<String, String> map = new HashMap<>();
        String data = bundle.getString("data");
        if (data == null) return map;
        try {
            JSONObject json = new JSONObject(data);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.optString(key));
            }
        } catch (JSONException ignored) {
        }
        return map;
    }

    public Notification getNotification() {
        String title = bundle.getString("notification_title");
        String body = bundle.getString("notification_body");
        return title == null && body == null ? null : new Notification(title, body);
    }
}
