/*
 * Drives a video room screen: the room manager reports stream, participant and call events to this
 * presenter, and most of them end in refreshUi. refreshUi builds the thumbnail list,
 * selectDefaultStream picks the focused published stream, and updateThumbnails splits the list
 * into one main preview and the small thumbnails. focusedStreamId and selectedStream carry the
 * choice from one refresh to the next. The Builder creates the view and the manager, then creates
 * and joins the session. It must have a container, a renderer factory and a session payload before
 * build. Teardown goes through stopWithCallback or finishSession, and both clear the screen flags.
 */
package app.video

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.widget.FrameLayout
import media.MediaSettings
import app.display.WindowController
import format.StringFormatter
import logging3.Logger
import org.json.JSONObject
import session2.SessionPayload
import roommodel.ComplexId
import roommodel.ParticipantInfo
import roommodel.StreamInfo
import roommodel.SubscriberState
import java.util.concurrent.TimeUnit

/**
 * Manages video room UI and event dispatching.
 */
class VideoRoomPresenter private constructor() : VideoRoomListener {

    private var maxParticipants: Int = 0
    private lateinit var sessionPayload: SessionPayload
    private var onStopEvent: Runnable? = null
    private var onAttachCallback: Runnable? = null
    private var onDetachCallback: Runnable? = null
    private var logger: Logger? = null
    lateinit var videoRoomAdapter: VideoRoomManager
    private var eventListener: UiEventListener? = null
    private var mediaSettings: MediaSettings? = null
    private lateinit var sessionDurationTracker: SessionDurationTracker
    private var settings: SessionSettings? = null

    /**
     * Id of the thumbnail in the main preview; updateThumbnails overwrites it with whatever it
     * actually chose, so a stale value falls back on the next refresh.
     */
    private var selectedStream: ComplexId? = null
    /**
     * Raw id of the one published stream allowed into the thumbnail list; refreshUi filters out
     * every other published stream.
     */
    private var focusedStreamId: String? = null
    private var viewController: VideoRoomUi? = null
    var onBackPressedCallback: (() -> Unit)? = null

    /**
     * Null when the builder context is not an Activity, in which case every keep-screen-on and
     * immersive call is skipped.
     */
    private var orientationLock: WindowController? = null

    private var sessionName: String? = null


    override fun onViewClicked(view: View) {
        viewController?.setSelfPreviewView(view)
    }

    override fun onRemoteStreamAdded(stream: StreamInfo) {
        // A new view id is given to each added stream; a published stream immediately becomes both
        // the focused stream and the main-preview selection.
        stream.view?.id = View.generateViewId()
        if (stream.isPublished) {
            focusedStreamId = stream.id.id
            selectedStream = stream.id
        }
        refreshUi()
    }

    fun startRoom(){
        videoRoomAdapter.startRoom()
    }

    fun pauseRoom(){
        videoRoomAdapter.stopVideo()
    }

    fun resumeRoom(){
        videoRoomAdapter.startVideo()
    }

    override fun onRemoteStreamRemoved(stream: StreamInfo) {
        onStreamRemoved(stream.view, stream.metadata)
        refreshUi()
    }

    override fun onRemoteAudioStateChanged(subscriber: ParticipantInfo) {
        refreshUi()
    }

    override fun onParticipantDisconnected(subscriber: ParticipantInfo) {
        // Each stream of the leaving participant is reported on its own, so a participant with
        // three streams sends three events and stops the duration tracker three times.
        subscriber.streams.forEach { stream ->
            onStreamRemoved(stream.view, stream.metadata)
        }
        refreshUi()
    }

    override fun onParticipantConnected(subscriber: ParticipantInfo) {
        // The duration tracker is started on every participant connection, and it is stopped for
        // each removed stream in onStreamRemoved.
        sessionDurationTracker.start()
        refreshUi()
        logger?.info("subscriberConnected, user.id: ${subscriber.userId}")
        // The count sent is the manager's current participant list size, or 0 when that list is
        // null.
        eventListener?.onEvent(
            UiEventListener.UiEventType.CONNECT,
            UiEventListener.ConnectEventData(
                videoRoomAdapter.participants?.size ?: 0,
                null
            )
        )
    }

    override fun onRemoteSpeakingChanged(subscriber: ParticipantInfo) {
        refreshUi()
    }

    override fun onCallConnected() {
        onAttachCallback?.run()
        viewController?.showAll(onDetachCallback)
    }

    override fun onLocalAudioStateChanged(isEnabled: Boolean) {
        viewController?.setAudioPublished(isEnabled)
    }

    override fun onLocalVideoStateChanged(isEnabled: Boolean) {
        viewController?.setBandwidthWarningVisible(isEnabled)
    }

    override fun onCallDisconnected() {
        // finishSession is passed as the callback, so it runs only when the view calls the hideAll
        // lambda, after the renderer is released.
        stopWithCallback {
            finishSession()
        }
    }

    /**
     * The renderer is released straight away, while the flag reset and the callback run inside the
     * lambda given to hideAll, so they wait until the view invokes it.
     */
    fun stopWithCallback(callback: Runnable?) {
        videoRoomAdapter.releaseRenderer()

        viewController?.hideAll {
            orientationLock?.setKeepScreenOn(false)
            orientationLock?.setImmersive(false)
            resetState()
            callback?.run()
        }
    }

    /**
     * Unlike stopWithCallback, this ends the session at once with no hideAll step: it clears the
     * screen flags, hides the container and then runs onStopEvent last.
     */
    fun finishSession() {
        orientationLock?.setKeepScreenOn(false)
        orientationLock?.setImmersive(false)
        resetState()
        viewController?.hideContainer()
        onStopEvent?.run()
    }

    // Currently a no-op.
    private fun resetState() {
    }

    /**
     * Handles control button events.
     */
    private fun onControlButtonPressed(action: ControlAction) {
        // Hang-up asks for confirmation first, and the back callback runs only from the dialog's
        // lambda; any other action is ignored.
        when (action) {
            ControlAction.HANGUP -> viewController?.showLeaveCallDialog {
                onBackPressedCallback?.invoke()
            }
            ControlAction.MUTE -> videoRoomAdapter.toggleAudio()
            ControlAction.CAMERA_TOGGLE -> videoRoomAdapter.toggleVideo()
            ControlAction.CAMERA_SWAP -> videoRoomAdapter.switchCamera()
            else -> Unit
        }
    }

    /**
     * Sends an event of type CONNECT that carries the current participant count and the stream
     * metadata, then stops the duration tracker; the view itself is only logged here and is not
     * detached.
     */
    private fun onStreamRemoved(streamView: View?, message: JSONObject?) {
        logger?.info("onStreamDropped, removing view: $streamView")
        eventListener?.onEvent(
            UiEventListener.UiEventType.CONNECT,
            UiEventListener.ConnectEventData(
                videoRoomAdapter.participants?.size ?: 0,
                message
            )
        )
        sessionDurationTracker.stop()
    }

    /**
     * Example: participant A has an unpublished stream c and published streams p1 (focused) and
     * p2, and B has no streams. A keeps c and p1, so A gets thumbnails for c and p1. B's filtered
     * list is empty, so B gets one thumbnail with no stream.
     */
    private fun refreshUi() {
        val participants = videoRoomAdapter.participants ?: emptyList()
        selectDefaultStream(participants)

        val thumbnails = mutableListOf<SubscriberState>()
        participants.forEach { participant ->
            val streams = participant.streams.filter {
                !it.isPublished || it.id.id == focusedStreamId
            }
            // The check holds for an empty list, so a participant with no kept stream still gets a
            // thumbnail with no stream. A participant whose only kept stream is the focused
            // published one gets both a bare thumbnail and a thumbnail for that stream.
            if (streams.all { it.isPublished }) {
                thumbnails.add(participant.toThumbnail())
            }
            streams.forEach { stream ->
                thumbnails.add(participant.toThumbnail(stream))
            }
        }
        updateThumbnails(thumbnails)
    }

    private fun updateThumbnails(thumbnails: List<SubscriberState>) {
        // The main preview is the thumbnail matching selectedStream if one exists, otherwise the
        // first. With an empty list the main preview is null and selectedStream keeps its old
        // value.
        val mainThumbnail = if (thumbnails.isEmpty()) {
            null
        } else {
            val selected = when {
                selectedStream != null -> thumbnails.find { it.id == selectedStream }
                    ?: thumbnails.first()
                else -> thumbnails.first()
            }
            selectedStream = selected.id
            selected
        }
        viewController?.setMainPreview(mainThumbnail)

        // The main thumbnail is excluded by id, so it never shows twice; every other thumbnail
        // goes to the small list.
        val smallThumbnails = thumbnails.filter { it.id != selectedStream }
        viewController?.setSubscribers(smallThumbnails)
    }

    private fun ParticipantInfo.toThumbnail(stream: StreamInfo? = null): SubscriberState {
        // A thumbnail with no stream gets a ComplexId whose stream part is null, and its
        // video-enabled and published flags are false.
        val complexId = ComplexId(userId, stream?.id?.id)
        return SubscriberState(
            complexId,
            displayName,
            isAudioEnabled,
            stream?.isVideoEnabled ?: false,
            stream?.isPublished ?: false,
            isHidden,
            stream?.view
        )
    }

    /**
     * The current focus is kept while any participant still has that stream. Otherwise the first
     * published stream in participant order wins, or null when there is none. selectedStream
     * changes only when a published stream is found, so updateThumbnails handles the fallback in
     * the other case.
     */
    private fun selectDefaultStream(participants: List<ParticipantInfo>) {
        val streams = participants.flatMap { it.streams }
        val currentFocus = focusedStreamId
        if (currentFocus != null && streams.any { it.id.id == currentFocus }) {
            return
        }
        val publishedStream = streams.firstOrNull { it.isPublished }?.id

        focusedStreamId = publishedStream?.id
        if (publishedStream != null) {
            selectedStream = publishedStream
        }
    }


    private fun onThumbnailPressed(complexId: ComplexId) {
        // The pressed id becomes the selection; if it has disappeared by the time refreshUi runs,
        // updateThumbnails falls back to the first thumbnail.
        selectedStream = complexId
        refreshUi()
    }

    private fun onOrientationChanged(){
        refreshUi()
    }

    class Builder(private val context: Context) {
        private var maxParticipants: Int = 0
        private var logger: Logger? = null
        private var rendererFactory: StringFormatter? = null
        private lateinit var sessionPayload: SessionPayload
        private var onStopEvent: Runnable? = null
        private var onAttachCallback: Runnable? = null
        private var onDetachCallback: Runnable? = null
        private var eventListener: UiEventListener? = null
        private var mediaSettings: MediaSettings? = null
        private var settings: SessionSettings = SessionSettings()
        private var typeface: Typeface? = null

        private var container: FrameLayout? = null

        private var sessionName: String = ""

        private var participantName: String = ""
        private var audioEnabled: Boolean = true
        private var videoEnabled: Boolean = true

        /**
         * The SessionDurationTracker gets this value together with the unit below, so by default
         * it receives 2 and minutes.
         */
        private var trackIsActiveValue: Int = 2
        private var trackIsActiveUnit: TimeUnit = TimeUnit.MINUTES


        fun setAudioVideoEnabled(isAudioEnabled: Boolean, isVideoEnabled: Boolean): Builder {
            this.audioEnabled = isAudioEnabled
            this.videoEnabled = isVideoEnabled
            return this
        }


        fun setContainer(container: FrameLayout): Builder {
            this.container = container
            return this
        }

        fun setMaxParticipants(maxParticipants: Int): Builder {
            this.maxParticipants = maxParticipants
            return this
        }

        fun setLogger(logger: Logger?): Builder {
            this.logger = logger
            return this
        }

        fun setParticipantName(participantName: String): Builder {
            this.participantName = participantName
            return this
        }

        fun setSessionPayload(sessionPayload: SessionPayload): Builder {
            this.sessionPayload = sessionPayload
            return this
        }

        fun setOnStopEvent(onStopEvent: Runnable): Builder {
            this.onStopEvent = onStopEvent
            return this
        }

        fun setEventListener(eventListener: UiEventListener?): Builder {
            this.eventListener = eventListener
            return this
        }

        fun setOnAttachCallback(onAttachCallback: Runnable?): Builder {
            this.onAttachCallback = onAttachCallback
            return this
        }

        fun setOnDetachCallback(onDetachCallback: Runnable?): Builder {
            this.onDetachCallback = onDetachCallback
            return this
        }

        fun setRendererFactory(rendererFactory: StringFormatter?): Builder {
            this.rendererFactory = rendererFactory
            return this
        }

        /**
         * Accessing sessionPayload throws if it was never set, and requireNotNull throws
         * IllegalArgumentException for a missing container or renderer factory. The view and the
         * manager are assigned before createSession and joinSession, so any callback those calls
         * start finds both in place.
         */
        fun build(): VideoRoomPresenter {
            val presenter = VideoRoomPresenter()

            presenter.sessionPayload = sessionPayload
            presenter.maxParticipants = maxParticipants
            presenter.logger = logger
            presenter.eventListener = eventListener
            presenter.onStopEvent = onStopEvent

            presenter.onAttachCallback = onAttachCallback
            presenter.onDetachCallback = onDetachCallback

            presenter.sessionName = sessionName
            presenter.mediaSettings = mediaSettings

            presenter.sessionDurationTracker = SessionDurationTracker(
                logger,
                trackIsActiveUnit,
                trackIsActiveValue
                )

            presenter.settings = settings

            presenter.viewController = VideoRoomView(
                context = context,
                container = requireNotNull(container),
                typeface = typeface,
                rendererFactory = requireNotNull(rendererFactory),
                selectionListener = presenter::onThumbnailPressed,
                controlListener = presenter::onControlButtonPressed,
                rotationCallback = presenter::onOrientationChanged,
                audioEnabled,
                videoEnabled
            )

            presenter.videoRoomAdapter = VideoRoomManager(
                listener = presenter,
                logger =logger,
                sessionConfig = mediaSettings
            )

            presenter.videoRoomAdapter.createSession(context)

            presenter.videoRoomAdapter.joinSession(
                sessionPayload = sessionPayload,
                participantName = participantName,
                audioEnabled,
                videoEnabled
            )

            // Keep-screen-on and immersive mode are turned on only when the context is an
            // Activity; stopWithCallback and finishSession turn them off again.
            val activity = context as? Activity

            presenter.orientationLock = activity?.let { WindowController(it) }
            presenter.orientationLock?.setKeepScreenOn(true)
            presenter.orientationLock?.setImmersive(true)

            return presenter
        }

    }
}
