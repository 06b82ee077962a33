package app.accessibility;

import android.content.Context;
import android.view.accessibility.AccessibilityManager;

/**
 * What the device offers for accessibility.
 */
public final class BuildInfo {

    private BuildInfo() {
    }

    /**
     * True while a screen reader (TalkBack or another service that explores by touch) is on, so
     * that views announce themselves and lists replace maps.
     */
    public static boolean isVoiceAssistantActive(Context context) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // A null manager counts as off; isEnabled alone would also be true for services that do
        // not explore by touch.
        return manager != null && manager.isEnabled() && manager.isTouchExplorationEnabled();
    }
}
