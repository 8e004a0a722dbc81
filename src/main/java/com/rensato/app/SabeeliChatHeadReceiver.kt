package com.rensato.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The chat head's alarm (SabeeliChatHead.scheduleNext): shows the due moment and arms the next one.
 */
class SabeeliChatHeadReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == SabeeliChatHead.ACTION_FIRE) SabeeliChatHead.onAlarm(context)
    }
}
