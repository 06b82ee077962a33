package app.ui.rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.views.rows.TableRow;

import app.message.CellModel;
import app.res.ItemIds;
import app.res.LayoutRes;
import app.screens2.ResultListScreen;

/**
 * A plain row of a list, such as a file of a files list: the name, the sub label and the right
 * label with the forward arrow, and nothing else (no pictures, tags or body).
 */
public final class EmptyRowView extends TableRow {
    public EmptyRowView(MainActivity activity, CellModel row, ResultListScreen screen, LinearLayout container, int position) {
        super(activity);
        this.rowData = row;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        backgroundView = inflater.inflate(LayoutRes.message_row, null);
        backgroundView.setDuplicateParentStateEnabled(true);
        addView(backgroundView);
        setTag(ItemIds.row_model, row);

        setupClick(screen, row, this);
        bindBrandColor(row);
        bindRightLabel(row);
        bindNameLabel(row);
        bindSubLabel(row);
        bindBackground(screen, row, position);
        addToLayout(screen, row, position, container);
    }
}
