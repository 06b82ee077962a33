package app.video

import android.content.Context
import android.util.Log
import app.di.AppModule
import com.gardafen.rtcapi.rtcsession.AudioChangeListener
import listener.CallStateListener
import com.gardafen.rtcapi.rtcsession.IRtcListeners
import listener.LocalVideoListener
import listener.LocalVideoStateListener
import listener.ParticipantAudioListener
import listener.ParticipantListener
import listener.SpeakingChangeListener
import listener.VideoSubscriberListener
import logging.Logger
import logsinks.LoggerSinks
import media.MediaSettings
import media.MediaSettingsAdapter
import roommodel.ComplexId
import roommodel.ParticipantInfo
import roommodel.StreamInfo
import comm.RtcClient
import comm.RtcClientFactory
import rtcclient.toRtcSession
import session2.ConnectCallProperties
import session2.ConnectData
import session2.ConnectionStatus
import session2.Session2
import session2.SessionPayload
import session2.SessionState
import session2.Stream2
import session2.StreamType
import telehealth.comm.CommClientConfig

/**
 * Wraps one RTC client and forwards its call, participant and stream events to the listener. Until
 * createSession runs, every call is a no-op.
 */
class VideoRoomManager(
    private var listener: VideoRoomListener?,
    private val logger: Logger?,
    private val sessionConfig: MediaSettings?
) : IRtcListeners {

    private var rtcClient: RtcClient? = null

    override var localVideoListener: LocalVideoListener? = LocalVideoListener { listener?.onViewClicked(it) }

    /**
     * Only connect and disconnect are forwarded; other states are logged and dropped.
     */
    override var callStateListener: CallStateListener? = object : CallStateListener {
        override fun onCallStateChanged(callState: ConnectionStatus) {
            Log.i(TAG, "Call State Changed Listener: $callState")
            when (callState) {
                ConnectionStatus.CONNECTED -> listener?.onCallConnected()
                ConnectionStatus.DISCONNECTED -> listener?.onCallDisconnected()
                else -> Unit
            }
        }
    }

    /**
     * The new audio state is read from the session, not the event, and reported as off when there
     * is no session.
     */
    override var localAudioStateListener: AudioChangeListener? = AudioChangeListener {
        Log.i(TAG, "Local AudioStateChangedListener, hasAudio: ${rtcClient?.toRtcSession()?.audioEnabled}")
        listener?.onLocalAudioStateChanged(rtcClient?.toRtcSession()?.audioEnabled ?: false)
    }

    /**
     * Only connected and disconnected participants are reported; other states are dropped.
     */
    override var participantStateListener: ParticipantListener? = ParticipantListener { participant ->
        Log.i(TAG, "Remote Participant State Changed Listener, participant_id: ${participant.id}, state: ${participant.state}")
        when (participant.state) {
            SessionState.CONNECTED -> listener?.onParticipantConnected(participant.toParticipantInfo())
            SessionState.DISCONNECTED -> listener?.onParticipantDisconnected(participant.toParticipantInfo())
            else -> Unit
        }
    }

    override var mediaStreamListener: VideoSubscriberListener? = object : VideoSubscriberListener {
        override fun onStreamRemoved(stream: Stream2) {
            Log.i(TAG, "Remote Participant Media Stream Removed, participant_id: ${stream.session.id}, stream type: ${stream.type}, stream_id: ${stream.id}")
            listener?.onRemoteStreamRemoved(stream.toStreamInfo())
        }

        override fun onStreamAdded(stream: Stream2) {
            Log.i(TAG, "Remote Participant Media Stream Added, participant_id: ${stream.session.id}, stream type: ${stream.type}, stream_id: ${stream.id}")
            listener?.onRemoteStreamAdded(stream.toStreamInfo())
        }
    }

    override var participantAudioListener: ParticipantAudioListener? = ParticipantAudioListener {
        Log.i(TAG, "Remote Participant Audio State Changed, participant_id: ${it.id}, has audio: ${it.isActive}")
        listener?.onRemoteAudioStateChanged(it.toParticipantInfo())
    }

    override var participantSpeakingListener: SpeakingChangeListener? = SpeakingChangeListener {
        // Speaking state is logged and reported from the participant's connected flag.
        Log.i(TAG, "Remote Participant Speaking State Changed, participant_id: ${it.id}, isSpeaking: ${it.isConnected}")
        listener?.onRemoteSpeakingChanged(it.toParticipantInfo())
    }

    override var localVideoStateListener: LocalVideoStateListener? = LocalVideoStateListener { userHasVideo ->
        listener?.onLocalVideoStateChanged(userHasVideo)
    }

    fun createSession(context: Context) {
        // Falls back to a logger with the default sinks when none was given.
        this.rtcClient = RtcClientFactory.create(
            context,
            MediaSettingsAdapter(sessionConfig),
            logger = logger
                ?: AppModule.createEngine().createLogger(
                    LoggerSinks.defaults()
                ),
            CommClientConfig("", "")
        )
    }

    fun joinSession(sessionPayload: SessionPayload, participantName: String, isAudioEnabled: Boolean, isVideoEnabled: Boolean) {
        val connectData = ConnectData(
            sessionPayload,
            ConnectCallProperties(isAudioEnabled, isVideoEnabled),
            participantName
        )

        // Join is started with registerCallbacks, so this object's listeners are installed on the
        // session config before the connector starts.
        rtcClient?.sessionController?.startJoin(connectData, this::registerCallbacks)
            ?.onSuccess { connector ->
                connector.setCompletionListener { result ->
                    if (result.isFailure) {
                        logger?.warn("StartSimpleJoin has been canceled")
                    }
                }
                // Started only after the completion listener is set, so no early result is missed.
                connector.start()
            }
            ?.onFailure { error ->
                logger?.error("Unable to complete connector: ${error.message}")
            }
    }

    /**
     * Null when there is no session; otherwise only connected participants.
     */
    val participants: List<ParticipantInfo>?
        get() = rtcClient?.toRtcSession()?.participants
            ?.filter { it.state == SessionState.CONNECTED }
            ?.map { it.toParticipantInfo() }

    /**
     * Toggles read the current session state, so two quick calls cancel out.
     */
    fun toggleAudio() {
        this.rtcClient?.toRtcSession()?.let { rtc ->
            rtc.audioEnabled = !rtc.audioEnabled
        }
    }

    fun toggleVideo() {
        this.rtcClient?.toRtcSession()?.let { rtc ->
            rtc.videoEnabled = !rtc.videoEnabled
        }
    }

    fun releaseRenderer() {
        // Leaves the active session, if any; the client itself stays until shutdown.
        this.rtcClient?.sessionController?.activeSession?.leave()
    }

    fun stopAudio() {
        this.rtcClient?.toRtcSession()?.stopAudio()
    }

    fun startVideo() {
        this.rtcClient?.toRtcSession()?.startVideo()
    }

    fun stopVideo() {
        this.rtcClient?.toRtcSession()?.stopVideo()
    }

    fun shutdown() {
        this.rtcClient?.shutdown()
    }

    /**
     * The stream id is combined with its session id, so ids are unique across participants. Only
     * screen-sharing streams are flagged as shared.
     */
    private fun Stream2.toStreamInfo(): StreamInfo = StreamInfo(
        ComplexId(this.session.id, this.id),
        this@toStreamInfo.view,
        this@toStreamInfo.type == StreamType.SCREEN_SHARING,
        this@toStreamInfo.isEnabled,
        this@toStreamInfo.json
    )

    /**
     * Remote participants are never marked as main.
     */
    private fun Session2.toParticipantInfo(): ParticipantInfo = ParticipantInfo(
        this@toParticipantInfo.id,
        isMain = false,
        sessionId = this@toParticipantInfo.sessionIdValue,
        isConnected = this@toParticipantInfo.isConnected,
        hasAudio = this@toParticipantInfo.isActive,
        streams = this@toParticipantInfo.streams.map { it.toStreamInfo() }
    )

    /**
     * Copies the current listener references; reassigning a listener here later does not change
     * the session config.
     */
    private fun registerCallbacks(config: IRtcListeners) {
        config.localVideoListener = localVideoListener
        config.callStateListener = callStateListener
        config.participantStateListener = participantStateListener
        config.mediaStreamListener = mediaStreamListener
        config.localAudioStateListener = localAudioStateListener
        config.participantAudioListener = participantAudioListener
        config.participantSpeakingListener = participantSpeakingListener
        config.localVideoStateListener = localVideoStateListener
    }

    companion object {
        private const val TAG = "VideoRoomManager"
    }
}
