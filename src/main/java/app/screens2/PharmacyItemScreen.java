/*
 * Shows one pharmacy as a row above the screen's form fields. bindScreen first builds the field
 * views, then reads the PharmacyStore stored under "pharmacy_data", makes its raw JSON the screen
 * action's data, fills an inflated pharmacy_row, and inserts that row at the top of the container.
 * The row's text views and tag label are kept in fields so that onLayoutRefresh can reapply fonts
 * after layout changes. Without "pharmacy_data", only the fields and the padding are set.
 */
package app.screens2;

import android.view.View;
import android.widget.TextView;

import app.base.BaseScreen;
import app.res.ItemIds;
import app.res.LayoutRes;
import app.res.ViewIds;
import app.ui.FontFactory;

import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.PharmacyStore;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.CtaFieldView;
import com.gardafen.members.sdk.views.TagLabel;
import com.gardafen.members.sdk.views.rows.TableRow;

/**
 * PharmacyItemScreen shows a single pharmacy above the screen's fields.
 */
public final class PharmacyItemScreen extends BaseScreen {

    /**
     * Set only when "pharmacy_data" is present and the inflated row has the view, so it can stay
     * null; onLayoutRefresh checks for that.
     */
    private TextView storeNameView;
    private TextView addressView;
    private TextView distanceView;
    private TagLabel tagLabel;
    public CtaFieldView selectButton;

    @Override
    public void bindScreen(Screen screen) {
        this.screenData = screen;

        // Each field view is appended to the container in list order; the pharmacy row is added
        // later at index 0, so it ends up above all of them.
        for (FormField field : screen.fields) {
            // Fields marked "JalriRaOptionIgnore" get no view.
            if (field.params.contains("JalriRaOptionIgnore")) {
                continue;
            }

            // Create view for the field. This will add it to the "container".
            addField(container, null, field);
        }

        // Save pointer to the select button.
        View button = fieldViews.get("selectButton");
        // The field may be some other view type; selectButton stays null unless the view is a
        // CtaFieldView.
        if (button != null && button instanceof CtaFieldView) {
            selectButton = ((CtaFieldView) button);
        }

        // Create the screen.action with the pharmacy's raw data as its data.
        Object selectedItem = screen.data.get("pharmacy_data");
        if (selectedItem != null) {
            PharmacyStore store = (PharmacyStore) selectedItem;

            // A new Action replaces any existing screen.action, so the action carries the selected
            // pharmacy's raw JSON.
            screen.action = new Action();
            screen.action.data = store.rawData;

            View itemView = activity.getLayoutInflater().inflate(LayoutRes.pharmacy_row, null);
            storeNameView = itemView.findViewById(ViewIds.nameLabelText);
            if (storeNameView != null)
                storeNameView.setText(store.storeName);

            addressView = itemView.findViewById(ViewIds.subLabelText);
            if (addressView != null)
                addressView.setText(store.addressString);

            distanceView = itemView.findViewById(ViewIds.right_label);
            // Distance is shown only when it has text and is not the literal string "null".
            // Otherwise the label keeps whatever the layout gives it.
            if (distanceView != null && !store.distance.isEmpty() && !store.distance.equals("null")) {
                distanceView.setText(DistanceFormatter.format(store.distance));
            }

            // Hide the divider.
            View divider = itemView.findViewById(ItemIds.divider);
            if (divider != null)
                divider.setVisibility(View.INVISIBLE);

            // The flags are read again from the raw JSON and count as true only when the value is
            // exactly "Y".
            boolean is24hr = store.rawData.optString("twenty_four_hour_flg").equals("Y");
            boolean isMailOrder = store.rawData.optString("mail_order_flg").equals("Y");

            tagLabel = TableRow.bindTagLabel(itemView, is24hr, screen.barColor, isMailOrder);
            // Index 0 places the row before the fields already added in the loop above.
            container.addView(itemView, 0);

        }

        // Set a negative top padding.
        float r = SdkTracker.baseFontSize * 5;
        // The top padding is negative so the content is pulled up by five base font sizes. For
        // example, a baseFontSize of 16 gives a top padding of -80 px. The bottom padding comes
        // from a dimension resource.
        container.setPadding(0,
                             -Math.round(r),
                             0,
                             activity.getResources().getDimensionPixelSize(ViewIds.bottomPadding));
    }

    @Override
    public void onLayoutRefresh() {
        super.onLayoutRefresh();
        // Each view may be null when no pharmacy was bound, so each is styled only if it exists.
        if (storeNameView != null) {
            FontStyle.setFont(storeNameView, FontFactory.listCellTitleFont());
        }
        if (addressView != null) {
            FontStyle.setFont(addressView, FontFactory.fieldBodyFont());
        }

        if (distanceView != null) {
            FontStyle.setFont(distanceView, FontFactory.listCellSubtitleFont());
        }

        if (tagLabel != null) {
            tagLabel.refresh();
        }
    }

}
