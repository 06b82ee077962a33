package app.video

import android.view.View
import roommodel.ParticipantInfo
import roommodel.StreamInfo

/**
 * Receives the events of a [VideoRoomManager]'s call: the call's state, the local audio and video,
 * and the remote participants and their streams.
 */
interface VideoRoomListener {
    /**
     * A view of the call's screen was tapped; the view tells which one.
     */
    fun onViewClicked(view: View)

    fun onCallConnected()

    fun onCallDisconnected()

    fun onLocalAudioStateChanged(enabled: Boolean)

    fun onLocalVideoStateChanged(enabled: Boolean)

    fun onParticipantConnected(participant: ParticipantInfo)

    fun onParticipantDisconnected(participant: ParticipantInfo)

    fun onRemoteStreamAdded(stream: StreamInfo)

    fun onRemoteStreamRemoved(stream: StreamInfo)

    fun onRemoteAudioStateChanged(participant: ParticipantInfo)

    /**
     * The participant started or stopped speaking.
     */
    fun onRemoteSpeakingChanged(participant: ParticipantInfo)
}
