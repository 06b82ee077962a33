/*
 * Declares the single step that turns a VideoProvider into a CallController, which
 * DefaultCallAdapterFactory implements.
 */
package app.video.session

import call.CallController
import session2.VideoProvider

interface CallAdapterFactory {
    fun createCallAdapter(videoProvider: VideoProvider): CallController
}
