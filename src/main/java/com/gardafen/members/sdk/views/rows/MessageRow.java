/*
 * Builds a plain message-thread row. The constructor stores the model, inflates the message
 * layout, binds a placeholder image for unviewed messages, tags the row with its model and calls
 * bind. bind runs the shared binders in a fixed order and ends by adding the row to the container.
 * Afterwards an accessibility delegate from the overridable createAccessibilityDelegate is set,
 * and bindNameLabel switches to a centered gray style for empty lists.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FontStyle;


import app.message.CellModel;

import app.res.ItemIds;
import app.res.LayoutRes;

import app.ui.FontFactory;

import app.screens2.ResultListScreen;

public class MessageRow extends TableRow {
    protected ResultListScreen host;
    protected MainActivity activity;
    protected LinearLayout container;
    protected int position;
    /**
     * When true, the name label always gets the empty-list styling, whatever text it holds.
     */
    protected boolean emptyStyle;

    public MessageRow(MainActivity activity, CellModel rowData, ResultListScreen host, LinearLayout insertInto, int position, boolean emptyStyle) {
        super(activity);

        this.rowData = rowData;
        this.activity = activity;
        this.host = host;
        this.container = insertInto;
        this.position = position;
        this.emptyStyle = emptyStyle;

        inflateLayout();
        // The placeholder is bound only when the message is unviewed, and before bind, so
        // bindStoredImages runs after it.
        if (!rowData.viewed) bindPlaceholderImage(host);
        this.setTag(ItemIds.row_model, this.rowData);
        bind();

        // createAccessibilityDelegate is called from the constructor, so an override runs before a
        // subclass's own field initializers have been applied.
        ViewCompat.setAccessibilityDelegate(this, createAccessibilityDelegate());
    }

    protected AccessibilityDelegateCompat createAccessibilityDelegate() {
        // The message rows' delegate of app.messages, named like this class.
        return new app.messages.MessageRow(this, rowData);
    }

    /**
     * Does not call super.applyFonts; the sender, lower sub-label, unread count and sub-label
     * views all get the same sublabel font, each only if it exists.
     */
    @Override
    public void applyFonts() {
        if (messageSenderView != null) FontStyle.setFont(messageSenderView, FontFactory.messageThreadSublabelFont());
        if (subLabelLowerView != null) FontStyle.setFont(subLabelLowerView, FontFactory.messageThreadSublabelFont());
        if (unreadCountView != null) FontStyle.setFont(unreadCountView, FontFactory.messageThreadSublabelFont());
        if (subLabelView != null) FontStyle.setFont(subLabelView, FontFactory.messageThreadSublabelFont());
    }

    protected void inflateLayout() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        backgroundView = inflater.inflate(LayoutRes.message_row, null);
        backgroundView.setDuplicateParentStateEnabled(true);
        this.addView(backgroundView);
    }

    /**
     * The click handler is set up first, and addToLayout runs last, so the row is inserted into
     * the container only when fully bound.
     */
    protected void bind() {
        setupClick(host, rowData, this);

        bindRightLabel(rowData);
        bindNameLabel(rowData);
        bindMessageSender(rowData);
        bindSubLabel(rowData);
        bindUnreadCount(rowData);
        bindBodyText(rowData, host);
        bindBackground(host, rowData, position);
        bindStoredImages(host, rowData);
        bindBodyLabel(rowData);
        addToLayout(host, rowData, position, container);
    }

    @Override
    protected TextView bindNameLabel(CellModel rowData) {
        TextView nameLabel = super.bindNameLabel(rowData);
        // The text check is an exact, case-sensitive match, so a label differing in any character
        // keeps the normal style.
        if (this.emptyStyle || rowData.nameLabel.equals("YOU HAVE NO MESSAGES")) {
            FontStyle.setFont(nameLabel, FontFactory.fontRegular());
            nameLabel.setTextColor(Color.GRAY);
            nameLabel.setGravity(Gravity.CENTER);
            // The label then fills the row in both directions, so the centered gravity places the
            // text in the middle of the row.
            nameLabel.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            nameLabel.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        return nameLabel;
    }
}
