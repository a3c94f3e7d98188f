/*
 * Lets the user start the stream and shows the result StreamingService reports. The play button
 * sends StreamingService an ACTION_START intent that carries stream_url. A local receiver for
 * "ExoPlayerResult" broadcasts rewrites the status label. The receiver is registered in onCreate
 * and unregistered in onDestroy, so the label changes only while the activity exists. On API 26
 * and later, onCreate also creates notification channel "5232".
 */
package com.evnevia.afteroffice

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import android.widget.TextView
import com.evnevia.afteroffice.services.StreamingService

/** Plays stream_url and shows StreamingService's results. */
class MainActivity : Activity() {

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing "result" extra, or any value other than the two known constants, clears
            // the label to an empty string.
            findViewById<TextView>(R.id.status).text = when (intent.getStringExtra("result")) {
                StreamingService.RESULT_PLAYING -> getString(R.string.lbl_live)
                StreamingService.RESULT_ERROR -> "No se pudo reproducir"
                else -> ""
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel("5232", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))
        }
        // Local broadcasts reach only receivers inside this app, so this receiver must be
        // registered here for the status label to ever change.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter("ExoPlayerResult"))
        findViewById<View>(R.id.play).setOnClickListener {
            startService(Intent(this, StreamingService::class.java)
                .setAction(StreamingService.ACTION_START)
                .putExtra("url", getString(R.string.stream_url)))
        }
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        super.onDestroy()
    }
}
