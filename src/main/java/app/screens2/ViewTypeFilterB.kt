/*
 * Predicate that is true only for CtaFieldView instances; null gives false.
 */
package app.screens2

import com.gardafen.members.sdk.views.CtaFieldView

object ViewTypeFilterB : Function1<Any?, Boolean> {
    override fun invoke(it: Any?) = it is CtaFieldView
}
