/*
 * Maps the colour names used in code onto color resource ids. Each constant is an id to be
 * resolved through the resources, not a colour value. The constants are grouped by use, and the
 * actual colour behind each name comes from the resource files.
 */
package app.res;

/**
 * Fixed colours of the views and screens (color resources); the server's palette may override
 * them where a view reads the palette first.
 */
public final class ColorRes {
    // Text colours.
    public static final int defaultTextColor = R.color.defaultTextColor;
    /**
     * optionText and option_text name two different resources, so editing one colour leaves the
     * other unchanged.
     */
    public static final int optionText = R.color.optionText;
    public static final int option_text = R.color.option_text;
    public static final int noOptionText = R.color.noOptionText;
    public static final int highlight_text = R.color.highlight_text;
    public static final int headerSubtitle = R.color.headerSubtitle;
    public static final int notAcceptingText = R.color.notAcceptingText;
    public static final int emptyTextColor = R.color.emptyTextColor;
    public static final int hintDigitColor = R.color.hintDigitColor;
    public static final int muted = R.color.muted;
    public static final int red = R.color.red;
    public static final int colorEnabled = R.color.colorEnabled;
    public static final int colorDisabled = R.color.colorDisabled;
    // Accents, icons and indicators.
    public static final int accent = R.color.accent;
    /**
     * accentColor is a separate resource from accent above, so the two can hold different colours.
     */
    public static final int accentColor = R.color.accentColor;
    public static final int highlight = R.color.highlight;
    public static final int chatActionColor = R.color.chatActionColor;
    public static final int vpcpIconTint = R.color.vpcpIconTint;
    public static final int carrotColor = R.color.carrotColor;
    public static final int pageIndicatorDot = R.color.pageIndicatorDot;
    public static final int pageIndicatorBase = R.color.pageIndicatorBase;
    // Dividers.
    public static final int divider = R.color.divider;
    /**
     * divider, dividerColor and divider_color are three separate resources. The colour a view's
     * divider gets depends on which constant it reads.
     */
    public static final int dividerColor = R.color.dividerColor;
    public static final int divider_color = R.color.divider_color;
    public static final int cellDivider = R.color.cellDivider;
    public static final int checkboxDivider = R.color.checkboxDivider;
    // Backgrounds.
    public static final int focusedBackground = R.color.focusedBackground;
    public static final int filterOptionsBackground = R.color.filterOptionsBackground;
    public static final int documentPreviewBackground = R.color.documentPreviewBackground;
}
