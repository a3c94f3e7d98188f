// ExoPlayer 2 stand-in.
package com.google.android.exoplayer2.trackselection

class DefaultTrackSelector
