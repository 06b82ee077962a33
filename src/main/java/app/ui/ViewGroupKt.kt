package app.ui

import android.view.ViewGroup

/**
 * The bottom margin that the child before [index] asks for, when it is a form element; 0 when
 * there is no such child or it is not a form element.
 */
fun ViewGroup.getPreviousBottomMargin(index: Int): Int {
    val previous = getChildAt(index - 1) as? FormElement ?: return 0
    return previous.bottomMargin
}
