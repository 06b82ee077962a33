package app.message;

import org.json.JSONObject;

import java.util.ArrayList;

import app.base.BaseScreen;
import app.ui.rows.FilterHeaderRow;

/**
 * A filter of a filter screen: a header with the filter's title that expands to its options. The
 * options come from the entry's data; the titles of the options picked so far are kept in
 * selectedFilter.
 */
public class FilterModel extends CellModel {
    /** Title shown in the filter's header. */
    public String headerTitle = "";
    /** Titles of the picked options. */
    public ArrayList<String> selectedFilter = new ArrayList<>();
    /** The header row that shows this filter, once it is built. */
    public FilterHeaderRow filterRowView;

    /**
     * Only CellModel's fields are filled here; headerTitle stays empty and selectedFilter starts
     * with no picks.
     */
    public FilterModel(CharSequence title, CharSequence subtitle, JSONObject rawData, BaseScreen screen) {
        super(title, subtitle, rawData, screen);
    }
}
