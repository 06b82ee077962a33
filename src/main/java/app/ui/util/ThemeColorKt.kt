package app.ui.util

import android.content.Context
import androidx.core.content.ContextCompat

/**
 * @return the colour with the resource id [id], as the current theme and configuration give it
 */
fun Context.getThemeColorById(id: Int): Int = ContextCompat.getColor(this, id)
