/*
 * Builds the separate child views that decorate a form field: icons, a badge, a progress spinner
 * and a column container. Each method creates a new view from the given Context, sets layout
 * params for the parent it will be added to, and returns the view without attaching it anywhere.
 * Most views start GONE, so the caller must make them visible. createClickableIcon and
 * createSecondaryIcon set VISIBLE, and createDecorativeIcon and createColumnLayout keep the
 * default visibility. The object holds no state, so repeated calls give independent views.
 * createDividerIcon and createColumnLayout use LinearLayout params, and all the others use
 * FrameLayout params.
 */
package fieldvalidation

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import app.math.MathUtils
import app.display.DensityUtils
import app.res.DrawableIds
import app.res.ViewIds
import app.ui.util.localize
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.DoneIconView
import com.gardafen.members.sdk.views.spinner.ProgressSpinner

object FieldViewFactory {

    fun createLeadingIcon(context: Context): ImageView {
        return ImageView(context).apply {
            // FrameLayout params mean the gravity and left margin take effect only when the icon
            // is added to a FrameLayout.
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_VERTICAL
                // The 7 dp margin is converted to pixels as a Float and rounded to an Int, because
                // layout margins are whole pixels.
                leftMargin = MathUtils.roundToInt(DensityUtils.dpToPx(7f))
            }
            // The icon starts GONE, so it takes up no space until the caller shows it.
            visibility = View.GONE
            setImageResource(DrawableIds.leadingIcon)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    fun createClickableIcon(context: Context): ImageView {
        return ImageView(context).apply {
            // MATCH_PARENT combined with CENTER_INSIDE makes the view fill its parent. The
            // drawable stays centred and is scaled down only when it is larger than the view.
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            visibility = View.VISIBLE
            setImageResource(DrawableIds.clickableIcon)
            // ImageView.setColorFilter(int) tints the drawable with this one colour in SRC_ATOP
            // mode. The password toggle, decorative, action and secondary icons use the same
            // value.
            setColorFilter(-0xa9a8a9)
        }
    }

    fun createPasswordToggle(
        context: Context,
        jalriRa: FormField
    ): ImageView {
        return ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_VERTICAL
                leftMargin = MathUtils.roundToInt(DensityUtils.dpToPx(7.5f))
            }
            visibility = View.GONE
            setColorFilter(-0xa9a8a9)

            // Set image based on field options
            val showPassword = if (jalriRa.params != null) {
                jalriRa.params.contains("JalriRaOptionShowHidePassword") ||
                        jalriRa.params.contains("JalriRaOptionShowPasswordButton")
            } else false

            setImageResource(
                if (showPassword) DrawableIds.passwordToggleIcon
                else DrawableIds.clearFieldIcon
            )

            // The description and accessibility importance are set only outside debug mode, and
            // they are set whichever image was chosen above.
            if (!SdkTracker.debugMode) {
                contentDescription = localize("Clear field.")
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            }
        }
    }

    fun createPlaceholderImage(context: Context): ImageView {
        return ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            visibility = View.GONE
        }
    }

    fun createDecorativeIcon(context: Context): ImageView {
        return ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_VERTICAL
                leftMargin = MathUtils.roundToInt(DensityUtils.dpToPx(7.5f))
            }
            // The icon is not focusable and is hidden from accessibility services, so screen
            // readers skip it. Visibility is never set here, so it is visible from creation.
            isFocusable = false
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            setColorFilter(-0xa9a8a9)
            setImageResource(DrawableIds.decorativeIcon)
        }
    }

    fun createBadgeView(context: Context): DoneIconView {
        return DoneIconView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_VERTICAL
                leftMargin = MathUtils.roundToInt(DensityUtils.dpToPx(7.5f))
                // intDpToPx takes an Int and returns whole pixels, so no rounding step is needed
                // here, unlike the left margin.
                topMargin = DensityUtils.intDpToPx(8)
            }
            visibility = View.GONE
        }
    }

    fun createDividerIcon(context: Context): ImageView {
        return ImageView(context).apply {
            // LinearLayout params are used here, so the gravity applies only inside a LinearLayout
            // parent.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
            visibility = View.GONE
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            // This tint value differs from the one shared by the other icons.
            setColorFilter(-0x1000000)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    fun createActionIcon(context: Context): ImageView {
        return ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            visibility = View.GONE
            setImageResource(DrawableIds.actionIcon)
            setColorFilter(-0xa9a8a9)
        }
    }

    fun createProgressSpinner(context: Context): ProgressSpinner {
        return ProgressSpinner(context).apply {
            // One dimension resource sets both the width and the height, so the spinner is always
            // square.
            val size = context.resources.getDimensionPixelSize(ViewIds.progressSpinnerSize)
            layoutParams = FrameLayout.LayoutParams(
                size,
                size
            ).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
            color = -0xe7e6e7
            // The 2 dp thickness stays a Float pixel value and is not rounded.
            thickness = DensityUtils.dpToPx(2f)
            visibility = View.GONE
        }
    }

    /**
     * The width comes from a dimension resource on the Resources passed in, and the height fills
     * the parent.
     */
    fun createColumnLayout(context: Context, resources: Resources): FrameLayout {
        return FrameLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                resources.getDimensionPixelSize(ViewIds.columnWidth),
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            isFocusable = false
            setBackgroundColor(Color.TRANSPARENT)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            // The column reports its parent's drawable state, such as pressed or focused, in place
            // of its own.
            isDuplicateParentStateEnabled = true
        }
    }

    fun createSecondaryIcon(context: Context): ImageView {
        return ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            visibility = View.VISIBLE
            setImageResource(DrawableIds.secondaryIcon)
            setColorFilter(-0xa9a8a9)
        }
    }
}
