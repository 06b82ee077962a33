package listener

import android.view.View

/**
 * Registered through RtcListeners.setViewListener to receive the attached local video view.
 */
interface LocalVideoListener {

    /**
     * Method called when the video view has been attached
     *
     * @param view The video view
     */
    fun onViewAttached(view: View)
}
