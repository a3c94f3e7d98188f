// ExoPlayer 2 stand-in: opens a URI over HTTP with the user agent.
package com.google.android.exoplayer2.upstream

import android.net.Uri
import java.net.URL

class DefaultHttpDataSourceFactory(val userAgent: String) {
    fun open(uri: Uri) = URL(uri.toString()).openConnection().apply { setRequestProperty("User-Agent", userAgent) }.getInputStream()
}
