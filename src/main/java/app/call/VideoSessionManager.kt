/*
 * Runs one video call on the OpenTok Android SDK. It connects a session, publishes the local
 * camera and microphone once the session reports it is connected, and subscribes to every remote
 * stream, grouping streams into participants by connection id. SDK callbacks drive logging events,
 * the stats collector, quality and speaking detection, and the listeners set through the setters.
 * Those listeners are read only when a callback fires, so they should be set before connect. A
 * session error or disconnect runs teardown, which releases every SDK object, clears participants
 * and then asks the reconnect handler to start again.
 */
package app.call

import android.os.Handler
import android.os.Looper
import android.view.TextureView
import app.stats.VideoLogger
import app.stats.VideoStatsCollector
import app.video.session.describeAudioStats
import app.video.session.describeVideoStats
import app.video.session.formatAudioStats
import app.video.session.formatVideoStats
import app.video.session.removeFromParent
import app.video.session.withMember
import app.video.session.withProvider
import app.video.session.withRtcSession
import com.opentok.android.Connection
import com.opentok.android.OpentokError
import com.opentok.android.Publisher
import com.opentok.android.PublisherKit
import com.opentok.android.Session
import com.opentok.android.Stream
import com.opentok.android.Subscriber
import com.opentok.android.SubscriberKit
import call.CallController
import call.CallListener
import call.ReconnectHandler
import listener.AudioChangeListener
import listener.CallStateListener
import listener.LocalVideoListener
import listener.LocalVideoStateListener
import listener.ParticipantAudioListener
import listener.ParticipantListener
import listener.SpeakingChangeListener
import listener.VideoSubscriberListener
import logging3.Logger
import org.json.JSONObject
import session2.AuthorizationData
import session2.ConnectCallProperties
import session2.ConnectionStatus
import session2.Session2
import session2.SessionPayload
import session2.SessionState
import session2.Stream2
import session2.StreamType

/**
 * Tokbox session manager.
 *
 * Uses Tokbox Android SDK.
 */
@Suppress("LongParameterList")
class VideoSessionManager(
    private val videoLogger: VideoLogger,
    private val videoStatsCollector: VideoStatsCollector,
    private val tokboxFactory: TokboxFactory,
    private val speakingDetectionData: SpeakingDetectionData,
    private val videoQualityTracker: VideoQualityTracker = VideoQualityTracker(),
    private val streamQualityConfig: StreamQualityConfig = StreamQualityConfig(),
    logger: Logger
) : CallController {

    /**
     * This is a var because onConnected rebinds it with the session id and local connection id.
     * Every later log line, including the per-participant loggers derived in subscribeStream,
     * carries those tags.
     */
    private var logger: Logger = logger.withProvider("tokbox")
    /**
     * This stays null until connectSession. It is assigned right after session.connect and again
     * in onConnected with the instance the SDK passes back.
     */
    private var session: Session? = null
    /**
     * This is set in publish, which runs only after the session connects. Until then the audio,
     * video and camera controls act on null and do nothing.
     */
    private var publisher: Publisher? = null
    /**
     * Holds one entry per remote connection id. addStream creates the entry, removeStream drops it
     * when its last subscriber goes, and teardown clears the whole list.
     */
    override val participants: ArrayList<ParticipantData> = arrayListOf()

    /**
     * Toggled by onPause and onResume. While true, publisher video stats are skipped, so paused
     * time does not count toward quality tracking.
     */
    var isPaused = false

    /**
     * Holds the last low-quality value reported to videoQualityListener. The listener is called
     * only when this value flips, not on every stats callback.
     */
    private var lowQuality: Boolean = false

    /**
     * Stays true from the start of a camera cycle until one second after cycleCamera returns.
     * switchCamera calls made during that window are ignored.
     */
    private var switchingCamera = false
    private var callListener: CallListener? = null
    private var reconnectHandler: ReconnectHandler? = null
    private var textureViewListener: LocalVideoListener? = null
    private var stateListener: CallStateListener? = null
    private var audioChangeListener: AudioChangeListener? = null
    private var participantListener: ParticipantListener? = null
    private var videoSubscriberListener: VideoSubscriberListener? = null
    private var speakingListener: ParticipantAudioListener? = null
    private var speakingChangeListener: SpeakingChangeListener? = null
    private var videoQualityListener: LocalVideoStateListener? = null
    /**
     * Caches the publisher's publishAudio as last seen by the audio level listener, starting at
     * true. isPublishAudio returns this cached value, so it can lag behind setAudioOutput.
     */
    private var publishAudio = true
    private var audioOutputEnabled = false
    /**
     * Posts work to the main looper. It is used to clear switchingCamera on the main thread after
     * the background camera cycle.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun getStateListener(): CallStateListener? = stateListener

    fun getCallListener(): CallListener? = callListener

    fun getVideoQualityListener(): LocalVideoStateListener? = videoQualityListener

    fun getReconnectHandler(): ReconnectHandler? = reconnectHandler

    fun getAudioChangeListener(): AudioChangeListener? = audioChangeListener

    fun getTextureViewListener(): LocalVideoListener? = textureViewListener

    fun getSpeakingListener(): ParticipantAudioListener? = speakingListener

    fun getVideoSubscriberListener(): VideoSubscriberListener? = videoSubscriberListener

    fun getSpeakingChangeListener(): SpeakingChangeListener? = speakingChangeListener

    fun getParticipantListener(): ParticipantListener? = participantListener

    override fun setCallListener(callListener: CallListener?) {
        this.callListener = callListener
    }

    override fun setParticipantListener(participantListener: ParticipantListener?) {
        this.participantListener = participantListener
    }

    override fun setVideoSubscriberListener(videoSubscriberListener: VideoSubscriberListener?) {
        this.videoSubscriberListener = videoSubscriberListener
    }

    override fun setVideoQualityListener(videoQualityListener: LocalVideoStateListener?) {
        this.videoQualityListener = videoQualityListener
    }

    override fun setStateListener(stateListener: CallStateListener?) {
        this.stateListener = stateListener
    }

    override fun setTextureViewListener(textureViewListener: LocalVideoListener?) {
        this.textureViewListener = textureViewListener
    }

    override fun onResume() {
        logger.debug("onResume.")
        // isPaused is cleared before the session resumes, so stats arriving right after resume are
        // counted again.
        isPaused = false
        session?.onResume()
    }

    override fun onPause() {
        logger.debug("onPause.")
        // isPaused is set before the session is paused, so stats callbacks still arriving are
        // already skipped.
        isPaused = true
        session?.onPause()
    }

    /**
     * Toggles audio.
     */
    override fun setAudioOutput(state: Boolean) {
        logger.debug("switching audio output %s.", if (state) "on" else "off")
        // With no publisher yet, this does nothing. The cached publishAudio and
        // audioChangeListener only catch up later, when the publisher's audio level callback sees
        // the changed value.
        this.publisher?.publishAudio = state
        this.audioOutputEnabled = state
    }

    override fun setSpeakingListener(speakingListener: ParticipantAudioListener?) {
        this.speakingListener = speakingListener
    }

    override fun isPublishAudio() = this.publishAudio

    /**
     * Sets audio change listener.
     */
    override fun setAudioChangeListener(audioChangeListener: AudioChangeListener?) {
        this.audioChangeListener = audioChangeListener
    }

    override fun setSpeakingChangeListener(speakingChangeListener: SpeakingChangeListener?) {
        this.speakingChangeListener = speakingChangeListener
    }

    /**
     * Switches between front and back cameras.
     */
    override fun switchCamera() {
        // This returns silently while a previous cycle is within its one-second cool-down.
        if (switchingCamera) return
        val publisher = this.publisher
        if (publisher == null) {
            logger.warn("Unable to switch camera, publisher is null.")
            return
        }
        val videoCapturer = publisher.capturer
        when (videoCapturer != null) {
            true -> {
                switchingCamera = true
                this.logger.debug("Switching camera.")
                // cycleCamera runs on a new thread so the caller is not blocked. The flag reset is
                // then posted to the main thread 1000 ms after the cycle returns.
                Thread {
                    publisher.cycleCamera()
                    mainHandler.postDelayed({ resetCameraSwitching() }, 1000)
                }.start()
            }
            false -> logger.warn("Unable to switch camera, publisher has no capturer.")
        }
    }

    private fun resetCameraSwitching() {
        switchingCamera = false
    }

    override fun disconnect() {
        logger.debug("Disconnecting from the call.")
        // The publisher is unpublished before disconnecting. Releasing objects and clearing
        // participants happens later, in the session's onDisconnected callback through teardown,
        // not here.
        session?.unpublish(publisher)
        session?.disconnect()
    }

    /**
     * Connects to the call.
     */
    override fun connect(
        sessionPayload: SessionPayload,
        connectCallProperties: ConnectCallProperties,
        participantName: String
    ) {
        logger.debug(
            "Connecting to a call." +
                " ParticipantName: $participantName" +
                ", sessionPayload: $sessionPayload."
        )
        // Only the auth data is used here. Publishing waits until onConnected fires.
        val authData = sessionPayload.authData
        connectSession(authData, connectCallProperties, participantName)
    }

    /**
     * Toggles video.
     */
    override fun setVideoOutput(state: Boolean) {
        logger.debug("switching video output %s.", if (state) "on" else "off")
        // With no publisher, this does nothing, and isVideoEnabled keeps reporting false.
        this.publisher?.publishVideo = state
    }

    override fun isVideoEnabled() = this.publisher?.publishVideo ?: false

    override fun setReconnectHandler(reconnectHandler: ReconnectHandler?) {
        this.reconnectHandler = reconnectHandler
    }

    /**
     * One listener object is shared by every publisher that publish creates. It reaches the
     * current publisher through the outer publisher field, not through its callback argument.
     */
    private val publisherListener = object : PublisherKit.PublisherListener {
        override fun onStreamCreated(pk: PublisherKit, stream: Stream) {
            logger.debug(
                "Publisher streamCreated." +
                    " Publisher name: ${pk.name}."
            )
            videoLogger.publisherStreamCreated()
            videoStatsCollector.addPublisher(pk)
            // The tracker is reset for each newly created publisher stream, so fps averages and
            // total time start over.
            videoQualityTracker.reset()
            // Stats listeners are attached only once the stream exists. This relies on publish
            // assigning this.publisher before calling session.publish.
            this@VideoSessionManager.publisher?.setAudioStatsListener { publisherKit, publisherAudioStats ->
                logger
                    .trace(
                        "Audio changed." +
                            " Publisher name: ${publisherKit.name}" +
                            ", audioStats: ${publisherAudioStats.describeAudioStats()}."
                    )
                videoStatsCollector.onPublisherAudioStats(publisherKit, publisherAudioStats)
            }
            this@VideoSessionManager.publisher?.setVideoStatsListener { publisherKit, publisherVideoStats ->
                logger.trace(
                    "Video changed." +
                        " Publisher name: ${publisherKit.name}" +
                        ", videoStats: ${publisherVideoStats.describeVideoStats()}."
                )
                // Skipping samples while paused or while video is off keeps those periods out of
                // both the collector and the quality averages.
                if (isPaused || !isPublisherVideoOn()) return@setVideoStatsListener
                videoStatsCollector.onPublisherVideoStats(publisherKit, publisherVideoStats)
                videoQualityTracker.update(publisherVideoStats)
                if (streamQualityConfig.isEnabled) {
                    // Video counts as low quality when the average fps is below minFps or the
                    // tracked total time exceeds maxTotalTime. Example: with minFps 15, an average
                    // of 12 makes enoughFps false, so lowQualityVideo is true. The listener then
                    // gets true once, and gets nothing more until the average recovers.
                    val enoughFps = videoQualityTracker.averageFps >= streamQualityConfig.minFps
                    val withinLimit =
                        !(videoQualityTracker.getTotalTime() > streamQualityConfig.maxTotalTime)
                    val lowQualityVideo = !(enoughFps && withinLimit)
                    // This is edge-triggered: the listener sees only transitions, and lowQuality
                    // records the value that was last reported.
                    if (lowQualityVideo && !lowQuality) {
                        videoQualityListener?.onLowQualityChanged(true)
                        lowQuality = true
                    } else if (!lowQualityVideo && lowQuality) {
                        videoQualityListener?.onLowQualityChanged(false)
                        lowQuality = false
                    }
                }
            }
        }

        override fun onStreamDestroyed(publisherKit: PublisherKit, stream: Stream) {
            this@VideoSessionManager.logger.debug(
                "Publisher streamDestroyed." +
                    " Publisher name: ${publisherKit.name}."
            )
            videoLogger.publisherStreamDestroyed()
        }

        override fun onError(publisherKit: PublisherKit, error: OpentokError) {
            logger.error("Publisher error code: %s , msg: %s.", error.errorCode, error.message)
            videoLogger.publisherError()
        }
    }

    /**
     * Stops the capturer, detaches all five publisher listeners and removes the preview view from
     * its parent. It does not unpublish; disconnect does that.
     */
    private fun releasePublisher(publisher: Publisher?) {
        if (publisher != null) {
            publisher.capturer?.let {
                it.onStop()
            }
            publisher.setPublisherListener(null)
            publisher.setAudioLevelListener(null)
            publisher.setCameraListener(null)
            publisher.setAudioStatsListener(null)
            publisher.setVideoStatsListener(null)
            publisher.view.removeFromParent()
        }
    }

    /**
     * Detaches all four session listeners so SDK callbacks arriving after teardown no longer reach
     * this manager.
     */
    private fun releaseSession(session: Session?) {
        if (session != null) {
            session.setSessionListener(null)
            session.setReconnectionListener(null)
            session.setArchiveListener(null)
            session.setConnectionListener(null)
        }
    }

    /**
     * Walks every participant's subscriberMap. Audio-only subscribers are included, since they are
     * in the map even when not in streams.
     */
    private fun releaseSubscribers(participants: ArrayList<ParticipantData>) {
        participants.forEach {
            it.subscriberMap.values.forEach {
                releaseSubscriber(it)
            }
        }
    }

    private fun releaseSubscriber(subscriberData: SubscriberData) {
        // Nothing happens if the subscriber was never created. Otherwise its listeners are
        // detached and its view removed before it is unsubscribed through the current session.
        subscriberData.subscriber?.let { subscriber ->
            subscriber.setVideoListener(null)
            subscriber.setSubscriberListener(null)
            subscriber.setStreamListener(null)
            subscriber.setVideoStatsListener(null)
            subscriber.setAudioStatsListener(null)
            subscriber.setAudioLevelListener(null)
            subscriber.view.removeFromParent()
            session?.unsubscribe(subscriber)
        }
    }

    /**
     * The participant is matched by connection id and the stream by stream id inside
     * participant.streams. That list holds only video entries, so a stream without video yields a
     * null second value.
     */
    private fun findParticipantAndStream(stream: Stream): Pair<ParticipantData?, Stream2?> {
        val participant: ParticipantData? =
            participants.firstOrNull { it.id == stream.connection.connectionId }
        val stream2 = participant?.streams?.find { it.id == stream.streamId }
        return participant to stream2
    }

    private fun teardown() {
        // DISCONNECTED is reported first. Then SDK objects and views are released, and
        // participants are cleared before the reconnect request, so a reconnect starts with no
        // stale participants.
        stateListener?.onStatusChanged(ConnectionStatus.DISCONNECTED)
        releaseAll()
        clearParticipants()
        reconnectHandler?.onReconnectRequested()
    }

    /**
     * Returns the timestamp to keep for the next call, where 0 means no pending speaking start.
     * Above the threshold, the current time is returned when nothing is pending or
     * participant.isConnected is true. Otherwise, once more than startDelay has passed, the
     * participant is marked active and notified. Example: startDelay 300, pending 1000, now 1400
     * gives 400 > 300, so it becomes active.
     */
    private fun updateSpeaking(
        audioLevel: Float,
        speakingDetectedAt: Long,
        participant: Session2,
        hasAudio: Boolean,
    ): Long {
        val currentTime = System.currentTimeMillis()
        return if (audioLevel > speakingDetectionData.threshold) {
            when {
                speakingDetectedAt == 0L || participant.isConnected ->
                    currentTime // time to start speaking
                currentTime - speakingDetectedAt > speakingDetectionData.startDelay -> {
                    // confirm this is a speaking event detected after a timeout of high volume
                    participant.isActive = true
                    logger.debug("Participant started speaking.")
                    speakingChangeListener?.onSpeakingChanged(participant)
                    speakingDetectedAt
                }
                else -> speakingDetectedAt
            }
        } else {
            // When the timestamp is 0, currentTime minus 0 is huge, so over is true at once.
            // Example: stopDelay 500, pending 1000, now 1600 gives 600 > 500, so the timestamp
            // resets to 0.
            val over = currentTime - speakingDetectedAt > speakingDetectionData.stopDelay
            when {
                over || !hasAudio -> {
                    // The inactive state is set and notified only when the participant reports
                    // isConnected. The timestamp resets to 0 either way.
                    if (participant.isConnected) {
                        participant.isActive = false
                        logger.debug("Participant stopped speaking.")
                        speakingChangeListener?.onSpeakingChanged(participant)
                    }
                    0
                }
                else -> speakingDetectedAt
            }
        }
    }

    private fun releaseAll() {
        // The publisher is released first, then the session listeners are detached. The
        // subscribers are released last, while session is still set, so each can be unsubscribed
        // through it.
        releasePublisher(publisher)
        releaseSession(session)
        releaseSubscribers(participants)
    }

    private fun setupAudioLevel(
        subscriber: Subscriber,
        participant: ParticipantData,
        logger: Logger?
    ) {
        // These locals are captured by the listener lambda, so each subscriber keeps its own
        // running average and speaking timestamp across callbacks.
        var averageAudioLevel = 0f
        var speakingDetectedTimestamp = 0L // timestamp
        subscriber.setAudioLevelListener { subscriberKit, audioLevel ->
            try {
                // Only camera streams feed speaking detection. Audio level events from
                // screen-share or other stream types are ignored.
                if (subscriberKit.stream.streamVideoType !=
                    Stream.StreamVideoType.StreamVideoTypeCamera
                ) return@setAudioLevelListener
                val hasAudio = subscriberKit.stream.hasAudio()
                // The listener is notified only when the stream's audio flag differs from the
                // participant's stored flag, so it fires on mute changes rather than on every
                // level event.
                if (hasAudio != participant.hasAudio) {
                    participant.hasAudio = hasAudio
                    logger?.debug("Participant is muted: ${participant.hasAudio.not()}.")
                    speakingListener?.onParticipantAudioChanged(participant)
                }
                // Each new level is averaged with the previous smoothed value, halving older
                // weight each time. Example: previous 0.2 and new 0.6 give 0.4.
                averageAudioLevel = (audioLevel + averageAudioLevel) / 2
                speakingDetectedTimestamp = updateSpeaking(
                    averageAudioLevel,
                    speakingDetectedTimestamp,
                    participant,
                    hasAudio
                )
            } catch (e: Exception) {
                // Any exception is caught and logged so it never propagates out of the SDK audio
                // level callback.
                logger?.error("Audio level updated error: ${e.message}.")
            }
        }
    }

    private fun attachAudioLevelListener(publisher: Publisher) {
        // Audio level events act as a poll here. Each event compares the publisher's publishAudio
        // with the cached value and notifies audioChangeListener only when they differ. Exceptions
        // are swallowed without logging.
        publisher.setAudioLevelListener { _, _ ->
            try {
                if (publisher.publishAudio != publishAudio) {
                    publishAudio = publisher.publishAudio
                    audioChangeListener?.onAudioChanged()
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Creates publisher using TokBox Android SDK.
     */
    private fun publish(connectCallProperties: ConnectCallProperties, participantName: String) {
        // The shared publisherListener is installed before session.publish so that onStreamCreated
        // reaches it. Initial audio and video flags come from the connect properties.
        val publisher: Publisher = tokboxFactory.createPublisher(participantName, logger)
        publisher.setPublisherListener(publisherListener)
        publisher.publishAudio = connectCallProperties.enableAudio
        publisher.publishVideo = connectCallProperties.enableVideo
        publisher.setCameraListener(object : Publisher.CameraListener {
            override fun onCameraChanged(publisher: Publisher, newCameraId: Int) {
                logger.debug("Camera changed. Camera id: $newCameraId.")
            }

            override fun onCameraError(publisher: Publisher, opentokError: OpentokError) {
                logger.error(
                    "Camera accessing error. Error: ${opentokError.message}."
                )
            }
        })
        (publisher.view as? TextureView)?.let { textureViewListener?.onTextureViewReady(it) }
            ?: logger.warn(
                "Unable to obtain TextureView from publisher view. Publisher view: %s.",
                publisher.view.javaClass.simpleName
            )
        // This must be assigned before session.publish, because publisherListener reads
        // this.publisher in onStreamCreated to attach the stats listeners.
        this.publisher = publisher
        attachAudioLevelListener(publisher)
        session?.publish(publisher)
    }

    /**
     * Creates session using TokBox Android SDK.
     */
    private fun connectSession(
        authData: AuthorizationData,
        connectCallProperties: ConnectCallProperties,
        participantName: String
    ) {
        // Every listener is installed before session.connect so that no early callback is missed.
        val session = tokboxFactory.createSession(authData.apiKey, authData.sessionId)
        session.setSessionListener(object : Session.SessionListener {
            override fun onConnected(session: Session?) {
                // The logger is rebound twice, first with the session id and then with the local
                // connection id. When either is null, null is passed on to withRtcSession or
                // withMember.
                logger = logger.withRtcSession(session?.sessionId)
                logger = logger.withMember(session?.connection?.connectionId)
                logger.debug("Session connected.")
                this@VideoSessionManager.session = session
                callListener?.onConnected()
                stateListener?.onStatusChanged(ConnectionStatus.CONNECTED)
                videoLogger.sessionConnected()
                // Publishing starts only here, once the session is connected.
                publish(connectCallProperties, participantName)
            }

            override fun onDisconnected(session: Session?) {
                logger.debug("Session disconnected.")
                videoLogger.sessionDisconnected()
                // Stats collection is stopped and published before teardown releases the SDK
                // objects the collector was tracking.
                videoStatsCollector.stopAll()
                videoStatsCollector.publish()
                teardown()
            }

            override fun onStreamReceived(session: Session, stream: Stream) {
                logger.debug("Session streamReceived.")
                addStream(stream)
                videoLogger.sessionStreamCreated()
            }

            override fun onStreamDropped(session: Session, stream: Stream) {
                logger.debug("Session streamDropped.")
                removeStream(stream)
                videoLogger.sessionStreamDestroyed()
            }

            override fun onError(session: Session, error: OpentokError) {
                logger.error("Session error code: %s , msg: %s.", error.errorCode, error.message)
                // When the SDK error carries no exception, a RuntimeException is created so
                // onConnectionFailed always receives a non-null throwable.
                this@VideoSessionManager.callListener?.onConnectionFailed(
                    error.exception ?: RuntimeException("OpentokError exception is null")
                )
                videoLogger.sessionError()
                teardown()
            }
        })
        // The reconnection, archive and connection callbacks below only log and record events;
        // they do not change call state.
        session.setReconnectionListener(object : Session.ReconnectionListener {
            override fun onReconnected(session: Session?) {
                logger.debug("Session onReconnected.")
                videoLogger.sessionReconnected()
            }

            override fun onReconnecting(session: Session?) {
                logger.debug("Session onReconnecting.")
                videoLogger.sessionReconnecting()
            }
        })
        session.setArchiveListener(object : Session.ArchiveListener {
            override fun onArchiveStarted(session: Session?, id: String?, name: String?) {
                logger.debug("Session onArchiveStarted.")
                videoLogger.sessionArchiveStarted()
            }

            override fun onArchiveStopped(session: Session?, id: String?) {
                logger.debug("Session onArchiveStopped.")
                videoLogger.sessionArchiveStopped()
            }
        })
        session.setConnectionListener(object : Session.ConnectionListener {
            override fun onConnectionCreated(session: Session?, connection: Connection?) {
                logger.debug("Session onConnectionCreated.")
                videoLogger.sessionConnectionCreated()
            }

            override fun onConnectionDestroyed(session: Session?, connection: Connection?) {
                logger.debug("Session onConnectionDestroyed.")
                videoLogger.sessionConnectionDestroyed()
            }
        })
        session.connect(authData.token)
        this.session = session
    }

    @Suppress("LongMethod")
    private fun subscribeStream(
        stream: Stream,
        subscriberData: SubscriberData,
        participant: ParticipantData
    ) {
        // The subscriber's view is stored right away, before the subscription connects, so
        // consumers of subscriberData can place it early.
        val subscriber: Subscriber = tokboxFactory.createSubscriber(stream)
        subscriber.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FIT")
        val logger = this.logger.withMember(participant.id)
        subscriberData.subscriber = subscriber
        subscriberData.view = subscriber.view

        // The video listener is set before session.subscribe so video enable and disable events
        // from the start of the subscription are caught.
        setVideoListener(subscriber, subscriberData, participant, logger)
        session?.subscribe(subscriber)

        /*
         * Subscriber listeners
         */
        setSubscriberListener(subscriber, logger)

        setupSubscriberListeners(subscriber, logger)

        // Each subscriber gets its own speaking detector, tied to the participant that owns the
        // stream.
        setupAudioLevel(subscriber, participant, logger)

        videoStatsCollector.addSubscriber(subscriber)

        // The map is keyed by the SDK Stream object. removeStream looks entries up with the Stream
        // passed to onStreamDropped, so both must refer to equal Stream instances.
        participant.subscriberMap[stream] = subscriberData
        // Only streams that carry video at subscribe time are added to participant.streams and
        // announced. Audio-only streams stay only in subscriberMap until onVideoEnabled adds them.
        if (stream.hasVideo()) {
            participant.streams.add(subscriberData)
            videoSubscriberListener?.onVideoSubscriberAdded(subscriberData)
        }
    }

    /**
     * Stream reconnect events only log, and both stats listeners forward every sample to the
     * collector without filtering.
     */
    private fun setupSubscriberListeners(subscriber: Subscriber, logger: Logger?) {
        subscriber.setStreamListener(object : SubscriberKit.StreamListener {
            override fun onDisconnected(subscriberKit: SubscriberKit) {
                logger?.debug("Subscriber Stream onDisconnected.")
                videoLogger.subscriberDisconnected()
            }

            override fun onReconnected(subscriberKit: SubscriberKit) {
                logger?.debug("Subscriber Stream onReconnected.")
                videoLogger.subscriberReconnected()
            }
        })
        subscriber.setVideoStatsListener { subscriberKit, videoStats ->
            logger?.trace(
                "Video stats changed. VideoStats: ${videoStats.formatVideoStats()}."
            )
            videoStatsCollector.onSubscriberVideoStats(subscriberKit, videoStats)
        }
        subscriber.setAudioStatsListener { subscriberKit, audioStats ->
            logger?.trace(
                "Audio changed. AudioStats: ${audioStats.formatAudioStats()}."
            )
            videoStatsCollector.onSubscriberAudioStats(subscriberKit, audioStats)
        }
    }

    /**
     * These callbacks only log and record events; a subscriber error does not remove the stream.
     */
    private fun setSubscriberListener(subscriber: Subscriber, logger: Logger?) {
        subscriber.setSubscriberListener(object : SubscriberKit.SubscriberListener {
            override fun onConnected(subscriberKit: SubscriberKit) {
                logger?.debug("Subscriber connected.")
                videoLogger.subscriberConnected()
            }

            override fun onDisconnected(subscriberKit: SubscriberKit) {
                logger?.debug("Subscriber disconnected.")
                videoLogger.subscriberDisconnected()
            }

            override fun onError(subscriberKit: SubscriberKit, error: OpentokError) {
                logger?.error(
                    "Subscriber error code: %s , msg: %s.",
                    error.errorCode,
                    error.message
                )
                videoLogger.subscriberError()
            }
        })
    }

    private fun setVideoListener(
        subscriber: Subscriber,
        subscriberData: SubscriberData,
        participant: ParticipantData,
        logger: Logger?
    ) {
        subscriber.setVideoListener(object : SubscriberKit.VideoListener {
            override fun onVideoDataReceived(subscriberKit: SubscriberKit) {
                logger?.debug("Subscriber Stream onVideoDataReceived.")
                // A video frame marks the entry enabled only if the stream still reports video.
                // Membership in participant.streams is not changed here.
                if (subscriberKit.stream.hasVideo()) {
                    subscriberData.isEnabled = true
                }
            }

            override fun onVideoDisableWarning(subscriberKit: SubscriberKit) {
                logger?.debug("Subscriber onVideoDisableWarning.")
                videoLogger.subscriberVideoDisableWarning()
            }

            override fun onVideoDisableWarningLifted(subscriberKit: SubscriberKit) {
                logger?.debug("Subscriber onVideoDisableWarningLifted.")
                videoLogger.subscriberVideoDisableWarningLifted()
            }

            // Enabling video adds the entry to participant.streams and announces it, matching what
            // subscribeStream does for streams that start with video.
            override fun onVideoEnabled(subscriberKit: SubscriberKit, reason: String) {
                logger?.debug("Subscriber onVideoEnabled.")
                subscriberData.isEnabled = true
                participant.streams.add(subscriberData)
                videoSubscriberListener?.onVideoSubscriberAdded(subscriberData)
                videoLogger.subscriberVideoEnabled()
            }

            override fun onVideoDisabled(subscriberKit: SubscriberKit, reason: String) {
                logger?.debug("Subscriber onVideoDisabled.")
                // Disabling video removes the entry from participant.streams, so
                // findParticipantAndStream no longer finds it, while it stays in subscriberMap.
                subscriberData.isEnabled = false
                participant.streams.remove(subscriberData)
                videoSubscriberListener?.onVideoSubscriberRemoved(subscriberData)
                videoLogger.subscriberVideoDisabled()
            }
        })
    }

    private fun removeStream(tokboxStream: Stream) {
        // The participant and stream can each be null, for example for an unknown connection or an
        // audio-only stream. Every step below tolerates that.
        val (participant, stream2) = findParticipantAndStream(tokboxStream)

        participant?.subscriberMap?.get(tokboxStream)?.let {
            releaseSubscriber(it)
        }
        // The entry is removed from the map even when no subscriber was ever attached, so the
        // emptiness check below sees the real count.
        participant?.subscriberMap?.remove(tokboxStream)

        stream2?.isEnabled = false

        if (participant != null && stream2 != null) {
            participant.streams.remove(stream2)
        }
        stream2?.let {
            videoSubscriberListener?.onVideoSubscriberRemoved(it)
        }
        // The participant is dropped only when its last subscribed stream is gone. DISCONNECTED is
        // reported before removal from the list, so the listener still sees the final state.
        if (participant?.subscriberMap?.isEmpty() == true) {
            participant.state = SessionState.DISCONNECTED
            participantListener?.onParticipantChanged(participant)
            participants.remove(participant)
        }
        // Stats stop for this stream id whether or not a participant was found.
        videoStatsCollector.stopStream(tokboxStream.streamId)
        logger.debug("Stream dropped.")
    }

    private fun addStream(tokboxStream: Stream) {
        val id = tokboxStream.connection.connectionId
        // Streams from the same connection share one participant, so a camera and a screen share
        // from one connection end up under the same entry.
        var participant: ParticipantData? = participants.firstOrNull { it.id == id }
        val streamData = StreamNameParser.parse(tokboxStream.name)
        if (participant == null) {
            participant = ParticipantData()
            participant.id = tokboxStream.connection.connectionId
            // When the stream name cannot be parsed, the participant name is left unset and only a
            // warning is logged.
            if (streamData != null) {
                participant.name = streamData.participantName
            } else {
                logger.warn("Unable to get streamData for received stream.")
            }
            participant.hasAudio = tokboxStream.hasAudio()
            participant.state = SessionState.CONNECTED
            // A new participant is added to the list and announced before its first subscriber
            // exists.
            participants.add(participant)
            participantListener?.onParticipantChanged(participant)
        }
        // When parsing fails, the stream name falls back to an empty string. Video presence and
        // type come straight from the SDK stream.
        val subscriberData =
            SubscriberData(
                participant,
                tokboxStream.streamId,
                streamData?.streamName ?: "",
                tokboxStream.hasVideo(),
                tokboxStream.streamVideoType.toParticipantVideoType()
            )
        try {
            // Connection data that is not valid JSON leaves json unset and is only logged;
            // subscription still proceeds.
            subscriberData.json = JSONObject(tokboxStream.connection.data)
        } catch (e: Exception) {
            logger.error("Unable to get data from received stream. Error: ${e.message}")
        }
        subscribeStream(tokboxStream, subscriberData, participant)
    }

    /**
     * Screen streams map to SCREEN_SHARING. Any other type, camera included, maps to VIDEO.
     */
    private fun Stream.StreamVideoType.toParticipantVideoType(): StreamType =
        when (this) {
            Stream.StreamVideoType.StreamVideoTypeScreen -> StreamType.SCREEN_SHARING
            else -> StreamType.VIDEO
        }

    private fun clearParticipants() {
        // Only the list is cleared here; the subscribers must already have been released by
        // releaseAll.
        participants.clear()
    }

    private fun isPublisherVideoOn(): Boolean {
        // Returns false when there is no publisher, so stats are ignored before publishing.
        return publisher?.publishVideo ?: false
    }
}
