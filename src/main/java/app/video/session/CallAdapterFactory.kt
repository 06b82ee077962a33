package app.video.session

import app.call.api.CallController
import session2.VideoProvider

/**
 * Builds the call controller for a given video provider.
 */
internal interface CallAdapterFactory {
    fun createCallAdapter(videoProvider: VideoProvider): CallController
}
