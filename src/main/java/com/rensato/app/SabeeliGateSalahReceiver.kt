/*
 * Forwards the Salah window start and end broadcasts to SabeeliGateManager.onSalahWindowBroadcast,
 * passing true for start and false for end, together with the intent's endEpoch and prayer extras.
 */
package com.rensato.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives Salah window start and end broadcasts for Sabeeli Gate. */
class SabeeliGateSalahReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // A missing extra arrives as 0 here and as null for prayer. Any other action is ignored.
    val endEpoch = intent.getLongExtra("endEpoch", 0L)
    val prayer = intent.getStringExtra("prayer")
    when (intent.action) {
      ACTION_SALAH_WINDOW_START ->
        SabeeliGateManager.onSalahWindowBroadcast(context, true, endEpoch, prayer)
      ACTION_SALAH_WINDOW_END ->
        SabeeliGateManager.onSalahWindowBroadcast(context, false, endEpoch, prayer)
    }
  }

  companion object {
    const val ACTION_SALAH_WINDOW_START = "com.rensato.app.ACTION_SABEELI_GATE_SALAH_START"
    const val ACTION_SALAH_WINDOW_END = "com.rensato.app.ACTION_SABEELI_GATE_SALAH_END"
  }
}
