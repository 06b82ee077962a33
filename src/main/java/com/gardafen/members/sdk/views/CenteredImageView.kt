package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import com.gardafen.members.sdk.data.FormField

/**
 * An image field drawn in the middle of its row: in a column it sits centred across the width,
 * and its picture is scaled down to fit inside it, never cropped.
 */
@SuppressLint("ViewConstructor")
class CenteredImageView(context: Context, field: FormField) : FieldImageView(context, field) {

    init {
        // CENTER_INSIDE only ever scales the picture down. It replaces the FIT_CENTER that the
        // base class sets.
        scaleType = ScaleType.CENTER_INSIDE
    }

    /** Column params get centred gravity, so the image sits in the middle of the row. */
    override fun setLayoutParams(params: ViewGroup.LayoutParams?) {
        // This also runs for the params the base class sets during its own construction, so it
        // reads no state of this class. Other kinds of params pass through unchanged.
        if (params is LinearLayout.LayoutParams) {
            params.gravity = Gravity.CENTER_HORIZONTAL
        }
        super.setLayoutParams(params)
    }
}
