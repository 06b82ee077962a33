/*
 * Builds a header row for a result list from a filter model, with its height set to 55 times the
 * SDK's base font size. The constructor first inflates the header layout, then binds the label
 * text from the model's "filter_super_header" entry. It then inserts itself into either the given
 * layout or the screen's container, adding a divider unless one is suppressed. The label found
 * during binding is kept so that reapplying fonts can restyle it.
 */
package app.ui.rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.rows.TableRow;

import app.message.CellModel;
import app.message.FilterModel;

import app.res.ItemIds;
import app.res.LayoutRes;

import app.screens2.MessageDetailScreen;
import app.screens2.ResultListScreen;

import app.ui.FontFactory;

public final class HeaderRow extends TableRow {

    private LinearLayout layout;
    private MainActivity activity;
    private ResultListScreen adapter;
    private int position;
    private TDTextView headerView;

    public HeaderRow(MainActivity _activity, FilterModel filterModel, ResultListScreen _adapter, LinearLayout _layout, int _position) {
        super(_activity);
        rowData = filterModel;
        activity = _activity;
        adapter = _adapter;
        layout = _layout;
        position = _position;
        // Inflation must come before binding, because binding looks up the label inside the
        // inflated view and ends by attaching the row.
        inflateView();
        bindHeader();
    }

    private void inflateView() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(LayoutRes.filterHeaderRow, null);
        backgroundView = view;
        // The height scales with the base font size: a base size of 1.2 gives Math.round(66.0),
        // which is 66 pixels.
        setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        Math.round(55f * SdkTracker.baseFontSize)
                )
        );
        addView(view);
    }

    @Override
    protected void addToLayout(ResultListScreen adapter, CellModel rowData, int position, LinearLayout layout) {
        if (layout != null) {
            layout.addView(this);
        } else {
            // With no target layout, the row is placed ahead of the container's last three
            // children; with 5 children it lands at index 2.
            adapter.container.addView(this, adapter.container.getChildCount() - 3);
        }
        addDivider(adapter, rowData, layout);
    }

    @Override
    public void applyFonts() {
        super.applyFonts();

        if(headerView != null) {
            FontStyle.setFont(headerView, FontFactory.fontLight());
        }
    }

    protected void addDivider(ResultListScreen adapter, CellModel rowData, LinearLayout layout) {
        // No divider is added when there is no model or the model asks to hide its bottom divider.
        if (rowData == null || rowData.hideBottomDivider) {
            return;
        }

        // The second flag is true only when the hosting screen is a MessageDetailScreen.
        View divider = adapter.createDivider(
                false,
                adapter instanceof MessageDetailScreen
        );

        if(layout != null) {
            layout.addView(divider);
        } else {
            adapter.container.addView(divider, adapter.container.getChildCount() - 3);
        }
    }

    protected void bindHeader() {
        headerView = findViewById(ItemIds.filterHeaderLabel);
        if(headerView != null) {
            headerView.setText(rowData.rawData.optString("filter_super_header"));
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        // Attaching is the last binding step, so constructing a HeaderRow also puts it on screen.
        addToLayout(adapter, rowData, position, layout);
    }
}
