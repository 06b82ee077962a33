package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * The column that holds the fields of one section of a form, as wide as the form. Focus moves
 * through the fields of the section before it goes on to the next one.
 */
public class FormSectionView extends LinearLayout {

    public FormSectionView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // As wide as the form, and as tall as its fields, so a section with no fields takes no
        // height.
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
