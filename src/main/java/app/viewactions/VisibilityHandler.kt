/*
 * Switches a view between visible and gone for VISIBILITY. The value string is looked up in
 * VisibilityValue, and values with no match are ignored. When the visibility really changes,
 * applyAnimation may start a delayed transition on a container before the new visibility is set.
 */
package app.viewactions

import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import app.res.ItemIds
import app.enumlookup.EnumLookup
import app.ui.StringProvider
import app.ui.ViewHelpers
import fieldaction.FieldProperty
import form.state.PropertyHandler
import org.json.JSONObject

class VisibilityHandler : PropertyHandler {
    override val type = FieldProperty.FieldPropertyType.VISIBILITY

    override fun applyProperty(view: View, value: String?, params: JSONObject?) {
        if (value == null) {
            return
        }
        // if there is an change between visibilities that needs an animation, and an animation is asked for, then execute it
        val visibilityValue = VisibilityValue.Factory.fromStringOrNull(value) ?: return
        // Skipping an unchanged visibility avoids starting a transition with nothing to animate.
        if (view.visibility == visibilityValue.visibility) {
            return
        }
        // beginDelayedTransition must run before the visibility changes so the transition records
        // the earlier state and animates to the new one.
        view.applyAnimation(params)
        view.visibility = visibilityValue.visibility
    }

    private enum class VisibilityValue(override val string: String, val visibility: Int) : StringProvider {
        VISIBLE("visible", View.VISIBLE), GONE("gone", View.GONE);

        companion object Factory : EnumLookup<VisibilityValue>(VisibilityValue::class)
    }

    private fun View.applyAnimation(params: JSONObject?) {
        params ?: return
        val animationType = AnimationType.Factory.fromStringOrNull(params.optString("animation")) ?: return

        // The transition runs on the group found for transitionContainer, falling back to the
        // direct parent; if neither is a ViewGroup, nothing animates.
        val parentGroup = ViewHelpers.findAncestorGroup(this, ItemIds.transitionContainer)
            ?: parent as? ViewGroup
        when (animationType) {
            AnimationType.UPDATE_LAYOUT -> parentGroup?.let { TransitionManager.beginDelayedTransition(it) }
        }
    }

    private enum class AnimationType(override val string: String) : StringProvider {
        UPDATE_LAYOUT("updateLayout");

        companion object Factory : EnumLookup<AnimationType>(AnimationType::class)
    }
}
