package app.message;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.base.BaseScreen;

/**
 * A section of a sectioned list: a header with the section's title that expands to the rows of the
 * section. The rows come from the section entry's own "list_data", one per entry with cell data,
 * as in a plain list.
 */
public class SectionRowData extends CellModel {

    /**
     * Title shown in the section's header.
     */
    public String headerTitle;

    /**
     * The rows of the section.
     */
    public ArrayList<CellModel> rowData = new ArrayList<>();

    public SectionRowData(String title, String subtitle, JSONObject rawData, BaseScreen screen) {
        super(title, subtitle, rawData, screen);
        this.headerTitle = title;
        // Without "list_data" rowData stays empty, but the header is still built.
        JSONArray list = rawData == null ? null : rawData.optJSONArray("list_data");
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.optJSONObject(i);
            JSONObject cell = entry == null ? null : entry.optJSONObject(CELL_DATA_KEY);
            // Entries without cell data get no row, yet rowIndex keeps each row's position in
            // list_data, so indices can skip, e.g. 0, 2.
            if (cell != null) {
                // optString gives an empty string for a missing title or subtitle.
                CellModel row = new CellModel(cell.optString("title"), cell.optString("subtitle"), entry, screen);
                row.rowIndex = i;
                row.doNotAddView = true;
                this.rowData.add(row);
            }
        }
    }
}
