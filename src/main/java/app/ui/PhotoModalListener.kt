/*
 * Callback that reports the outcome of a photo modal, with an optional error.
 */
package app.ui

import com.gardafen.members.sdk.data.PhotoUpload

interface PhotoModalListener {
    fun photoModalDidFinishWithImage(
        photo: PhotoUpload,
        result: Boolean,
        error: String? = null
    )
}
