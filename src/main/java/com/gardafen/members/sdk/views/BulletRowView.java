/*
 * Lays out one bulleted line in a FrameLayout: a bullet glyph on the left and a label built from a
 * FieldOption's text and links. The label is given a new FormField that carries only the option's
 * title and links and is rendered with the ScreenHost. After creating both children, the
 * constructor calls layoutBullet, which places them using two fixed dp widths.
 */
package com.gardafen.members.sdk.views;

import android.widget.FrameLayout;

import app.screens2.ScreenHost;

import com.gardafen.members.sdk.MainActivity2;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

public final class BulletRowView extends FrameLayout {
    FormTextLabelTextView bullet;
    FormTextLabelTextView label;

    public BulletRowView(MainActivity2 activity, FieldOption fieldOption, ScreenHost screenHost) {
        super(activity);
        this.bullet = new FormTextLabelTextView(getContext());
        this.bullet.setText("\u2022");
        // Value 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, so screen readers skip the bullet and read
        // only the label.
        this.bullet.setImportantForAccessibility(2);
        addView(this.bullet);
        FormField formField = new FormField();
        formField.title = fieldOption.text;
        formField.links = fieldOption.links;
        this.label = new FormTextLabelTextView(activity, formField, screenHost);
        addView(this.label);
        layoutBullet();
    }

    public void layoutBullet() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-2, -2);
        // The label starts after the bullet column plus the gap: (30 + 10) dp, which is 80px at
        // density 2.
        layoutParams.leftMargin = Math.round(getResources().getDisplayMetrics().density * (bulletWidth() + labelGap()));
        this.label.setLayoutParams(layoutParams);
        // The bullet column is 30dp wide with its glyph right-aligned (gravity 5), so the bullet
        // sits beside the label.
        this.bullet.setLayoutParams(new LayoutParams(Math.round(getResources().getDisplayMetrics().density * bulletWidth()), -2));
        this.bullet.setGravity(5);
        // For the default bullet glyph the column is narrowed by 3dp (60px to 54px at density 2),
        // moving the glyph away from the label; any other bullet text keeps the full width.
        if (this.bullet.getText().equals("\u2022")) {
            this.bullet.getLayoutParams().width -= Math.round(getResources().getDisplayMetrics().density * 3.0f);
        }
    }

    public float bulletWidth() {
        return 30.0f;
    }

    public float labelGap() {
        return 10.0f;
    }
}
