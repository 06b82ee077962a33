/*
 * Builds a PharmacyStore from a pharmacy JSON object. It keeps the raw object and reads string
 * fields with optString, so missing keys give empty strings. Latitude and longitude are parsed as
 * doubles; a missing or unparseable value leaves the store's existing coordinate.
 */
package app.screens2

import json.JsonDeserializer
import app.ui.util.appendOrRethrow
import com.gardafen.members.sdk.data.PharmacyStore
import org.json.JSONObject

internal object PharmacyJsonDeserializer : JsonDeserializer<PharmacyStore> {
    override fun fromJson(rawData: JSONObject): PharmacyStore {
        val pharmacy = PharmacyStore()
        pharmacy.rawData = rawData
        pharmacy.storeName = rawData.optString("StoreName")
        pharmacy.addressLine1 = rawData.optString("Address|AddressLine1")
        pharmacy.addressLine2 = rawData.optString("Address|AddressLine2")
        pharmacy.state = rawData.optString("Address|State")
        pharmacy.zip = rawData.optString("Address|ZipCode")
        pharmacy.primaryPhone = rawData.optString("PrimaryPhone")
        pharmacy.pharmacy_id = rawData.optString("id")
        pharmacy.erxVendorId = rawData.optString("erx_vendor_id")
        pharmacy.erxVendorCode = rawData.optString("erx_vendor_code")
        pharmacy.distance = rawData.optString("distance")
        pharmacy.city = rawData.optString("Address|City")
        pharmacy.isBranded = rawData.optString("isBranded")
        pharmacy.lat = rawData.optString("Address|Latitude").toDoubleOrNull() ?: pharmacy.lat
        pharmacy.lng = rawData.optString("Address|Longitude").toDoubleOrNull() ?: pharmacy.lng
        // Returns without an address only when all four parts are empty; one non-empty part is
        // enough to build the one-line address passed to appendOrRethrow.
        if (pharmacy.addressLine1.isEmpty() && pharmacy.city.isEmpty() && pharmacy.state.isEmpty() && pharmacy.zip.isEmpty()) return pharmacy
        appendOrRethrow(pharmacy.addressString, "${pharmacy.addressLine1}${pharmacy.city}, ${pharmacy.state} ${pharmacy.zip}")
        return pharmacy
    }
}
