package listener

/**
 * A callback interface used by the [RtcSession].
 */
interface RtcListeners {

    /**
     * Adds the listener to be notified when a new item is added.
     *
     * @param listener The listener.
     */
    fun setParticipantListener(participantListener: ParticipantListener?)

    /**
     * Adds the listener to be notified about changes in dragging state.
     *
     * @param listener The listener.
     */
    fun setVideoSubscriberListener(videoSubscriberListener: VideoSubscriberListener?)

    /**
     * Adds the listener to be notified about changes in local video part state.
     *
     * @param listener The listener.
     */
    fun setVideoQualityListener(videoQualityListener: LocalVideoStateListener?)

    /**
     * Adds the listener to be notified about changes in call selection state.
     *
     * @param listener The listener.
     */
    fun setStateListener(stateListener: CallStateListener?)

    /**
     * Adds the listener to be notified about changes in local view state.
     *
     * @param listener The listener.
     */
    fun setTextureViewListener(textureViewListener: LocalVideoListener?)

    /**
     * Adds the listener to be notified when a item in the list is clicked.
     *
     * @param listener The listener.
     */
    fun setSpeakingListener(speakingListener: ParticipantAudioListener?)

    /**
     * Adds the listener to be notified when a item in the list is long clicked.
     *
     * @param listener The listener.
     */
    fun setAudioChangeListener(audioChangeListener: AudioChangeListener?)

    /**
     * Adds the listener to be notified when a item in the list is removed.
     *
     * @param listener The listener.
     */
    fun setSpeakingChangeListener(speakingChangeListener: SpeakingChangeListener?)
}
