package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.gardafen.members.sdk.views.Padding;

import java.util.List;

import app.ui.form.Alignment;
import app.ui.form.Font;
import app.ui.form.HorizontalAnchor;
import app.ui.form.ShapeStyle;
import app.ui.form.Size2;
import app.ui.form.TextAlignment;
import app.ui.form.VerticalAlignment;
import app.ui.form.VerticalAnchor;

/**
 * Persisted as the "layouts" table.
 */
@o4.b_2(name = "layouts")
public final class Layout2 extends Model {
    @o4.a_2(name = "elevation")
    public Float elevation;

    @o4.a_2(name = "background_style")
    public ShapeStyle backgroundStyle;

    @o4.a_2(name = "align_x_parent")
    public TextAlignment alignXParent;

    @o4.a_2(name = "align_y_parent")
    public VerticalAlignment alignYParent;

    /**
     * Fields without a column annotation are not stored; each has a string db* twin that holds the
     * stored form.
     */
    public List<String> belowMultiple;
    @o4.a_2(name = "below_multiple")
    public String dbBelowMultiple;
    @o4.a_2(name = "wireframe")
    public String wireframe;

    public Size2 width;
    @o4.a_2(name = "width")
    public String dbWidth;
    public Size2 height;
    @o4.a_2(name = "height")
    public String dbHeight;
    public Padding innerPadding;
    @o4.a_2(name = "inner_padding")
    public String dbInnerPadding;

    @o4.a_2(name = "aspect_ratio")
    public Float aspectRatio;

    @o4.a_2(name = "anchor_left_to_left")
    public String anchorLeftToLeft;

    @o4.a_2(name = "anchor_left_to_right")
    public String anchorLeftToRight;

    @o4.a_2(name = "anchor_right_to_right")
    public String anchorRightToRight;

    @o4.a_2(name = "anchor_right_to_left")
    public String anchorRightToLeft;

    @o4.a_2(name = "anchor_top_to_top")
    public String anchorTopToTop;

    @o4.a_2(name = "anchor_top_to_bottom")
    public String anchorTopToBottom;

    @o4.a_2(name = "anchor_bottom_to_bottom")
    public String anchorBottomToBottom;

    @o4.a_2(name = "anchor_bottom_to_top")
    public String anchorBottomToTop;

    @o4.a_2(name = "anchor_x_to")
    public String anchorXTo;

    @o4.a_2(name = "anchor_x_align")
    public HorizontalAnchor anchorXAlign;
    @o4.a_2(name = "anchor_y_to")
    public String anchorYTo;

    @o4.a_2(name = "anchor_y_align")
    public VerticalAnchor anchorYAlign;

    @o4.a_2(name = "font")
    public Font font;
    @o4.a_2(name = "font_size")
    public Float fontSize;
    @o4.a_2(name = "font_size_max")
    public Float fontSizeMax;
    @o4.a_2(name = "letter_spacing")
    public Float letterSpacing;
    @o4.a_2(name = "line_height")
    public Float lineHeight;
    @o4.a_2(name = "background_color")
    public String backgroundColor;
    @o4.a_2(name = "corner_radius")
    public Float cornerRadius;
    @o4.a_2(name = "border_thickness")
    public Float borderThickness;
    /**
     * Unlike the other colours, stored as an Integer rather than a String.
     */
    @o4.a_2(name = "border_color")
    public Integer borderColor;
    @o4.a_2(name = "field")
    public FormField field;
    @o4.a_2(name = "dialog")
    public DialogModel dialog;
    /**
     * Defaults to visible when not set.
     */
    @o4.a_2(name = "visible")
    public boolean visible = true;
    @o4.a_2(name = "text_align")
    public Alignment textAlign;

    /**
     * The copy shares the same value objects (width, height, padding, the belowMultiple list) with
     * this layout, and the db* string columns are not copied.
     */
    public Layout2 deepCopy(final FormField parentField, final DialogModel parentDialog) {
        final Layout2 copy = new Layout2();

        copy.font = font;
        copy.fontSize = fontSize;
        copy.fontSizeMax = fontSizeMax;
        copy.textAlign = textAlign;
        copy.backgroundColor = backgroundColor;
        copy.backgroundStyle = backgroundStyle;
        copy.cornerRadius = cornerRadius;
        copy.borderThickness = borderThickness;
        copy.borderColor = borderColor;

        copy.alignXParent = alignXParent;
        copy.alignYParent = alignYParent;
        copy.anchorXTo = anchorXTo;
        copy.anchorXAlign = anchorXAlign;
        copy.anchorYTo = anchorYTo;
        copy.anchorYAlign = anchorYAlign;
        copy.anchorLeftToLeft = anchorLeftToLeft;
        copy.anchorLeftToRight = anchorLeftToRight;
        copy.anchorRightToRight = anchorRightToRight;
        copy.anchorRightToLeft = anchorRightToLeft;
        copy.anchorTopToTop = anchorTopToTop;
        copy.anchorTopToBottom = anchorTopToBottom;
        copy.anchorBottomToBottom = anchorBottomToBottom;
        copy.anchorBottomToTop = anchorBottomToTop;
        copy.innerPadding = innerPadding;
        copy.visible = visible;

        copy.width = width;
        copy.height = height;
        copy.aspectRatio = aspectRatio;
        copy.belowMultiple = belowMultiple;
        copy.wireframe = wireframe;
        copy.letterSpacing = letterSpacing;
        copy.lineHeight = lineHeight;
        copy.elevation = elevation;

        // The copy is attached to the parents passed in, not to this layout's own field and
        // dialog.
        copy.field = parentField;
        copy.dialog = parentDialog;
        return copy;
    }

}
