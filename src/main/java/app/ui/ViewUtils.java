/*
 * Builds image views from drawable names and works out the bottom margin that a container's last
 * field asks for. Drawable names are normalized and looked up at runtime, and both image factories
 * return null when no drawable matches. getBottomMargin picks the child before a position, or the
 * last child, unwraps one level of tagged wrapper group, and asks the matched view type for its
 * own margin.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.res.ItemIds;
import app.ui.form.FieldContainerView;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.CenteredImageView;
import com.gardafen.members.sdk.views.CheckBoxFieldButton;
import com.gardafen.members.sdk.views.ChatBubbleView;
import com.gardafen.members.sdk.views.CtaFieldView;
import com.gardafen.members.sdk.views.FormOptionListView;
import com.gardafen.members.sdk.views.MessageInputView;
import com.gardafen.members.sdk.views.SpacedTextView;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;
import formfields.FormFieldView;

public final class ViewUtils {
    public static CenteredImageView createCenteredImageView(Context context, FormField field) {
        int resId = getDrawableResId(context, field.image);
        // getIdentifier yields 0 for an unknown name, so a missing drawable gives null instead of
        // an empty view.
        if (resId != 0) {
            var imageView = new CenteredImageView(context, field);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            imageView.setImageResource(resId);
            return imageView;
        }
        return null;
    }

    public static int getBottomMargin(ViewGroup container, int position) {
        // There is no margin inside a FieldContainerView or when there is no container; an empty
        // container gets the screen margin size.
        if (container == null || container instanceof FieldContainerView) return 0;
        if (container.getChildCount() == 0) {
            return AppUtils.getScreenMarginSize(container.getContext());
        }
        View lastView;

        // -1 takes the last child, otherwise the child before the given position
        if (position == -1){
            lastView = container.getChildAt(container.getChildCount() - 1);
        } else{
            // position must be -1 or from 1 to the child count, since getChildAt otherwise returns
            // null and the tag check below would throw.
            lastView = container.getChildAt(position - 1);
        }

        // A tagged ViewGroup counts as a wrapper, so its own last child decides the margin; an
        // empty wrapper is measured itself.
        if (lastView.getTag(ItemIds.TAG_KEY) != null && lastView instanceof ViewGroup){
            var viewGroup = (ViewGroup) lastView;
            if(viewGroup.getChildCount() > 0) {
                lastView = viewGroup.getChildAt(viewGroup.getChildCount() - 1);
            }
        }

        if (lastView instanceof CtaFieldView){
            // Reached only for views that are both CtaFieldView and CallToActionButton.
            if (lastView instanceof CallToActionButton){
                return ((CallToActionButton) lastView).getBottomMargin();
            }
            return ((CtaFieldView) lastView).getBottomMargin();
        }
        else if (lastView instanceof SpacedTextView) {
            return ((SpacedTextView) lastView).getBottomMargin();
        } else if (lastView instanceof ChatBubbleView){
            return ((ChatBubbleView) lastView).getBottomMargin();
        } else if (lastView instanceof FormOptionListView){
            return ((FormOptionListView) lastView).getBottomMargin();
        } else if (lastView instanceof FormFieldView){
            return ((FormFieldView) lastView).getBottomMargin();
        } else if (lastView instanceof FormTextLabelTextView){
            return ((FormTextLabelTextView) lastView).getBottomMargin();
        } else if (lastView instanceof CheckBoxFieldButton){
            return ((CheckBoxFieldButton) lastView).getBottomMargin();
        } else if (lastView instanceof  MessageInputView){
            return ((MessageInputView) lastView).getBottomMargin();
        }
        // Any other view type adds no margin.
        return 0;
    }

    public static ImageView createImageView(Context context, String imageName) {
        int resId = getDrawableResId(context, imageName);
        if (resId != 0) {
            var imageView = new ImageView(context);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            imageView.setImageResource(resId);
            return imageView;
        }
        return null;
    }

    public static int getBottomMargin(ViewGroup container) {
        // Measures against the last child, the same as passing -1.
        return getBottomMargin(container, -1);
    }

    public static int getDrawableResId(Context context, String imageName) {
        // Names are lowercased and hyphens become underscores, so Hero-Banner looks up
        // hero_banner; imageName must not be null.
        return context.getResources().getIdentifier(
                imageName.toLowerCase().replace("-", "_"),
                "drawable",
                context.getPackageName());
    }
}
