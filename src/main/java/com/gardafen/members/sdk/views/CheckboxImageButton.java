package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CheckBox;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * The box of a check box row: an image button whose selected state is the checked state, and
 * which accessibility services read as a check box.
 */
public class CheckboxImageButton extends AppCompatImageButton {

    public CheckboxImageButton(Context context) {
        super(context);
    }

    /**
     * The checked state is the selected state, so setSelected checks and unchecks the box.
     */
    public boolean isChecked() {
        return isSelected();
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Reported as a CheckBox, so screen readers announce a checkable box. Its checked state is
        // read when the node info is built.
        info.setClassName(CheckBox.class.getName());
        info.setCheckable(true);
        info.setChecked(isSelected());
    }
}
