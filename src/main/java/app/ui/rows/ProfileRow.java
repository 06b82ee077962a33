/*
 * Renders one result card from a CardRowData. It inflates the profile layout and tints the video,
 * chat and prescribe icons, then runs a fixed chain of bind steps. These steps show or hide
 * labels, rearrange RelativeLayout rules around the profile image, and build styled name, language
 * and availability text, after which the base-class binders run and the row attaches itself. The
 * order matters: icons and the vpcp label must be looked up before the steps that show or position
 * them. A not-accepting-new-patients flag runs through the location colour, the name text styling,
 * disabling the row and a gray background.
 */
package app.ui.rows;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;

import accessibility.TextViewAccessibility;

import app.message.CardRowData;
import app.message.CellModel;

import app.res.BoolResources;
import app.res.ColorRes;
import app.res.ItemIds;
import app.res.LayoutRes;
import app.res.ViewIds;

import app.screens2.ResultListScreen;

import app.ui.AppUtils;
import app.ui.FontFactory;
import app.ui.PulseColors;
import app.ui.TooltipPopup;
import app.ui.TypefaceSpan;

import app.ui.util.FormatterKt;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.WebImageView;
import com.gardafen.members.sdk.views.rows.TableRow;

public final class ProfileRow extends TableRow {

    private LinearLayout layout;
    private MainActivity activity;
    private ResultListScreen adapter;
    private TextView vpcpView;
    private TextView locationView;
    private ImageView videoIcon;
    private ImageView chatIcon;
    private ImageView prescribeIcon;
    private TextView languagesView;
    private TextView profileView;
    private TextView availableNowView;
    private int position;

    public ProfileRow(MainActivity _activity, CellModel row, ResultListScreen _adapter, LinearLayout _layout, int _position) {
        super(_activity);
        rowData = row;
        activity = _activity;
        adapter = _adapter;
        layout = _layout;
        position = _position;
        inflateLayout();
        // The model is stored under the row-data tag before binding, so it is already readable
        // from the view while the binders run.
        setTag(ItemIds.rowDataTag, rowData);
        bindRow();
    }

    /**
     * Sets up the "Profile" link in the primary colour. Screen readers hear "Profile for" plus the
     * name instead of the link text, and a tap hands the row's raw data to the screen.
     */
    private void bindProfile(CardRowData rawData) {
        profileView = findViewById(ItemIds.profileLink);
        profileView.setTextColor(PulseColors.getPrimaryColor(activity));
        profileView.setText(SdkTracker.appTheme.localize("Profile"));
        String profileText = getProfileText(rawData);
        setAccessibilityText(profileView, profileText);
        profileView.setOnClickListener(this::onProfileClick);
    }

    private void bindAvailableNow(CardRowData rawData) {
        // Without availability text the label keeps its layout visibility and the name label keeps
        // its position.
        if (TextUtils.isEmpty(rawData.availableNow)) {
            return;
        }

        TypefaceSpan typefaceSpan = new TypefaceSpan(FontFactory.fieldBodyFont().inBold().getTypeface());
        SpannableStringBuilder builder = new SpannableStringBuilder(SdkTracker.appTheme.localize(rawData.availableNow));
        // Both spans cover the whole localized text, so the label is bold and black from start to
        // end.
        builder.setSpan(typefaceSpan, 0, builder.length(), 0);

        builder.setSpan(
                new ForegroundColorSpan(PulseColors.resolveColor(MainActivity.instance, "black")),
                0, builder.length(),
                0
        );
        availableNowView = findViewById(ItemIds.availableNowLabel);
        availableNowView.setText(builder);
        availableNowView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.getResources().getDimension(ViewIds.availableNowTextSize)
        );
        availableNowView.setVisibility(View.VISIBLE);
        TextView nameLabel = findViewById(ItemIds.nameLabel);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nameLabel.getLayoutParams();
        // The existing params of the name label are changed in place so that the name sits under
        // the availability label.
        params.addRule(RelativeLayout.BELOW, availableNowView.getId());
    }

    /**
     * These steps only ever make the icons visible and never hide them, so when a flag is false
     * the icon keeps the visibility set in the layout.
     */
    private void bindVideoIcons(CardRowData rawData) {
        if (rawData.bhAcceptsVideo) {
            videoIcon.setVisibility(View.VISIBLE);
        }
        if (rawData.bhCanPrescribe) {
            prescribeIcon.setVisibility(View.VISIBLE);
        }
    }

    private void bindProfileImage(CardRowData rawData) {
        // With no image URL, the image is hidden and the symptom label moves to the parent's left
        // edge; none of the label rearranging below happens.
        if (rawData.profileImage == null || rawData.profileImage.isEmpty()) {
            WebImageView image = findViewById(ItemIds.profileImage);
            if (image != null) {
                image.setVisibility(View.GONE);
            }
            TDTextView symptomLabel = findViewById(ItemIds.symptomLabel);
            if (symptomLabel != null) {
                RelativeLayout.LayoutParams symptomLabelParams = (RelativeLayout.LayoutParams) symptomLabel.getLayoutParams();
                symptomLabelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
            return;
        }
        TextView nameLabel = findViewById(ItemIds.nameLabel);
        TextView langLabel = findViewById(ItemIds.languagesLabel);
        TextView locationLabel = findViewById(ItemIds.locationLabel);
        WebImageView image = findViewById(ItemIds.profileImage);
        // This runs after bindLocation, so whenever an image is present the location label becomes
        // visible even if bindLocation made it invisible for an empty subtitle.
        locationLabel.setVisibility(View.VISIBLE);
        image.setVisibility(View.VISIBLE);
        image.loadImageUrl(rawData.profileImage, false);
        if (!TextUtils.isEmpty(rawData.availableNow)) {
            // The green border, 2 wide, marks a card that has availability text.
            image.setBorderByColorName("green", 2);
        }

        RelativeLayout.LayoutParams vpcpParams = null;
        // vpcpView is non-null only when initVpcpView found a non-empty vpcp label, so that step
        // must come earlier.
        if(vpcpView != null) {
            vpcpParams = (RelativeLayout.LayoutParams) vpcpView.getLayoutParams();
        }
        RelativeLayout.LayoutParams nameParams = (RelativeLayout.LayoutParams) nameLabel.getLayoutParams();
        // On tablets and large screens the vpcp, name and language labels sit to the right of the
        // image. The image gets a bottom margin of 20 times the base font size, for example 30 at
        // a base of 1.5.
        if (adapter.activity.getResources().getBoolean(BoolResources.isTablet) ||
            adapter.activity.getResources().getBoolean(BoolResources.isLargeScreen)) {
            if(vpcpParams != null) {
                vpcpParams.addRule(RelativeLayout.RIGHT_OF, image.getId());
            }
            nameParams.addRule(RelativeLayout.RIGHT_OF, image.getId());
            RelativeLayout.LayoutParams langParams = (RelativeLayout.LayoutParams) langLabel.getLayoutParams();
            langParams.addRule(RelativeLayout.RIGHT_OF, image.getId());
            RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) image.getLayoutParams();
            imageParams.bottomMargin = Math.round(20f * SdkTracker.baseFontSize);
        } else {
            // On smaller screens the labels stack under the image; with a vpcp label the order is
            // image, then vpcp, then name.
            if(vpcpParams != null) {
                vpcpParams.addRule(RelativeLayout.BELOW, image.getId());
                nameParams.addRule(RelativeLayout.BELOW, vpcpView.getId());
            } else {
                nameParams.addRule(RelativeLayout.BELOW, image.getId());
            }
        }
    }

    private void bindLanguages(CardRowData rawData) {
        // A null or empty subtitle leaves the languages label as the layout has it.
        if(rawData.graySubtitle == null || rawData.graySubtitle.isEmpty()){
            return;
        }
        languagesView = findViewById(ItemIds.languagesLabel);
        languagesView.setVisibility(View.VISIBLE);
        SpannableStringBuilder prepended = new SpannableStringBuilder(SdkTracker.appTheme.localize("Languages: "));
        // Only the localized "Languages: " prefix gets the bold span; the subtitle is appended
        // after it and the whole view then gets the body font.
        prepended.setSpan(new TypefaceSpan(FontFactory.fieldBodyFont().inBold().getTypeface()), 0, prepended.length(), 0);
        prepended.append(rawData.graySubtitle);
        languagesView.setText(prepended);
        FontStyle.setFont(languagesView, FontFactory.fieldBodyFont());
    }

    private void bindLocation(CardRowData rawData) {
        locationView = findViewById(ItemIds.locationLabel);
        // An empty subtitle makes the label invisible but keeps its space, and drops its padding.
        if (rawData.locationSubtitle == null || rawData.locationSubtitle.isEmpty()) {
            locationView.setVisibility(View.INVISIBLE);
            locationView.setPadding(0,0,0,0);
        } else {
            locationView.setVisibility(View.VISIBLE);
            locationView.setText(rawData.locationSubtitle);
            FontStyle.setFont(locationView, FontFactory.listCellSubtitleFont());
            if (rawData.bhNotAcceptingNewPatients) {
                locationView.setTextColor(activity.getResources().getColor(ColorRes.notAcceptingText));
            }
        }
    }

    private void bindSubLabelText(CardRowData rawData) {
        if(rawData.subLabel == null || rawData.subLabel.toString().isEmpty()){
            return;
        }
        String text = rawData.subLabel.toString().trim();
        // For a card that is not accepting new patients, the localized notice goes first, followed
        // by a blank line.
        if (rawData.bhNotAcceptingNewPatients) {
            text = SdkTracker.appTheme.localize("Not accepting new patients") + "\n\n" + text;
        }
        SpannableStringBuilder prepended = new SpannableStringBuilder(SdkTracker.appTheme.localize(text));
        AppUtils.applyBoldLabels(prepended, text);
        String notAcceptingLabel = SdkTracker.appTheme.localize("Not accepting new patients");
        int labelIndex = text.indexOf(notAcceptingLabel);
        // The notice is searched for in the final text, so this styling also applies whenever the
        // sub-label itself contains it. If localization leaves the notice unchanged, its 26
        // characters at index 0 get the span range 0 to 26.
        if (labelIndex != -1) {
            // The whole text is first coloured with the not-accepting colour; the two spans after
            // it make just the notice black and bold.
            prepended.setSpan(
                    new ForegroundColorSpan(activity.getResources().getColor(ColorRes.notAcceptingText)),
                    0, text.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            prepended.setSpan(
                    new ForegroundColorSpan(PulseColors.resolveColor(MainActivity.instance, "black")),
                    labelIndex, labelIndex + notAcceptingLabel.length(),
                    0
            );
            prepended.setSpan(
                    new TypefaceSpan(FontFactory.fieldBodyFont().inBold().getTypeface()),
                    labelIndex, labelIndex + notAcceptingLabel.length(),
                    0
            );
            // The shared model is changed here so that the base binders run later in bindRow see
            // the row as disabled and without a caret.
            rowData.showCarrot = false;
            rowData.enabled = false;
        }
        TextView nameLabel = findViewById(ItemIds.nameLabel);
        nameLabel.setText(prepended);
    }

    private void bindVpcp(CardRowData rawdata) {
        // Every vpcp step does nothing when the label text was empty, because vpcpView then stays
        // null.
        if (vpcpView != null) {
            vpcpView.setVisibility(View.VISIBLE);
            vpcpView.setText(rawdata.vpcpLabel);
            // SRC_IN makes the compound drawables take the tint colour in place of their own
            // colours.
            TextViewCompat.setCompoundDrawableTintMode(vpcpView, PorterDuff.Mode.SRC_IN);
            TextViewCompat.setCompoundDrawableTintList(
                    vpcpView,
                    ColorStateList.valueOf(ContextCompat.getColor(activity, ColorRes.vpcpIconTint))
            );
            String text = rawdata.vpcpTooltip;
            if(text != null && !text.isEmpty()) {
                // One popup is created per bind and reused for every tap, and the tooltip listener
                // is set only when there is tooltip text.
                TooltipPopup popup = new TooltipPopup(activity, null);
                vpcpView.setOnClickListener(v -> onVpcpTooltipClick(text, popup, v));
            }
        }
    }

    private void initVpcpView(String vpcpText) {
        if (vpcpText != null && !vpcpText.isEmpty()) {
            vpcpView = findViewById(ItemIds.vpcpLabel);
        }
    }

    private void inflateLayout() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(LayoutRes.profileRow, null);
        backgroundView = view;
        // This lets the inflated content follow the pressed and selected states of this row.
        view.setDuplicateParentStateEnabled(true);
        addView(view);
    }

    private void onVpcpTooltipClick(String text, TooltipPopup popup, View v) {
        // With the voice assistant on, the tooltip is spoken instead of shown; otherwise the popup
        // is anchored to the vpcp label and shown only if it is not already open.
        if (SdkTracker.isVoiceAssistantEnabled()) {
            announceForAccessibility(text);
        } else {
            if (!popup.isShowing()) {
                popup.show(vpcpView, text, false, true);
            }
        }
    }

    private void setAccessibilityText(TextView textView, String description) {
        ViewCompat.setAccessibilityDelegate(
                textView,
                createAccessibilityDelegate(textView, description)
        );
    }

    /**
     * The icons are looked up through the inflated view, and this must run before bindVideoIcons,
     * which reads these fields.
     */
    private void tintIcons() {
        int color = PulseColors.getPrimaryColor(activity);
        videoIcon = backgroundView.findViewById(ItemIds.videoIcon);
        videoIcon.setColorFilter(color);
        chatIcon = backgroundView.findViewById(ItemIds.chatIcon);
        chatIcon.setColorFilter(color);
        prescribeIcon = backgroundView.findViewById(ItemIds.prescribeIcon);
        prescribeIcon.setColorFilter(color);
    }

    @Override
    public void applyFonts() {
        super.applyFonts();
        // Fonts are reapplied only to views the binders found and made visible. The availability
        // label gets its pixel size again from the dimension resource.
        if(languagesView != null && languagesView.getVisibility() == View.VISIBLE) {
            FontStyle.setFont(languagesView, FontFactory.fieldBodyFont());
        }
        if(locationView != null && locationView.getVisibility() == View.VISIBLE) {
            FontStyle.setFont(locationView, FontFactory.listCellSubtitleFont());
        }
        if(profileView != null && profileView.getVisibility() == View.VISIBLE) {
            FontStyle.setFont(profileView, FontFactory.fieldBodyFont().inBold());
        }
        if(availableNowView != null && availableNowView.getVisibility() == View.VISIBLE) {
            availableNowView.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    activity.getResources().getDimension(ViewIds.availableNowTextSize)
            );
        }
    }

    protected void bindRow() {
        // The card-specific steps run before the shared binders, and attaching to the layout comes
        // last.
        tintIcons();
        CardRowData rawData = (CardRowData) rowData;
        // When the model is null, only the shared binders and attaching run.
        if (rawData != null) {
            initVpcpView(rawData.vpcpLabel);
            bindVideoIcons(rawData);
            bindLocation(rawData);
            bindProfileImage(rawData);
            bindLanguages(rawData);
            bindProfile(rawData);
            bindSubLabelText(rawData);
            bindAvailableNow(rawData);
            bindVpcp(rawData);
        }
        setupClick(adapter, rowData, this);
        bindBrandColor(rowData);
        bindImage(adapter, rowData);
        bindRightLabel(rowData);
        applyLinksV1(adapter, rowData);
        bindNameLabel(rowData);
        bindSubLabel(rowData);
        bindBackground(adapter, rowData, position);
        bindStoredImages(adapter, rowData);
        bindBodyLabel(rowData);
        addToLayout(adapter, rowData, position, layout);
    }

    @Override
    protected void bindHeaderBackground(ResultListScreen adapter, CellModel row) {
        // Only a CardRowData marked as not accepting gets the gray state background; any other row
        // keeps its existing background.
        if (row instanceof CardRowData) {
            CardRowData card = (CardRowData) row;
            if (card.bhNotAcceptingNewPatients) { // not accepting -> gray background
                int backgroundColor = PulseColors.resolveColor(adapter.activity, "messageCellGray");
                backgroundView.setBackground(createStateDrawable(backgroundColor));
            }
        }
    }

    private AccessibilityDelegateCompat createAccessibilityDelegate(TextView textView, String text) {
        // The text is read in place of the view's own while the view takes taps.
        return new TextViewAccessibility(textView, textView::hasOnClickListeners, text);
    }

    private String getProfileText(CardRowData rawData) {
        // Fills the "Profile for %s" pattern with the card's name label.
        return FormatterKt.localizeOrFormat("Profile for %s", rawData.nameLabel);
    }

    private void onProfileClick(View v) {
        // A tap on the Profile link gives the row's raw data to the screen's onDataReady.
        adapter.onDataReady(rowData.rawData);
    }
}
