/*
 * Builds a pharmacy list row and gives it a spoken description built at the moment it gets
 * accessibility focus. The constructor stores the model, inflates the pharmacy layout, tags the
 * row with the model and calls bind. bind sets selectability, click handling, brand color, badge,
 * tag label, image, labels, background and stored images, then adds the row to the container.
 * sendAccessibilityEvent fills in a missing content description from the model's accessibility
 * label or its raw JSON before passing the event on.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkTracker;

import app.message.CellModel;

import org.json.JSONException;

import app.res.ItemIds;
import app.res.LayoutRes;

import app.screens2.ResultListScreen;

public final class PharmacyRow extends TableRow {
    private ResultListScreen host;
    /**
     * The model is kept in this field; bind and sendAccessibilityEvent read it from here.
     */
    private CellModel item;
    private MainActivity activity;
    private LinearLayout container;
    private int position;

    public PharmacyRow(MainActivity activity, CellModel item, ResultListScreen host, LinearLayout insertInto, int position) {
        super(activity);

        this.item = item;
        this.activity = activity;
        this.host = host;
        this.container = insertInto;
        this.position = position;

        inflateLayout();
        this.setTag(ItemIds.row_model, this.item);
        bind();
    }

    private void inflateLayout() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        backgroundView = inflater.inflate(LayoutRes.pharmacy_row, null);
        backgroundView.setDuplicateParentStateEnabled(true);
        this.addView(backgroundView);
    }

    protected void bind() {
        setSelectableStatus(item);
        setupClick(host, item, this);
        bindBrandColor(item);
        bindBrandedBadge(item);

        // The tag label is built from the 24-hour, brand color and mail-order values and kept in
        // the inherited tagLabel field.
        tagLabel = bindTagLabel(this, item.is24hr, item.brandColor, item.isMailOrder);

        bindImage(host, item);
        bindRightLabel(item);
        applyLinksV1(host, item);
        bindNameLabel(item);
        bindSubLabel(item);
        bindBackground(host, item, position);
        bindStoredImages(host, item);
        addToLayout(host, item, position, container);
    }

    /**
     * A description is built only for accessibility-focus events, with a voice assistant on,
     * outside debug mode, and when the row has no description yet; in every other case the
     * existing description is set back unchanged.
     */
    @Override
    public void sendAccessibilityEvent(int eventType) {
        CharSequence originalDescription = getContentDescription();
        if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED
                && SdkTracker.isVoiceAssistantEnabled()
                && !SdkTracker.debugMode
                && originalDescription == null) {
            if (item != null) {
                // A non-empty accessibility label on the model wins; the JSON fields are used only
                // when it is missing or empty and the raw data has a pharmacy_id.
                if (item.getAccessibilityLabel() != null && !item.getAccessibilityLabel().isEmpty()) originalDescription = item.accessibilityLabel;
                else if (item.rawData != null && item.rawData.has("pharmacy_id")) {
                    // Build a spoken description from the pharmacy's name and address
                    StringBuilder contentDescriptionBuilder = new StringBuilder();
                    try {
                        // getString throws when StoreName is absent; the catch below then leaves
                        // the description null.
                        String pharmacyName = item.rawData.getString("StoreName");
                        String address1 = item.rawData.optString("Address|AddressLine1", "");
                        String address2 = item.rawData.optString("Address|AddressLine2", "");
                        // Without a default, optString returns an empty string for a missing key,
                        // so the isEmpty checks below cover absent fields.
                        String city = item.rawData.optString("Address|City");
                        String state = item.rawData.optString("Address|State");
                        String zip = item.rawData.optString("Address|ZipCode");
                        contentDescriptionBuilder.append(pharmacyName).append("\n");
                        // address2 is written only with address1, and no separator follows it,
                        // e.g. "Main St Pharmacy", "12 Oak Rd", "", "Springfield", "IL", "62701"
                        // give "Main St Pharmacy\n12 Oak Rd Springfield, IL 62701. ".
                        if (!address1.isEmpty()) contentDescriptionBuilder.append(address1).append(" ").append(address2);
                        if (!city.isEmpty()) contentDescriptionBuilder.append(city).append(", ");
                        if (!state.isEmpty()) contentDescriptionBuilder.append(state).append(" ");
                        if (!zip.isEmpty()) contentDescriptionBuilder.append(zip).append(". ");
                        // The 24-hour text is localized and follows the zip code's separator.
                        if (item.is24hr) contentDescriptionBuilder.append(SdkTracker.appTheme.localize("24 hour location."));
                        originalDescription = contentDescriptionBuilder.toString();

                    } catch (JSONException e) {
                    }
                }
            }
        }
        // The description is set on every call, whether or not one was built, before the base
        // class sends the event.
        setContentDescription(originalDescription);
        super.sendAccessibilityEvent(eventType);
    }
}
