/*
 * A form row with a title on the left and a toggle switch on the right, whose state maps to the
 * field's options named "Y" and "N". The constructor builds the row, sets the switch from
 * field.text, and wires a SwitchCheckedListener and an accessibility delegate. setFieldValue and
 * getFieldValue translate between option values and the checked state.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import app.display.DensityUtils
import app.res.ItemIds
import app.ui.form.FormScreenBuilder
import app.ui.form.TextStyles
import app.ui.util.applyTypography
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.data.FormField
import telehealth.accessibility.SwitchAccessibilityDelegate

@SuppressLint("ViewConstructor")
class SwitchFieldView(mainAct: MainActivity, field: FormField) : BaseFieldView(mainAct, field) {
    var checkedChangeListener: SwitchView.CheckedChangeListener? = null
        private set

    private val switchView: ToggleSwitch

    override fun setFieldValue(value: Any?) {
        // A value that matches no option leaves the switch, the options and field.text unchanged.
        field.options.firstOrNull { it.value == value }?.let { selectedOption->
            switchView.isChecked = selectedOption.name == "Y"
            selectedOption.selected = switchView.isChecked
            field.text = selectedOption.name
        }
    }

    override fun getFieldValue() =
        (field.options.firstOrNull { it.name == (if (switchView.isChecked) "Y" else "N") })?.value ?: ""

    override fun applyTitleFont() = titleView.applyTypography(TextStyles.mediumStyle)

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        switchView.isEnabled = enabled
    }

    override fun reset() {}

    val isSwitchOn: Boolean
        get() = switchView.isChecked
    fun setChecked(enabled: Boolean) {
        switchView.isChecked = enabled
    }

    fun setOnCheckedChangeListener(listener: SwitchView.CheckedChangeListener?) {
        checkedChangeListener = listener
    }

    companion object Factory {
        var tagName = "cellWithSwitch"
            private set

        fun create(context: MainActivity, root: ViewGroup, field: FormField, viewId: Int)= SwitchFieldView(context, field).run {
            FormScreenBuilder.helper.addViewToGroup(this, root, viewId)
            if (root is ConstraintLayout) FormScreenBuilder.helper.applyFieldMargins(context, field)
            true
        }
    }

    init {
        applyMargins()
        addTitle(-11118761)
        if(field.title.isNotEmpty()) {
            titleView.text = field.title
            setLabelFor(titleView.id)
        }

        switchView = ToggleSwitch(mainAct).apply {
            id = ItemIds.switchId
            isFocusable = false
        }
        titleView.isFocusable = false
        // Outside debug mode the switch is hidden from accessibility services, and a tap anywhere
        // on the row is forwarded to it.
        if (!SdkTracker.debugMode) {
            switchView.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            setLabelFor(switchView.id)
            setOnClickListener { switchView.performClick() }
        }
        switchView.setOnCheckedChangeListener(SwitchCheckedListener(field, this))
        // The switch starts checked only if an option named "Y" has a value equal to field.text;
        // otherwise it starts off.
        switchView.isChecked = field.options.firstOrNull { it.value == field.text && it.name == "Y" } != null

        // The cast requires addTitle to have given titleView RelativeLayout params; the title then
        // fills the space left of the switch.
        val params = titleView.layoutParams as RelativeLayout.LayoutParams
        params.addRule(RelativeLayout.LEFT_OF, switchView.id)
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)

        val switchParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            addRule(RelativeLayout.CENTER_VERTICAL)
            marginEnd = DensityUtils.intDpToPx(8)
        }
        switchView.layoutParams = switchParams

        addView(switchView)
        addTopDivider()
        addBottomDivider()

        // The row itself becomes the accessibility node, and its delegate receives the field, the
        // title and the switch.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        ViewCompat.setAccessibilityDelegate(
            this,
            SwitchAccessibilityDelegate(this, field, titleView, switchView)
        )
    }
}
