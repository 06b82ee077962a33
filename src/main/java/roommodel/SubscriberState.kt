package roommodel

import android.view.View

/**
 * What one tile of the video room shows: whose video, its name and its audio and video state.
 */
data class SubscriberState(
    val id: ComplexId,
    val displayName: String,
    val isAudioEnabled: Boolean,
    val isVideoEnabled: Boolean,
    val isPublished: Boolean,
    val isHidden: Boolean,
    val view: View?
)
