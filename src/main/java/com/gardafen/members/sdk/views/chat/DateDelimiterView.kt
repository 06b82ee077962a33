package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import app.display.DensityUtils
import app.res.ColorRes
import app.ui.FontFactory
import app.ui.form.FormScreenBuilder
import com.gardafen.members.sdk.data.FontStyle
import com.gardafen.members.sdk.data.FormField

/**
 * A date header among the messages of a chat ("TODAY", "MONDAY", "12 MAR 2024"): the title of its
 * "dateDelimiter" field, centered in the muted color. The field's data holds the day it stands for
 * under "dateTime", which [app.messagecenter.DateHeaders] compares.
 */
@SuppressLint("ViewConstructor")
class DateDelimiterView(context: Context, val field: FormField?) : AppCompatTextView(context) {

    init {
        // A null field leaves the header empty.
        text = field?.title
        gravity = Gravity.CENTER
        setTextColor(ContextCompat.getColor(context, ColorRes.muted))
        FontStyle.setFont(this, FontFactory.fontRegular())
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The 12 dp above and 4 dp below set the header apart from the earlier messages and closer
        // to the later ones.
        params.topMargin = DensityUtils.intDpToPx(12)
        params.bottomMargin = DensityUtils.intDpToPx(4)
        layoutParams = params
    }

    companion object {
        /**
         * Adds the header of a "dateDelimiter" field to [root] at [index] and leaves it on the
         * field's view.
         */
        @JvmStatic
        fun addToRoot(context: Context, root: ViewGroup, field: FormField, index: Int): Boolean {
            val view = DateDelimiterView(context, field)
            FormScreenBuilder.addViewToGroup(view, root, index)
            // The view is stored on the field so the screen can reach the header through it.
            field.view = view
            // This takes only the field, so it runs after field.view is set.
            FormScreenBuilder.applyFieldMargins(context, field)
            return true
        }
    }
}
