package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import android.widget.LinearLayout
import app.ui.form.FormScreenBuilder
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.PhotoUpload
import java.io.File

/**
 * A picture field ("formImage"): full width, showing the field image at first and then the photo
 * that the member picks or takes.
 */
@SuppressLint("ViewConstructor")
class PhotoView(context: Context, field: FormField) : FieldImageView(context, field) {

    init {
        // The photo is cropped to fill the full width, without stretching.
        scaleType = ScaleType.CENTER_CROP
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    }

    /** Shows the photo from its content address, or from its file when it has no address. */
    fun setPhoto(photo: PhotoUpload) {
        // A uri wins over a path. A missing or empty path gives a null uri, which shows no image.
        val uri = photo.uri ?: photo.pathTo?.takeIf { it.isNotEmpty() }?.let { Uri.fromFile(File(it)) }
        setImageURI(uri)
    }

    companion object {
        fun addToRoot(context: Context, root: ViewGroup, field: FormField, index: Int): Boolean {
            val view = PhotoView(context, field)
            val added = FormScreenBuilder.addFieldToGroup(context, root, index, view, field)
            FormScreenBuilder.applyFieldMargins(context, field)
            return added
        }
    }
}
