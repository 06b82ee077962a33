package roommodel

/**
 * Identifies one tile of the video room: a participant, and one of their streams or none.
 */
data class ComplexId(
    val userId: String,
    val id: String?
)
