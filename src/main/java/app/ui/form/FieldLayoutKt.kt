/*
 * Decides whether a form field fits into an existing row and gives each field its width fraction
 * from its params.
 */
@file:JvmName("FieldLayoutKt")

package app.ui.form

import android.view.ViewGroup
import com.gardafen.members.sdk.data.FormField

/**
 * Looks at the parent's child at pageIndex, which is null when out of range; a FieldLayout fits
 * the field when the total stays within 1.0, so 0.5 plus 0.5 fits.
 */
fun findRowWithSpace(
    parent: ViewGroup,
    pageIndex: Int,
    field: FormField
): Pair<FieldLayout?, Boolean> = parent.getChildAt(pageIndex).let {
    if (it != null && it is FieldLayout) {
        Pair(it, it.filledRatio + field.fractionOf <= 1.0)
    } else null to false
}

val FormField.isPartialWidth: Boolean
    get() = fractionOf < 1.0f

val FormField.fractionOf: Float
    get() = when {
        // Option names are checked in this order, and a field with none of them takes the full
        // width.
        params.contains("JalriRaOptionHalfSize") -> 0.5f
        params.contains("JalriRaOptionThirdSize") -> 0.33333334f
        params.contains("JalriRaOptionTwoThirdsSize") -> 0.6666667f
        else -> 1.0f
    }
