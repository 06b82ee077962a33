/*
 * Variant of ResultListScreen whose rows are SectionRowData models built from each object
 * element's "section_title" and "section_subtitle", with the whole element passed in. No
 * "cell_data" is needed, and non-object elements are skipped.
 */
package app.screens2;

import app.message.SectionRowData;

import org.json.JSONObject;

public final class SectionListScreen extends ResultListScreen {
    @Override
    public void buildRows() {
        if (this.listData != null) {
            this.rows.clear();
            for (int i = 0; i < this.listData.length(); i++) {
                JSONObject optJSONObject = this.listData.optJSONObject(i);
                if (optJSONObject != null) {
                    SectionRowData sectionRowData = new SectionRowData(optJSONObject.optString("section_title"), optJSONObject.optString("section_subtitle"), optJSONObject, this);
                    this.rows.add(sectionRowData);
                }
            }
        }
    }
}
