package com.ixsafen.android.sdk.capture.utils

/**
 * ISO 3166-1 alpha-2 codes of the countries whose documents the capture flow knows about.
 */
enum class CountryCode {
    DE,
    FR,
    IT,
    ZA
}
