/*
 * Owns one RtcClient and turns its session events into VideoRoomListener calls, and also exposes
 * audio, video, camera and lifecycle controls for the call. createSession must run first: until
 * then rtcClient is null and every other method does nothing through safe calls. joinSession hands
 * registerCallbacks to the connection, and that installs the listener properties below. A change
 * to those properties therefore counts only if it is made before registration. Session and stream
 * objects are turned into ParticipantInfo and StreamInfo before they reach the listener.
 */
package app.video

import android.content.Context
import android.util.Log
import app.di.AppModule
import listener.AudioChangeListener
import listener.CallStateListener
import listener.RtcListeners
import listener.LocalVideoListener
import listener.LocalVideoStateListener
import listener.ParticipantAudioListener
import listener.ParticipantListener
import listener.SpeakingChangeListener
import listener.VideoSubscriberListener
import logging3.Logger
import media.MediaSettings
import media.MediaSettingsAdapter
import roommodel.ComplexId
import roommodel.ParticipantInfo
import roommodel.StreamInfo
import comm.RtcClient
import comm.RtcClientFactory
import comm.findSession as toRtcSession
import session2.ConnectCallProperties
import session2.ConnectData
import session2.ConnectionStatus
import session2.Session2
import session2.SessionPayload
import session2.SessionState
import session2.Stream2
import session2.StreamType
import telehealth.comm.CommClientConfig

class VideoRoomManager(
    private var listener: VideoRoomListener?,
    private val logger: Logger?,
    private val sessionConfig: MediaSettings?
) {

    private var rtcClient: RtcClient? = null

    /**
     * Passes clicks on the local video on to the room listener.
     */
    var localVideoListener: LocalVideoListener? = LocalVideoListener { listener?.onViewClicked(it) }

    var callStateListener: CallStateListener? = object : CallStateListener {
        override fun onStatusChanged(callState: ConnectionStatus) {
            Log.i(TAG, "Call State Changed Listener: $callState")
            // Only CONNECTED and DISCONNECTED reach the listener; other states are just logged.
            when (callState) {
                ConnectionStatus.CONNECTED -> listener?.onCallConnected()
                ConnectionStatus.DISCONNECTED -> listener?.onCallDisconnected()
                else -> Unit
            }
        }
    }

    /**
     * The callback's argument is not used. The current publish flag is read back from the session
     * instead, and false is sent when there is no session.
     */
    var localAudioStateListener: AudioChangeListener? = AudioChangeListener {
        Log.i(TAG, "Local AudioStateChangedListener, hasAudio: ${rtcClient?.toRtcSession()?.isPublishAudio()}")
        listener?.onLocalAudioStateChanged(rtcClient?.toRtcSession()?.isPublishAudio() ?: false)
    }

    var participantStateListener: ParticipantListener? = ParticipantListener { participant ->
        Log.i(TAG, "Remote Participant State Changed Listener, participant_id: ${participant.id}, state: ${participant.state}")
        // Only connected and disconnected participants are passed on; other states are just
        // logged.
        when (participant.state) {
            SessionState.CONNECTED -> listener?.onParticipantConnected(participant.toParticipantInfo())
            SessionState.DISCONNECTED -> listener?.onParticipantDisconnected(participant.toParticipantInfo())
            else -> Unit
        }
    }

    var mediaStreamListener: VideoSubscriberListener? = object : VideoSubscriberListener {
        override fun onVideoSubscriberRemoved(stream: Stream2) {
            Log.i(TAG, "Remote Participant Media Stream Removed, participant_id: ${stream.session.id}, stream type: ${stream.type}, stream_id: ${stream.id}")
            listener?.onRemoteStreamRemoved(stream.toStreamInfo())
        }

        override fun onVideoSubscriberAdded(stream: Stream2) {
            Log.i(TAG, "Remote Participant Media Stream Added, participant_id: ${stream.session.id}, stream type: ${stream.type}, stream_id: ${stream.id}")
            listener?.onRemoteStreamAdded(stream.toStreamInfo())
        }
    }

    var participantAudioListener: ParticipantAudioListener? = ParticipantAudioListener {
        Log.i(TAG, "Remote Participant Audio State Changed, participant_id: ${it.id}, has audio: ${it.isActive}")
        listener?.onRemoteAudioStateChanged(it.toParticipantInfo())
    }

    var participantSpeakingListener: SpeakingChangeListener? = SpeakingChangeListener {
        // The speaking flag sent here comes from the participant's isConnected value, through
        // toParticipantInfo.
        Log.i(TAG, "Remote Participant Speaking State Changed, participant_id: ${it.id}, isSpeaking: ${it.isConnected}")
        listener?.onRemoteSpeakingChanged(it.toParticipantInfo())
    }

    var localVideoStateListener: LocalVideoStateListener? = LocalVideoStateListener { userHasVideo ->
        listener?.onLocalVideoStateChanged(userHasVideo)
    }

    fun createSession(context: Context) {
        // If no logger was injected, one is built from the app engine for the client.
        this.rtcClient = RtcClientFactory.create(
            context,
            MediaSettingsAdapter(sessionConfig),
            logger = logger
                ?: AppModule.createEngine().createLogger(),
            CommClientConfig("", "")
        )
    }

    fun joinSession(sessionPayload: SessionPayload, participantName: String, isAudioEnabled: Boolean, isVideoEnabled: Boolean) {
        val connectData = ConnectData(
            sessionPayload,
            ConnectCallProperties(isAudioEnabled, isVideoEnabled),
            participantName
        )

        // startJoin returns a Result. On success, the connector gets a completion listener that
        // logs a warning for a failed outcome, and is then started. On failure, the error message
        // is logged. With no client, nothing runs and nothing is logged.
        rtcClient?.connections?.startJoin(connectData, this::registerCallbacks)
            ?.onSuccess { connector ->
                connector.addListener { result ->
                    if (result.isFailure) {
                        logger?.warn("StartSimpleJoin has been canceled")
                    }
                }
                connector.start()
            }
            ?.onFailure { error ->
                logger?.error("Unable to complete connector: ${error.message}")
            }
    }

    /**
     * Null when there is no client or session. Otherwise it holds only CONNECTED participants,
     * converted again on each read.
     */
    val participants: List<ParticipantInfo>?
        get() = rtcClient?.toRtcSession()?.participants
            ?.filter { it.state == SessionState.CONNECTED }
            ?.map { it.toParticipantInfo() }

    fun toggleAudio() {
        // Flips audio output based on the current publish flag; if audio is being published,
        // output is set to false.
        this.rtcClient?.toRtcSession()?.let { rtc ->
            rtc.setAudioOutput(!rtc.isPublishAudio())
        }
    }

    fun toggleVideo() {
        this.rtcClient?.toRtcSession()?.let { rtc ->
            rtc.setVideoOutput(!rtc.isVideoEnabled())
        }
    }

    fun releaseRenderer() {
        // Leaves only the active session and keeps the client reference; shutdown is the method
        // that calls the client's own shutdown.
        this.rtcClient?.connections?.activeSession?.leave()
    }

    /**
     * Resumes the call's media after the room was paused.
     */
    fun startRoom() {
        this.rtcClient?.toRtcSession()?.onResume()
    }

    fun stopAudio() {
        this.rtcClient?.toRtcSession()?.setAudioOutput(false)
    }

    fun switchCamera() {
        this.rtcClient?.toRtcSession()?.switchCamera()
    }

    fun startVideo() {
        this.rtcClient?.toRtcSession()?.setVideoOutput(true)
    }

    fun stopVideo() {
        this.rtcClient?.toRtcSession()?.setVideoOutput(false)
    }

    fun shutdown() {
        this.rtcClient?.shutdown()
    }

    private fun Stream2.toStreamInfo(): StreamInfo = StreamInfo(
        ComplexId(this.session.id, this.id),
        this@toStreamInfo.view,
        this@toStreamInfo.type == StreamType.SCREEN_SHARING,
        this@toStreamInfo.isEnabled,
        this@toStreamInfo.json
    )

    private fun Session2.toParticipantInfo(): ParticipantInfo = ParticipantInfo(
        this@toParticipantInfo.id,
        isHidden = false,
        displayName = this@toParticipantInfo.sessionIdValue,
        isSpeaking = this@toParticipantInfo.isConnected,
        isAudioEnabled = this@toParticipantInfo.isActive,
        streams = this@toParticipantInfo.streams.map { it.toStreamInfo() }
    )

    private fun registerCallbacks(config: RtcListeners) {
        // Each setter gets the property's value at this moment, so a property set to null before
        // joining installs null.
        config.setTextureViewListener(localVideoListener)
        config.setStateListener(callStateListener)
        config.setParticipantListener(participantStateListener)
        config.setVideoSubscriberListener(mediaStreamListener)
        config.setAudioChangeListener(localAudioStateListener)
        config.setSpeakingListener(participantAudioListener)
        config.setSpeakingChangeListener(participantSpeakingListener)
        config.setVideoQualityListener(localVideoStateListener)
    }

    companion object {
        private const val TAG = "VideoRoomManager"
    }
}
