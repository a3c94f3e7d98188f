/*
 * Streams audio from a URL with ExoPlayer inside a foreground service and reports status to the
 * app through local broadcasts with the "ExoPlayerResult" action and a "result" extra. An
 * ACTION_START intent replaces any previous player with a new one preparing the given "url" and
 * posts an ongoing notification. Any other action broadcasts RESULT_FINISH and stops the service.
 * The listener broadcasts RESULT_PLAYING or RESULT_ERROR, and onDestroy releases the player, so
 * exoPlayer is non-null only between play and destroyPlayer.
 */
package com.evnevia.afteroffice.services

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.evnevia.afteroffice.MainActivity
import com.evnevia.afteroffice.R

class StreamingService : Service() {

    companion object {
        const val ACTION_START: String = "actionStart"
        const val ACTION_STOP: String = "actionStop"
        /**
         * The RESULT_* values are what receivers read from the "result" extra of the
         * "ExoPlayerResult" broadcast.
         */
        const val RESULT_PLAYING: String = "resultPlaying"
        const val RESULT_FINISH: String = "resultFinish"
        const val RESULT_ERROR: String = "resultError"

    }

    //region Properties

    private var exoPlayer: ExoPlayer? = null
    //endregion

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * A null intent skips both branches and only returns the default start mode. A null or
     * unrecognised action takes the finish-and-stop branch.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            when (it.action) {
                ACTION_START -> {
                    val url = it.getStringExtra("url")
                    play(url)
                    // Each start posts the notification under id 161, the same id notifyPlaying
                    // passes to notify(), so repeated starts update one notification instead of
                    // adding another.
                    startForeground(161, notifyPlaying())
                }
                else -> {
                    val resultIntent = Intent("ExoPlayerResult")
                    resultIntent.putExtra("result", RESULT_FINISH)
                    LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent)
                    stopSelf()
                }
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Loads the URL over HTTP with a user agent built from the app name, using an extractor source
     * suited to a single progressive stream.
     */
    private fun buildMediaSource(uri: Uri): MediaSource {
        return ExtractorMediaSource.Factory(
            DefaultHttpDataSourceFactory(Util.getUserAgent(this, getString(R.string.app_name))))
            .createMediaSource(uri)
    }

    private fun play(url: String) {
        // Releasing first means a second ACTION_START replaces the running stream instead of
        // leaving an old player playing with the listener still attached.
        destroyPlayer()
        exoPlayer = ExoPlayerFactory.newSimpleInstance(
            this,
            DefaultRenderersFactory(this),
            DefaultTrackSelector(),
            DefaultLoadControl()
        )

        exoPlayer!!.addListener(listener)
        exoPlayer!!.playWhenReady = true

        val uri = Uri.parse(url)
        // resetPosition true and resetState false: playback starts from the default position, and
        // playWhenReady set above makes it begin once buffered.
        exoPlayer!!.prepare(buildMediaSource(uri), true, false)
    }

    private fun notifyPlaying(): Notification {
        val intentLauncher = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            addCategory(Intent.CATEGORY_LAUNCHER)
            action = Intent.ACTION_MAIN
        }

        val pendingIntent = PendingIntent.getActivity(this, 0, intentLauncher, 0)

        // The Stop action sends this explicit broadcast to BroadcastStopRadio rather than starting
        // the service directly.
        val intentStop = Intent(this, BroadcastStopRadio::class.java).apply {
            action = "StopRadioStreaming"
        }

        val pendingIntentStop = PendingIntent.getBroadcast(this, 0, intentStop, 0)

        val notification = NotificationCompat.Builder(this, "5232")
            .setSmallIcon(R.drawable.ic_surround_sound_black_24dp)
            .setContentTitle("${getString(R.string.app_name)} - ${getString(R.string.lbl_live)}")
            .setContentText("Toca para ir a ${getString(R.string.app_name)}")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
            .setColorized(true)
            .setAutoCancel(false)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .setContentIntent(pendingIntent)
            .addAction(R.drawable.ic_stop_black_24dp, getString(R.string.action_stop_streaming), pendingIntentStop)
            .setOngoing(true)
            .build()

        // Posting here as well as through startForeground keeps the visible notification in step
        // with the one the service is bound to.
        NotificationManagerCompat.from(this).notify(161, notification)

        return notification
    }

    override fun onDestroy() {
        destroyPlayer()
        // Passing true also removes the id 161 notification, so it does not linger after playback
        // ends.
        stopForeground(true)
        super.onDestroy()
    }

    private fun destroyPlayer() {
        // The safe calls make this a no-op when no player exists, so onDestroy and play can both
        // call it at any time.
        exoPlayer?.playWhenReady = false
        exoPlayer?.stop()
        exoPlayer?.release()
        exoPlayer = null
    }

    /**
     * A single listener instance is created with the service and attached to every player that
     * play builds.
     */
    private val listener = object : Player.DefaultEventListener() {
        override fun onPlayerError(error: ExoPlaybackException?) {
            super.onPlayerError(error)
            val resultIntent = Intent("ExoPlayerResult")
            resultIntent.putExtra("result", RESULT_ERROR)
            LocalBroadcastManager.getInstance(this@StreamingService).sendBroadcast(resultIntent)
            // onDestroy then releases the player and removes the foreground notification.
            stopSelf()
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            super.onPlayerStateChanged(playWhenReady, playbackState)

            // Fires on every transition into READY while playWhenReady is set, for example after
            // each rebuffer, so receivers may get RESULT_PLAYING more than once.
            if (playWhenReady && playbackState == Player.STATE_READY) {
                val resultIntent = Intent("ExoPlayerResult")
                resultIntent.putExtra("result", RESULT_PLAYING)
                LocalBroadcastManager.getInstance(this@StreamingService).sendBroadcast(resultIntent)
            }
        }
    }
}
