// ExoPlayer 2 stand-in.
package com.google.android.exoplayer2.util

import android.content.Context

object Util {
    /**
     * Returns just the name; ExoPlayer's version adds the app version, the Android release and the
     * library version.
     */
    fun getUserAgent(context: Context, applicationName: String) = applicationName
}
