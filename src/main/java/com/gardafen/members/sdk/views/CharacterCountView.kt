/*
 * Caption text showing how many characters have been typed against an optional minimum and
 * maximum; the caller passes each new length to updateCount, and init shows the count for length
 * 0.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import androidx.appcompat.widget.AppCompatTextView
import app.ui.form.BodyStyles
import app.ui.util.applyTypography

class CharacterCountView(context: Context, private val minLength: Int?, private val maxLength: Int?) : AppCompatTextView(context) {
    init {
        updateCount()
        applyDefaultStyle()
    }

    fun applyDefaultStyle() {
        applyTypography(BodyStyles.captionRegular)
        setTextColor(0xFF565757.toInt())
    }

    @SuppressLint("SetTextI18n")
    fun updateCount(currentLength: Int = 0) {
        // With min 5, max 10 and length 3 this reads "3 characters (5 min | 10 max)"; with neither
        // bound set, the text is empty.
        this.text = when {
            minLength == null && maxLength != null -> "$currentLength/$maxLength"
            maxLength == null && minLength != null -> "$currentLength/$minLength min"
            minLength != null && maxLength != null -> "$currentLength characters ($minLength min | $maxLength max)"
            else -> ""
        }
    }
}
