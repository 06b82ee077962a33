package com.gardafen.members.sdk.views;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * The column that holds the fields of a form, one under the other. Focus moves through the
 * fields inside it before it leaves the form.
 */
public class FormParentView extends LinearLayout {

    /**
     * Fields stack vertically in the order they are added.
     */
    public FormParentView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }
}
