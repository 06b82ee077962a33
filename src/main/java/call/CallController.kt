package call

import listener.RtcListeners
import session2.ConnectCallProperties
import session2.Session2
import session2.SessionPayload

/**
 * Controls one call of a video provider: connects and leaves it, switches the local audio and
 * video, and reports its events to the listeners set through [RtcListeners].
 */
interface CallController : RtcListeners {

    /**
     * The remote participants of the call.
     */
    val participants: List<Session2>

    /**
     * Connects to the call described by [sessionPayload]; the result reaches the [CallListener].
     */
    fun connect(
        sessionPayload: SessionPayload,
        connectCallProperties: ConnectCallProperties,
        participantName: String
    )

    /**
     * Leaves the call; once it has ended the [ReconnectHandler] is called.
     */
    fun disconnect()

    /**
     * Receives the outcome of connect; null is accepted.
     */
    fun setCallListener(callListener: CallListener?)

    fun setReconnectHandler(reconnectHandler: ReconnectHandler?)

    fun onResume()

    fun onPause()

    /**
     * Turns the local microphone on or off.
     */
    fun setAudioOutput(state: Boolean)

    /**
     * Whether the local microphone is published, as set by setAudioOutput.
     */
    fun isPublishAudio(): Boolean

    /**
     * Turns the local camera on or off.
     */
    fun setVideoOutput(state: Boolean)

    /**
     * Whether the local camera is on, as set by setVideoOutput.
     */
    fun isVideoEnabled(): Boolean

    /**
     * Switches between the front and back cameras.
     */
    fun switchCamera()
}
