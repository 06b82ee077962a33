@file:JvmName("AddressFormatter")

package app.ui

import android.text.TextUtils
import com.gardafen.members.sdk.data.PharmacyStore

/**
 * Formats the address of a pharmacy store.
 * @param preferStateName whether to use the full state name, when present, instead of the state code.
 *
 * @return human-friendly formatting for a pharmacy store address.
 */
fun PharmacyStore.formatAddress(preferStateName: Boolean): String {
    // An empty or null stateName falls back to the state code.
    val state = if (preferStateName && !TextUtils.isEmpty(stateName)) stateName else state
    // Example: "1 Main St \nAustin, TX 78701"; the space before the line break is kept.
    val addressFormat = "%1\$s \n%2\$s, %3\$s %4\$s"
    return String.format(addressFormat, addressLine1, city, state, zip)
}
