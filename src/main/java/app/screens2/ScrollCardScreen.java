/*
 * Stacks child screens in a scrolling container and, when one of them is flagged as the top card,
 * animates a header over it as the user scrolls. buildChildScreens creates a controller per child
 * and remembers the top card and its "requestConsultButton". Once the top card has a height, a
 * layout listener builds the header container, an overlay layer, a blurred or bitmap background
 * and a sticky copy of that button, then derives the scroll range parallaxEnd..parallaxStart.
 * updateParallax runs on every scroll change and moves the sticky button between the card, the
 * header and the pinned overlay. resetScrollState recaptures the background and scrolls to the top
 * after navigation or restore.
 */
package app.screens2;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.api.ApiCallback;
import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.views.BlurredTitleBarView;
import com.gardafen.members.sdk.views.CtaFieldView;
import com.gardafen.members.sdk.views.OverlayContainerView;
import com.gardafen.members.sdk.views.RepeatingBitmapView;
import com.gardafen.members.sdk.views.ScrollChangeListener;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;

import app.activity.ActivityExtra;
import app.activity.ActivityType;
import app.base.BaseScreen;

import java.util.ArrayList;
import java.util.HashMap;

import app.res.ItemIds;
import app.res.LayoutRes;
import app.res.StringIds;
import app.res.ViewIds;
import app.res.ColorRes;

import app.ui.PulseColors;

public final class ScrollCardScreen extends BaseScreen {

    /**
     * Colors of the card's button, read once so the sticky copy can fade its background and blend
     * its text color starting from them.
     */
    private int buttonBgColor;
    private int buttonTextColor;
    /**
     * Measured height of the top card; both parallax bounds are derived from it.
     */
    private float headerHeight;
    /**
     * Header layer added inside the top card view and translated by the scroll distance in
     * updateParallax.
     */
    private OverlayContainerView headerContainer;
    /**
     * Layer added to this screen's view; it holds the sticky button once scrolling passes
     * parallaxStart.
     */
    public FrameLayout overlayLayout;
    private RepeatingBitmapView gradientView;
    private BlurredTitleBarView blurView;
    /**
     * requestConsultButton is the top card's own view. stickyButton is a second view built from
     * the same field that takes over while scrolled.
     */
    private CtaFieldView requestConsultButton;
    private CtaFieldView stickyButton;
    /**
     * Strip of the card background shown in the overlay; the layout listener sizes and shifts it.
     */
    private ImageView companionImage;
    /**
     * Scroll bounds of the transition: at or below parallaxEnd the card's button shows, and above
     * parallaxStart the button is pinned. Both stay 0 until measured.
     */
    private float parallaxStart;
    private float parallaxEnd;
    private int blurLevel;
    /**
     * The last child whose params contain "TDScreenOptionIsTopCard", or null when there is none.
     */
    private BaseScreen topCardScreen;
    private ArrayList<BaseScreen> childControllers = new ArrayList<>();

    @Override
    public void bindScreen(Screen screenData) {
        super.bindScreen(screenData);
        // With no footer fields, the footer and content padding are zeroed.
        if (this.screenData.footerFields.size() == 0) {
            this.footerLayout.setPadding(0, 0, 0, 0);
            this.resetContentPadding();
        }

        // Children are built before the layout listener is added, since the listener reads
        // topCardScreen.
        this.buildChildScreens();
        this.scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // This listener runs on every layout until the top card has a height; header and overlay
        // views are only created on a run where it has one or there is no top card.
        this.scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Builds nothing while the top card is still unmeasured; a later layout pass
                // retries.
                if (topCardScreen != null && topCardScreen.screenView.getHeight() == 0) return;
                headerContainer = new OverlayContainerView(activity);
                headerContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                overlayLayout = new FrameLayout(activity);
                overlayLayout.setVisibility(View.INVISIBLE);

                companionImage = new ImageView(activity);
                companionImage.setScaleType(ImageView.ScaleType.FIT_XY);
                companionImage.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        activity.getResources().getDimensionPixelSize(ViewIds.screen_topCardSpace)
                ));
                // The image is as tall as the card space but shifted up so only its bottom
                // titleBarHeight pixels lie below the overlay's top. For example, a 300 px space
                // and a 56 px bar give an upward shift of 244.
                int compOffset = activity.getResources().getDimensionPixelSize(ViewIds.screen_topCardSpace) - activity.getResources().getDimensionPixelSize(ViewIds.titleBarHeight);
                companionImage.setTranslationY(-compOffset);
                overlayLayout.addView(companionImage);

                if (topCardScreen != null && topCardScreen.screenView != null) {
                    ((ViewGroup) topCardScreen.screenView).addView(headerContainer);
                }
                if (screenView != null) {
                    ((ViewGroup) screenView).addView(overlayLayout);
                }

                // The header starts cleared and fully transparent; updateParallax makes it opaque
                // on the first scroll.
                headerContainer.removeAllViews();
                headerContainer.setAlpha(0f);

                gradientView = new RepeatingBitmapView(activity);
                headerContainer.addView(gradientView);

                // Without a top card only the gradient is set up before the listener is removed,
                // so the parallax bounds stay 0 and no sticky button exists.
                if (topCardScreen == null) {
                    scrollView.removeOnLayoutChangeListener(this);
                    return;
                }

                // The blur view takes the card's background image as its source and also feeds the
                // companion strip.
                if (topCardScreen.backgroundImageView != null) {
                    blurView = new BlurredTitleBarView(activity);
                    blurView.setSource(topCardScreen.backgroundImageView);
                    blurView.setCompanionImageView(companionImage);
                    headerContainer.addView(blurView);
                }

                // the card is only measured once it has a height; until then the listener stays registered
                if (topCardScreen.screenView.getHeight() != 0) {
                    headerHeight = topCardScreen.screenView.getHeight();
                    for (FormField field : topCardScreen.screenData.fields) {
                        if (field.name.equals("requestConsultButton")) {
                            View inflatedView = field.view;
                            if (inflatedView != null && (inflatedView instanceof CtaFieldView)) {
                                requestConsultButton = (CtaFieldView) inflatedView;
                                buttonBgColor = requestConsultButton.getBgColor();
                                buttonTextColor = PulseColors.resolveColor(activity, field.textColor);

                                // Built from the same field, so it carries the same label and
                                // action; it starts hidden inside the header.
                                stickyButton = new CtaFieldView(activity, field);
                                headerContainer.addView(stickyButton);

                                // Full width with side margins; the height passed here is replaced
                                // below by the minimum CTA height.
                                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, requestConsultButton.getHeight());
                                layoutParams.rightMargin = layoutParams.leftMargin = activity.getScaledSize(ViewIds.ctaSideMargin);
                                layoutParams.topMargin = 0;
                                layoutParams.height = activity.getScaledSize(ViewIds.ctaMinHeight);
                                stickyButton.setLayoutParams(layoutParams);

                                // The label is placed at the inner margin and centered vertically.
                                if (stickyButton.getLabel() != null) {
                                    RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    textParams.leftMargin = activity.getScaledSize(ViewIds.ctaInnerMargin);
                                    textParams.addRule(RelativeLayout.CENTER_VERTICAL);
                                    stickyButton.getLabel().setLayoutParams(textParams);
                                }

                                stickyButton.setVisibility(View.INVISIBLE);
                            }
                        }
                    }

                    // With a card background, the header bitmap is captured from it; otherwise the
                    // bitmap the activity already holds is reused.
                    if (topCardScreen.backgroundImageView != null) {
                        captureBackground();
                    } else {
                        gradientView.setBitmap(activity.blurredBitmap);
                    }

                    // The listener is removed only after a measured setup, so the sticky button is
                    // built once.
                    scrollView.removeOnLayoutChangeListener(this);
                }

                // Example: header 600, title bar 56 and divider 2 give parallaxStart 542. A 48 px
                // button whose bottom is at 560 gives parallaxEnd 542 - 48 - 40 = 454, so the
                // transition spans 88 px of scrolling.
                parallaxStart = headerHeight - activity.getScaledSize(ViewIds.titleBarHeight) - activity.getScaledSize(ViewIds.dividerHeight);
                if (requestConsultButton != null) {
                    parallaxEnd = parallaxStart - requestConsultButton.getHeight() - (headerHeight - (float) requestConsultButton.getBottom());
                }
            }
        });

        navigator.setTitleAndColor(screenData.title, screenData.barColor);
        navigator.setNavigation(0, null);
        navigator.toolbar.setVisibility(View.INVISIBLE);

        this.scrollView.setOnScrollChangeListener(new ScrollChangeListener() {
            @Override
            public void onScrollChanged() {
                updateParallax();
            }
        });

        // Any navigation change resets the scroll and background state.
        activity.setOnNavigationChangedListener(i -> this.onNavigationChanged(i));
        this.installFocusHandler();
    }

    /**
     * Stores an action on the activity that sends accessibility event 8 to the root view, and
     * sends it again if the root is still not focused. It is skipped in debug mode and
     * re-installed from onStart.
     */
    private void installFocusHandler() {
        if (!SdkTracker.debugMode) {
            activity.pendingFocusAction = new Runnable() {
                @Override
                public void run() {
                    navigator.getRootView().sendAccessibilityEvent(8);
                    if (!navigator.getRootView().isFocused()) {
                        navigator.getRootView().sendAccessibilityEvent(8);
                    }
                }
            };
        }
    }

    @Override
    public void onActivityEvent(ActivityType presentingActivity, HashMap<ActivityExtra, Object> bundle) {
        super.onActivityEvent(presentingActivity, bundle);
        // Title bar state follows the scroll: one call applies while the card's button is still in
        // place (scrollY <= parallaxEnd), and another once scrolled past it.
        if (this.scrollView.getScrollY() <= this.parallaxEnd) {
            navigator.setTitleBarSolid(false);
        } else {
            navigator.setTitleBarOverlay(false);
        }

        // Pull-to-refresh is re-armed each time the screen is presented, with requestRefresh as
        // its handler.
        if (this.refreshLayout != null) {
            this.refreshLayout.setRefreshEnabled(true);
            this.refreshLayout.reset();
            this.refreshLayout.setOnRefreshListener(this::requestRefresh);
        }

        // Focus is sent to the root only when nothing else is in front: no dialog, no active form,
        // this screen on top and the navigator idle.
        if (!this.activity.isDialogShowing() && !SdkTracker.isFormActive &&
                navigator.getTopScreen() == this && !navigator.isBusy()) {
            navigator.getRootView().sendAccessibilityEvent(8);
            if (!navigator.getRootView().isFocused()) {
                navigator.getRootView().sendAccessibilityEvent(8);
            }
        }
    }

    private void onNavigationChanged(int i) {
        this.resetScrollState();
    }

    /**
     * The old bitmap is recycled and dropped before captureBackground stores a fresh copy.
     * savedBackgroundY is set to -1 and gets a real value only from a capture that succeeds.
     */
    private void resetScrollState() {
        if (this.topCardScreen != null) {
            this.topCardScreen.savedScrollY = 0;
        }
        this.activity.savedBackgroundY = -1;
        if (this.activity.blurredBitmap != null && !this.activity.blurredBitmap.isRecycled()) {
            this.activity.blurredBitmap.recycle();
        }
        this.activity.blurredBitmap = null;
        this.captureBackground();
        this.scrollView.scrollTo(0, 0);
    }

    @Override
    public void onRestored() {
        super.onRestored();
        this.resetScrollState();
    }

    @Override
    public void onApiFailure(ApiCallback callback) {
        // The refresh spinner is stopped on both failure and response before the base class
        // handles the result.
        this.refreshLayout.setRefreshing(false);
        super.onApiFailure(callback);
    }

    @Override
    public void handleApiResponse(ApiResponse response) {
        this.refreshLayout.setRefreshing(false);
        super.handleApiResponse(response);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.installFocusHandler();
    }

    @Override
    public void onHidden() {
        navigator.setTitleBarOverlay(true);
    }

    /**
     * Called from bindScreen when there are no footer fields.
     */
    public void resetContentPadding() {
        this.container.setPadding(0, 0, 0, 0);
    }

    private void updateParallax() {
        // The header is created transparent; the first scroll makes it visible and it stays so.
        this.headerContainer.setAlpha(1f);
        this.headerContainer.setVisibility(View.VISIBLE);

        this.headerContainer.setTranslationX(0.0F);
        // Translating by scrollY offsets the scroll of the card that contains the header.
        this.headerContainer.setTranslationY((float) this.scrollView.getScrollY());
        // Without a sticky button only the header moves; the three ranges and the gradient offset
        // below are skipped.
        if (this.stickyButton == null) return;

        if (this.scrollView.getScrollY() >= this.parallaxEnd && this.scrollView.getScrollY() <= this.parallaxStart) {
            // the button is moving from the card into the title bar
            this.overlayLayout.setVisibility(View.INVISIBLE);

            if (this.topCardScreen != null && this.topCardScreen.screenView != null) {
                this.topCardScreen.screenView.setVisibility(View.VISIBLE);
            }

            // In the transition range the sticky button is moved back from the overlay into the
            // header if the pinned state had put it there.
            if (this.stickyButton.getParent() == this.overlayLayout) {
                this.overlayLayout.removeView(this.stickyButton);
                this.headerContainer.addView(this.stickyButton);
            }

            navigator.setTitleBarOverlay(false);
            this.requestConsultButton.setVisibility(View.INVISIBLE);
            this.stickyButton.setVisibility(View.VISIBLE);

            float scrollY = (float) this.scrollView.getScrollY();
            // progress runs from 0 at parallaxEnd to 1 at parallaxStart; with bounds 454 and 542,
            // scrollY 498 gives 0.5.
            float progress = (scrollY - this.parallaxEnd) / (this.parallaxStart - this.parallaxEnd);

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.stickyButton.getLayoutParams();
            // At progress 0 the top margin equals the button height, and the upward offset grows
            // with progress. For example, height 48, scrollY 498 and a 40 px offset give -498 +
            // 454 + 48 + 20 = 24.
            int upMargin = Math.round(progress * (float) activity.getScaledSize(ViewIds.stickyButton_offset));
            layoutParams.topMargin = -this.scrollView.getScrollY() + (int) this.parallaxEnd + this.requestConsultButton.getHeight() + upMargin;

            // Side margins shrink as progress grows: the scaled margin minus the raw dimension
            // times progress.
            int horizontalMargin = activity.getScaledSize(ViewIds.ctaSideMargin) - Math.round(activity.getResources().getDimension(ViewIds.ctaSideMargin) * progress);
            layoutParams.leftMargin = horizontalMargin;
            layoutParams.rightMargin = horizontalMargin;
            this.stickyButton.setLayoutParams(layoutParams);

            // The background alpha fades with progress; alpha 255 at progress 0.5 gives
            // round(127.5) = 128.
            int stickyButtonColor = Color.argb(Math.round((1.0F - progress) * (float) Color.alpha(this.buttonBgColor)),
                    Color.red(this.buttonBgColor), Color.green(this.buttonBgColor), Color.blue(this.buttonBgColor));
            this.stickyButton.setBackgroundColor(stickyButtonColor);

            // Label and icon slide down by up to five base font sizes while their color blends
            // from the button text color toward -1, the same value the pinned state sets.
            float stickyButtonOffset = SdkTracker.baseFontSize * 5.0F;
            this.stickyButton.getLabel().setTranslationY(progress * stickyButtonOffset);
            this.stickyButton.getIcon().setTranslationY(progress * stickyButtonOffset);

            int stickyButtonTextColor = PulseColors.blendColors(this.buttonTextColor, -1, progress);
            this.stickyButton.getLabel().setTextColor(stickyButtonTextColor);
            this.stickyButton.getIcon().setColorFilter(stickyButtonTextColor);

            // transScrollY is the part of the card still below the scroll position; once it drops
            // under the card space, the blur replaces the gradient.
            int transScrollY = this.topCardScreen.screenView.getHeight() - this.scrollView.getScrollY();
            if (this.blurView != null && transScrollY < activity.getScaledSize(ViewIds.screen_topCardSpace)) {
                int transTopBarY = activity.getScaledSize(ViewIds.screen_topCardSpace) - transScrollY;

                // Example: card space 300, card height 600 and scrollY 400 give transScrollY 200
                // and transTopBarY 100. With baseFontSize 3 the index is floor(100 / 3 / 3) = 11,
                // clamped to at least 1, so blur level 10 is set.
                int blurLevelIndex = (int) Math.floor((float) transTopBarY / SdkTracker.baseFontSize / 3.0F);
                blurLevelIndex = blurLevelIndex < 1 ? 1 : blurLevelIndex;

                // The blur level is only set when the level changes, so each scroll step does not
                // redo it.
                if (this.blurLevel != blurLevelIndex) {
                    this.blurLevel = blurLevelIndex;
                    this.blurView.setBlurLevel(this.blurLevel - 1);
                }
                this.blurView.setVisibility(View.VISIBLE);
                this.gradientView.setVisibility(View.GONE);

                // The blur view is shifted up by the distance the card has scrolled past its card
                // space.
                this.blurView.setTranslationY((float) (-transTopBarY));
            } else {
                if (this.blurView != null) {
                    this.blurView.setVisibility(View.INVISIBLE);
                }
                this.gradientView.setVisibility(View.VISIBLE);
            }
        } else if (this.scrollView.getScrollY() <= this.parallaxEnd) {
            // the card's own button is shown
            this.overlayLayout.setVisibility(View.INVISIBLE);

            if (this.topCardScreen != null && this.topCardScreen.screenView != null) {
                this.topCardScreen.screenView.setVisibility(View.VISIBLE);
            }

            // Below parallaxEnd the sticky button returns to the header, its margins are reset and
            // it hides behind the card's own button.
            if (this.stickyButton.getParent() == this.overlayLayout) {
                this.overlayLayout.removeView(this.stickyButton);
                this.headerContainer.addView(this.stickyButton);
            }

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.stickyButton.getLayoutParams();
            layoutParams.topMargin = 0;
            layoutParams.bottomMargin = 0;
            this.stickyButton.setLayoutParams(layoutParams);

            navigator.setTitleBarSolid(false);
            this.requestConsultButton.setVisibility(View.VISIBLE);
            this.stickyButton.setVisibility(View.INVISIBLE);
            if (this.blurView != null) {
                this.blurView.setVisibility(View.INVISIBLE);
            }
            this.gradientView.setVisibility(View.VISIBLE);
        } else {
            // the button is pinned in the overlay above the title bar
            this.overlayLayout.setVisibility(View.VISIBLE);

            if (this.topCardScreen != null && this.topCardScreen.screenView != null) {
                this.topCardScreen.screenView.setVisibility(View.INVISIBLE);
            }

            // Past parallaxStart the sticky button moves from the header into the overlay. It gets
            // its final look: no background, label and icon at rest, color -1, and the maximum
            // blur behind it.
            if (this.stickyButton.getParent() == this.headerContainer) {
                this.headerContainer.removeView(this.stickyButton);
                this.overlayLayout.addView(this.stickyButton);
            }

            navigator.setTitleBarOverlay(false);
            this.requestConsultButton.setVisibility(View.INVISIBLE);
            this.stickyButton.setVisibility(View.VISIBLE);
            if (this.blurView != null) {
                this.blurView.setBlurLevel(this.blurView.getMaxBlurLevel());
                this.blurView.setVisibility(View.VISIBLE);
                this.gradientView.setVisibility(View.GONE);
                // This offset equals the companion image's shift of card space minus title bar
                // height.
                this.blurView.setTranslationY((float) (-activity.getScaledSize(ViewIds.screen_topCardSpace) + activity.getScaledSize(ViewIds.titleBarHeight)));
            }
            this.stickyButton.setBackgroundColor(0);

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.stickyButton.getLayoutParams();
            layoutParams.topMargin = Math.round(SdkTracker.baseFontSize * 4.0F);
            layoutParams.rightMargin = 0;
            layoutParams.leftMargin = 0;
            this.stickyButton.setLayoutParams(layoutParams);

            this.stickyButton.getLabel().setTranslationY(0.0F);
            this.stickyButton.getIcon().setTranslationY(0.0F);
            this.stickyButton.getLabel().setTextColor(-1);
            this.stickyButton.getIcon().setColorFilter(-1);
        }

        // The gradient receives the scroll offset in every range.
        this.gradientView.setScrollOffset(this.scrollView.getScrollY());
    }

    /**
     * Copies the card background from its drawing cache into the activity's shared bitmap, since
     * the cache is released when caching is turned off. The gradient then shows the copy, and
     * savedBackgroundY records the card's saved scroll at capture time.
     */
    private void captureBackground() {
        if (this.topCardScreen == null || this.topCardScreen.backgroundImageView == null) return;

        this.topCardScreen.backgroundImageView.setDrawingCacheEnabled(true);
        this.topCardScreen.backgroundImageView.buildDrawingCache();
        Bitmap background = this.topCardScreen.backgroundImageView.getDrawingCache();
        if (background != null) {
            this.activity.blurredBitmap = background.copy(background.getConfig(), false);
            this.gradientView.setBitmap(this.activity.blurredBitmap);
            this.topCardScreen.backgroundImageView.setDrawingCacheEnabled(false);
            this.activity.savedBackgroundY = this.topCardScreen.savedScrollY;
        }
    }

    /**
     * The divider of dividerHeight goes into the frame's inner container, so it sits above that
     * child's content.
     */
    private void addDivider(FrameLayout layout) {
        View divider = new View(activity);
        divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.getScaledSize(ViewIds.dividerHeight)));
        divider.setBackgroundColor(activity.getResources().getColor(ColorRes.divider_color));
        ((ViewGroup) layout.findViewById(ItemIds.childScreen_container)).addView(divider);
    }

    /**
     * Rebuilds every child from screenData. Each gets its own frame, a divider unless it is first,
     * and a controller made from its osController that is attached and bound before its background
     * color is read.
     */
    public void buildChildScreens() {
        this.container.removeAllViews();
        this.childControllers.clear();

        for (int layoutIndex = 0; layoutIndex < this.screenData.childScreens.size(); layoutIndex++) {
            Screen childScreen = this.screenData.childScreens.get(layoutIndex);
            FrameLayout childLayoutView =
                    (FrameLayout) activity.getLayoutInflater().inflate(LayoutRes.childScreen_frame, this.container, false);
            if (SdkTracker.debugMode) {
                childLayoutView.setContentDescription(activity.getString(StringIds.childScreen_description));
            }
            this.container.addView(childLayoutView);
            if (layoutIndex != 0) {
                this.addDivider(childLayoutView);
            }
            BaseScreen childController = activity.screenFactory.create(childScreen.osController);
            this.childControllers.add(childController);
            childController.attach(navigator, childLayoutView);
            childController.bindScreen(childScreen);
            childLayoutView.setBackgroundColor(childController.backgroundColor);

            // If several children carry the top-card param, the last one wins. The blur source is
            // switched when a blur view already exists.
            if (childController.screenData.params.contains("TDScreenOptionIsTopCard")) {
                this.topCardScreen = childController;
                if (this.blurView != null && childController.backgroundImageView != null) {
                    this.blurView.setSource(childController.backgroundImageView);
                }
                for (FormField field : this.topCardScreen.screenData.fields) {
                    if (field.name.equals("requestConsultButton")) {
                        View inflatedView = field.view;
                        if (inflatedView != null && (inflatedView instanceof CtaFieldView)) {
                            this.requestConsultButton = (CtaFieldView) inflatedView;
                        }
                    }
                }
            }

            if (layoutIndex == 0) {
                // Only the first child gets extra top padding: -25 without a title and 90 with
                // one, times baseFontSize. With baseFontSize 2 that is -50 or 180.
                int additionalOffset = childController.screenData.title.isEmpty() ? -25 : 90;
                additionalOffset = Math.round((float) additionalOffset * SdkTracker.baseFontSize);
                LinearLayout screenLayout = childController.container;
                screenLayout.setPadding(0, additionalOffset, 0, screenLayout.getPaddingBottom());
            }
        }
    }

}
