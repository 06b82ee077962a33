/*
 * Creates a GradientDrawable whose corner radius is given in dp and converted to pixels by
 * DimenUtils; a null color leaves the fill unset.
 */
package app.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

internal object RoundedDrawables {

    fun createRoundedDrawable(context: Context, radius: Float, color: Int?): Drawable {
        return GradientDrawable().apply {
            this.cornerRadius = DimenUtils.dpToPx(context, radius).toFloat()
            color?.let { primaryColor ->
                setColor(primaryColor)
            }
        }
    }
}
