/*
 * ActiveAndroid row in the layouts table holding the position, anchors, size, text and background
 * styling of a layout tied to a FormField and a DialogModel through its field and dialog columns.
 * Scalar style values map straight to columns, while width, height, inner padding and the below
 * list sit in non-column fields next to a string column with a db prefix. deepCopy clones a layout
 * for a new parent field or dialog.
 */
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

@com.activeandroid.annotation.Table(name = "layouts")
public final class Layout2 extends Model {
    @com.activeandroid.annotation.Column(name = "elevation")
    public Float elevation;

    @com.activeandroid.annotation.Column(name = "background_style")
    public ShapeStyle backgroundStyle;

    @com.activeandroid.annotation.Column(name = "align_x_parent")
    public TextAlignment alignXParent;

    @com.activeandroid.annotation.Column(name = "align_y_parent")
    public VerticalAlignment alignYParent;

    /**
     * Only dbBelowMultiple is stored; belowMultiple is not a column, so ActiveAndroid does not
     * save or load it.
     */
    public List<String> belowMultiple;
    @com.activeandroid.annotation.Column(name = "below_multiple")
    public String dbBelowMultiple;
    @com.activeandroid.annotation.Column(name = "wireframe")
    public String wireframe;

    /**
     * The same pairing holds for width, height and innerPadding: the object form is not a column
     * and the db string beside it is.
     */
    public Size2 width;
    @com.activeandroid.annotation.Column(name = "width")
    public String dbWidth;
    public Size2 height;
    @com.activeandroid.annotation.Column(name = "height")
    public String dbHeight;
    public Padding innerPadding;
    @com.activeandroid.annotation.Column(name = "inner_padding")
    public String dbInnerPadding;

    @com.activeandroid.annotation.Column(name = "aspect_ratio")
    public Float aspectRatio;

    @com.activeandroid.annotation.Column(name = "anchor_left_to_left")
    public String anchorLeftToLeft;

    @com.activeandroid.annotation.Column(name = "anchor_left_to_right")
    public String anchorLeftToRight;

    @com.activeandroid.annotation.Column(name = "anchor_right_to_right")
    public String anchorRightToRight;

    @com.activeandroid.annotation.Column(name = "anchor_right_to_left")
    public String anchorRightToLeft;

    @com.activeandroid.annotation.Column(name = "anchor_top_to_top")
    public String anchorTopToTop;

    @com.activeandroid.annotation.Column(name = "anchor_top_to_bottom")
    public String anchorTopToBottom;

    @com.activeandroid.annotation.Column(name = "anchor_bottom_to_bottom")
    public String anchorBottomToBottom;

    @com.activeandroid.annotation.Column(name = "anchor_bottom_to_top")
    public String anchorBottomToTop;

    @com.activeandroid.annotation.Column(name = "anchor_x_to")
    public String anchorXTo;

    @com.activeandroid.annotation.Column(name = "anchor_x_align")
    public HorizontalAnchor anchorXAlign;
    @com.activeandroid.annotation.Column(name = "anchor_y_to")
    public String anchorYTo;

    @com.activeandroid.annotation.Column(name = "anchor_y_align")
    public VerticalAnchor anchorYAlign;

    @com.activeandroid.annotation.Column(name = "font")
    public Font font;
    @com.activeandroid.annotation.Column(name = "font_size")
    public Float fontSize;
    @com.activeandroid.annotation.Column(name = "font_size_max")
    public Float fontSizeMax;
    @com.activeandroid.annotation.Column(name = "letter_spacing")
    public Float letterSpacing;
    @com.activeandroid.annotation.Column(name = "line_height")
    public Float lineHeight;
    @com.activeandroid.annotation.Column(name = "background_color")
    public String backgroundColor;
    @com.activeandroid.annotation.Column(name = "corner_radius")
    public Float cornerRadius;
    @com.activeandroid.annotation.Column(name = "border_thickness")
    public Float borderThickness;
    /**
     * borderColor is an Integer column while backgroundColor is a String, so the two colours are
     * held in different forms.
     */
    @com.activeandroid.annotation.Column(name = "border_color")
    public Integer borderColor;
    /**
     * field and dialog reference other model rows; deepCopy replaces both with the parents it is
     * given.
     */
    @com.activeandroid.annotation.Column(name = "field")
    public FormField field;
    @com.activeandroid.annotation.Column(name = "dialog")
    public DialogModel dialog;
    /**
     * Defaults to true, so a layout is visible unless set otherwise.
     */
    @com.activeandroid.annotation.Column(name = "visible")
    public boolean visible = true;
    @com.activeandroid.annotation.Column(name = "text_align")
    public Alignment textAlign;

    /**
     * Copies every style and anchor value into a new, unsaved Layout2 and attaches it to the given
     * parents, which pass through as given even when null. Values are assigned, not cloned.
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
        // innerPadding, width, height and belowMultiple are assigned by reference, so the copy
        // shares those objects with the source and an in-place change shows in both.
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

        // The copy takes the passed parents, not this layout's own field and dialog; the
        // db-prefixed string columns are not copied and stay null.
        copy.field = parentField;
        copy.dialog = parentDialog;
        return copy;
    }

}
