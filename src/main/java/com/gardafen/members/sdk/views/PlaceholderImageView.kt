/*
 * Shows an upload slot that displays a camera icon until a bitmap preview is set, on a rounded
 * background that switches to an error style. Several slots can share one row by equal layout
 * weight, and onMeasure keeps each slot's height tied to its width. reset() returns the slot to
 * the icon state, setImageBitmap() moves it to the preview state and clears the error, and
 * previewImageSet records which state is current. setPreviewImageSet changes that flag without
 * touching the image.
 */
package com.gardafen.members.sdk.views

import accessibility.UploadImageAccessibility
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.ViewCompat
import app.display.DensityUtils
import app.res.DrawableIds
import app.ui.PulseColors

/**
 * Placeholder for image.
 */
@SuppressLint("ViewConstructor")
class PlaceholderImageView(context: Context, withMargin: Boolean, uploadIndex: Int, uploadCount: Int) :
    AppCompatImageView(context) {
    private val normalBackground: GradientDrawable = PulseColors.createFieldBackground(CORNER_RADIUS)
    private val errorBackground: GradientDrawable = PulseColors.createFieldBackground(CORNER_RADIUS, true)
    private val tintList = PulseColors.createTextColorList()
    /**
     * Built on the first preview and then reused for every later one.
     */
    private val foregroundLazy: Drawable by lazy {
        PulseColors.createFilledBackground()
    }
    private var errorStatus: Boolean = false
    private var previewImageSet: Boolean = false

    init {
        // A zero width with weight 1 splits the row's width among weighted siblings. A slot built
        // with withMargin also adds 16dp on its right.
        val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.weight = 1.0f
        if (withMargin) params.rightMargin = DensityUtils.intDpToPx(16)
        layoutParams = params
        background = normalBackground
        // Clips the image to the background's outline so previews keep the rounded corners.
        clipToOutline = true
        reset()
        ViewCompat.setAccessibilityDelegate(this, UploadImageAccessibility(this, uploadIndex, uploadCount))
    }

    fun reset() {
        setImageResource(DrawableIds.cameraIcon)
        foreground = null
        imageTintList = tintList
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        previewImageSet = false
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Height follows the measured width at a fixed aspect ratio.
        val newWidth = measuredWidth
        // For example, a measured width of 100px gives a height of 72px once the fraction is
        // dropped.
        setMeasuredDimension(newWidth, (newWidth * ASPECT_RATIO).toInt())
    }

    fun setErrorStatus(value: Boolean) {
        errorStatus = value
        background = if (value) errorBackground else normalBackground
    }

    /**
     * Shows the given bitmap as the preview and clears the error state.
     */
    override fun setImageBitmap(bm: Bitmap) {
        scaleType = ImageView.ScaleType.CENTER_CROP
        super.setImageBitmap(bm)
        setErrorStatus(false)
        foreground = foregroundLazy
        // Clearing the tint shows the bitmap in its own colors instead of the icon tint.
        imageTintList = null
        previewImageSet = true
    }

    fun isPreviewImageSet(): Boolean = previewImageSet

    fun setPreviewImageSet(set: Boolean) {
        previewImageSet = set
    }

    companion object {
        private const val ASPECT_RATIO = 0.72380954f
        private val CORNER_RADIUS = DensityUtils.dpToPx(4f)
    }
}
