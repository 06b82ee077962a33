package app.video

import android.view.View
import roommodel.SubscriberState

/**
 * The screen of the video room, as the presenter drives it.
 */
interface VideoRoomUi {
    fun setSelfPreviewView(view: View)

    /**
     * A null state clears both the preview and its label.
     */
    fun setMainPreview(state: SubscriberState?)

    fun setSubscribers(states: List<SubscriberState>)

    fun setBandwidthWarningVisible(visible: Boolean)

    fun setAudioPublished(published: Boolean)

    /**
     * Shows the room's views, then runs [onShown].
     */
    fun showAll(onShown: Runnable?)

    /**
     * Hides the room's views, then runs [onHidden].
     */
    fun hideAll(onHidden: () -> Unit)

    /**
     * Takes the room's views out of their container without a fade and hides the container.
     */
    fun hideContainer()

    /**
     * Asks the user to confirm leaving the call; [onLeave] runs when they do.
     */
    fun showLeaveCallDialog(onLeave: () -> Unit)
}
