package listener

import session2.Stream2

/**
 * Registered through RtcListeners.setVideoSubscriberListener; reports the start and end of dragging a stream.
 */
interface VideoSubscriberListener {

    /**
     * Method called when the user starts the drag and drop on the video view.
     *
     * @param stream The stream being dragged
     */
    fun onVideoSubscriberAdded(stream: Stream2)

    /**
     * Method called when user ends drag and drop on the video view.
     *
     * @param stream The stream which is being dropped
     */
    fun onVideoSubscriberRemoved(stream: Stream2)
}
