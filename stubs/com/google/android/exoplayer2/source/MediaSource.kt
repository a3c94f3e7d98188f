// ExoPlayer 2 stand-in.
package com.google.android.exoplayer2.source

import android.net.Uri
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory

/**
 * ExoPlayer's MediaSource has no open(); this stub hands back the raw byte stream.
 */
fun interface MediaSource {
    fun open(): java.io.InputStream
}

object ExtractorMediaSource {
    class Factory(val dataSourceFactory: DefaultHttpDataSourceFactory) {
        fun createMediaSource(uri: Uri) = MediaSource { dataSourceFactory.open(uri) }
    }
}
