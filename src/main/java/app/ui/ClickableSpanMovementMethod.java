package app.ui;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

import app.videoroom.AccessibilityUtils;

import com.gardafen.members.sdk.views.HighlightableSpan;

// A custom movement method gives more control over how our custom clickable spans highlight.
// With a screen reader enabled, the first span in the whole text is used and clicked directly.

public final class ClickableSpanMovementMethod extends LinkMovementMethod {
   private HighlightableSpan activeSpan;

   /**
    * Converts the touch point to a text offset, removing padding and adding scroll before asking
    * the layout.
    */
   private HighlightableSpan findClickableSpan(TextView widget, Spannable buffer, MotionEvent event) {
      int x = (int) event.getX();
      int y = (int) event.getY();

      x -= widget.getTotalPaddingLeft();
      y -= widget.getTotalPaddingTop();

      x += widget.getScrollX();
      y += widget.getScrollY();

      Layout layout = widget.getLayout();
      int line = layout.getLineForVertical(y);
      int off = layout.getOffsetForHorizontal(line, x);

      HighlightableSpan[] link = null;
      // With a screen reader on, the touch position is ignored and the first span in the whole
      // text is chosen.
      if(AccessibilityUtils.isScreenReaderEnabled(widget.getContext())) {
         link = buffer.getSpans(0, widget.getText().length(), HighlightableSpan.class);
      } else {
         link = buffer.getSpans(off, off, HighlightableSpan.class);
      }

      // Returns null when no span covers the offset.
      return link.length > 0 ? link[0] : null;
   }

   @Override
   public boolean onTouchEvent(final TextView widget, Spannable buffer, MotionEvent event) {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
         // Gets activated for any DOWN touch -- just highlight first span it finds
         activeSpan = findClickableSpan(widget, buffer, event);
         if(activeSpan != null) {
            activeSpan.setHighlighted(true);
            Selection.setSelection(buffer, buffer.getSpanStart(activeSpan), buffer.getSpanEnd(activeSpan));
         }
      } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
         // here we check if we are moving out of the bounds of the clickable span we originally put our finger on
         HighlightableSpan span = findClickableSpan(widget, buffer, event);

         // Leaving the original span cancels the pending click, so the later UP will not fire it.
         if (activeSpan != null && span != activeSpan) {
            activeSpan.setHighlighted(false);
            activeSpan = null;
            Selection.removeSelection(buffer);
         }
      } else {
         // Only a span still active at UP or CANCEL is clicked; a screen reader triggers it
         // directly instead of through the position-based super handler.
         if (activeSpan != null) {
            activeSpan.setHighlighted(false);
            if(AccessibilityUtils.isScreenReaderEnabled(widget.getContext())) {
               if (activeSpan != null) {
                  activeSpan.onClick(widget);
               }
            } else {
               super.onTouchEvent(widget, buffer, event);
            }
         }

         // Cleared for every non-DOWN and non-MOVE event so highlight state never leaks into the
         // next gesture.
         activeSpan = null;
         Selection.removeSelection(buffer);
      }

      // return true is always to prevent parent views from handling any click events
      return true;
   }
}
