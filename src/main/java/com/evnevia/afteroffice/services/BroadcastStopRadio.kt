/*
 * Any broadcast this receives, whatever its action or extras, becomes an ACTION_STOP start of
 * StreamingService.
 */
package com.evnevia.afteroffice.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The notification's stop action: asks StreamingService to stop. */
class BroadcastStopRadio : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        context.startService(Intent(context, StreamingService::class.java).setAction(StreamingService.ACTION_STOP))
    }
}
