// ExoPlayer 2 stand-in: the user agent is the application's name.
package com.google.android.exoplayer2.util

import android.content.Context

object Util {
    fun getUserAgent(context: Context, applicationName: String) = applicationName
}
