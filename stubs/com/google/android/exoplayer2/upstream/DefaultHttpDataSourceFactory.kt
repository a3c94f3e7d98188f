// ExoPlayer 2 stand-in.
package com.google.android.exoplayer2.upstream

import android.net.Uri
import java.net.URL

class DefaultHttpDataSourceFactory(val userAgent: String) {
    /**
     * This opens a plain URL connection with no timeouts set, unlike ExoPlayer's HTTP source,
     * which sets default connect and read timeouts.
     */
    fun open(uri: Uri) = URL(uri.toString()).openConnection().apply { setRequestProperty("User-Agent", userAgent) }.getInputStream()
}
