package com.gardafen.members.sdk;

/**
 * The activity level between MainActivity and MainActivity2 that views of linked text use: the
 * state of the menu of a text's links.
 */
public class ActivityBase extends MainActivity2 {

    /**
     * Set while the links menu of a text is open.
     */
    public boolean linksMenuOpen;

    /**
     * A links menu opened: the screen's fields stop taking focus until it closes.
     */
    public void onLinksMenuOpened() {
        // The flag and the focus block are undone only in onContextMenuClosed.
        this.linksMenuOpen = true;
        if (this.mainLayoutContainer != null) {
            // A container not bound yet is skipped, so the flag can be set without blocking focus.
            this.mainLayoutContainer.setDescendantFocusability(android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
    }

    @Override
    public void onContextMenuClosed(android.view.Menu menu) {
        // The super call comes first. Focus comes back even when no links menu was open.
        super.onContextMenuClosed(menu);
        this.linksMenuOpen = false;
        if (this.mainLayoutContainer != null) {
            this.mainLayoutContainer.setDescendantFocusability(android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }
    }
}
