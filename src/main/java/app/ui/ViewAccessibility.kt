/*
 * Sets a view's content description from label, and leaves it unchanged when label is null.
 */
package app.ui

import android.view.View

internal fun View.setContentDescriptionIfPresent(label: CharSequence? = null, fallback: CharSequence? = null) {
    val description = label ?: return
    this.contentDescription = description
}
