/*
 * A vertical form element made of the field's header view and one PhotoTakerItem, each item as
 * tall as two thirds of the screen width left after horizontal padding. The constructor also
 * registers itself as the field's view. attach builds the layout and hands it to the form helper
 * for placement and margins.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import com.gardafen.members.sdk.data.FormField;
import app.ui.form.FormScreenBuilder;
import formfields.FormFieldView;
import app.ui.FormElement;

public final class PhotoTakerLayout extends LinearLayout implements FormElement, PhotoTakerListener {

    static public String PHOTO_TAKER_TYPE = "photoTaker";
    FormField field;
    private ArrayList<PhotoTakerItem> items;
    private FormFieldView headerView;

    public PhotoTakerItem getActivePhotoTakerItem() {
        return activePhotoTakerItem;
    }

    public void setActivePhotoTakerItem(PhotoTakerItem activePhotoTakerItem) {
        this.activePhotoTakerItem = activePhotoTakerItem;
    }

    /**
     * Holds the most recently created item unless a caller replaces it through the setter.
     */
    private PhotoTakerItem activePhotoTakerItem;

    public PhotoTakerLayout(Activity activity, FormField field) {
        super(activity);
        this.field = field;
        float density = getResources().getDisplayMetrics().density;
        setOrientation(LinearLayout.VERTICAL);
        // The padding is doubled and converted to pixels; for example, padding 16 at density 3
        // with a 1080 px screen gives 96 px and an item height of round(984 * 2 / 3) = 656 px.
        float combinedPadding = field.padding.getHorizontal() * 2f * density;
        int width = getResources().getDisplayMetrics().widthPixels;

        // Items take two thirds of the width left after the horizontal padding
        int imageSize = Math.round((width - combinedPadding) * 2f / 3f);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        setLayoutParams(lp);

        headerView = new FormFieldView(activity, field);
        addView(headerView);

        items = new ArrayList<PhotoTakerItem>();
        int itemCount = 1;
        // With itemCount fixed at 1, the loop adds exactly one item, and that item becomes the
        // active one.
        for (int i = 0; i < itemCount; i++) {
            activePhotoTakerItem = new PhotoTakerItem(activity, field, this);
            addView(activePhotoTakerItem);
            LinearLayout.LayoutParams ittemLP = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    imageSize
            );
            activePhotoTakerItem.setLayoutParams(ittemLP);
            items.add(activePhotoTakerItem);
        }

        // Points the field back at this layout so code holding the field can reach the view.
        field.view = this;

    }

    /**
     * Always returns true once the layout is inserted at the given index in the grid and the field
     * margins are applied.
     */
    static public boolean attach(final Activity activity, ViewGroup grid, FormField field, int index) {
        PhotoTakerLayout layout = new PhotoTakerLayout(activity, field);
        FormScreenBuilder.helper.addViewToGroup(layout, grid, index);
        FormScreenBuilder.helper.applyFieldMargins(activity, field);
        return true;
    }

    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public void setFieldValue(Object fieldValue) {
    }

    @Override
    public FormField getField() {
        return field;
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public void validate() {
    }

    @Override
    public void reset() {

    }
}
