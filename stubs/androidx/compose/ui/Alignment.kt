// Stands in for Jetpack Compose's Alignment (androidx.compose.ui), which can't load in this build.
package androidx.compose.ui

import android.view.Gravity

/**
 * Where a child is placed inside its parent, as the Android [gravity] that places it.
 */
class Alignment private constructor(internal val gravity: Int) {
    companion object {
        /** Centered on both axes. */
        val Center = Alignment(Gravity.CENTER)
    }
}
