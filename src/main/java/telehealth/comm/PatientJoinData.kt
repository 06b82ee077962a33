/*
 * Bundles conference join details, two timeouts and a callback for polling shutdown.
 */
package telehealth.comm

data class PatientJoinData(
    val conferenceId: String,
    val attendeeId: Long,
    val attendeeToken: String,
    val shutdownTimeout: Long,
    val globalTimeout: Long,
    val onPollingShutdownAction: () -> Unit
)
