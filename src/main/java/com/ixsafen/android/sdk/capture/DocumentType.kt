package com.ixsafen.android.sdk.capture

/**
 * The kinds of identity document a member can capture. Kept as enum names in parcels and
 * arguments, so a constant must not be renamed.
 */
enum class DocumentType {
    PASSPORT,
    DRIVING_LICENCE,
    NATIONAL_IDENTITY_CARD,
    RESIDENCE_PERMIT,
    /**
     * Removing a constant breaks reading its stored name back, just as renaming it does.
     */
    VISA
}
