package roommodel

/**
 * A participant of the video room with their streams.
 */
data class ParticipantInfo(
    val userId: String,
    val isHidden: Boolean,
    val displayName: String,
    val isSpeaking: Boolean,
    val isAudioEnabled: Boolean,
    val streams: List<StreamInfo>
)
