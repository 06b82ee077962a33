package app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.data.font
import com.gardafen.members.sdk.views.TDTextView
import app.res.R

/**
 * Creates and manages a popup in the style of a tooltip and calls the provided callback when it is dismissed.
 */
class TooltipPopup(private val context: Context, private val onDismissCallback: (() -> Unit)? = null) {
    companion object {}

    private val popupWindow: PopupWindow = PopupWindow(context)
    private var firstTime = true
    /**
     * Posts to the main looper so the auto-hide runs on the UI thread whichever thread calls show.
     */
    private val hideHandler = Handler(Looper.getMainLooper())
    private val hideRunnable : Runnable = Runnable {
        popupWindow.dismiss()
    }
    private fun onDismissCallbackWrapper() {
        // Clears the pending auto-hide so a later show is not cut short by an earlier timer.
        hideHandler.removeCallbacksAndMessages(null)
        onDismissCallback?.invoke()
    }

    init {

        @SuppressLint("InflateParams") val popupView = View.inflate(context, R.layout.tooltip_popup, null)
        popupView.findViewById<TextView>(R.id.tooltip_text_view).apply {
            font = FontFactory.fontRegular()
        }

        popupView.setOnClickListener {
            popupWindow.dismiss()
        }

        popupWindow.contentView = popupView
        popupWindow.elevation = 30f
        popupWindow.isOutsideTouchable = true
        // Focusable lets the popup take touches and back presses, and with outside touch enabled a
        // tap elsewhere dismisses it.
        popupWindow.isFocusable = true
        popupWindow.width = DimenUtils.getDimenPixelOffset(context, R.dimen.help_text_popup_width)
        setBackground(R.drawable.ic_tooltip_floating_background)
        popupWindow.setOnDismissListener {
            onDismissCallbackWrapper()
        }
    }

    private fun setBackground(backgroundId: Int) {
        popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(context, backgroundId))
    }

    /**
     * Display the tooltip anchored below a specific view. Automatically hides itself
     * after 6 seconds of visibility, or when the user taps anywhere on the view.
     * @param anchor The views to display the tooltip relative to.
     * @param text The text to display in the tooltip.
     * @param centerHorizontal True if the tooltip should be centered horizontally.
     * @param showAbove True if the tooltip should be shown above the anchor
     */
    fun show(
        anchor: View,
        text: String,
        centerHorizontal: Boolean,
        showAbove: Boolean = false
    ) {
        val popupView = popupWindow.contentView
        popupView.findViewById<TDTextView>(R.id.tooltip_text_view)?.setText(text)
        // Unspecified specs let the popup report its natural size for the offset math below.
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

        // When shown above, the base offset of minus the anchor height places the popup over the
        // anchor, and the popup height is then subtracted as well.
        val yOffset: Int = if (!showAbove) 0 else -anchor.height - if (!firstTime) {
            // popupView.height is the size from the last layout, so it can differ from the new
            // text's size.
            popupView.height
        } else {
            // On the first time that this popup is shown its height is not known yet,
            // so a default height is used instead.
            DimenUtils.dpToPx(context, 76f)
        }
        // Shifts right by half the popup width.
        val xOffset = if (centerHorizontal) (popupView.measuredWidth / 2) else 0
        popupWindow.showAsDropDown(anchor, xOffset, yOffset)
        if (SdkTracker.isVoiceAssistantEnabled()) {
            popupView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
        }
        // Hides after 6000 ms; the timer is removed when the popup is dismissed.
        hideHandler.postDelayed(hideRunnable, 6000)
        if (firstTime) {
            firstTime = false
        }
    }

    fun isShowing(): Boolean {
        return popupWindow.isShowing
    }
}
