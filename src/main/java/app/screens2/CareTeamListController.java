package app.screens2;

import org.json.JSONObject;

import app.message.CardRowData;

/**
 * The member's care team (CareTeamMembersListController): one card per team member of
 * screen_data.list_data, with the member's picture. A tapped card opens the member's profile; when
 * the member is taken off the team there, the profile removes the card (removeRow).
 */
public class CareTeamListController extends ResultListScreen {

    /**
     * One card per list entry that has cell data; each card keeps the index of its entry.
     */
    @Override
    public void buildRows() {
        // A null list returns before the clear, so the cards already built stay.
        if (listData == null) {
            return;
        }
        rows.clear();
        for (int i = 0; i < listData.length(); i++) {
            JSONObject item = listData.optJSONObject(i);
            JSONObject cell = item == null ? null : item.optJSONObject("cell_data");
            if (cell == null) {
                continue;
            }
            CardRowData row = new CardRowData(cell.optString("title"), cell.optString("subtitle"), item, this);
            row.profileImage = cell.optString("profile_image");
            // This is the index in listData and counts the skipped entries, so removeRow(rowIndex)
            // takes off the entry of this card.
            row.rowIndex = i;
            rows.add(row);
        }
    }

    /**
     * Takes the list entry at index (a card's rowIndex) off the list and draws the cards again.
     */
    public void removeRow(int index) {
        if (listData == null || index < 0 || index >= listData.length()) {
            return;
        }
        // Later entries shift down by one; rebuilding the rows gives their cards the new indexes.
        listData.remove(index);
        // The tapped card is gone, so it must not be kept.
        lastClickedRow = null;
        buildRows();
        renderRowsSimple();
    }
}
