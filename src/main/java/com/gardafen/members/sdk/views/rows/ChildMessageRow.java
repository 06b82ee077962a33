package com.gardafen.members.sdk.views.rows;

import android.widget.LinearLayout;

import androidx.core.view.AccessibilityDelegateCompat;

import com.gardafen.members.sdk.MainActivity;

import app.message.MessageInboxTableRowData;
import app.messages.TdMessageRow;
import app.screens2.ResultListScreen;
import palette.ColorRole;

/**
 * Message center row of one message room (an inbox entry): the room's title and the latest
 * message, drawn as a message thread row in the colors of the row's color manager. The
 * placeholder entry that says there are no conversations gets the empty look.
 */
public class ChildMessageRow extends MessageRow {

    public ChildMessageRow(MainActivity activity, MessageInboxTableRowData rowData, ResultListScreen host,
                           LinearLayout insertInto, int position) {
        // The last argument is true when the entry has no message, which gives the placeholder its
        // empty look.
        super(activity, rowData, host, insertInto, position, rowData.getTdMessageV2().isEmpty());
        applyColors(rowData);
    }

    /**
     * The inbox entry is announced with its room, provider and read state.
     */
    @Override
    protected AccessibilityDelegateCompat createAccessibilityDelegate() {
        // The cast holds because the constructor accepts only MessageInboxTableRowData.
        return new TdMessageRow(this, ((MessageInboxTableRowData) rowData).getTdMessageV2());
    }

    /**
     * The texts take the palette's text color; the unread count its new-message color.
     */
    private void applyColors(MessageInboxTableRowData rowData) {
        int textColor = rowData.getColorManager().getColorInt(ColorRole.TEXT);
        // Any label may be absent, so each is checked before it is colored.
        if (nameLabelView != null) nameLabelView.setTextColor(textColor);
        if (subLabelView != null) subLabelView.setTextColor(textColor);
        if (unreadCountView != null) unreadCountView.setTextColor(rowData.getColorManager().getColorInt(ColorRole.NEW_MESSAGE));
    }
}
