package com.gardafen.members.sdk.views;

import android.content.Context;
import android.text.Html;

import androidx.appcompat.widget.AppCompatTextView;

import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.FormField;

import app.ui.FontFactory;
import app.ui.PulseColors;

/**
 * A text field whose text is HTML that a screen builds from its data (a list of readings, for
 * example): the markup is shown styled, lists with their bullets, in the field's body font and
 * text colour.
 */
public class HtmlDataView extends AppCompatTextView {
    /**
     * Constructor
     *
     * @param context initiating context
     * @param field   data object associated with the corresponding field
     */
    public HtmlDataView(Context context, FormField field) {
        super(context);
        FontStyle.setFont(this, FontFactory.fieldBodyFont());
        // Without a text colour, or with an empty one, the view keeps its default text colour.
        if (field.textColor != null && !field.textColor.isEmpty()) {
            setTextColor(PulseColors.resolveColor(context, field.textColor));
        }
        field.view = this;
    }

    /**
     * Shows the given HTML, styled.
     */
    public void setHtmlData(String html) {
        // Null shows as empty text. Compact mode puts block elements such as list items one line
        // apart, without blank lines between them.
        setText(Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_COMPACT));
    }
}
