package com.ixsafen.android.sdk.capture

/**
 * Physical format of a document: a plastic card, or a paper document folded in parts. Null in a
 * data bundle means the member has not chosen yet.
 */
enum class DocumentFormat {
    CARD,
    FOLDED
}
