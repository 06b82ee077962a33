/*
 * A SurfaceView that sizes itself to a camera preview's aspect ratio. setup registers a holder
 * callback. When the surface is created, the preview size is stored as the ratio and as the
 * buffer's fixed size, layout is requested, and the caller's callback runs. onMeasure then
 * enlarges one measured dimension so the view keeps that ratio while covering the space it was
 * given, possibly extending past those bounds.
 */
package com.ixsafen.android.sdk.capture.component.active.video.capture.internal.view

import android.content.Context
import android.util.AttributeSet
import android.util.Size
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View

import com.ixsafen.android.sdk.capture.internal.util.logging.Timber

import kotlin.math.roundToInt

internal class AutoFitSurfaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : SurfaceView(context, attrs, defStyleAttr) {

    /**
     * Stays zero until a surface is created after setup; while it is zero, onMeasure keeps the
     * spec sizes.
     */
    private var aspectRatio = 0f

    private fun configurePreviewSurfaceView(previewSize: Size, onSurfaceViewConfigured: () -> Unit) {
        Timber.d("previewSurfaceView size: $width x $height")
        Timber.d("Selected preview size: $previewSize")
        setAspectRatio(previewSize.width, previewSize.height)
        onSurfaceViewConfigured.invoke()
    }

    private fun setAspectRatio(width: Int, height: Int) {
        require(width > 0 && height > 0) { "Size cannot be negative" }
        aspectRatio = width / height.toFloat()
        // Also fixes the surface buffer to the preview resolution, independent of the view's
        // measured size.
        holder.setFixedSize(width, height)
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        var measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        var measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec)
        Timber.d("Measured dimensions set: $measuredWidth x $measuredHeight")

        if (aspectRatio != 0f) {
            // The ratio is flipped to match the view's orientation: a 1920x1080 preview (1.78) in
            // a 1080x2000 portrait view uses 0.5625.
            val ratio = if (measuredWidth > measuredHeight) aspectRatio else 1f / aspectRatio
            val previewWidth = measuredWidth.toFloat()
            val previewHeight = measuredHeight.toFloat()
            // Example: 1080 < 2000*0.5625=1125, so the width becomes 1125 and the height stays
            // 2000.
            if (previewWidth < previewHeight * ratio) {
                measuredWidth = (previewHeight * ratio).roundToInt()
            } else {
                measuredHeight = (previewWidth / ratio).roundToInt()
            }
            Timber.d("New dimensions set: $measuredWidth x $measuredHeight")
        }

        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    fun setup(previewSize: Size, onSurfaceViewConfigured: () -> Unit) {
        val callback = object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                configurePreviewSurfaceView(previewSize, onSurfaceViewConfigured)
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
            override fun surfaceDestroyed(holder: SurfaceHolder) = Unit
        }
        holder.addCallback(callback)
    }
}
