/*
 * Keeps screen readers off a view while MainActivity.instance blocks interaction by dropping
 * hover-enter and accessibility-focused events. Accessibility focus requests are refused,
 * returning false, while interaction is blocked or SdkTracker marks a form active. Every other
 * event and action goes to the default delegate.
 */
package app.ui;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkTracker;

public class RestrictedAccessibilityDelegate extends View.AccessibilityDelegate {

   @Override
   public void sendAccessibilityEvent(View host, int eventType) {
      if (eventType == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER
              || eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
           if(MainActivity.instance.isInteractionBlocked()) {
              return;
           }
      }
      super.sendAccessibilityEvent(host, eventType);
   }

   @Override
   public boolean performAccessibilityAction(View host, int action, Bundle args) {
      if (action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS
              && (MainActivity.instance.isInteractionBlocked() || SdkTracker.isFormActive)) {
           return false;
      }
      return super.performAccessibilityAction(host, action, args);
   }
}
