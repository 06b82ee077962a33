/*
 * Builds one list row for a cell model. The constructor stores the activity, screen, parent
 * layout, position and selectable flag. It inflates the filter cell layout as the row's background
 * view, tags the row with its model, then runs the inherited bind steps, ending with addToLayout
 * for the stored parent layout and position. The row also replaces the default accessibility event
 * with a spoken announcement and supplies its own focused color.
 */
package app.ui.rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.views.rows.TableRow;

import app.color.ColorLightness;
import app.message.CellModel;
import app.res.ItemIds;
import app.res.LayoutRes;
import app.screens2.ResultListScreen;

public final class FilterCellRow extends TableRow {
    private MainActivity activity;
    private ResultListScreen callback;
    private LinearLayout parentLayout;
    private int position;
    public boolean selectable;

    public FilterCellRow(MainActivity ctx, CellModel cellData, ResultListScreen callback, LinearLayout l, int previousPosition, boolean selectable) {
        super(ctx);

        // The fields are assigned before inflating and binding because bindRows reads every one of
        // them.
        this.rowData = cellData;
        this.activity = ctx;
        this.callback = callback;
        this.parentLayout = l;
        this.position = previousPosition;
        this.selectable = selectable;

        inflateLayout();

        setTag(ItemIds.rowDataTag,this.rowData);

        bindRows();
    }

    private void inflateLayout() {
        LayoutInflater layoutInflater;
        layoutInflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(LayoutRes.filterCell, null);
        backgroundView = view;
        // Lets the inflated view show the pressed and focused states of this row.
        backgroundView.setDuplicateParentStateEnabled(true);
        addView(view);
    }

    protected void bindRows() {
        bindSubLabel(this.callback, this.rowData, this);
        bindBrandColor(this.rowData);
        bindImage(this.callback, this.rowData);
        bindRightLabel(this.rowData);
        applyLinksV1(this.callback, this.rowData);
        bindNameLabel(this.rowData);
        bindPlaceholderImage(this.rowData);
        bindBodyText(this.rowData, this.callback);
        bindBackground(this.callback, this.rowData, this.position);
        bindStoredImages(this.callback,this.rowData);
        bindBodyLabel(this.rowData);
        setupClick(this.callback, this.rowData, this);
        // Runs last, after every other bind step has filled the row.
        addToLayout(this.callback,this.rowData,this.position, this.parentLayout);
    }

    @Override
    public void sendAccessibilityEvent(int eventType) {
        // When the voice assistant is on outside debug mode, the row speaks its name label instead
        // of sending the event. A row with a cell action also adds the activation hint.
        if (SdkTracker.isVoiceAssistantEnabled() && !SdkTracker.debugMode) {
            if (rowData.cellAction != null) {
                announceForAccessibility(rowData.nameLabel + ". Double tap to activate.");
            } else {
                announceForAccessibility(rowData.nameLabel);
            }
        } else {
            super.sendAccessibilityEvent(eventType);
        }
    }

    @Override
    protected int getFocusedColor(int color) {
        // Passes the color with a factor of 0.8 to ColorLightness.adjustLightness for the focused
        // state.
        return ColorLightness.adjustLightness(color, 0.8f);
    }
}
