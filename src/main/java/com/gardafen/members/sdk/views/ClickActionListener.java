package com.gardafen.members.sdk.views;

import com.gardafen.members.sdk.data.FormField;

/**
 * Handles a tap on a field in place of the field's action. A view that finds
 * FormField.clickActionListener set calls it with the tapped field instead of sending the action
 * to the screen.
 */
public interface ClickActionListener {

    /**
     * Called with the field whose view was tapped.
     */
    void onClick(FormField field);
}
