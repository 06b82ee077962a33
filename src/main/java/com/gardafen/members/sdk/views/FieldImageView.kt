package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import app.ui.FormElement
import app.ui.PulseColors
import app.ui.form.FormScreenBuilder
import com.gardafen.members.sdk.data.FormField
import imageloader.ImageLoader

/**
 * An image field ("image"): the drawable named by the field image, or the picture at that address
 * when it is a URL, tinted with the field colour when it has one. A tap runs the field's click
 * listener. It holds no value.
 */
@SuppressLint("ViewConstructor")
open class FieldImageView(context: Context, private val field: FormField) : AppCompatImageView(context), FormElement {

    init {
        // Keeps the picture's aspect ratio when its wrapped size is limited by the parent.
        adjustViewBounds = true
        scaleType = ScaleType.FIT_CENTER
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // The accessibility label is preferred, with the title as fallback.
        contentDescription = field.accessibilityLabel ?: field.title
        showImage(field.image)
        // An empty colour string means no tint.
        if (!field.color.isNullOrEmpty()) setColorFilter(PulseColors.resolveColor(context, field.color))
        // Setting a click listener makes the image clickable. Without a field listener a tap does
        // nothing.
        setOnClickListener { field.clickActionListener?.onClick(field) }
        field.view = this
    }

    /**
     * Shows the image: an address starting with http is loaded, any other name is looked up
     * among the drawables (lower case, dashes as underscores); an unknown name shows nothing.
     */
    fun showImage(image: String?) {
        if (image.isNullOrEmpty()) {
            setImageDrawable(null)
            return
        }
        if (image.startsWith("http://") || image.startsWith("https://")) {
            ImageLoader.loadImage(context, image, this, null, true)
            return
        }
        // For example, "Icon-Home" looks up "icon_home". An id of 0 means no such drawable exists.
        val resId = resources.getIdentifier(image.lowercase().replace("-", "_"), "drawable", context.packageName)
        if (resId != 0) setImageResource(resId) else setImageDrawable(null)
    }

    override fun getField(): FormField = field

    override fun getFieldValue(): Any? = null

    override fun setFieldValue(value: Any?) {}

    override fun reset() {}

    override fun getBottomMargin(): Int = 0

    override fun validate() {}

    companion object {
        fun addToRoot(context: Context, root: ViewGroup, field: FormField, index: Int): Boolean {
            val view = FieldImageView(context, field)
            // Returns whatever addFieldToGroup reports. Margins are applied either way.
            val added = FormScreenBuilder.addFieldToGroup(context, root, index, view, field)
            FormScreenBuilder.applyFieldMargins(context, field)
            return added
        }
    }
}
