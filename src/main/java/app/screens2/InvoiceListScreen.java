package app.screens2;

import app.message.CellModel;
import app.ui.SdkUtils;

import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * buildRows - build one row per invoice from the description and created_at date of its first item
 * refreshScreen - call base to reload data and call resetRows after base call
 * getListData - extract and return dataset to parse into rows
 */
public final class InvoiceListScreen extends ResultListScreen
{
    @Override
    public JSONArray getListData()
    {
        JSONArray listData = null;
        if (this.screenData.data.containsKey("screen_data"))
        {
            Object objScreenData = this.screenData.data.get("screen_data");
            if (objScreenData instanceof JSONObject)
            {
                final JSONObject screenData = (JSONObject) objScreenData;

                // get invoice array for screen
                listData = screenData.optJSONArray("invoices");
            }
        }
        return listData;
    }

    /**
     * builds the rows, formatting dates in the user's timezone or the device timezone
     */
    @Override
    public void buildRows()
    {
        // Without data from getListData there is nothing to build, so any existing rows are left
        // as they are.
        if( this.listData == null ) { return;}

        // Clear before rebuilding so that a reload replaces the rows instead of adding to them.
        this.rows.clear();
        // Entries that are not objects, or that have no items, add no row, so the row count can be
        // lower than the invoice count.
        for( int index = 0; index < this.listData.length(); ++index )
        {
            // for each invoice, get invoice data to display
            final JSONObject invoice = this.listData.optJSONObject(index);
            if (invoice != null)
            {
                final JSONArray item_list = invoice.optJSONArray("invoice_items");
                // An empty item list is skipped because only item 0 supplies the row text.
                if (item_list != null && item_list.length() != 0)
                {
                    // get first item as "description" and "created_at" data
                    final JSONObject firstItem = item_list.optJSONObject(0);
                    if (firstItem != null)
                    {
                        // optString returns an empty string for a missing key, so the row still
                        // builds without a description or date.
                        final String description = firstItem.optString("description");
                        final String rawCreateDate = firstItem.optString("created_at");
                        // The user's timezone takes precedence, and the device zone is used only
                        // when that is null.
                        String timeZoneId = this.getTimeZone();
                        if (timeZoneId == null)
                        {
                            // default to device timezone as a default
                            timeZoneId = new GregorianCalendar().getTimeZone().getID();
                        }
                        // The date is formatted per row, so each row uses the timezone resolved
                        // for that pass.
                        final String createDate = SdkUtils.formatDateTimeDefault(timeZoneId, rawCreateDate);
                        // use combined data to display
                        CellModel model = new CellModel(description, createDate, invoice, this);
                        this.rows.add(model);
                    }
                }
            }
        }
    }

    /**
     * calls base, then rebuilds the rows
     */
    @Override
    public void refreshScreen()
    {
        super.refreshScreen();
        // The rows are rebuilt only after base has reloaded, so they come from the new data.
        this.resetRows();
    }
}
