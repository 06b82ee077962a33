/*
 * Token, URL and interval for pinging, visible only inside this module.
 */
package telehealth.comm

internal data class PingData(
    val token: String,
    val url: String,
    val interval: Long
)
