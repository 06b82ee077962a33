/*
 * Link movement method that selects a clickable span as soon as it is attached to a text view.
 * This lets keyboard or trackball focus start on a link.
 */
package app.ui;

import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.widget.TextView;

public class FirstLinkMovementMethod extends LinkMovementMethod {

    private static FirstLinkMovementMethod instance;

    /**
     * With no selection, or a collapsed one (getSelectionStart returns -1 when none is set), the
     * span that starts earliest is chosen. Otherwise the earliest span that starts after the
     * selection's start is chosen. If nothing qualifies, the selection is left unchanged.
     */
    private void selectFirstLink(Spannable buffer) {
        ClickableSpan[] spans = buffer.getSpans(0, buffer.length(), ClickableSpan.class);
        int selStart = Selection.getSelectionStart(buffer);
        int selEnd = Selection.getSelectionEnd(buffer);
        int min = Math.min(selStart, selEnd);
        int max = Math.max(selStart, selEnd);
        int firstSelStart = Integer.MAX_VALUE;
        int firstSelEnd = Integer.MAX_VALUE;
        for (ClickableSpan span : spans) {
            int start = buffer.getSpanStart(span);
            if ((start > min || min == max) && start < firstSelStart) {
                firstSelStart = start;
                firstSelEnd = buffer.getSpanEnd(span);
            }
        }
        if (firstSelEnd < Integer.MAX_VALUE) Selection.setSelection(buffer, firstSelStart, firstSelEnd);
    }

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static MovementMethod getInstance() {
        if (instance == null) {
            instance = new FirstLinkMovementMethod();
        }
        return instance;
    }

    @Override
    public void initialize(TextView widget, Spannable text) {
        super.initialize(widget, text);
        // Runs after super.initialize, so the first-link selection replaces whatever selection the
        // base class set.
        selectFirstLink(text);
    }
}
