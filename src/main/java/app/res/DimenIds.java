/*
 * Gives camel-case names to the views_ dimension resources. Each constant is the id of the
 * resource with the same name in snake case after that prefix, and is read as pixels through the
 * resources.
 */
package app.res;

/**
 * Dimensions of the form field views that the screen builder and the views read (dimen
 * resources).
 */
public final class DimenIds {
    public static final int avatarEndMargin = R.dimen.views_avatar_end_margin;
    public static final int avatarSize = R.dimen.views_avatar_size;
    public static final int avatarTopMargin = R.dimen.views_avatar_top_margin;
    public static final int barHeight = R.dimen.views_bar_height;
    public static final int barHorizontalMargin = R.dimen.views_bar_horizontal_margin;
    /**
     * This is the same id as DimenRes.fieldBottomMargin.
     */
    public static final int fieldBottomMargin = R.dimen.views_field_bottom_margin;
    public static final int fieldHorizontalMargin = R.dimen.views_field_horizontal_margin;
    public static final int horizontalMargin = R.dimen.views_horizontal_margin;
    public static final int labelBottomMargin = R.dimen.views_label_bottom_margin;
    public static final int labelHorizontalMargin = R.dimen.views_label_horizontal_margin;
}
