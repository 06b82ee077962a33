/*
 * Raised by SessionPayload.parse with an ErrorCode and a message.
 */
package session2

class SessionException(error: ErrorCode, message: String) : Exception(message) {

}
