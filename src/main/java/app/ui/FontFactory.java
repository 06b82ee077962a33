/*
 * Builds text styles from the SDK's typefaces and from dimension resources, giving each screen
 * element a named font. Every call reads SdkTracker's typefaces and context resources and returns
 * a new FontStyle, so the SDK must be initialised first. The four base styles pair a typeface with
 * either the default or the fixed size resource. Named element fonts are built on those bases, and
 * fontForKey lets layouts pick a style by string.
 */
package app.ui;

import app.res.ViewIds;

import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.FontStyle;

public final class FontFactory {

    public static FontStyle fontLight() {
        // The size is resolved in pixels through getDimensionPixelSize, so it follows the device
        // density.
        return new FontStyle(SdkTracker.fontLight, SdkTracker.getContext().getResources().getDimensionPixelSize(ViewIds.defaultFontSize));
    }

    public static FontStyle fontRegular(){
        return new FontStyle(SdkTracker.fontRegular, SdkTracker.getContext().getResources().getDimensionPixelSize(ViewIds.defaultFontSize));
    }
    /**
     * Uses the fixed size resource where fontRegular uses the default size.
     */
    public static FontStyle nonResizableRegular(){
        return new FontStyle(SdkTracker.fontRegular, SdkTracker.getContext().getResources().getDimensionPixelSize(ViewIds.fixedFontSize));
    }
    public static FontStyle fontBold() {
        return new FontStyle(SdkTracker.fontBold, SdkTracker.getContext().getResources().getDimensionPixelSize(ViewIds.defaultFontSize));
    }

    /**
     * Bold typeface with the fixed size resource.
     */
    public static FontStyle nonResizableBold(){
        return new FontStyle(SdkTracker.fontBold, SdkTracker.getContext().getResources().getDimensionPixelSize(ViewIds.fixedFontSize));
    }

    public static FontStyle fontMedium() {
        return new FontStyle(SdkTracker.fontMedium, SdkTracker.getContext().getResources().getDimensionPixelSize(ViewIds.defaultFontSize));
    }

    /**
     * Regular typeface with the size taken from the second alternate size resource.
     */
    public static FontStyle regularFontSecondAlternateSize() {
        return fontRegular().fontWithSize(SdkTracker.getContext(), ViewIds.secondAlternateFontSize);
    }

    public static FontStyle regularFontAlternateSize() {
        return fontRegular().fontWithSize(SdkTracker.getContext(), ViewIds.alternateFontSize);
    }

    /**
     * Private, so it can be reached only through the dialog_text_font key.
     */
    private static FontStyle dialogTextFont() {
        return fontRegular().fontWithSize(SdkTracker.getContext(), ViewIds.dialogFontSize);
    }

    private static FontStyle dialogButtonFont() {
        return fontBold().fontWithSize(SdkTracker.getContext(), ViewIds.dialogFontSize);
    }

    private static FontStyle dialogTitleFont() {
        return fontMedium().fontWithSize(SdkTracker.getContext(), ViewIds.dialogTitleFontSize);
    }

    /**
     * Any unknown key falls back to the regular font, so a misspelled key changes the style
     * without an error. A null key throws NullPointerException, because a switch on a String
     * dereferences it.
     */
    public static FontStyle fontForKey(String key) {
        switch (key) {
            case "slider_option_font":
                return sliderOptionFont();
            case "form_cell_subtitle_font":
                return formCellSubtitleFont();
            case "list_cell_title_font":
                return listCellTitleFont();
            case "list_cell_subtitle_font":
                return listCellSubtitleFont();
            case "message_title_font":
                return messageTitleFont();
            case "dialog_text_font":
                return dialogTextFont();
            case "dialog_button_font":
                return dialogButtonFont();
            case "pin_button_font":
                return pinButtonFont();
            case "bold_font":
                return fontBold();
            case "regular_font":
                return fontRegular();
            case "message_subtitle_font":
                return messageSubtitleFont();
            case "message_thread_name_font":
                return messageThreadNameFont();
            case "message_thread_sublabel_font":
                return messageThreadSublabelFont();
            case "message_thread_date_font":
                return messageThreadDateFont();
            case "medium_font":
                return fontMedium();
            case "light_font":
                return fontLight();
            case "initials_font":
                return initialsFont();
            case "message_header_title_font":
                return messageHeaderTitleFont();
            case "tag_label_font":
                return tagLabelFont();
            case "message_body_font":
                return messageBodyFont();
            case "field_header_font":
                return fieldHeaderFont();
            case "field_title_label_font":
                return fieldTitleLabelFont();
            case "field_body_font":
                return fieldBodyFont();
            // The only key that derives a bold variant from another element font instead of
            // picking a typeface directly.
            case "field_body_font_in_bold":
                return fieldBodyFont().inBold();
            case "error_font":
                return errorFont();
            case "dialog_title_font":
                return dialogTitleFont();
            case "cell_to_action_button_font":
                return cellToActionButtonFont();
            // The three medium-size keys build their style inline and have no named method of
            // their own.
            case "regular_font_medium_size":
                return fontRegular().withMediumBodySize(SdkTracker.getContext());
            case "medium_font_medium_size":
                return fontMedium().withMediumBodySize(SdkTracker.getContext());
            case "light_font_medium_size":
                return fontLight().withMediumBodySize(SdkTracker.getContext());
            default:
                return fontRegular();
        }
    }

    /**
     * Error text uses the medium typeface at the default size.
     */
    public static FontStyle errorFont() {
        return fontMedium();
    }

    /**
     * The message body font delegates here, so changing this also changes message bodies.
     */
    public static FontStyle fieldBodyFont() {
        return fontRegular();
    }

    public static FontStyle fieldHeaderFont() {
        return fontRegular().withHeaderSize(SdkTracker.getContext());
    }

    public static FontStyle fieldTitleLabelFont() {
        return fontRegular();
    }

    public static FontStyle sliderOptionFont(){
        return fontRegular().withSmallBodySize(SdkTracker.getContext());
    }

    public static FontStyle messageTitleFont() {
        return fontRegular();
    }

    public static FontStyle messageSubtitleFont() {
        return fontRegular();
    }

    /**
     * Same style as listCellTitleFont.
     */
    public static FontStyle messageHeaderTitleFont() {
        return fontMedium().withMediumBodySize(SdkTracker.getContext());
    }

    public static FontStyle messageBodyFont() {
        return fieldBodyFont();
    }

    /**
     * Same style as messageThreadSublabelFont and sliderOptionFont.
     */
    public static FontStyle messageThreadDateFont() {
        return fontRegular().withSmallBodySize(SdkTracker.getContext());
    }

    public static FontStyle messageThreadSublabelFont() {
        return fontRegular().withSmallBodySize(SdkTracker.getContext());
    }

    public static FontStyle messageThreadNameFont() {
        return fontRegular();
    }

    public static FontStyle initialsFont() {
        return fontBold();
    }

    /**
     * The only element font other than pinButtonFont built on the light typeface.
     */
    public static FontStyle formCellSubtitleFont() {
        return fontLight();
    }

    public static FontStyle listCellTitleFont() {
        return fontMedium().withMediumBodySize(SdkTracker.getContext());
    }

    public static FontStyle listCellSubtitleFont() {
        return fontRegular().withMediumBodySize(SdkTracker.getContext());
    }

    public static FontStyle cellToActionButtonFont() {
        return fontMedium().withSmallBodySize(SdkTracker.getContext());
    }

    /**
     * Medium typeface at the tag label size resource.
     */
    public static FontStyle tagLabelFont() {
        return fontMedium().fontWithSize(SdkTracker.getContext(), ViewIds.tagLabelFontSize);
    }

    /**
     * Light typeface at the pin button size resource.
     */
    public static FontStyle pinButtonFont() {
        return fontLight().fontWithSize(SdkTracker.getContext(), ViewIds.pinButtonFontSize);
    }
}
