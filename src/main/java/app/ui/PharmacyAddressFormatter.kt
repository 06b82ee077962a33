@file:JvmName("PharmacyAddressFormatter")

package app.ui

import app.ui.util.localize

fun formatAddress(
    pharmacyName: String?,
    addressLine1: String?,
    addressLine2: String?,
    city: String?,
    state: String?,
    zip: String?,
    phone: String?
): String {

    // Shadows the parameter so it can be shortened below.
    var zip = zip
    val addressBuilder = StringBuilder()

    // Append addressLine1 if not null or empty
    if (!addressLine1.isNullOrEmpty()) {
        addressBuilder.append(addressLine1).append("\n")
    }

    // Append addressLine2 if not null or empty
    if (!addressLine2.isNullOrEmpty()) {
        addressBuilder.append(addressLine2).append("\n")
    }

    // Append city if not null or empty
    if (!city.isNullOrEmpty()) {
        // City takes a trailing comma, so "Austin" with state "TX" and zip "78701" gives "Austin,
        // TX 78701".
        addressBuilder.append(city).append(",")
    }

    // Append state if not null or empty
    if (!state.isNullOrEmpty()) {
        addressBuilder.append(" ").append(state)
    }

    // Append zip if not null or empty
    if (!zip.isNullOrEmpty()) {
        // Truncate zip to first 5 characters if it has 9 characters
        if (zip.length == 9) {
            // A nine-digit zip such as "787011234" becomes "78701"; other lengths, including
            // "78701-1234", are left as is.
            zip = zip.substring(0, 5)
        }
        addressBuilder.append(" ").append(zip)
    }

    // Concatenate pharmacyName and addressBuilder with newline
    var formattedAddress = pharmacyName + "\n" + addressBuilder

    // Add phone number
    formattedAddress += "\n" + localize("Phone") + " " + phone

    return formattedAddress
}
