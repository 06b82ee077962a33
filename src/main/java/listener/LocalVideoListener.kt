package listener

import android.view.View

/**
 * Registered through RtcListeners.setTextureViewListener to receive the attached local video view.
 */
fun interface LocalVideoListener {

    /**
     * Method called when the video view has been attached
     *
     * @param view The video view
     */
    fun onTextureViewReady(view: View)
}
