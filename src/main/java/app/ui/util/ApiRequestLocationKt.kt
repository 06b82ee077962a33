/*
 * Writes the location's latitude, longitude and accuracy into a request, starting from a new empty
 * FormParams when the receiver is null.
 */
@file:JvmName("ApiRequestLocationKt")

package app.ui.util

import android.location.Location
import com.gardafen.members.sdk.api.FormParams

fun FormParams?.withLocation(location: Location): FormParams {
    // A non-null receiver is changed in place and returned itself.
    return orEmptyRequest
        .apply {
            this.params["geoLat"] = location.latitude
            this.params["geoLon"] = location.longitude
            this.params["geoAccuracy"] = location.accuracy
        }

}

val FormParams?.orEmptyRequest: FormParams
    get() = this ?: FormParams()
