package com.gardafen.members.sdk.views;

/**
 * A list of choices shown in a chat: the chat lines its rows up with the message bubbles and
 * lets a typed answer pick a choice.
 */
public interface ChoiceListView {

    /**
     * Sets the space around the choices, in pixels.
     */
    void setContentPadding(int left, int top, int right, int bottom);

    /**
     * Picks the choice whose text (or value) is the typed text, ignoring case and surrounding
     * spaces.
     *
     * @return true when a choice was picked, false when none matches
     */
    boolean selectOption(String text);
}
