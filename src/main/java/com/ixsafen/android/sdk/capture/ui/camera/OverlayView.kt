package com.ixsafen.android.sdk.capture.ui.camera

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt
import com.ixsafen.android.sdk.capture.R
import com.ixsafen.android.sdk.capture.ui.CaptureType

/**
 * Darkens the camera preview outside the capture area and outlines it: a rounded rectangle of
 * the layout's aspect ratio (width / height) for documents, an oval for faces and videos. Once
 * laid out it tells its listener where the area is.
 */
internal class OverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Hears where the overlay drew its capture area, after each layout.
     */
    interface Listener {
        fun onOverlayMetrics(overlayMetrics: OverlayMetrics)
    }

    private val aspectRatio: Float
    private val widthShare: Float
    private val captureMargin: Float

    private var captureType: CaptureType = CaptureType.DOCUMENT
    private var listener: Listener? = null
    private var colorAnimator: ValueAnimator? = null

    private val visibleRect = RectF()
    private val outsidePath = Path().apply { fillType = Path.FillType.EVEN_ODD }
    private val outsidePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = resources.displayMetrics.density * 2
    }

    init {
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.IxsafenOverlayView)
        aspectRatio = attributes.getFloat(R.styleable.IxsafenOverlayView_ixsafenAspectRatio, DOCUMENT_RATIO)
        widthShare = attributes.getFloat(R.styleable.IxsafenOverlayView_ixsafenWidthShare, DEFAULT_WIDTH_SHARE)
        attributes.recycle()
        captureMargin = resources.displayMetrics.density * CAPTURE_MARGIN_DP
    }

    fun setUp(captureType: CaptureType, listener: Listener?) {
        this.captureType = captureType
        this.listener = listener
        requestLayout()
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * Animated changes fade from the current colour over 300 ms.
     */
    fun setColorOutsideOverlay(@ColorInt color: Int, animated: Boolean) {
        colorAnimator?.cancel()
        if (!animated) {
            outsidePaint.color = color
            invalidate()
            return
        }
        colorAnimator = ValueAnimator.ofArgb(outsidePaint.color, color).apply {
            duration = COLOR_ANIMATION_MILLIS
            addUpdateListener {
                outsidePaint.color = it.animatedValue as Int
                invalidate()
            }
            start()
        }
    }

    /**
     * The area is widthShare of the view wide, its height from the aspect ratio, centred
     * horizontally and a little above the middle. For example, a 1000 x 2000 view with a 0.9
     * share and a 1.586 card ratio gives a 900 x 567 area.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (width == 0 || height == 0) return
        val areaWidth = width * widthShare
        val areaHeight = areaWidth / aspectRatio
        val areaLeft = (width - areaWidth) / 2
        val areaTop = (height - areaHeight) / 2 * TOP_SHARE
        visibleRect.set(areaLeft, areaTop, areaLeft + areaWidth, areaTop + areaHeight)

        outsidePath.reset()
        outsidePath.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
        if (captureType == CaptureType.DOCUMENT) {
            outsidePath.addRoundRect(visibleRect, cornerRadius(), cornerRadius(), Path.Direction.CW)
        } else {
            outsidePath.addOval(visibleRect, Path.Direction.CW)
        }

        val realRect = RectF(visibleRect).apply {
            inset(-captureMargin, -captureMargin)
            intersect(0f, 0f, width.toFloat(), height.toFloat())
        }
        listener?.onOverlayMetrics(
            OverlayMetrics(
                visibleCaptureRect = RectF(visibleRect),
                realCaptureRect = realRect,
                bigHorizontalWeight = realRect.width() / width,
                verticalWeight = realRect.height() / height
            )
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawPath(outsidePath, outsidePaint)
        if (captureType == CaptureType.DOCUMENT) {
            canvas.drawRoundRect(visibleRect, cornerRadius(), cornerRadius(), outlinePaint)
        } else {
            canvas.drawOval(visibleRect, outlinePaint)
        }
    }

    private fun cornerRadius() = resources.displayMetrics.density * CORNER_RADIUS_DP

    private companion object {
        // ID-1 card, 85.60 x 53.98 mm
        const val DOCUMENT_RATIO = 1.586f
        const val DEFAULT_WIDTH_SHARE = 0.9f
        const val TOP_SHARE = 0.8f
        const val CAPTURE_MARGIN_DP = 8f
        const val CORNER_RADIUS_DP = 12f
        const val COLOR_ANIMATION_MILLIS = 300L
    }
}
