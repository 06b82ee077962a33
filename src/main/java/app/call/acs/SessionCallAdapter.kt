/*
 * Implements CallController with local state only: connect and disconnect flip a connected flag
 * and report it to the stored listeners from coroutines in scope. Audio, video and camera toggles
 * live in fields that the getters return, and only the audio toggle notifies a listener.
 */
package app.call.acs

import android.content.Context
import call.CallController
import call.CallListener
import call.ReconnectHandler
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import listener.AudioChangeListener
import listener.CallStateListener
import listener.LocalVideoListener
import listener.LocalVideoStateListener
import listener.ParticipantAudioListener
import listener.ParticipantListener
import listener.SpeakingChangeListener
import listener.VideoSubscriberListener
import logging3.Logger
import session2.ConnectCallProperties
import session2.ConnectionStatus
import session2.Session2
import session2.SessionPayload
import session2.VideoProvider

/**
 * Call controller of ACS and Teams sessions. The ACS calling SDK is not part of this build, so
 * the call is held locally: connecting checks the session's credentials and reports the call as
 * connected, leaving reports it as ended; no other party joins. Listeners are called on
 * [dispatcher].
 */
class SessionCallAdapter(
    dispatcher: CoroutineDispatcher,
    private val dependencies: SessionCallDependencies,
    private val context: Context,
    private val logger: Logger
) : CallController {

    /**
     * A SupervisorJob keeps one failing launched block from cancelling the scope, so later connect
     * and disconnect calls still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    override val participants: List<Session2> = emptyList()

    /**
     * Changed only inside launched blocks, so it updates on the dispatcher after connect or
     * disconnect has returned.
     */
    private var connected = false
    private var paused = false
    private var audioEnabled = true
    private var videoEnabled = true
    private var frontCamera = true

    /**
     * Each setter replaces the stored listener, and null stops those callbacks; launched blocks
     * read the field when they run.
     */
    private var callListener: CallListener? = null
    private var reconnectHandler: ReconnectHandler? = null
    private var stateListener: CallStateListener? = null
    private var audioChangeListener: AudioChangeListener? = null

    override fun setCallListener(callListener: CallListener?) {
        this.callListener = callListener
    }

    override fun setReconnectHandler(reconnectHandler: ReconnectHandler?) {
        this.reconnectHandler = reconnectHandler
    }

    override fun setStateListener(stateListener: CallStateListener?) {
        this.stateListener = stateListener
    }

    override fun setAudioChangeListener(audioChangeListener: AudioChangeListener?) {
        this.audioChangeListener = audioChangeListener
    }

    // No remote participants, streams or local preview exist without the SDK, so these listeners
    // are never called.
    override fun setParticipantListener(participantListener: ParticipantListener?) = Unit

    override fun setVideoSubscriberListener(videoSubscriberListener: VideoSubscriberListener?) = Unit

    override fun setVideoQualityListener(videoQualityListener: LocalVideoStateListener?) = Unit

    override fun setTextureViewListener(textureViewListener: LocalVideoListener?) = Unit

    override fun setSpeakingListener(speakingListener: ParticipantAudioListener?) = Unit

    override fun setSpeakingChangeListener(speakingChangeListener: SpeakingChangeListener?) = Unit

    /**
     * An ACS session needs a token and an identity, a Teams session a meeting link and an
     * identity; without them the connection fails.
     */
    override fun connect(
        sessionPayload: SessionPayload,
        connectCallProperties: ConnectCallProperties,
        participantName: String
    ) {
        val authData = sessionPayload.authData
        logger.debug("Connecting ${authData.videoProvider} call. ParticipantName: $participantName")
        // Checked before launching; any provider other than TEAMS is treated as ACS and needs a
        // token.
        val valid = when (authData.videoProvider) {
            VideoProvider.TEAMS -> authData.meetingLink.isNotEmpty() && authData.identity.isNotEmpty()
            else -> authData.token.isNotEmpty() && authData.identity.isNotEmpty()
        }
        // The requested audio and video state is stored even when credentials are missing and the
        // connection then fails.
        audioEnabled = connectCallProperties.enableAudio
        videoEnabled = connectCallProperties.enableVideo
        scope.launch {
            if (!valid) {
                // Failure goes only to the call listener; the state listener is not told, and
                // connected stays as it was.
                callListener?.onConnectionFailed(IllegalArgumentException("Missing call credentials"))
                return@launch
            }
            connected = true
            callListener?.onConnected()
            stateListener?.onStatusChanged(ConnectionStatus.CONNECTED)
        }
    }

    override fun disconnect() {
        logger.debug("Disconnecting from the call.")
        scope.launch {
            // Disconnecting a call that never connected, or disconnecting twice, does nothing;
            // only the first disconnect after a successful connect reports anything.
            if (!connected) return@launch
            connected = false
            // On a real disconnect the state listener gets DISCONNECTED first, and then the
            // reconnect handler's onReconnectRequested is called.
            stateListener?.onStatusChanged(ConnectionStatus.DISCONNECTED)
            reconnectHandler?.onReconnectRequested()
        }
    }

    override fun onResume() {
        paused = false
    }

    override fun onPause() {
        paused = true
    }

    override fun setAudioOutput(state: Boolean) {
        // Notifies only on a real change: setting true while audio is already on calls no
        // listener.
        if (audioEnabled != state) {
            audioEnabled = state
            audioChangeListener?.onAudioChanged()
        }
    }

    override fun isPublishAudio(): Boolean = audioEnabled

    override fun setVideoOutput(state: Boolean) {
        videoEnabled = state
    }

    override fun isVideoEnabled(): Boolean = videoEnabled

    override fun switchCamera() {
        // Only the flag and a log line change; starting from the front camera, the first call
        // selects the back one.
        frontCamera = !frontCamera
        logger.debug("Switched to the ${if (frontCamera) "front" else "back"} camera.")
    }
}
