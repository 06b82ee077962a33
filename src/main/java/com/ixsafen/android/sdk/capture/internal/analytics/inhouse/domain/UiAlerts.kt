package com.ixsafen.android.sdk.capture.internal.analytics.inhouse.domain

/**
 * An alert the member was shown, by its kind.
 */
data class UiAlerts(val type: UiAlertType) {
    /**
     * As a data class, alerts of the same kind compare equal.
     */
    enum class UiAlertType {
        WARNING,
        ERROR
    }
}
