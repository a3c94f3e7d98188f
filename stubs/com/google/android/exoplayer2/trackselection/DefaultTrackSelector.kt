// ExoPlayer 2 stand-in: a radio stream has one track to select.
package com.google.android.exoplayer2.trackselection

class DefaultTrackSelector
