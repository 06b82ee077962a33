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
    fun setItemListener(listener: ParticipantListener)

    /**
     * Adds the listener to be notified about changes in dragging state.
     *
     * @param listener The listener.
     */
    fun setDragListener(listener: VideoSubscriberListener)

    /**
     * Adds the listener to be notified about changes in local video part state.
     *
     * @param listener The listener.
     */
    fun setToggleListener(listener: LocalVideoStateListener)

    /**
     * Adds the listener to be notified about changes in call selection state.
     *
     * @param listener The listener.
     */
    fun setSelectionListener(listener: CallStateListener)

    /**
     * Adds the listener to be notified about changes in local view state.
     *
     * @param listener The listener.
     */
    fun setViewListener(listener: LocalVideoListener)

    /**
     * Adds the listener to be notified when a item in the list is clicked.
     *
     * @param listener The listener.
     */
    fun setItemClickListener(listener: ParticipantAudioListener)

    /**
     * Adds the listener to be notified when a item in the list is long clicked.
     *
     * @param listener The listener.
     */
    fun setItemLongClickListener(listener: AudioChangeListener)

    /**
     * Adds the listener to be notified when a item in the list is removed.
     *
     * @param listener The listener.
     */
    fun setItemRemovedListener(listener: SpeakingChangeListener)
}
