package com.gardafen.members.sdk;

/**
 * Callbacks of the SDK's alert dialogs.
 */
public final class SdkDialogs {
    /**
     * Holds only the listener type, so it is never instantiated.
     */
    private SdkDialogs() {
    }

    /**
     * Told when an alert is closed without one of its buttons (its cancel button or back).
     */
    public interface DismissListener {
        void onDismiss();
    }
}
