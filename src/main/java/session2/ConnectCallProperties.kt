/*
 * Audio and video switches for joining a call; both default to on.
 */
package session2

data class ConnectCallProperties(
    val enableAudio: Boolean = true,
    val enableVideo: Boolean = true,
)
