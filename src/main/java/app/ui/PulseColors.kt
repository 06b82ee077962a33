/*
 * Turns color names and hex strings into ARGB ints, and builds the color state lists and
 * GradientDrawables used for field backgrounds, filled backgrounds, text and checkboxes. Brand
 * colors come from SdkTracker when it supplies a value and from theme colors otherwise, so
 * resolveColor and the state lists follow any SDK override. Cursor drawables are applied through
 * the platform setter on Android Q and later, and through reflection below that.
 */
package app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.widget.EditText
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import app.color.adjustLightness
import app.display.intDpToPx
import app.res.R
import app.ui.util.getThemeColorById
import com.gardafen.members.sdk.SdkTracker

object PulseColors {

    @JvmStatic
    fun resolveColor(context: Context, name: String?): Int {
        // Theme colorOnSecondary is the result for null, empty or unrecognized names; only a
        // recognized name overwrites it.
        var value = context.getThemeColorById(R.color.colorOnSecondary)
        if (name.isNullOrEmpty()) return value

        // Matching here is exact and case-sensitive, and both primary and purple resolve to the
        // same primary color; only yellow, cyan and orange below also match in any case.
        when (name) {
            "primary" -> value = getPrimaryColor(context)
            "gray" -> value = context.getThemeColorById(R.color.colorSecondary)
            "cvsRed" -> value = context.getThemeColorById(R.color.colorOnPrimaryContainer)
            "purple" -> value = getPrimaryColor(context)
            "green" -> value = getSecondaryColor(context)
            "greenAccessible" -> value = context.getThemeColorById(R.color.supportSuccess)
            "lightGray" -> value = context.getThemeColorById(R.color.colorResultBackground)
            "lighterGray" -> value = context.getThemeColorById(R.color.colorBackground)
            "darkGray" -> value = context.getThemeColorById(R.color.colorSubHeader)
            "messageCellGray" -> value = context.getThemeColorById(R.color.inputBackground)
            "lightBlue" -> value = getTertiaryColor(context)
            "error" -> value = getErrorColor(context)
            "errorText" -> value = getErrorTextColor(context)
            "fieldTitleLabelTextColor" -> value = context.getThemeColorById(R.color.colorFieldTitle)
            "white" -> value = Color.WHITE
            "black" -> value = Color.BLACK
            "clear" -> value = 0x00FFFFFF
            "red" -> value = Color.RED
            "partner_healthiestyou_orange" -> value = Color.rgb(245, 124, 0)
            "semiTransparentWhite" -> value = 0x33ffffff
            else -> {
                // Only a 0x prefix is routed to hex parsing. A #-prefixed name falls through and
                // keeps the default, even though parseHexColor itself accepts #.
                if (name.startsWith("0x")) {
                    value = parseHexColor(name, value)
                } else if (name.equals("yellow", ignoreCase = true)) {
                    value = Color.YELLOW
                } else if (name.equals("cyan", ignoreCase = true)) {
                    value = Color.CYAN
                } else if (name.equals("orange", ignoreCase = true)) {
                    value = 0xffffb600.toInt()
                }
            }
        }
        return value
    }

    /**
     * Strips a leading 0x or # and reads the rest as RRGGBB or RRGGBBAA, with alpha last rather
     * than in Android's AARRGGBB order. For example, 0xFF000080 gives r=255, g=0, b=0, a=128,
     * which is a half-transparent red. Any other length, or a non-hex digit, throws inside
     * runCatching; the error is logged and the fallback is returned.
     */
    @JvmStatic
    fun parseHexColor(colorHex: String, fallback: Int): Int {
        // With (?m) the prefix is removed at the start of every line, not only at the start of the
        // whole string.
        val hex = colorHex.replace("(?m)^(0x|#)".toRegex(), "")
        return runCatching {
            when (hex.length) {
                8 -> {
                    val r = hex.substring(0, 2).toInt(16)
                    val g = hex.substring(2, 4).toInt(16)
                    val b = hex.substring(4, 6).toInt(16)
                    val a = hex.substring(6, 8).toInt(16)
                    // Color.argb takes alpha as its first argument.
                    Color.argb(a, r, g, b)
                }
                6 -> {
                    val r = hex.substring(0, 2).toInt(16)
                    val g = hex.substring(2, 4).toInt(16)
                    val b = hex.substring(4, 6).toInt(16)
                    Color.rgb(r, g, b)
                }
                else -> error("Hex color length must be of size 6 or 8 [$colorHex]")
            }
        }.onFailure {
            AppLog.w(PulseColors::class.java, "error parsing HEX color: ${it.message}")
        }.getOrDefault(fallback)
    }

    /**
     * The fill has no stroke and is fully transparent unless the view is focused or pressed;
     * focused is listed first, so it wins when both states hold. The default pressed color is
     * opaque black at alpha 0.35, which truncates to 89, and the default focused color is
     * 0xFF0060FC at alpha 0.2, giving 51.
     */
    fun createFilledBackground(
        pressedColor: Int = (-0x1000000).colorWithAlpha(0.35f),
        focusedColor: Int = (-0xff9f04).colorWithAlpha(0.2f),
    ): Drawable {
        val drawable = GradientDrawable()
        val colorStateList = ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_focused),
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf()
            ), intArrayOf(
                focusedColor, pressedColor, 0
            )
        )
        drawable.color = colorStateList
        return drawable
    }

    /**
     * Maps green and purple to their cursor drawables; null or any other name gets the default
     * cursor.
     */
    private fun cursorDrawableResFor(name: String?): Int {
        var res = R.drawable.edit_text_cursor
        SdkTracker.loadDimensionPx()
        when (name) {
            "green" -> res = R.drawable.edit_text_cursor_green
            "purple" -> res = R.drawable.edit_text_cursor_purple
        }

        return res
    }

    /**
     * Below Q this writes TextView's private mCursorDrawableRes field by reflection. If that field
     * is missing or blocked, the exception is only logged and the cursor stays unchanged.
     */
    @JvmStatic
    @SuppressLint("DiscouragedPrivateApi")
    fun applyCursorColor(fieldToChange: EditText, cursorName: String?) {
        val cursorRes = cursorDrawableResFor(cursorName)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            fieldToChange.setTextCursorDrawable(cursorRes)
        } else {
            try {
                val mCursorDrawableRes = TextView::class.java.getDeclaredField("mCursorDrawableRes")
                mCursorDrawableRes.isAccessible = true
                mCursorDrawableRes.set(fieldToChange, cursorRes)
            } catch (e: Exception) {
                AppLog.w(this, e.message)
            }
        }
    }

    /**
     * Both the fill and the 1dp stroke follow view state. The stroke is 0xFF0060FC when focused or
     * pressed, and otherwise 0xFFC9311A if isAlternate or 0xFFE5E8E8 if not. It has no disabled
     * entry, so a disabled field that is not focused or pressed uses that last value.
     */
    fun createFieldBackground(radius: Float = 0f, isAlternate: Boolean = false): GradientDrawable {
        val drawable = GradientDrawable()
        val colorStateList = ColorStateList(arrayOf(
                intArrayOf(android.R.attr.state_focused),
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf()
            ), intArrayOf(
                -0xff9f04,
                -0xff9f04,
                if (isAlternate) -0x36cee6 else -0x1a1718
            )
        )

        // The negated state_enabled entry matches when the view is not enabled; being first, it
        // makes a disabled field show its disabled fill even while focused or pressed.
        val fallbackColorStateList = ColorStateList(
            arrayOf(
                intArrayOf(-android.R.attr.state_enabled),
                intArrayOf(android.R.attr.state_focused),
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf()
            ), intArrayOf(
                -0x1a1718,
                -0x1d0c01,
                -0x1d0c01,
                -0x80607
            )
        )

        drawable.cornerRadius = radius
        drawable.color = fallbackColorStateList
        drawable.setStroke(1.intDpToPx(), colorStateList)
        return drawable
    }

    /**
     * Uses the same priority as the field fill: disabled first, then focused, then pressed, with
     * the empty set as the catch-all.
     */
    fun createTextColorList(): ColorStateList {
        val textColors = intArrayOf(
            -0x969495,
            -0xff9f04,
            -0xff9f04,
            -0xa9a8a9
        )

        return ColorStateList(
            arrayOf(
                intArrayOf(-android.R.attr.state_enabled),
                intArrayOf(android.R.attr.state_focused),
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf()
            ), textColors
        )
    }

    /**
     * Checked uses the SDK-or-theme primary color, while unchecked reads uds_input_unchecked
     * directly with getColor rather than through the theme lookup.
     */
    fun createCheckedColorList(context: Context): ColorStateList {
        return ColorStateList(arrayOf(
                intArrayOf(android.R.attr.state_checked),
                intArrayOf()
            ), intArrayOf(
                getPrimaryColor(
                context
            ), context.getColor(R.color.uds_input_unchecked)
            )
        )
    }

    /**
     * A ratio of 0 returns first, 1 returns second, and 0.5 averages each ARGB channel, alpha
     * included.
     */
    @JvmStatic
    fun blendColors(first: Int, second: Int, ratio: Float): Int {
        return ColorUtils.blendARGB(first, second, ratio)
    }

    /**
     * Each brand color getter returns the SdkTracker value when it is non-null and the theme color
     * otherwise. getTertiaryColor falls back to colorOnSecondary, the same default resolveColor
     * starts from.
     */
    @JvmStatic
    fun getPrimaryColor(context: Context): Int {
        return SdkTracker.primaryColor ?: context.getThemeColorById(R.color.supportPrimary)
    }

    fun getSecondaryColor(context: Context): Int {
        return SdkTracker.secondaryColor ?: context.getThemeColorById(R.color.supportSecondary)
    }

    @JvmStatic
    fun getErrorTextColor(context: Context): Int {
        return SdkTracker.errorTextColor ?: context.getThemeColorById(R.color.supportError)
    }

    @JvmStatic
    fun getErrorColor(context: Context): Int {
        return SdkTracker.errorColor ?: context.getThemeColorById(R.color.supportErrorBackground)
    }

    @JvmStatic
    fun normalizeColor(color: Int): Int {
        return adjustLightness(color)
    }

    @JvmStatic
    fun getTertiaryColor(context: Context): Int {
        return SdkTracker.tertiaryColor ?: context.getThemeColorById(R.color.colorOnSecondary)
    }

    /**
     * A transparency of 0.25 gives alpha 0.75, which is 191. Values outside 0 to 1 give an alpha
     * outside 0 to 255, and setAlphaComponent rejects that with an exception.
     */
    @JvmStatic
    fun fadeColor(color: Int, transparency: Float): Int {
        return color.colorWithAlpha(1 - transparency)
    }
}
