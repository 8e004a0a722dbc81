/*
 * Stand-in for HMS Push's com.huawei.hms.push.HmsMessageService (README, "Stand-ins"). HMS Core starts the
 * service with the action com.huawei.push.action.MESSAGING_EVENT; the stand-in hands a "new_token"
 * message_type (token in device_token) to onNewToken and any other to onMessageReceived, with a
 * RemoteMessage made from the intent's extras.
 */
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.huawei.push.action.MESSAGING_EVENT";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            if ("new_token".equals(intent.getStringExtra("message_type"))) {
                onNewToken(intent.getStringExtra("device_token"));
            } else {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
