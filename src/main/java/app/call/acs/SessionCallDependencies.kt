package app.call.acs

import android.content.Context
import logging3.Logger

/**
 * What an ACS or Teams call needs from the app: its context and a logger.
 */
class SessionCallDependencies(
    val context: Context,
    val logger: Logger
)
