// ExoPlayer 2 stand-in: reads the stream but plays no sound.
package com.google.android.exoplayer2

import android.content.Context
import android.os.Handler
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import java.io.IOException
import kotlin.concurrent.thread

class DefaultRenderersFactory(context: Context)

class DefaultLoadControl

class ExoPlaybackException(cause: Throwable) : Exception(cause)

object Player {
    const val STATE_READY = 3

    abstract class DefaultEventListener {
        open fun onPlayerError(error: ExoPlaybackException?) {}
        open fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}
    }
}

object ExoPlayerFactory {
    /**
     * This stub ignores every argument. ExoPlayer's factory builds the player's renderers, track
     * selection and load control from them.
     */
    fun newSimpleInstance(context: Context, renderersFactory: DefaultRenderersFactory,
        trackSelector: DefaultTrackSelector, loadControl: DefaultLoadControl) = ExoPlayer()
}

class ExoPlayer {
    private val handler = Handler()
    private val listeners = ArrayList<Player.DefaultEventListener>()
    @Volatile private var reader: Thread? = null
    var playWhenReady = false

    fun addListener(listener: Player.DefaultEventListener) = listeners.add(listener)

    fun prepare(mediaSource: MediaSource, resetPosition: Boolean, resetState: Boolean) {
        thread(start = false) {
            try {
                mediaSource.open().use {
                    val buffer = ByteArray(8192)
                    if (it.read(buffer) >= 0) report { l -> l.onPlayerStateChanged(playWhenReady, Player.STATE_READY) }
                    while (reader == Thread.currentThread() && it.read(buffer) >= 0) Unit
                }
            } catch (e: IOException) {
                report { l -> l.onPlayerError(ExoPlaybackException(e)) }
            }
        }.also { reader = it }.start()
    }

    private fun report(call: (Player.DefaultEventListener) -> Unit) {
        val from = Thread.currentThread()
        handler.post { if (reader == from) listeners.forEach(call) }
    }

    fun stop() { reader = null }

    /**
     * Here release only stops the reader, and the player can be prepared again. In ExoPlayer,
     * release makes the player unusable.
     */
    fun release() = stop()
}
