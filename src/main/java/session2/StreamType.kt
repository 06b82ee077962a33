/*
 * Kinds of stream: video or screen sharing.
 */
package session2

enum class StreamType {
    VIDEO,
    SCREEN_SHARING
}
