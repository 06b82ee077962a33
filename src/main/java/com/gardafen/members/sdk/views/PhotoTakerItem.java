/*
 * Shows a photo slot as a colored box holding three stacked children: a placeholder image, a
 * progress spinner and a preview image. setItemState makes exactly one of them visible. A touch
 * moves the default or image state to loading, and setPreviewImage moves it to the image state.
 * The listener is told this item is active at construction and on each touch that gets past the
 * clickable check.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.spinner.ProgressSpinner;

import app.res.DrawableIds;
import app.res.ViewIds;

import app.ui.PulseColors;

public final class PhotoTakerItem extends RelativeLayout {
    /**
     * onTouchEvent ignores every touch while this is false.
     */
    boolean clickable = false;
    FormField item;
    MainActivity activity;
    PhotoTakerListener listener;
    ImageView defaultImageView;
    ProgressSpinner spinner;
    ImageView previewImageView;
    Object previewCard;
    /**
     * Written only by setItemState, which the constructor calls, so it starts in the default
     * state.
     */
    ItemState state;

    public enum ItemState {
        FORM_PHOTO_TAKER_ITEM_STATE_DEFAULT,
        FORM_PHOTO_TAKER_ITEM_STATE_LOADING,
        FORM_PHOTO_TAKER_ITEM_STATE_DISPLAYING_IMAGE
    }

    /**
     * setItemState starts here so that only the view it turns back on stays visible.
     */
    private void hideAllViews() {
        defaultImageView.setVisibility(View.GONE);
        spinner.setVisibility(View.GONE);
        previewImageView.setVisibility(View.GONE);
    }

    private void notifyActivePhotoTaker() {
        if (listener != null) {
            listener.setActivePhotoTakerItem(this);
        }
    }

    public PhotoTakerItem(Activity activity, FormField item, PhotoTakerListener listener) {
        super(activity);

        this.item = item;
        // The cast requires the activity to be a MainActivity, otherwise construction throws
        // ClassCastException.
        this.activity = (MainActivity) activity;
        this.listener = listener;

        notifyActivePhotoTaker();

        String colorName = item.color;
        // The field color fills the background and also tints the spinner.
        final int pulseColor = PulseColors.resolveColor(activity, colorName);
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setBackgroundColor(pulseColor);

        // setup the default image
        defaultImageView = new ImageView(activity);
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(CENTER_IN_PARENT);
        defaultImageView.setImageDrawable(activity.getResources().getDrawable(DrawableIds.photoTakerPlaceholder));
        defaultImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(defaultImageView, layoutParams);

        // setup the loading spinner
        spinner = new ProgressSpinner(activity);
        // The spinner is a centered square whose side length comes from resources.
        int dimenPixel = activity.getResources().getDimensionPixelSize(ViewIds.photoTakerSpinnerSize);
        LayoutParams imageLayoutParams = new LayoutParams(dimenPixel, dimenPixel);
        imageLayoutParams.addRule(CENTER_IN_PARENT);
        spinner.setVisibility(View.GONE);
        addView(spinner, imageLayoutParams);
        spinner.setColorByFieldColor(colorName);

        // setup the preview image view
        previewImageView = new ImageView(activity);
        imageLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageLayoutParams.addRule(CENTER_IN_PARENT);
        previewImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        previewImageView.setVisibility(View.GONE);
        addView(previewImageView, imageLayoutParams);

        setItemState(ItemState.FORM_PHOTO_TAKER_ITEM_STATE_DEFAULT);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!clickable) {
            return false;
        }

        notifyActivePhotoTaker();

        // The default and image states both move to loading, and a touch while loading leaves the
        // state unchanged; false is returned in every case.
        switch (getItemState()) {
            case FORM_PHOTO_TAKER_ITEM_STATE_DEFAULT:
                setItemState(ItemState.FORM_PHOTO_TAKER_ITEM_STATE_LOADING);
                break;

            case FORM_PHOTO_TAKER_ITEM_STATE_DISPLAYING_IMAGE:
                setItemState(ItemState.FORM_PHOTO_TAKER_ITEM_STATE_LOADING);
                break;
        }

        return false;
    }

    private void setItemState(ItemState itemState) {
        hideAllViews();

        if (itemState == ItemState.FORM_PHOTO_TAKER_ITEM_STATE_LOADING) {
            spinner.setVisibility(View.VISIBLE);
            if (previewImageView.getVisibility() == View.VISIBLE) {
                previewImageView.setVisibility(View.GONE);
            }
        } else if (itemState == ItemState.FORM_PHOTO_TAKER_ITEM_STATE_DEFAULT) {
            defaultImageView.setVisibility(View.VISIBLE);
        } else {
            previewImageView.setVisibility(View.VISIBLE);
        }

        state = itemState;
    }

    /**
     * The bitmap is set before the state switch, so the preview already holds it when it becomes
     * visible.
     */
    public void setPreviewImage(Bitmap previewImage) {
        previewImageView.setImageBitmap(previewImage);
        setItemState(ItemState.FORM_PHOTO_TAKER_ITEM_STATE_DISPLAYING_IMAGE);
    }

    /**
     * Null only until the constructor's setItemState call.
     */
    public ItemState getItemState() {
        return state;
    }

    public Object getPreviewCard() {
        return previewCard;
    }
}
