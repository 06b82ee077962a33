/*
 * Builds the four-state AnimatedStateDrawable used for buttons, picking its colors by ButtonStyle.
 * resolveButtonStyle classifies the color by comparing it with the branded app's primary color and
 * checking the layout's border. buildStateList then derives the pressed, focused and disabled
 * colors from that style and the optional border. createButtonStyle calls it with no layout.
 */
package app.ui

import app.ui.PulseColors.getPrimaryColor
import app.ui.PulseColors.normalizeColor
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.data.BorderStyle
import com.gardafen.members.sdk.data.Layout2

fun createButtonStyle(color: Int, cornerRadius: Float): AnimatedStateDrawable {
    return buildStateList(color, cornerRadius)
}

/**
 * The corner radius defaults to SdkTracker's value. Without a layout the border is null, so the
 * stroke thickness is 0 and the idle border color is 0.
 */
fun buildStateList(color: Int, cornerRadius: Float = SdkTracker.getDefaultCornerRadius(), layout2: Layout2? = null): AnimatedStateDrawable {
    val border = layout2?.let { BorderStyle.fromLayoutOrNull(it) }
    val buttonStyle = resolveButtonStyle(color, layout2)

    val isPrimary = buttonStyle == ButtonStyle.PRIMARY
    val isSecondary = buttonStyle == ButtonStyle.SECONDARY

    val pulsingColor = if (isPrimary || isSecondary) {
        -12704129
    } else {
        normalizeColor(color)
    }
    val focusColor = when {
        isPrimary || isSecondary -> -989452
        else -> pulsingColor
    }
    val disabledContent = when (buttonStyle) {
        ButtonStyle.PRIMARY -> -1709848
        ButtonStyle.SECONDARY -> color
        ButtonStyle.OTHER -> -1709848
    }
    val disabledBorder = -5131341

    val strokeThickness = border?.thickness?.toFloat() ?: 0f
    val idleState = AnimatedStateDrawable.ViewState(color, border?.color ?: 0, strokeThickness, cornerRadius)
    // Secondary buttons keep their own fill when pressed and change only the border; all other
    // styles fill with pulsingColor.
    val pulseState = AnimatedStateDrawable.ViewState(if (isSecondary) color else pulsingColor, pulsingColor, strokeThickness, cornerRadius)
    val focusState = AnimatedStateDrawable.ViewState(focusColor, pulsingColor, strokeThickness, cornerRadius)
    val disabledState = AnimatedStateDrawable.ViewState(disabledContent, disabledBorder, strokeThickness, cornerRadius)

    return AnimatedStateDrawable().apply {
        setViewState(AnimatedStateDrawable.ButtonState.DEFAULT, idleState)
        setViewState(AnimatedStateDrawable.ButtonState.FOCUSED, focusState)
        setViewState(AnimatedStateDrawable.ButtonState.PRESSED, pulseState)
        setViewState(AnimatedStateDrawable.ButtonState.DISABLED, disabledState)
    }
}

/**
 * Non-branded apps always get OTHER. In branded apps a color equal to the primary gives PRIMARY,
 * and -1 with a parseable border gives SECONDARY.
 */
fun resolveButtonStyle(color: Int, layout: Layout2?): ButtonStyle {
    if (!SdkUtils.isBrandedApp(SdkTracker.getContext())) {
        return ButtonStyle.OTHER
    }
    val context = SdkTracker.getContext()
    return when {
        color == getPrimaryColor(context) -> ButtonStyle.PRIMARY
        color == -1 && layout?.let { BorderStyle.fromLayoutOrNull(it) } != null -> ButtonStyle.SECONDARY
        else -> ButtonStyle.OTHER
    }
}
