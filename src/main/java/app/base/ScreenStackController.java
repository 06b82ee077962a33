/*
 * Keeps a stack of screens in one container under a shared navigation bar, and animates pushes,
 * pops and edge-swipe back gestures along a single progress value from 0 to 100. pushScreen
 * inflates and attaches the new screen and configures the bar for it; popScreen and the swipe
 * listener run a reverse animation through updateAnimationFrame; each path ends by trimming the
 * stack and turning scrolling, focus and refresh back on. configureScreenNavBar decides each
 * screen's button offsets, title margins, spacer weight, tint and logo fade, and
 * updateTransitionLayout blends those values between the two top screens using the same progress.
 * A modal gets its own child controller inside the modal container, with parentController pointing
 * back here, and slides in and out over a scrim. The animating and transitioning flags make
 * pushScreen and popScreen return early, so only one stack transition runs at a time.
 */
package app.base;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.MainActivity2;
import com.gardafen.members.sdk.SdkConfig;
import com.gardafen.members.sdk.SdkRegistry;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.api.FormParams;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FormFieldView;
import com.gardafen.members.sdk.views.NavBarOverlayLayout;
import com.gardafen.members.sdk.views.ScreenScrollView;
import com.gardafen.members.sdk.views.TDImageButton;
import com.gardafen.members.sdk.views.spinner.ProgressSpinner;

import app.cysarex.CysaRexChatScreen;

import app.ui.util.FormatterKt;
import app.ui.util.ViewAccessibilityKt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Stack;

import app.navigation.config.NavigationBarConfig;

import org.json.JSONObject;

import app.activity.ActivityExtra;
import app.activity.ActivityType;
import app.activity.PresentationHelper;

import app.res.R;

import app.ui.AppUtils;
import app.util.DebugLog;
import app.ui.FlingVelocityTracker;
import app.ui.FontFactory;
import app.ui.LifecycleListener;
import app.ui.PulseColors;

import app.screens2.AgreementScreen;
import app.screens2.BiometricsViewController;
import app.screens2.MessageCenterScreen;
import app.screens2.MessageDetailScreen;
import app.screens2.MessageRoomScreen;
import app.screens2.QuickbloxChatController;
import app.screens2.ScrollCardScreen;
import app.screens2.VideoVisitScreen2;

public final class ScreenStackController implements FlingVelocityTracker.SampleListener
{
    /**
     * The controller whose modal container holds this one, set by showModal; null for the
     * top-level stack. It changes close-button behaviour, the nesting depth in getRootLevel,
     * whether refreshScreens is forwarded upward, and whether the menu drawer's scroll view is
     * updated.
     */
    private ScreenStackController parentController;
    /**
     * The same instance, kept so the anonymous touch listener can pass the controller as
     * FlingVelocityTracker's sample listener, since inside that listener "this" is the listener
     * itself.
     */
    private ScreenStackController self = this;

    /**
     * Hooks used by the web modals: shouldOverrideUrl decides each URL load and onViewInflated
     * runs right after the modal layout is inflated; the page-started and page-finished hooks are
     * called only by showWebModal.
     */
    public interface WebViewCallback {
        boolean shouldOverrideUrl(WebView view, String url);
        void onPageStarted2(View view, WebView webView, String url);
        void onViewInflated(View view);
        void onPageFinished2(View view, WebView webView, String url);
    }

    public Object delegate;

    /**
     * Current layout weight of the progress spacer, written by updateTransitionLayout and read by
     * updateTints.
     */
    private float navBarWeight;

    public MainActivity2 host;
    /**
     * The host when it is a MainActivity, otherwise null.
     */
    private MainActivity mainActivity;
    private View rootView;

    private RelativeLayout navBar;

    private FrameLayout screenContainer;

    /**
     * Transition position from 0 to 100; 100 lays out the top screen fully, 0 the screen under it.
     * Pops and back swipes move it down toward 0, and push frames move it up toward 100. It starts
     * at 100 so a lone screen is laid out as fully shown.
     */
    float progress = 100.0f;
    /**
     * Distance in pixels that transition views slide while they fade, read from a dimension
     * resource.
     */
    private float slideDistance;
    /**
     * Screen shown as a modal above this stack, or null. While it is set, showModal refuses a
     * second modal, the swipe listener ignores gestures, and handleBackPress routes back presses
     * into it.
     */
    public BaseScreen modalScreen;

    /**
     * Holds the child controller's views or the inflated web modal; it slides vertically for show
     * and hide.
     */
    FrameLayout modalContainer;

    /**
     * Full-size layer under the modal that takes all touches; its alpha follows the slide
     * animation.
     */
    View modalScrim;

    private RelativeLayout navBarContainer;
    public ImageView navBarIcon;

    private TDImageButton menuButton;
    private TDImageButton backButton;
    private TDImageButton closeButton;
    private TDImageButton secondaryCloseButton;

    private View spacerView;
    private LinearLayout titleContainer;
    public ImageView logoImage;
    public TextView titleView;
    /**
     * The title bar of the nav bar (its title container), which screens that draw their own title
     * hide.
     */
    public View toolbar;
    /**
     * The color of the bar when it is drawn solid (setTitleBarSolid), from setTitleAndColor.
     */
    private int titleBarColor;
    /**
     * Running fade started by fadeTitleBarTo, kept so the next call can cancel it before starting
     * another.
     */
    private ValueAnimator titleBarAnimator;

    private ImageView titleIcon;

    /**
     * Strip along the screen edge that receives swipe gestures; expandTouchWidth widens it to the
     * full width and restoreTouchWidth puts back the resource width.
     */
    public View touchOverlay;
    private Interpolator decelerator = new DecelerateInterpolator();
    private Interpolator accelerator = new AccelerateInterpolator();
    private Interpolator accelerateDecelerator = new AccelerateDecelerateInterpolator();

    /**
     * Index 0 is the bottom screen and peek() the visible one. The pop handlers remove the
     * container child at getStackSize() - 1 before popping, so they rely on screenContainer
     * holding the screens' views in stack order.
     */
    public Stack<BaseScreen> screenStack = new Stack<>();

    /**
     * Raw x of the touch-down on the home screen, used to turn later moves into a menu drawer
     * offset.
     */
    private float touchDownX;

    public boolean navigationLocked = false;
    /**
     * Whether this stack takes navigation from outside it (deep links).
     */
    public boolean enabled = true;
    /**
     * True while a push, pop, swipe settle or swipe completion animation runs; pushScreen and
     * popScreen return early while it is set.
     */
    public boolean animating;
    /**
     * True from a back swipe's touch-down until the swipe completes or settles; it also blocks
     * pushScreen and popScreen.
     */
    private boolean transitioning;

    /**
     * Views that fade out during the current transition; prepareIncomingViews tags them with the
     * TO transition types.
     */
    ArrayList<View> incomingViews;
    /**
     * Views that fade in during the current transition; prepareOutgoingViews tags them with the
     * FROM transition types.
     */
    ArrayList<View> outgoingViews;

    /**
     * Count from computeTransitionSteps that sets how wide and how far apart each view's animation
     * window is.
     */
    private int transitionSteps;
    /**
     * Duration in milliseconds of a full 0 to 100 run; it stays 0 until computeTransitionSteps
     * first runs, and the swipe animations scale it by the distance left to go.
     */
    long animationDuration;

    /**
     * Swipe threshold in pixels; on the home screen a touch that starts left of it drags the
     * drawer shifted back by this amount.
     */
    private int swipeThreshold;
    private int sideMargin;
    private int gapWidth;
    /**
     * Negative button_hidden_offset; a button translated by it on the left, or by its negation on
     * the right, sits away from its rest position, while 0 is the rest position.
     */
    private int hiddenOffset;

    // Dimension
    private int cachedHeight;

    /**
     * Velocity samples that FlingVelocityTracker builds and trims for the home-screen drawer
     * gesture.
     */
    private LinkedList<FlingVelocityTracker> gestureHandlers = new LinkedList<>();
    /**
     * Last fling velocity; on release above 10 opens the drawer and below -10 closes it.
     */
    private float swipeVelocity;
    private float swipeDistance;
    private final float dragScale;
    /**
     * Nav bar container params taken by captureNavParams and put back by restoreButtons.
     */
    private RelativeLayout.LayoutParams savedNavParams;
    /**
     * Detached buttons used only to store the back and close buttons' layout params and drawables
     * between captureNavParams and restoreButtons.
     */
    private TDImageButton savedBackButton;

    private TDImageButton savedCloseButton;
    /**
     * Navigation bar configuration parsed from the last configured screen, or null when it has
     * none; it supplies the right button's icon, action and label, the back label and the title
     * font.
     */
    private NavigationBarConfig navBarConfig;

    /**
     * Union of the outgoing and incoming views, rebuilt by mergeTransitionViews and walked on
     * every animation frame.
     */
    private ArrayList<View> tweenedViews = new ArrayList<>();
    /**
     * Field values keyed by screen name, stored when a screen with TDScreenOptionSaveFieldValues
     * leaves the stack; a later save under the same name replaces the earlier one.
     */
    public HashMap<String, HashMap> savedFieldValues = new HashMap<>();

    // Animation
    private boolean outgoingFaded;
    /**
     * End of the staggered fade-out windows as a fraction of the run, computed by
     * prepareIncomingViews and used by prepareOutgoingViews as the start for fade-in windows.
     */
    private float incomingEnd;

    /**
     * End value of the last fade-out window; once a push passes it, updatePushFrame hides every
     * child of the previous screen.
     */
    private float outgoingEnd;
    /**
     * Shared by showTitle and fadeTitle so each can cancel the other's running animation.
     */
    private ValueAnimator titleAnimator;

    // Color Tints
    private float[] tintLevels = new float[4];

    /**
     * Last values sent by updateTints; starting at -1 makes the first call report every level.
     */
    private float lastBackTranslation = -1.0f; private float lastCloseTranslation = -1.0f; private float lastSecondaryTranslation = -1.0f; private float lastNavWeight = -1.0f;
    /**
     * Hex of the identity hash, used only to tell controllers apart in log lines.
     */
    public String instanceId;
    private NavBarOverlayLayout navBarOverlay;

    /**
     * Inflates the controller layout into vg, finds the nav bar views, installs the swipe
     * listener, loads dimensions and wires the menu, back, close and tab-key handlers. It touches
     * views, so it must run on the UI thread.
     */
    public ScreenStackController(MainActivity2 activity, ViewGroup vg) {
        this.dragScale = 1.5f;
        if (activity instanceof MainActivity) {
            this.mainActivity = (MainActivity) activity;
        }

        this.host = activity;
        // Integer.toHexString keeps log tags short, for example a hash of 255 gives "ff".
        this.instanceId = Integer.toHexString(this.hashCode());
        this.rootView = activity.getLayoutInflater().inflate(R.layout.screen_stack_controller, vg, false);
        this.navBar = this.rootView.findViewById(R.id.nav_bar);
        if (SdkTracker.debugMode) {
            this.navBar.setContentDescription(this.mainActivity.getResources().getString(R.string.nav_bar_description));
        }
        this.screenContainer = this.rootView.findViewById(R.id.screen_container);
        this.modalContainer = this.rootView.findViewById(R.id.modal_container);
        this.modalScrim = this.rootView.findViewById(R.id.modal_scrim);
        // The scrim swallows all touches behind a modal
        this.modalScrim.setOnTouchListener((view, motionEvent) -> true);
        // Registering a no-op click listener also makes the scrim clickable, so taps on it are
        // consumed here.
        this.modalScrim.setOnClickListener(view -> {
        });
        // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, so screen readers skip the scrim.
        this.modalScrim.setImportantForAccessibility(2);
        this.modalScrim.setFocusable(false);
        this.navBarContainer = this.rootView.findViewById(R.id.nav_bar_container);
        // With the registry's debug flag the bar collapses to zero height and disappears;
        // applyScreenMargins returns early in the same mode, so screens are not pushed down by a
        // bar that is absent.
        if (SdkRegistry.isDebugEnabled()) {
            this.navBarContainer.getLayoutParams().height = 0;
            this.navBarContainer.setVisibility(View.GONE);
        }
        if (SdkTracker.debugMode) {
            this.navBarContainer.setContentDescription(this.mainActivity.getString(R.string.nav_bar_container_description));
        }
        this.navBarIcon = this.rootView.findViewById(R.id.nav_bar_icon);
        this.menuButton = this.rootView.findViewById(R.id.menu_button);
        this.backButton = this.rootView.findViewById(R.id.back_button);
        this.closeButton = this.rootView.findViewById(R.id.close_button);
        this.secondaryCloseButton = this.rootView.findViewById(R.id.secondary_close_button);
        this.spacerView = this.rootView.findViewById(R.id.progress_spacer);
        this.titleContainer = this.rootView.findViewById(R.id.title_container);
        this.toolbar = this.titleContainer;
        this.logoImage = this.rootView.findViewById(R.id.logo_image);
        this.titleView = this.rootView.findViewById(R.id.title_view);
        this.titleIcon = this.rootView.findViewById(R.id.title_icon);
        this.navBarOverlay = this.rootView.findViewById(R.id.nav_bar_overlay);
        this.titleView.setLetterSpacing(AppUtils.getPlaceholderScale(activity));
        vg.addView(this.rootView);
        // installSwipeListener assigns touchOverlay, which applyDimensions later resizes, and
        // loadDimensions fills hiddenOffset, gapWidth and sideMargin before any screen is
        // configured with them.
        this.installSwipeListener();
        this.loadDimensions();
        if (SdkTracker.debugMode && this.menuButton != null) {
            this.menuButton.setContentDescription("_button_menu");
        } else if (this.menuButton != null) {
            this.menuButton.setContentDescription(SdkTracker.appTheme.localize("Menu Button. Double tap to open menu."));
            ViewAccessibilityKt.setButtonClassName(this.menuButton);
        }
        // Stub builds hide the menu button; otherwise a tap toggles the drawer, ignores taps while
        // it animates, and refreshes the menu only when open() reports that it opened.
        if (!AppUtils.isStubBuild()) {
            this.menuButton.setOnClickListener(v -> {
                if (this.mainActivity.menuDrawer.isAnimating()) {
                    return;
                }
                if (this.mainActivity.menuDrawer.isOpen()) {
                    this.mainActivity.menuDrawer.close(null);
                } else if (this.mainActivity.menuDrawer.open()) {
                    this.mainActivity.refreshMenu();
                }
            });
        } else {
            this.menuButton.setVisibility(View.GONE);
        }

        // A tap that only closes the keyboard does nothing more; with more than one screen the top
        // one can veto leaving through canNavigateBack.
        backButton.setOnClickListener(v -> {
            if (AppUtils.hideKeyboard(mainActivity)) {
                return;
            }
            if (screenStack.size() > 1 && !screenStack.peek().canNavigateBack()) {
                return;
            }
            if (mainActivity.keyboardVisible) {
                mainActivity.hideKeyboard();
            }
            // The first back tap outside stub builds shows the tip dialog instead, whose Okay
            // button records the tip as seen and then pops.
            if (!AppUtils.isStubBuild() && !SdkConfig.Companion.getInstance().hasSeenBackTip()) {
                this.showTipDialog();
            } else {
                this.popScreen(true, false, null);
            }
        });

        // Long press offers to start over; returning showStartOverDialog's result consumes the
        // long click only when the dialog was shown, and false when the press just closed the
        // keyboard.
        backButton.setOnLongClickListener(v -> {
            if (mainActivity.keyboardVisible) {
                mainActivity.hideKeyboard();
            }
            return this.showStartOverDialog();
        });
        this.updateContentDescriptions();
        // Both close buttons share one listener, so the primary and secondary layouts behave the
        // same.
        View.OnClickListener closeListener = v -> this.onCloseButtonTapped(activity, v);
        this.closeButton.setOnClickListener(closeListener);
        this.secondaryCloseButton.setOnClickListener(closeListener);
        // The same tab handler goes on all four buttons so tabbing out of the bar lands in the
        // screen content.
        View.OnKeyListener tabKeyListener = (view, keyCode, keyEvent) -> handleTabKey(view, keyCode, keyEvent);
        this.menuButton.setOnKeyListener(tabKeyListener);
        this.closeButton.setOnKeyListener(tabKeyListener);
        this.secondaryCloseButton.setOnKeyListener(tabKeyListener);
        this.backButton.setOnKeyListener(tabKeyListener);
    }

    /**
     * The sticky-footer option wins over the build type; a screen with null data gets the stub
     * layout in stub builds and the default one otherwise.
     */
    public static int getLayoutResFor(BaseScreen aC) {
        Screen data = aC.screenData;
        boolean bl = data != null && data.params.contains("TDScreenOptionStickyFooter");
        int n = AppUtils.isStubBuild() ? R.layout.screen_stub : R.layout.screen_default;

        return bl ? R.layout.screen_sticky_footer : n;
    }

    /**
     * Uses the configured right-button icon when there is one, otherwise the secondary close
     * drawable.
     */
    private int getSecondaryIcon() {
        Integer num = this.getRightButtonIcon();
        return num != null ? num : R.drawable.ic_close_secondary;
    }

    /**
     * Takes a fade from 0 to 1: below 0.5 the title container fades out, from 0.5 up the title
     * icon fades in. For example 0.25 gives container alpha 0.5 with the icon gone, and 0.75 gives
     * icon alpha 0.5 with the container at 0.
     */
    private void applyTitleFade(float n) {
        if (n == 0.0f) {
            this.titleIcon.setVisibility(View.GONE);
            this.titleContainer.setAlpha(1.0f);
        } else if (n < 0.5) {
            this.titleIcon.setVisibility(View.GONE);
            this.titleContainer.setAlpha(1.0f - n * 2.0f);
        } else {
            this.titleIcon.setVisibility(View.VISIBLE);
            this.titleIcon.setAlpha(n * 2.0f - 1.0f);
            this.titleContainer.setAlpha(0.0f);
        }
    }

    /**
     * Debug mode uses fixed identifiers; otherwise labels come from the nav bar config, with
     * localized defaults, and both close buttons share one label.
     */
    private void updateContentDescriptions() {
        if (SdkTracker.debugMode) {
            this.backButton.setContentDescription("_button_back");
            this.closeButton.setContentDescription("_button_close");
            this.secondaryCloseButton.setContentDescription("_button_close_type_2");
            return;
        }
        String back = this.getBackAccessibilityLabel();
        this.backButton.setContentDescription(back);
        String close = this.getRightButtonLabel();
        this.closeButton.setContentDescription(close);
        this.secondaryCloseButton.setContentDescription(close);
    }

    // Tab from a nav bar button skips the screen container and jumps into the screen content
    private static boolean handleTabKey(View focusedView, int n, KeyEvent keyEvent) {
        // Acts only on an unmodified key-down of tab (key code 61). If the next forward focus (2)
        // would be the screen container itself, focus moves down (130) into the content instead,
        // and returning true consumes the key.
        if (!keyEvent.hasNoModifiers() || keyEvent.getAction() != 0 || n != 61) {
            return false;
        }
        View view = focusedView.focusSearch(2);
        if (view == null || view.getId() != R.id.screen_container) {
            return false;
        }
        View view2 = focusedView.focusSearch(130);
        if (view2 != null) {
            view2.requestFocus();
            return true;
        }
        return false;
    }

    /**
     * Finds the first child of group that is either in incomingViews or has a tag and is in
     * outgoingViews, copies that tag onto view and adds view to the same list, so an overlay moves
     * with that child. Only the first match is used.
     */
    private void tagTransitionView(ViewGroup group, View view) {
        if (view != null && group != null && group.getChildCount() != 0) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View childAt = group.getChildAt(i);
                Object tag = childAt.getTag();
                if (tag != null && this.outgoingViews.contains(childAt) || this.incomingViews.contains(childAt)) {
                    view.setTag(tag);
                    if (this.outgoingViews.contains(childAt)) {
                        this.outgoingViews.add(view);
                        return;
                    }
                    if (this.incomingViews.contains(childAt)) {
                        this.incomingViews.add(view);
                    }
                    return;
                }
            }
        }
    }

    /**
     * With one screen the top screen's layout values are applied directly; with two or more each
     * value is blended from the screen below to the top screen by the eased progress. It ends by
     * reporting the new positions through updateTints.
     */
    private void updateTransitionLayout() {
        BaseScreen baseScreen = this.screenStack.peek();
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.spacerView.getLayoutParams();
        if (this.screenStack.size() < 2) {
            this.backButton.setTranslationX(baseScreen.backButtonOffset);
            this.closeButton.setTranslationX(baseScreen.closeButtonOffset);
            this.secondaryCloseButton.setTranslationX(baseScreen.secondaryCloseOffset);
            this.menuButton.setTranslationX(baseScreen.menuButtonOffset);
            if (this.mainActivity != null && this.mainActivity.navBarLogo != null) {
                this.logoImage.setTranslationX(baseScreen.menuButtonOffset);
            }
            this.navBarWeight = baseScreen.spacerWeight;
            layoutParams.weight = this.navBarWeight;
            this.spacerView.setLayoutParams(layoutParams);
            RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) this.titleContainer.getLayoutParams();
            layoutParams2.setMargins(baseScreen.titleLeftMargin, 0, baseScreen.titleRightMargin, 0);
            // A width ratio of 0 uses width 0 with the margins, any other ratio uses -1, which is
            // MATCH_PARENT.
            if (baseScreen.titleWidthRatio == 0.0f) {
                layoutParams2.width = 0;
            } else {
                layoutParams2.width = -1;
            }
            this.titleContainer.setLayoutParams(layoutParams2);
            // The overlay is shown only when the screen asks for a positive alpha.
            if (baseScreen.getOverlayAlpha() > 0.0f) {
                this.navBarOverlay.setVisibility(View.VISIBLE);
                this.navBarOverlay.setAlpha(baseScreen.getOverlayAlpha());
            } else {
                this.navBarOverlay.setVisibility(View.GONE);
            }
            this.setButtonColors(baseScreen.navBarTint);
            this.applyTitleFade(baseScreen.logoFade);
        } else {
            Stack<BaseScreen> stack = this.screenStack;
            BaseScreen baseScreen2 = stack.get(stack.size() - 2);
            // Accelerate-decelerate easing over the raw progress: 50 stays 50, while 25 becomes
            // about 14.6, so the bar moves slowly at both ends.
            float f = this.accelerateDecelerator.getInterpolation(this.progress / 100.0f) * 100.0f;
            this.backButton.setTranslationX(interpolate(baseScreen2.backButtonOffset, baseScreen.backButtonOffset, f));
            this.closeButton.setTranslationX(interpolate(baseScreen2.closeButtonOffset, baseScreen.closeButtonOffset, f));
            this.secondaryCloseButton.setTranslationX(interpolate(baseScreen2.secondaryCloseOffset, baseScreen.secondaryCloseOffset, f));
            float f3 = baseScreen2.menuButtonOffset;
            float f4 = baseScreen.menuButtonOffset;
            this.menuButton.setTranslationX(interpolate(f3, f4, f));
            if (this.mainActivity != null && this.mainActivity.navBarLogo != null) {
                this.logoImage.setTranslationX(interpolate(f3, f4, f));
            }
            this.navBarWeight = interpolate(baseScreen2.spacerWeight, baseScreen.spacerWeight, f);
            layoutParams.weight = this.navBarWeight;
            this.spacerView.setLayoutParams(layoutParams);
            RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) this.titleContainer.getLayoutParams();

            // Margins are blended first because the available title width depends on them. For a
            // 1000px root, margins of 40 and 40, ratios 0 and 1 and f = 50, the available width is
            // 920 and the width becomes round(interpolate(0, 920, 50)) = 460.
            int i = Math.round(interpolate((float) baseScreen2.titleLeftMargin, (float) baseScreen.titleLeftMargin, f));
            int i2 = Math.round(interpolate((float) baseScreen2.titleRightMargin, (float) baseScreen.titleRightMargin, f));
            float available = this.rootView.getWidth() - i - i2;
            layoutParams3.width = Math.round(interpolate(baseScreen2.titleWidthRatio * available, available * baseScreen.titleWidthRatio, f));
            layoutParams3.setMargins(i, 0, i2, 0);
            // The params object was changed in place without setLayoutParams, so the parent is
            // asked to lay out again.
            this.titleContainer.getParent().requestLayout();
            this.setOverlayAlpha(baseScreen2.getOverlayAlpha(), baseScreen.getOverlayAlpha());
            // blendARGB takes a ratio from 0 to 1, hence f / 100.
            this.setButtonColors(ColorUtils.blendARGB(baseScreen2.navBarTint, baseScreen.navBarTint, f / 100.0f));
            this.applyTitleFade(interpolate(baseScreen2.logoFade, baseScreen.logoFade, f));
        }

        this.updateTints();
    }

    /**
     * Returns null when there is no config or no right button, so callers fall back to the default
     * drawables.
     */
    private Integer getRightButtonIcon() {
        if (this.navBarConfig != null && this.navBarConfig.getRightButtonConfig() != null) {
            return this.navBarConfig.getRightButtonConfig().getIcon();
        }
        return null;
    }

    /**
     * Reloads the resource dimensions and resizes the bar, title, icon, touch strip and buttons
     * with the activity's scaled sizes, then configures and lays out the bar for the top screen.
     * It needs a non-empty stack and a MainActivity host.
     */
    private void applyDimensions() {
        this.loadDimensions();
        ViewGroup.LayoutParams layoutParams = this.navBarContainer.getLayoutParams();
        layoutParams.height = this.mainActivity.getScaledSize(R.dimen.nav_bar_height);
        this.navBarContainer.setLayoutParams(layoutParams);
        this.titleContainer.setTranslationY((float) this.mainActivity.getScaledSize(R.dimen.title_offset_y));
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) this.titleContainer.getLayoutParams();
        marginLayoutParams.height = this.mainActivity.getScaledSize(R.dimen.title_height);
        this.titleContainer.setLayoutParams(marginLayoutParams);
        ViewGroup.LayoutParams layoutParams2 = this.navBarIcon.getLayoutParams();
        layoutParams2.height = this.mainActivity.getScaledSize(R.dimen.nav_bar_icon_height);
        this.navBarIcon.setLayoutParams(layoutParams2);
        ViewGroup.LayoutParams layoutParams3 = this.touchOverlay.getLayoutParams();
        layoutParams3.width = this.mainActivity.getScaledSize(R.dimen.touch_overlay_width);
        this.touchOverlay.setLayoutParams(layoutParams3);
        ViewGroup.MarginLayoutParams marginLayoutParams2 = (ViewGroup.MarginLayoutParams) this.backButton.getLayoutParams();
        marginLayoutParams2.leftMargin = this.mainActivity.getScaledSize(R.dimen.side_margin);
        marginLayoutParams2.topMargin = this.mainActivity.getScaledSize(R.dimen.button_top_margin);
        this.backButton.setLayoutParams(marginLayoutParams2);
        ViewGroup.MarginLayoutParams marginLayoutParams3 = (ViewGroup.MarginLayoutParams) this.closeButton.getLayoutParams();
        marginLayoutParams3.rightMargin = this.mainActivity.getScaledSize(R.dimen.side_margin);
        marginLayoutParams3.topMargin = this.mainActivity.getScaledSize(R.dimen.button_top_margin);
        this.closeButton.setLayoutParams(marginLayoutParams3);
        ViewGroup.MarginLayoutParams marginLayoutParams4 = (ViewGroup.MarginLayoutParams) this.secondaryCloseButton.getLayoutParams();
        marginLayoutParams4.width = this.mainActivity.getScaledSize(R.dimen.secondary_close_size);
        marginLayoutParams4.height = this.mainActivity.getScaledSize(R.dimen.secondary_close_size);
        this.secondaryCloseButton.setLayoutParams(marginLayoutParams4);
        ViewGroup.MarginLayoutParams marginLayoutParams5 = (ViewGroup.MarginLayoutParams) this.menuButton.getLayoutParams();
        marginLayoutParams5.width = this.mainActivity.getScaledSize(R.dimen.menu_button_width);
        marginLayoutParams5.height = this.mainActivity.getScaledSize(R.dimen.menu_button_height);
        marginLayoutParams5.leftMargin = this.mainActivity.getScaledSize(R.dimen.menu_button_left_margin);
        marginLayoutParams5.topMargin = this.mainActivity.getScaledSize(R.dimen.menu_button_top_margin);
        this.menuButton.setLayoutParams(marginLayoutParams5);
        this.configureScreenNavBar(this.screenStack.peek());
        this.updateTransitionLayout();
    }

    /**
     * Stops any running refresh first. Disabling always applies, but enabling only happens for
     * screens that list TDScreenOptionPullToRefresh; screens without a refresh layout are left
     * alone.
     */
    private void setRefreshEnabledFor(BaseScreen aC, boolean bl) {
        if (aC.refreshLayout == null) {
            return;
        }
        if (aC.refreshLayout.isRefreshing()) {
            aC.refreshLayout.setRefreshing(false);
        }
        if (!bl) {
            aC.refreshLayout.setRefreshEnabled(false);
        } else if (aC.screenData != null && aC.screenData.params.contains("TDScreenOptionPullToRefresh")) {
            aC.refreshLayout.setRefreshEnabled(true);
        }
    }

    /**
     * hiddenOffset is stored negated, so left-side buttons hide at hiddenOffset and right-side
     * buttons at -hiddenOffset.
     */
    private void loadDimensions() {
        this.swipeThreshold = this.host.getResources().getDimensionPixelSize(R.dimen.swipe_threshold);
        this.swipeDistance = this.host.getResources().getDimension(R.dimen.swipe_distance);
        this.slideDistance = this.host.getResources().getDimension(R.dimen.slide_distance);
        this.sideMargin = this.host.getResources().getDimensionPixelSize(R.dimen.side_margin);
        this.gapWidth = this.host.getResources().getDimensionPixelSize(R.dimen.gap_width);
        this.hiddenOffset = -this.host.getResources().getDimensionPixelSize(R.dimen.button_hidden_offset);
    }

    /**
     * Runs on every configureScreenNavBar, so navBarConfig always belongs to the last configured
     * screen; a missing or non-JSON value clears it.
     */
    private void loadNavBarConfig(Screen screen) {
        Object jSONObject = AppUtils.getScreenDataValue(screen, "navigation_bar_config");
        if (jSONObject instanceof JSONObject) {
            this.navBarConfig = NavigationBarConfig.Factory.fromJsonOrNull((JSONObject) jSONObject);
        } else {
            this.navBarConfig = null;
        }
    }

    /**
     * Needs non-null screen data, and saves only for screens that opt in.
     */
    private void saveScreenFields(BaseScreen aC) {
        if (aC.screenData.params.contains("TDScreenOptionSaveFieldValues")) {
            this.savedFieldValues.put(aC.screenData.name, aC.getFieldValues());
        }
    }

    /**
     * A no-op listener makes the modal container clickable, so taps on empty modal space are
     * consumed there; passing false removes the listener.
     */
    final void setModalClickable(boolean bl) {
        if (bl) {
            FrameLayout frameLayout = this.modalContainer;
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            };
            frameLayout.setOnClickListener(onClickListener);
        } else {
            this.modalContainer.setOnClickListener(null);
        }
    }

    /**
     * Falls back to a localized default when the config has no left button or its label is empty.
     */
    private String getBackAccessibilityLabel() {
        if (this.navBarConfig != null && this.navBarConfig.getLeftButtonConfig() != null && !TextUtils.isEmpty(this.navBarConfig.getLeftButtonConfig().getAccessibilityLabel())) {
            return this.navBarConfig.getLeftButtonConfig().getAccessibilityLabel();
        }
        return FormatterKt.localize("Back Button. Double tap to go back. Double tap and hold to return to start.");
    }

    /**
     * Falls back to a localized default when the config has no right button or its label is empty.
     */
    private String getRightButtonLabel() {
        if (this.navBarConfig != null && this.navBarConfig.getRightButtonConfig() != null && !TextUtils.isEmpty(this.navBarConfig.getRightButtonConfig().getAccessibilityLabel())) {
            return this.navBarConfig.getRightButtonConfig().getAccessibilityLabel();
        }
        return FormatterKt.localize("Close Button. Double tap to dismiss current screen.");
    }

    /**
     * Makes focusable only the first button at its rest offset 0, checked in the order menu, back,
     * close, secondary, and makes the other three unfocusable. If none rests at 0, focus is left
     * as it was; each check avoids calling setFocusable when nothing changes.
     */
    private void updateFocusableButtons(BaseScreen s) {
        if (s.menuButtonOffset == 0.0f) {
            if (!this.menuButton.isFocusable()) {
                this.menuButton.setFocusable(true);
            }
            if (this.backButton.isFocusable()) {
                this.backButton.setFocusable(false);
            }
            if (this.closeButton.isFocusable()) {
                this.closeButton.setFocusable(false);
            }
            if (this.secondaryCloseButton.isFocusable()) {
                this.secondaryCloseButton.setFocusable(false);
            }
        } else if (s.backButtonOffset == 0.0f) {
            if (this.menuButton.isFocusable()) {
                this.menuButton.setFocusable(false);
            }
            if (!this.backButton.isFocusable()) {
                this.backButton.setFocusable(true);
            }
            if (this.closeButton.isFocusable()) {
                this.closeButton.setFocusable(false);
            }
            if (this.secondaryCloseButton.isFocusable()) {
                this.secondaryCloseButton.setFocusable(false);
            }
        } else if (s.closeButtonOffset == 0.0f) {
            if (this.menuButton.isFocusable()) {
                this.menuButton.setFocusable(false);
            }
            if (this.backButton.isFocusable()) {
                this.backButton.setFocusable(false);
            }
            if (!this.closeButton.isFocusable()) {
                this.closeButton.setFocusable(true);
            }
            if (this.secondaryCloseButton.isFocusable()) {
                this.secondaryCloseButton.setFocusable(false);
            }
        } else if (s.secondaryCloseOffset == 0.0f) {
            if (this.menuButton.isFocusable()) {
                this.menuButton.setFocusable(false);
            }
            if (this.backButton.isFocusable()) {
                this.backButton.setFocusable(false);
            }
            if (this.closeButton.isFocusable()) {
                this.closeButton.setFocusable(false);
            }
            if (!this.secondaryCloseButton.isFocusable()) {
                this.secondaryCloseButton.setFocusable(true);
            }
        }
    }

    /**
     * Runs when a back swipe is released below 50: it animates progress from its current value to
     * 0 and then pops the top screen. The time left scales with the distance, for example progress
     * 30 with a 1300 ms duration gives 390 ms.
     */
    private void cancelSwipeBack() {
        if (this.progress < 0.0f) {
            this.progress = 0.0f;
        }
        long l = (long) (this.animationDuration / 100.0f * this.progress);
        final BaseScreen backDest = this.screenStack.get(this.screenStack.size() - 2);
        final BaseScreen front = this.screenStack.peek();
        // The top screen hears onRemoved as soon as the swipe is committed, before the animation
        // plays.
        front.onRemoved();
        // Linear timing because each view already applies its own easing in updateAnimationFrame.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(this.progress, 0.0f);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.setDuration(l);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                ScreenStackController.this.progress = (Float) valueAnimator.getAnimatedValue();
                ScreenStackController.this.updateAnimationFrame();
                ScreenStackController.this.applyBackgroundTransition(backDest, front);
            }
        });
        valueAnimator.start();
        // Set right after start so pushScreen and popScreen stay blocked until the end listener
        // clears it.
        this.animating = true;
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                ScreenStackController.this.animating = false;
                Iterator<View> it = ScreenStackController.this.outgoingViews.iterator();
                while (it.hasNext()) {
                    it.next().setLayerType(0, null);
                }
                Iterator<View> it2 = ScreenStackController.this.incomingViews.iterator();
                while (it2.hasNext()) {
                    it2.next().setLayerType(0, null);
                }
                // The stack still holds front here, so the child at getStackSize() - 1 is front's
                // view.
                View childAt = ScreenStackController.this.screenContainer.getChildAt(ScreenStackController.this.getStackSize() - 1);
                ScreenStackController.this.screenContainer.removeView(childAt);
                ScreenStackController.this.saveScreenFields(front);
                ScreenStackController.this.screenStack.pop();
                ScreenStackController.this.resetChildViews();
                ScreenStackController.this.configureScreenNavBar(ScreenStackController.this.screenStack.peek());

                // The screen now on top gets back the focusable fields that completePush turned
                // off when it was covered.
                ScreenStackController.this.setFieldsFocusable(ScreenStackController.this.screenStack.peek().fieldViews, true);
                ScreenStackController.this.screenStack.peek().onActivityEvent(ActivityType.POP_SCREEN, PresentationHelper.build(ActivityExtra.FROM_CONTROLLER, front));
                ScreenStackController.this.screenStack.peek().getScrollView().enableScroll();
                ScreenStackController.this.setRefreshEnabledFor(ScreenStackController.this.screenStack.peek(), true);
                // Only the top-level controller points the menu drawer at the new top screen's
                // scroll view.
                if (ScreenStackController.this.parentController == null && ScreenStackController.this.screenStack.peek().scrollView != null) {
                    ScreenStackController.this.mainActivity.menuDrawer.scrollView = ScreenStackController.this.screenStack.peek().scrollView;
                    ScreenStackController.this.mainActivity.refreshMenu();
                }

                // Cleared last; it was set at the swipe's touch-down.
                ScreenStackController.this.transitioning = false;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationStart(Animator animator) {
            }
        });
    }

    /**
     * Title font, button icons and labels all depend on navBarConfig, so this runs after
     * loadNavBarConfig.
     */
    private void refreshNavBarStyle() {
        this.applyTitleFont();
        this.applyButtonIcons();
        this.updateContentDescriptions();
    }

    private void applyButtonIcons() {
        this.backButton.setImageResource(R.drawable.ic_back);
        this.closeButton.setImageResource(this.getCloseIcon());
        this.secondaryCloseButton.setImageResource(this.getSecondaryIcon());
        this.menuButton.setImageResource(R.drawable.ic_menu);
    }

    /**
     * Uses the configured right-button icon when there is one, otherwise the close drawable.
     */
    private int getCloseIcon() {
        Integer num = this.getRightButtonIcon();
        return num != null ? num : R.drawable.ic_close;
    }

    /**
     * Uses the config's title font when present, otherwise the medium font.
     */
    private void applyTitleFont() {
        FontStyle font = this.navBarConfig != null && this.navBarConfig.getTitleConfig() != null
                && this.navBarConfig.getTitleConfig().getFont() != null ? this.navBarConfig.getTitleConfig().getFont() : FontFactory.fontMedium();
        FontStyle.setFont(this.titleView, font);
    }

    /**
     * Only FormFieldView values change, and both normal and touch-mode focusability are set
     * together.
     */
    final void setFieldsFocusable(HashMap<String, View> hashMap, boolean z) {
        for (Map.Entry<String, View> entry : hashMap.entrySet()) {
            if (entry.getValue() instanceof FormFieldView) {
                entry.getValue().setFocusable(z);
                entry.getValue().setFocusableInTouchMode(z);
            }
        }
    }

    /**
     * Clears and rebuilds tweenedViews; a card screen's overlay first joins the list of the
     * transition view it matches, and outgoing views come before incoming ones.
     */
    final void mergeTransitionViews(BaseScreen fragmentScreen, BaseScreen fragmentScreen2) {
        this.tweenedViews.clear();
        if (fragmentScreen2 instanceof ScrollCardScreen) {
            tagTransitionView(fragmentScreen2.container, ((ScrollCardScreen) fragmentScreen2).overlayLayout);
        }
        if (fragmentScreen instanceof ScrollCardScreen) {
            tagTransitionView(fragmentScreen.container, ((ScrollCardScreen) fragmentScreen).overlayLayout);
        }
        this.tweenedViews.addAll(outgoingViews);
        this.tweenedViews.addAll(incomingViews);
    }

    /**
     * Checked in order: a configured right-button action runs on the top screen; inside a modal,
     * the parent closes its modal at once when exit is confirmed, otherwise the top screen is
     * asked through onCloseRequested; a stub build finishes the activity with modal animations;
     * anything else goes to the activity's back handling.
     */
    private void onCloseButtonTapped(MainActivity2 dt2, View view) {
        DebugLog.logInfo(this, " " + this.instanceId + " close button tapped");
        BaseScreen topScreen = getTopScreen();
        if (topScreen != null && this.navBarConfig != null && this.navBarConfig.getRightButtonConfig() != null && this.navBarConfig.getRightButtonConfig().getAction() != null) {
            topScreen.performAction(this.navBarConfig.getRightButtonConfig().getAction(), null);
            return;
        }
        if (this.parentController != null && this.parentController.hasModal()) {
            if (this.mainActivity != null && this.mainActivity.isExitConfirmed()) {
                dismissParent();
            } else if (this.screenStack.size() > 0 && this.screenStack.peek() != null) {
                this.screenStack.peek().onCloseRequested(() -> dismissParent());
            }
        } else if (AppUtils.isStubBuild()) {
            dt2.finish();
            dt2.overridePendingTransition(R.anim.modal_enter, R.anim.modal_exit);
        } else {
            dt2.onBackPressed();
        }
    }

    /**
     * Pushes with no callback and no action data.
     */
    public void pushScreenSimple(BaseScreen aC, boolean bl) {
        this.pushScreen(aC, bl, null, null);
    }

    @Override
    public void onSampleAdded() {
        // Old samples are dropped whenever a new one arrives, so the velocity reflects only recent
        // movement.
        FlingVelocityTracker.trimOldSamples(this.gestureHandlers);
    }

    public TDImageButton getBackButton() {
        return this.backButton;
    }

    /**
     * Runs when a back swipe is released at 50 or above: it animates progress back to 100 and
     * keeps the top screen. The time left is the remaining share of the duration, for example
     * progress 80 gives 1300 * 0.2 = 260 ms, and no time left settles at once.
     */
    private void finishSwipeForward() {
        long l = (long) (this.animationDuration / 100.0f * (100.0f - this.progress));
        if (l <= 0) {
            onSwipeFinished();
            return;
        }
        final BaseScreen baseScreen = this.screenStack.get(this.screenStack.size() - 2);
        final BaseScreen baseScreen2 = this.screenStack.peek();
        ValueAnimator ofFloat = ValueAnimator.ofFloat(this.progress, 100.0f);
        ofFloat.setInterpolator(new LinearInterpolator());
        ofFloat.setDuration(l);
        ofFloat.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                ScreenStackController.this.progress = (Float) valueAnimator.getAnimatedValue();
                ScreenStackController.this.updateAnimationFrame();
                ScreenStackController.this.applyBackgroundTransition(baseScreen, baseScreen2);
            }
        });
        ofFloat.start();
        this.animating = true;
        ofFloat.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                ScreenStackController.this.onSwipeFinished();
            }
        });
    }

    /**
     * Undoes what the swipe's touch-down changed: hardware layers are dropped, scrolling and the
     * top screen's state come back, and the background that was cleared to transparent is
     * repainted. The screen below, made visible at touch-down, is hidden again.
     */
    private void onSwipeFinished() {
        this.animating = false;
        Iterator<View> it = this.outgoingViews.iterator();
        while (it.hasNext()) {
            it.next().setLayerType(0, null);
        }
        Iterator<View> it2 = this.incomingViews.iterator();
        while (it2.hasNext()) {
            it2.next().setLayerType(0, null);
        }
        BaseScreen baseScreen = this.screenStack.peek();
        baseScreen.getScrollView().enableScroll();
        baseScreen.onRestored();
        baseScreen.backgroundView.setBackgroundColor(baseScreen.backgroundColor);
        if (baseScreen.backgroundImageView != null) {
            baseScreen.backgroundImageView.setVisibility(View.VISIBLE);
        }
        this.updateNavBarForScreen(baseScreen);
        this.transitioning = false;
        this.screenStack.get(this.screenStack.size() - 2).screenView.setVisibility(View.GONE);
    }

    /**
     * Gives each fading-out view a staggered window in progress units. With transitionSteps 32 the
     * step is 0.0625, the window length 0.1875 and the lead 0.125, so a forward run gives windows
     * 12.5..31.25 and 18.75..37.5, while a reverse run mirrors them to 87.5..68.75 and
     * 81.25..62.5.
     */
    final void prepareIncomingViews(boolean forward) {
        // Screens with progress 0 reverse the list, so the stagger starts from the other end.
        if (this.screenStack.peek().getScreen().progress == 0) {
            Collections.reverse(incomingViews);
        }
        int steps = transitionSteps;
        float f4 = 2.0f / steps;
        float f5 = 6.0f / steps;
        float offset = f4 * 2.0f;
        float f7 = 0.0f;
        float f6 = offset + 0.0f;
        for (int i = 0; i < incomingViews.size(); i++) {
            View imageView = incomingViews.get(i);
            if (forward) {
                TransitionType transitionType = this.screenStack.peek().getScreen().progress == 0 ? TransitionType.ANIM_TO_BOTTOM : TransitionType.ANIM_TO_LEFT;
                float f8 = f6 * 100.0f;
                f7 = f8 + 100.0f * f5;
                imageView.setTag(new AnimationTag(f8, f7, transitionType));
            } else {
                float f9 = f6 * 100.0f;
                f7 = 100.0f - (f5 * 100.0f + f9);
                imageView.setTag(new AnimationTag(100.0f - f9, f7, TransitionType.ANIM_TO_RIGHT));
            }
            f6 += f4;
        }
        // outgoingEnd keeps the last window's end; incomingEnd comes out as n * step + length, for
        // example 2 * 0.0625 + 0.1875 = 0.3125.
        outgoingEnd = f7;
        incomingEnd = f6 + f5 - offset;
    }

    /**
     * Gives each fading-in view a window that starts two steps after incomingEnd. Each view starts
     * with a hardware layer and alpha 0, and on a forward run is pre-offset by slideDistance,
     * downward for progress-0 screens and to the right otherwise.
     */
    final void prepareOutgoingViews(boolean forward) {
        if (forward) {
            // The top screen's content stays invisible until updatePushFrame passes the first
            // fade-in window's start.
            this.screenStack.peek().getScrollView().getChildAt(0).setVisibility(View.INVISIBLE);
        }
        float start = this.incomingEnd;
        int steps = this.transitionSteps;
        // With transitionSteps 32 the step is 0.15625 and the length 0.375, so after incomingEnd
        // 0.3125 the windows are 62.5..100 and 78.125..115.625.
        float stepSize = 5.0f / steps;
        float length = 12.0f / steps;
        float position = start + 2.0f * stepSize;
        float end = 0.0f;
        for (int i = 0; i < this.outgoingViews.size(); i++) {
            View view = this.outgoingViews.get(i);
            view.setLayerType(2, null);
            view.setAlpha(0.0f);
            if (forward) {
                if (this.screenStack.peek().getScreen().progress == 0) {
                    view.setTranslationY(this.slideDistance);
                } else {
                    view.setTranslationX(this.slideDistance);
                }
            }
            float begin = position * 100.0f;
            end = begin + length * 100.0f;
            if (forward) {
                TransitionType transitionType = this.screenStack.peek().getScreen().progress == 0 ? TransitionType.ANIM_FROM_BOTTOM : TransitionType.ANIM_FROM_RIGHT;
                view.setTag(new AnimationTag(begin, end, transitionType));
            } else {
                view.setTag(new AnimationTag(100.0f - begin, 100.0f - end, TransitionType.ANIM_FROM_LEFT));
            }
            position += stepSize;
        }
        // Shift all tags back so the last one still ends inside the 0..100 range
        if (forward) {
            // In the example the last end is 115.625, so every window shifts back by 15.625, to
            // 46.875..84.375 and 62.5..100.
            float overflow = end - 100.0f;
            if (overflow > 0.0f) {
                for (int i = 0; i < this.outgoingViews.size(); i++) {
                    AnimationTag tag = (AnimationTag) this.outgoingViews.get(i).getTag();
                    tag.startValue -= overflow;
                    tag.endValue -= overflow;
                }
            }
        } else {
            // In reverse the ends are mirrored, so a last end below 0 overflows; for -15.625 every
            // window shifts up by 15.625, to 53.125..15.625 and 37.5..0.
            float overflow = -(100.0f - end);
            if (overflow > 0.0f) {
                for (int i = 0; i < this.outgoingViews.size(); i++) {
                    AnimationTag tag = (AnimationTag) this.outgoingViews.get(i).getTag();
                    tag.startValue += overflow;
                    tag.endValue += overflow;
                }
            }
        }
    }

    /**
     * Maps a raw x to progress, so the left edge gives 100 and the right edge gives 0; for a
     * 1080px root, x = 270 gives 100 - 270 / 10.8 = 75.
     */
    private float getPercentFromX(float f) {
        return 100.0f - f / (this.rootView.getWidth() / 100.0f);
    }

    /**
     * Draws one frame of a reverse run as progress falls; it needs at least two screens. It lays
     * out the bar, tweens the views whose window contains the progress and snaps the rest, then
     * shows or hides the top screen's content.
     */
    private void updateAnimationFrame() {
        if (this.screenStack.size() < 2) {
            return;
        }
        BaseScreen baseScreen = this.screenStack.peek();
        updateTransitionLayout();
        float f = 100.0f;
        for (int i = 0; i < this.tweenedViews.size(); i++) {
            View childAt = this.tweenedViews.get(i);
            AnimationTag tag = (AnimationTag) childAt.getTag();
            float f2 = this.progress;
            float f3 = tag.startValue;
            // Reverse windows run from startValue down to endValue. The position inside the window
            // is scaled to 0..100; for window 87.5..68.75 at progress 78.125 it is 9.375 / 0.1875
            // = 50, and accelerating easing turns that into 25, so the view moves a quarter of
            // slideDistance and has alpha 0.75. Views outside their window snap: fading-out views
            // end hidden, fading-in views are hidden before their window and shown fully after it.
            if (f2 <= f3 && f2 >= tag.endValue) {
                float f4 = (f3 - tag.endValue) / 100.0f;
                float f5 = f3 - f2;
                if (f5 < 0.0f) {
                    f5 = 0.0f;
                }
                float f6 = f5 / f4;
                switch (tag.transitionType) {
                    case ANIM_FROM_LEFT: {
                        float interpolation = this.decelerator.getInterpolation(f6 / 100.0f) * 100.0f;
                        childAt.setTranslationX(-this.slideDistance + interpolate(0.0f, this.slideDistance, interpolation));
                        childAt.setAlpha(interpolate(0.0f, 1.0f, interpolation));
                        break;
                    }
                    case ANIM_TO_RIGHT: {
                        float interpolation = this.accelerator.getInterpolation(f6 / 100.0f) * 100.0f;
                        childAt.setTranslationX(interpolate(0.0f, this.slideDistance, interpolation));
                        childAt.setAlpha(interpolate(1.0f, 0.0f, interpolation));
                        break;
                    }
                    default:
                        break;
                }
            } else if (this.incomingViews.contains(childAt) && this.progress < tag.startValue) {
                childAt.setAlpha(0.0f);
            } else if (this.outgoingViews.contains(childAt) && this.progress > tag.endValue) {
                childAt.setAlpha(0.0f);
            } else if (this.outgoingViews.contains(childAt) && this.progress <= tag.endValue) {
                childAt.setTranslationX(0.0f);
                childAt.setAlpha(1.0f);
            } else if (this.incomingViews.contains(childAt) && this.progress >= tag.startValue) {
                childAt.setAlpha(1.0f);
                childAt.setTranslationX(0.0f);
            }
        }
        // The top screen's content stays visible only until progress drops below the end of the
        // last fading-out window.
        if (this.incomingViews.size() > 0) {
            f = ((AnimationTag) this.incomingViews.get(this.incomingViews.size() - 1).getTag()).endValue;
        }
        if (this.progress < f) {
            baseScreen.getScrollView().getChildAt(0).setVisibility(View.INVISIBLE);
        } else {
            baseScreen.getScrollView().getChildAt(0).setVisibility(View.VISIBLE);
        }
        // Lets the top screen react to the same progress value.
        baseScreen.onPopProgress(this.progress);
    }

    /**
     * Draws one frame of a forward run as progress rises; it needs at least two screens.
     */
    final void updatePushFrame() {
        if (this.screenStack.size() < 2) {
            return;
        }
        BaseScreen baseScreen = this.screenStack.peek();
        updateTransitionLayout();
        boolean z = false;
        for (int i = 0; i < this.tweenedViews.size(); i++) {
            View childAt = this.tweenedViews.get(i);
            AnimationTag tag = (AnimationTag) childAt.getTag();
            float f = this.progress;
            // Each window is widened by 1.5 at both ends, so views still reach their end state
            // when a frame skips past the edge.
            if (f >= tag.startValue - 1.5f && f <= tag.endValue + 1.5f) {
                // Margins are applied at most once per frame, on the first fading-in view that is
                // inside its window.
                if (!z && this.outgoingViews.contains(childAt)) {
                    applyScreenMargins(baseScreen);
                    z = true;
                }
                float f2 = tag.endValue;
                float f3 = tag.startValue;
                float f4 = (f2 - f3) / 100.0f;
                float f5 = this.progress - f3;
                if (f5 < 0.0f) {
                    f5 = 0.0f;
                }
                // Forward windows run upward, for example window 46.875..84.375 at progress 65.625
                // gives 18.75 / 0.375 = 50; decelerating easing turns that into 75, leaving a
                // quarter of the slide distance with alpha 0.75.
                float f6 = f5 / f4;
                switch (tag.transitionType) {
                    case ANIM_FROM_RIGHT: {
                        float interpolation = this.decelerator.getInterpolation(f6 / 100.0f) * 100.0f;
                        childAt.setTranslationX(this.slideDistance - interpolate(0.0f, this.slideDistance, interpolation));
                        childAt.setAlpha(interpolate(0.0f, 1.0f, interpolation));
                        break;
                    }
                    case ANIM_FROM_BOTTOM: {
                        float interpolation2 = this.decelerator.getInterpolation(f6 / 100.0f) * 100.0f;
                        float f7 = this.slideDistance;
                        float topOffset = baseScreen.topOffset;
                        // Sliding up from below also covers the screen's topOffset, so content
                        // rises past the space held for the bar.
                        childAt.setTranslationY(f7 + topOffset - interpolate(0.0f, f7 + topOffset, interpolation2));
                        childAt.setAlpha(interpolate(0.0f, 1.0f, interpolation2));
                        break;
                    }
                    case ANIM_TO_LEFT: {
                        float interpolation3 = this.accelerator.getInterpolation(f6 / 100.0f) * 100.0f;
                        childAt.setTranslationX(-interpolate(0.0f, this.slideDistance, interpolation3));
                        childAt.setAlpha(interpolate(1.0f, 0.0f, interpolation3));
                        break;
                    }
                    case ANIM_TO_BOTTOM: {
                        float interpolation4 = this.accelerator.getInterpolation(f6 / 100.0f) * 100.0f;
                        childAt.setTranslationY(interpolate(0.0f, this.slideDistance, interpolation4));
                        childAt.setAlpha(interpolate(1.0f, 0.0f, interpolation4));
                        break;
                    }
                    default:
                        break;
                }
            } else if (this.incomingViews.contains(childAt) && this.progress >= tag.endValue) {
                childAt.setAlpha(0.0f);
            }
        }
        // The top screen's content, hidden by prepareOutgoingViews, comes back once progress
        // passes the first fade-in window's start.
        ArrayList<View> list = this.outgoingViews;
        if (list != null && list.size() > 0) {
            float start = ((AnimationTag) this.outgoingViews.get(0).getTag()).startValue;
            if (this.progress > start && baseScreen.getScrollView().getChildAt(0).getVisibility() == View.INVISIBLE) {
                baseScreen.getScrollView().getChildAt(0).setVisibility(View.VISIBLE);
            }
        }

        // After the last fade-out window ends, every child of the screen below is hidden, once per
        // push.
        if (this.progress > this.outgoingEnd && !this.outgoingFaded) {
            BaseScreen baseScreen2 = this.screenStack.get(this.screenStack.size() - 2);
            for (int i3 = 0; i3 < baseScreen2.container.getChildCount(); i3++) {
                baseScreen2.container.getChildAt(i3).setAlpha(0.0f);
            }
            this.outgoingFaded = true;
        }
        baseScreen.onPushProgress(this.progress);
    }

    /**
     * The touch strip has two modes: on the home screen (outside stub builds) it drags the menu
     * drawer, elsewhere it drives a back swipe over the two top screens. Returning true consumes
     * the event; the action codes are 0 down, 2 move, 1 up and 3 cancel.
     */
    private void installSwipeListener() {
        this.touchOverlay = this.rootView.findViewById(R.id.touch_overlay);
        this.touchOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Gestures are ignored entirely when the back gesture is disabled.
                if (!ScreenStackController.this.isBackGestureEnabled()) {
                    return false;
                }
                // On the home screen the gesture drags the side menu instead of popping screens
                if (ScreenStackController.this.isHomeScreen() && !AppUtils.isStubBuild()) {
                    // The drawer gesture runs only when the drawer is unlocked, no modal is shown
                    // and no transition animates.
                    if (!ScreenStackController.this.mainActivity.menuDrawer.isLocked()) {
                        if (ScreenStackController.this.modalScreen == null && !ScreenStackController.this.animating) {
                            // Velocity is computed for every event, and a null result keeps the
                            // previous value.
                            Float swipeVel = FlingVelocityTracker.calculateVelocity(motionEvent, ScreenStackController.this.gestureHandlers, ScreenStackController.this.self, SdkTracker.velocityFactor);
                            if (swipeVel != null) {
                                ScreenStackController.this.swipeVelocity = swipeVel;
                            }
                            if (motionEvent.getAction() == 0) {
                                ScreenStackController.this.touchDownX = motionEvent.getX();
                                if (!ScreenStackController.this.mainActivity.menuDrawer.isOpen()) {
                                    ScreenStackController.this.mainActivity.refreshMenu();
                                }
                                ScreenStackController.this.screenStack.peek().getScrollView().resumeScroll();
                            } else if (motionEvent.getAction() == 2) {
                                if (ScreenStackController.this.mainActivity.menuDrawer.gestureBlocked) {
                                    return false;
                                }
                                // A drag that starts within the threshold of the left edge with
                                // the drawer closed is shifted back by the threshold, so the
                                // drawer does not jump by that amount.
                                if (ScreenStackController.this.touchDownX < ScreenStackController.this.swipeThreshold && !ScreenStackController.this.mainActivity.menuDrawer.isOpen()) {
                                    ScreenStackController.this.mainActivity.menuDrawer.dragTo(motionEvent.getRawX() - ScreenStackController.this.touchDownX - ScreenStackController.this.swipeThreshold);
                                } else {
                                    ScreenStackController.this.mainActivity.menuDrawer.dragTo(motionEvent.getRawX() - ScreenStackController.this.touchDownX);
                                }
                                ScreenStackController.this.screenStack.peek().getScrollView().resumeScroll();
                            } else if (motionEvent.getAction() == 1) {
                                if (ScreenStackController.this.mainActivity.menuDrawer.gestureBlocked) {
                                    ScreenStackController.this.mainActivity.menuDrawer.gestureBlocked = false;
                                    return false;
                                }
                                // A fast fling decides first; otherwise the drawer closes when it
                                // is pulled back past half of swipeDistance and opens in the other
                                // cases.
                                if (ScreenStackController.this.swipeVelocity > 10.0f) {
                                    ScreenStackController.this.mainActivity.menuDrawer.open();
                                } else if (ScreenStackController.this.swipeVelocity < -10.0f) {
                                    ScreenStackController.this.mainActivity.menuDrawer.close(null);
                                } else if (-ScreenStackController.this.mainActivity.menuDrawer.getOffset() > Math.round(ScreenStackController.this.swipeDistance / 2.0f)) {
                                    ScreenStackController.this.mainActivity.menuDrawer.close(null);
                                } else {
                                    ScreenStackController.this.mainActivity.menuDrawer.open();
                                }
                                ScreenStackController.this.mainActivity.menuDrawer.setTracking(false);
                            } else {
                                if (motionEvent.getAction() != 3) {
                                    return false;
                                }
                                ScreenStackController.this.mainActivity.menuDrawer.cancelDrag();
                            }
                            return true;
                        }
                    }
                    return false;
                }
                // Back swipes need at least two screens, no modal and no running animation.
                if (!ScreenStackController.this.animating && ScreenStackController.this.screenStack.size() > 1) {
                    if (ScreenStackController.this.modalScreen == null) {
                        Stack<BaseScreen> stack = ScreenStackController.this.screenStack;
                        BaseScreen screen2 = stack.get(stack.size() - 2);
                        BaseScreen screen = ScreenStackController.this.screenStack.peek();
                        if (motionEvent.getAction() == 0) {
                            // A touch that only closes the keyboard is not consumed and starts no
                            // swipe.
                            if (AppUtils.hideKeyboard(ScreenStackController.this.host)) {
                                return false;
                            }
                            // Sets up a reverse run like popScreen, except the stack is left
                            // unchanged until release and progress follows the finger.
                            ScreenStackController.this.transitioning = true;
                            ScreenStackController.this.outgoingViews = screen2.getTransitionViews();
                            ScreenStackController.this.incomingViews = screen.getTransitionViews();
                            ScreenStackController.this.computeTransitionSteps();
                            ScreenStackController.this.prepareIncomingViews(false);
                            ScreenStackController.this.prepareOutgoingViews(false);
                            ScreenStackController.this.mergeTransitionViews(screen, screen2);
                            screen2.getScrollView().disableScroll();
                            screen.getScrollView().disableScroll();
                            screen2.screenView.setVisibility(View.VISIBLE);
                            // The first frame already follows the finger, so the screens do not
                            // jump when the drag begins.
                            ScreenStackController.this.progress = ScreenStackController.this.getPercentFromX(motionEvent.getRawX());
                            ScreenStackController.this.updateNavBarForScreen(screen2);
                            ScreenStackController.this.updateAnimationFrame();
                            // The top screen's background is cleared to transparent so the screen
                            // below shows through while its views move.
                            screen.backgroundView.setBackgroundColor(0);
                            ScreenStackController.this.applyBackgroundTransition(screen2, screen);
                            screen.onHidden();
                        } else if (motionEvent.getAction() == 2) {
                            // Moves are ignored while the top screen refuses to go back, and
                            // progress keeps its last value.
                            if (ScreenStackController.this.screenStack.size() > 1 && ScreenStackController.this.screenStack.peek().canNavigateBack()) {
                                ScreenStackController.this.transitioning = true;
                                ScreenStackController.this.progress = ScreenStackController.this.getPercentFromX(motionEvent.getRawX());
                                ScreenStackController.this.host.hideKeyboard();
                                ScreenStackController.this.updateAnimationFrame();
                                ScreenStackController.this.applyBackgroundTransition(screen2, screen);
                            }
                        } else {
                            if (motionEvent.getAction() != 1 && motionEvent.getAction() != 3) {
                                return false;
                            }
                            // Below 50 the swipe completes and pops; at 50 or above it springs
                            // back to the top screen.
                            if (ScreenStackController.this.progress < 50.0f) {
                                ScreenStackController.this.cancelSwipeBack();
                            } else {
                                ScreenStackController.this.finishSwipeForward();
                            }
                        }
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Each fade-in view counts 5 steps and each fade-out view 2, plus fixed lead and tail, so 2
     * and 2 views give 10 + 6 + 4 + 12 = 32; the duration is always 1300 ms.
     */
    public void computeTransitionSteps() {
        int n = (outgoingViews.size() * 5) + 6 + (this.incomingViews.size() * 2) + 12;
        this.transitionSteps = n;
        this.animationDuration = 1300L;
    }

    /**
     * The modal screen wins over the stack's top screen, and video visit screens are never paused
     * here.
     */
    public void pauseTopScreen() {
        if (this.modalScreen != null && this.modalScreen.screenData != null && !(this.modalScreen instanceof VideoVisitScreen2)) {
            this.modalScreen.onPause();
        } else if (this.getTopScreen() != null && !(this.getTopScreen() instanceof VideoVisitScreen2)) {
            this.getTopScreen().onPause();
        }
    }

    /**
     * Mirrors pauseTopScreen: the modal screen first, and video visit screens are skipped.
     */
    public void startTopScreen() {
        if (this.modalScreen != null && this.modalScreen.screenData != null && !(this.modalScreen instanceof VideoVisitScreen2)) {
            this.modalScreen.onStart();
        } else if (this.getTopScreen() != null && !(this.getTopScreen() instanceof VideoVisitScreen2)) {
            this.getTopScreen().onStart();
        }
    }

    /**
     * Requires a modal to be showing. A modal with no nested navigator closes; a nested modal
     * handles the press recursively; a nested stack of more than one pops; otherwise the modal
     * closes when exit is confirmed, or is asked first through onExitRequested.
     */
    public void handleBackPress() {
        ScreenStackController screenStackController = this.modalScreen.navigator;
        if (screenStackController == null) {
            this.dismissModal();
        } else if (screenStackController.modalScreen != null) {
            screenStackController.handleBackPress();
        } else if (screenStackController.getStackSize() > 1) {
            this.modalScreen.navigator.popScreen(true, false, null);
        } else if (this.mainActivity != null && this.mainActivity.isExitConfirmed()) {
            this.dismissModal();
        } else {
            this.modalScreen.onExitRequested(this::dismissModal);
        }
    }

    /**
     * Resizes this bar and lets every stacked screen lay out again, then repeats for the modal's
     * controller, or re-applies web modal fonts when the modal has no controller.
     */
    public void refreshLayouts() {
        this.applyDimensions();
        for (BaseScreen fragmentScreen : this.screenStack) {
            fragmentScreen.onLayoutRefresh();
        }
        if (this.modalScreen != null) {
            ScreenStackController tc2 = this.modalScreen.navigator;
            if (tc2 != null) {
                tc2.refreshLayouts();
            } else {
                this.applyFonts();
            }
        }
    }

    /**
     * The Okay button takes the top screen's bar color, with lightBlue used when that color is
     * empty or white.
     */
    private void showTipDialog() {
        ArrayList<FormField> list = new ArrayList<>();
        FormField aVar = new FormField();
        aVar.title = SdkTracker.appTheme.localize("Okay");
        aVar.color = this.screenStack.peek().screenData.barColor;
        if (aVar.color.isEmpty() || aVar.color.equals("white")) {
            aVar.color = "lightBlue";
        }

        aVar.clickActionListener = new ClickActionListener() {
            @Override
            public void onClick(FormField field) {
                mainActivity.dismissAlert(true, null);
                SdkConfig.Companion.getInstance().setHasSeenBackTip(true);
                popScreen(true, false, null);
            }
        };
        list.add(aVar);
        mainActivity.showDialog(
                SdkTracker.appTheme.localize("Hold down the back button to start over"),
                SdkTracker.appTheme.localize("HERE'S A TIP"),
                SdkTracker.appTheme.localize("It's just that simple."),
                null, list, false,
                null);
    }

    public void restoreTouchWidth() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.touchOverlay.getLayoutParams();
        lp.width = this.host.getResources().getDimensionPixelSize(R.dimen.touch_overlay_width);
        this.touchOverlay.setLayoutParams(lp);
    }

    /**
     * With a modal the call is passed to the modal's controller, and a modal without one gets
     * nothing; with an empty stack it returns.
     */
    public void setActiveFieldsEnabled(boolean bl) {
        if (this.modalScreen != null) {
            if (this.modalScreen.navigator != null) {
                this.modalScreen.navigator.setActiveFieldsEnabled(bl);
            }
            return;
        }
        if (this.screenStack.size() == 0) {
            return;
        }
        for (FormField aVar : this.screenStack.peek().screenData.fields) {
            if (aVar.view == null || !(aVar.view instanceof FormFieldView)) continue;
            ((FormFieldView) aVar.view).resetDropDownIf(bl);
        }
    }

    public void dispatchTopScreenEvent() {
        this.screenStack.peek().onResume();
    }

    /**
     * Pops with a reverse animation from 100 to 0: to a named screen, to the root, or one level.
     * Screens between the destination and the top leave the stack at once, and the top leaves when
     * the animation ends.
     */
    public void popScreen(boolean animated, boolean goToRoot, String targetName) {
        if (this.animating || this.transitioning) {
            return;
        }
        // With one screen it pops nothing, except that a lone message room screen hands the back
        // press to the activity.
        if (this.screenStack.size() < 2) {
            if (this.screenStack.size() == 1 && this.screenStack.get(0) instanceof MessageRoomScreen) {
                this.host.onBackPressed();
            }
            return;
        }
        AppUtils.hideKeyboard(this.host);
        DebugLog.logInfo(this, " " + this.instanceId + " popScreen, tooRoot: " + goToRoot + " ,target: " + targetName + " | " + this.screenStack.size());
        // trackingEnabled stays off during the animation and comes back in the end listener.
        this.animating = true;
        SdkTracker.trackingEnabled = false;
        if (this.mainActivity != null) {
            this.mainActivity.navigationPending = false;
        }
        {
            BaseScreen baseScreen;
            // Every screen above the target leaves the stack and container, except those sharing
            // the top screen's name, so the top stays to animate out; a missing target leaves the
            // destination null.
            if (targetName != null) {
                baseScreen = null;
                boolean bl = false;
                Iterator<BaseScreen> iterator = this.screenStack.iterator();
                while (iterator.hasNext()) {
                    BaseScreen aC2 = iterator.next();
                    if (bl) {
                        if (!this.screenStack.peek().screenData.name.equals(aC2.screenData.name)) {
                            iterator.remove();
                            this.screenContainer.removeView(aC2.screenView);
                        }
                    } else if (aC2.screenData.name.equals(targetName)) {
                        baseScreen = aC2;
                        bl = true;
                    }
                }
            } else {
                // Without a name the destination is the root or the second screen from the top.
                baseScreen = goToRoot ? this.screenStack.get(0) : this.screenStack.get(this.screenStack.size() - 2);
                if (goToRoot) {
                    // The index stays 1 because removeElementAt shifts the rest down; stack A, B,
                    // C, D loses B and then C, leaving A, D.
                    int n = 1;
                    while (n < this.screenStack.size() - 1) {
                        this.screenContainer.removeView(this.screenStack.get(n).screenView);
                        this.saveScreenFields(this.screenStack.get(n));
                        this.screenStack.removeElementAt(n);
                    }
                }
            }
            // No destination means nothing changes, and the animating flag is released at once.
            if (baseScreen == null) {
                this.animating = false;
                return;
            }
            // The bar is set up for the destination before the frames run, so
            // updateTransitionLayout blends toward it.
            this.configureScreenNavBar(baseScreen);
            this.updateNavBarForScreen(baseScreen);
            baseScreen.screenView.setVisibility(View.VISIBLE);
            this.setFieldsFocusable(baseScreen.fieldViews, true);
            BaseScreen baseScreen2 = this.screenStack.peek();
            // The destination's views fade in and the top screen's views fade out.
            this.outgoingViews = baseScreen.getTransitionViews();
            this.incomingViews = baseScreen2.getTransitionViews();
            // The top screen hears onRemoved before its exit animation starts.
            this.screenStack.peek().onRemoved();
            this.computeTransitionSteps();
            this.prepareIncomingViews(false);
            this.prepareOutgoingViews(false);
            this.mergeTransitionViews(baseScreen2, baseScreen);
            baseScreen.getScrollView().disableScroll();
            baseScreen2.getScrollView().disableScroll();
            baseScreen2.backgroundView.setBackgroundColor(0);

            ValueAnimator valueAnimator = ValueAnimator.ofFloat(100.0f, 0.0f);
            valueAnimator.setInterpolator(new LinearInterpolator());
            // A duration of 0 runs the same start and end listeners with no visible animation.
            valueAnimator.setDuration(animated ? this.animationDuration : 0L);
            BaseScreen baseScreen3 = baseScreen;
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    ScreenStackController.this.progress = (Float) valueAnimator.getAnimatedValue();
                    ScreenStackController.this.updateAnimationFrame();
                    ScreenStackController.this.applyBackgroundTransition(baseScreen3, baseScreen2);
                }
            });
            valueAnimator.start();
            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    ScreenStackController.this.animating = false;
                    SdkTracker.trackingEnabled = true;
                    Iterator<View> iterator2 = ScreenStackController.this.outgoingViews.iterator();
                    while (iterator2.hasNext()) {
                        iterator2.next().setLayerType(0, null);
                    }
                    Iterator<View> iterator3 = ScreenStackController.this.incomingViews.iterator();
                    while (iterator3.hasNext()) {
                        iterator3.next().setLayerType(0, null);
                    }
                    // The stack still holds the top screen here, so this child is its view.
                    View childAt = ScreenStackController.this.screenContainer.getChildAt(ScreenStackController.this.getStackSize() - 1);
                    ScreenStackController.this.screenContainer.removeView(childAt);
                    ScreenStackController.this.saveScreenFields(baseScreen2);
                    ScreenStackController.this.screenStack.pop();
                    baseScreen2.hideLoading();
                    ScreenStackController.this.resetChildViews();
                    baseScreen3.getScrollView().enableScroll();
                    ScreenStackController.this.setRefreshEnabledFor(baseScreen3, true);
                    // 0 is IMPORTANT_FOR_ACCESSIBILITY_AUTO, which returns the destination's
                    // scroll view to default accessibility handling.
                    baseScreen3.getScrollView().setImportantForAccessibility(0);
                    baseScreen3.onActivityEvent(ActivityType.POP_SCREEN, PresentationHelper.build(ActivityExtra.FROM_CONTROLLER, baseScreen2));
                    // The destination's rest offsets decide which bar button takes focus.
                    ScreenStackController.this.updateFocusableButtons(baseScreen3);
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }

                @Override
                public void onAnimationStart(Animator animator) {
                }
            });
        }
    }

    /**
     * Keeps the live params object and copies the buttons' params and drawables into detached
     * buttons, for restoreButtons to put back later.
     */
    public void captureNavParams() {
        this.savedNavParams = (RelativeLayout.LayoutParams) this.navBarContainer.getLayoutParams();
        this.savedBackButton = new TDImageButton(this.mainActivity);
        this.savedCloseButton = new TDImageButton(this.mainActivity);
        this.copyButtonState(this.backButton, this.savedBackButton);
        this.copyButtonState(this.closeButton, this.savedCloseButton);
    }

    /**
     * Disables every FormFieldView field of the top screen's data; enableFields reverses it.
     */
    public void disableFields() {
        for (FormField aVar : this.screenStack.peek().screenData.fields) {
            if (aVar.view == null || !(aVar.view instanceof FormFieldView)) continue;
            aVar.view.setEnabled(false);
        }
    }

    public void enableFields() {
        for (FormField aVar : this.screenStack.peek().screenData.fields) {
            if (aVar.view == null || !(aVar.view instanceof FormFieldView)) continue;
            aVar.view.setEnabled(true);
        }
    }

    /**
     * Copies layout params into a new object and shares the drawable; a null button on either side
     * does nothing.
     */
    private void copyButtonState(TDImageButton imageButton, TDImageButton imageButton2) {
        if (imageButton == null || imageButton2 == null) {
            return;
        }
        imageButton2.setLayoutParams(new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) imageButton.getLayoutParams()));
        imageButton2.setImageDrawable(imageButton.getDrawable());
    }

    /**
     * Ignored when the screen is null or a modal is already showing. Video visit screens go to
     * launchVideoRoom and closed chats show an error; anything else gets a child controller in the
     * modal container, which slides in after layout.
     */
    public void showModal(BaseScreen screen, ApiResponse response) {
        if (screen == null || this.modalScreen != null) {
            return;
        }

        DebugLog.logInfo(this, " " + this.instanceId + " showModalScreen: " + screen.screenData.name + " | " + screen.screenData.osController + " | " + this.screenStack.size());
        // The response's soft cache holds the loading listener, which is stopped when the modal
        // cannot open.
        ApiResponse current = screen.apiResponse;
        LifecycleListener listener;
        if (current != null) {
            listener = (LifecycleListener) current.softCache.get();
        } else {
            listener = null;
        }

        // An open nav bar overlay is collapsed before anything is presented.
        this.navBarOverlay.collapse();
        if (screen instanceof VideoVisitScreen2) {
            this.launchVideoRoom(screen, listener);
            return;
        }

        if (screen instanceof QuickbloxChatController &&
                !QuickbloxChatController.Companion.isChatOpen(screen.screenData)) {
            if (listener != null) {
                listener.onStop();
            }
            this.mainActivity.showError(SdkTracker.appTheme.localize("This chat is closed"));
            return;
        }

        // The child inflates its own bar and stack into the modal container, and parentController
        // links it back for close handling and refreshes.
        ScreenStackController controller = new ScreenStackController(this.host, this.modalContainer);
        controller.parentController = this;
        controller.addScreenView(screen);
        // The hidden fields and response go on the screen before bindScreen, so the bind can use
        // them.
        if (response != null) {
            screen.hiddenFields = response.hiddenFields;
            screen.apiResponse = response;
        }
        screen.bindScreen(screen.screenData);
        controller.applyScreenBackground(screen.screenData);
        controller.applyScreenBackgroundColor(screen);
        controller.applyScreenMargins(screen);
        this.modalScreen = screen;

        this.modalScrim.setVisibility(View.VISIBLE);
        this.modalContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        if (this.mainActivity != null) {
            this.mainActivity.navigationPending = false;
        }
        // The bar behind the modal drops out of focus and accessibility; hideModalWithCallback
        // restores both.
        this.getNavBar().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        this.getNavBar().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        // Waits for the modal container's layout before sliding the modal in
        SlideLayoutListener layoutListener = new SlideLayoutListener(this, screen, listener);
        // The listener gets the controller, screen and loading listener it needs once the
        // container has a size.
        this.modalContainer.addOnLayoutChangeListener(layoutListener);
    }

    /**
     * Video visits do not join the stack: the visit screen is bound to the activity and becomes
     * the activity's active video screen.
     */
    private void launchVideoRoom(BaseScreen screen, LifecycleListener listener) {
        if (this.screenStack.size() > 0) {
            Screen top = this.screenStack.get(this.screenStack.size() - 1).screenData;
            // A top screen with TDScreenOptionDismissDialogOnTransition first closes the
            // activity's dialog.
            if (top != null && top.params.contains("TDScreenOptionDismissDialogOnTransition")) {
                mainActivity.dismissDialog();
            }
        }
        VideoVisitScreen2 videoAc = (VideoVisitScreen2) screen;
        videoAc.bindActivity(videoAc.activity = mainActivity);
        videoAc.loadingIndicator = listener;
        getNavBar().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        getNavBar().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        HashMap presentation = PresentationHelper.build(ActivityExtra.FROM_CONTROLLER, this.screenStack.peek());
        MainActivity2 activity = this.host;
        VideoVisitScreen2 activeVideo = activity.activeVideoScreen;
        // An existing video screen is swapped only when its visit is no longer active: that visit
        // is ended first and the launch event goes out from its callback; when the visit is still
        // active nothing is launched.
        if (activeVideo != null) {
            if (!activeVideo.visitActive) {
                activeVideo.endVisit(new Runnable() {
                    @Override
                    public void run() {
                        ScreenStackController.this.host.activeVideoScreen = videoAc;
                        screen.onActivityEvent(ActivityType.LAUNCH_VIDEO_ROOM, presentation);
                    }
                });
            }
        } else {
            activity.activeVideoScreen = videoAc;
            screen.onActivityEvent(ActivityType.LAUNCH_VIDEO_ROOM, presentation);
        }
    }

    /**
     * Only a fixed width, neither MATCH_PARENT nor 0, is recomputed from the top screen's ratio,
     * and then the modal's controller does the same.
     */
    public void updateTitleWidth() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.titleContainer.getLayoutParams();
        int width = lp.width;
        if (width != -1 && width != 0) {
            lp.width = Math.round((this.rootView.getWidth() - lp.leftMargin - lp.rightMargin) * this.screenStack.peek().titleWidthRatio);
            this.titleContainer.getParent().requestLayout();
        }
        if (this.modalScreen != null) {
            ScreenStackController tc2 = this.modalScreen.navigator;
            if (tc2 != null) {
                tc2.updateTitleWidth();
            }
        }
    }

    /**
     * Puts back the state saved by captureNavParams; without a capture the buttons and bar are
     * left as they are.
     */
    public void restoreButtons() {
        this.copyButtonState(this.savedBackButton, this.backButton);
        this.copyButtonState(this.savedCloseButton, this.closeButton);
        if (this.savedNavParams != null) {
            this.navBarContainer.setLayoutParams(this.savedNavParams);
        }
    }

    /**
     * Needs a MainActivity host; a running transition or null screen makes it return. Form params
     * and the response pass from the previous screen unless the new screen starts a new flow, and
     * the new screen is added before completePush trims the stack.
     */
    public void pushScreen(final BaseScreen screen, final boolean animate, final Runnable callback, final HashMap<String, Object> actionData) {
        if (this.animating || this.transitioning || screen == null) {
            return;
        }
        // Any drawer drag is cancelled, and drawer gestures stay blocked until completePush.
        this.mainActivity.menuDrawer.cancelDrag();
        this.mainActivity.menuDrawer.gestureBlocked = true;
        DebugLog.logInfo(this, " " + this.instanceId + " pushViewController: " + screen.screenData.name + " | " + screen.screenData.osController + " | " + this.screenStack.size());
        ApiResponse response = screen.apiResponse;
        final LifecycleListener listener = response != null ? (LifecycleListener) response.softCache.get() : null;
        if (this.mainActivity != null) {
            this.mainActivity.menuDrawer.onScreenPushed(screen.screenData.name);
        }
        if (screen instanceof VideoVisitScreen2) {
            launchVideoRoom(screen, listener);
            return;
        }
        // Set before layout so a second push or pop during the wait returns early.
        this.animating = true;
        SdkTracker.trackingEnabled = false;
        // Add the new screen
        int layoutRes = getLayoutResFor(screen);
        // Inflated against the container but not attached, then added at the end so it sits above
        // the views already there, in stack order.
        final View screenView = host.getLayoutInflater().inflate(layoutRes, this.screenContainer, false);
        if (SdkTracker.debugMode && layoutRes != R.layout.screen_sticky_footer && screenView != null) {
            screenView.setContentDescription(host.getResources().getString(R.string.screen_description));
        }
        this.screenContainer.addView(screenView);
        final BaseScreen previousScreen = this.screenStack.peek();
        // The screen being covered stops pull-to-refresh and any refresh in progress.
        setRefreshEnabledFor(previousScreen, false);
        this.applyNavBarOverlay(previousScreen);
        screen.attach(this, screenView);
        screen.bindScreen(screen.screenData);
        // Propagate form params
        if (screen.screenData.params.contains("TDScreenOptionStartNewFlow")) {
            // TDScreenOptionStartNewFlow gives the screen empty params and no response.
            screen.formParams = new FormParams();
            screen.apiResponse = null;
        } else {
            FormParams params = screen.formParams = previousScreen.copyFormParams();
            screen.apiResponse = previousScreen.apiResponse;
            if (previousScreen.hiddenFields != null) {
                // The stack's top is still the previous screen here, so its hidden fields are
                // merged into the copied params.
                params.addJsonParams(this.screenStack.peek().hiddenFields);
            }
        }

        // Progress-0 screens also start empty; the response is kept only when either screen is a
        // biometrics screen.
        if (screen.screenData.progress == 0) {
            screen.formParams = new FormParams();
            if (!(screen instanceof BiometricsViewController) && !(previousScreen instanceof BiometricsViewController)) {
                screen.apiResponse = null;
            }
        }
        // Added after binding, so configureScreenNavBar finds at least two screens and leaves the
        // blend to the frames.
        this.screenStack.add(screen);
        this.configureScreenNavBar(screen);
        if (this.mainActivity != null) {
            this.mainActivity.navigationPending = false;
        }
        this.outgoingFaded = false;
        // Waits for the new screen's layout before animating it in
        if (animate) {
            screenView.addOnLayoutChangeListener(new TransitionLayoutListener(this, screenView, screen, callback, actionData, listener));
        } else {
            // Simply apply the transactions and mark progress as completed
            this.progress = 100.0f;
            // Draws a single final frame at progress 100; completePush then puts the fading-in
            // views at rest and cleans up.
            this.updatePushFrame();
            previousScreen.onHidden();
            screen.onShown();
            this.completePush(previousScreen, callback, false, actionData);
            if (listener != null) {
                listener.onStop();
            }
        }
    }

    /**
     * Finishes a push: clears the flags, puts transition views at rest, tells the covered screen
     * it is covered and the top that it appeared. A progress-0 top trims the stack to itself;
     * every view below the top is hidden.
     */
    final void completePush(BaseScreen from, Runnable callback, boolean animated, HashMap<String, Object> actionData) {
        this.animating = false;
        SdkTracker.trackingEnabled = true;
        ArrayList<View> outgoing = this.outgoingViews;
        if (outgoing != null) {
            for (View view : outgoing) {
                view.setTranslationX(0.0f);
                view.setTranslationY(0.0f);
                view.setAlpha(1.0f);
                view.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        }
        ArrayList<View> incoming = this.incomingViews;
        if (incoming != null) {
            for (View view : incoming) {
                view.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        }
        // onCovered goes to the previous screen before the stack may be trimmed below.
        from.onCovered();
        BaseScreen topScreen = this.screenStack.peek();
        // A screen without progress starts a new flow, so everything below it is dropped
        if (topScreen.screenData.progress == 0) {
            // The whole stack below is dropped, each dropped screen hears onRemoved, and every
            // container view except the last is removed.
            topScreen.formParams = new FormParams();
            if (!(from instanceof BiometricsViewController) && !(topScreen instanceof BiometricsViewController)) {
                topScreen.apiResponse = null;
            }
            for (BaseScreen stacked : this.screenStack) {
                if (stacked != topScreen) {
                    stacked.onRemoved();
                }
            }
            this.screenStack.clear();
            this.screenStack.add(topScreen);
            if (this.screenContainer.getChildCount() > 1) {
                FrameLayout container = this.screenContainer;
                container.removeViews(0, container.getChildCount() - 1);
            }
        }
        // Action data given with the push lands in the new top screen's params, overriding keys
        // already there.
        if (actionData != null) {
            topScreen.formParams.params.putAll(actionData);
        }
        this.applyScreenBackgroundColor(topScreen);
        topScreen.onDidAppear();
        topScreen.onActivityEvent(ActivityType.PUSH_SCREEN, PresentationHelper.build(ActivityExtra.FROM_CONTROLLER, from));
        Screen data = topScreen.screenData;
        if (data != null) {
            String name = data.name;
            // The covered screen's fields lose focus, except when the top screen's data is named
            // VideoConsultRoom.
            if (name != null && !name.equals("VideoConsultRoom")) {
                this.setFieldsFocusable(from.fieldViews, false);
            }
        }
        topScreen.getScrollView().enableScroll();
        from.getScrollView().enableScroll();
        // Only the top-level controller points the drawer at the new scroll view.
        if (this.parentController == null) {
            ScreenScrollView scrollView = topScreen.scrollView;
            if (scrollView != null) {
                MainActivity activity = this.mainActivity;
                activity.menuDrawer.scrollView = scrollView;
                activity.refreshMenu();
            }
        }
        for (int i = 0; i < this.screenContainer.getChildCount() - 1; i++) {
            this.screenContainer.getChildAt(i).setVisibility(View.GONE);
        }
        MainActivity2 activity = this.mainActivity;
        activity.menuDrawer.gestureBlocked = false;
        // Posted rather than run inline, so it executes after this method, including the drop
        // below, has finished.
        if (callback != null) {
            activity.getHandler().post(callback);
        }
        // The previous screen leaves the stack and its view leaves the container.
        if (from.screenData.params.contains("TDScreenOptionDropFromBackstack")) {
            // TDScreenOptionDropFromBackstack removes the covered screen, so a later pop skips
            // over it.
            this.screenStack.remove(from);
            this.screenContainer.removeView(from.screenView);
        }
    }

    /**
     * Puts the top screen's container and footer children back at alpha 1 and no horizontal shift.
     */
    private void resetChildViews() {
        for (int i = 0; i < this.screenStack.peek().container.getChildCount(); i++) {
            View childAt = this.screenStack.peek().container.getChildAt(i);
            childAt.setAlpha(1.0f);
            childAt.setTranslationX(0.0f);
        }
        for (int i2 = 0; i2 < this.screenStack.peek().footerLayout.getChildCount(); i2++) {
            View childAt2 = this.screenStack.peek().footerLayout.getChildAt(i2);
            childAt2.setAlpha(1.0f);
            childAt2.setTranslationX(0.0f);
        }
    }

    // Nesting depth of this controller inside modal controllers
    private int getRootLevel(int i) {
        // A top-level controller returns the count passed in; each parent adds one, so a
        // first-level modal controller called with 0 gives 1.
        if (this.parentController == null) {
            return i;
        }
        return this.parentController.getRootLevel(i + 1);
    }

    /**
     * Expects a web modal to be inflated in the modal container; it sets its fonts and scaled
     * header height.
     */
    private void applyFonts() {
        FontStyle.setFont((TextView) this.modalContainer.findViewById(R.id.web_modal_label), FontFactory.fontLight().inMedium());
        FontStyle.setFont((TextView) this.modalContainer.findViewById(R.id.web_modal_button), FontFactory.fontMedium().inMedium());
        FontStyle.setFont((TextView) this.modalContainer.findViewById(R.id.web_modal_title), FontFactory.fontMedium().inMedium());
        View dv = this.modalContainer.findViewById(R.id.web_modal_header);
        ViewGroup.LayoutParams lp = dv.getLayoutParams();
        lp.height = this.mainActivity.getScaledSize(R.dimen.web_modal_header_height);
        dv.setLayoutParams(lp);
    }

    /**
     * Runs only when a view callback is registered, and calls it only when a level has changed
     * since the last call.
     */
    private void updateTints() {
        if (SdkRegistry.getViewCallback() == null) {
            return;
        }
        // The depth is compared with the global defaultFontScale, so a depth change in any
        // controller triggers a report.
        float newLevel = getRootLevel(0);
        boolean updated = false;
        if (newLevel != SdkTracker.defaultFontScale) {
            SdkTracker.defaultFontScale = newLevel;
            this.tintLevels[0] = newLevel;
            updated = true;
        }
        // Spacer weight 0.3 reports 0.7.
        float weight = this.navBarWeight;
        if (weight != lastNavWeight) {
            lastNavWeight = weight;
            this.tintLevels[1] = 1.0f - weight;
            updated = true;
        }
        // A back button at hiddenOffset reports 0 and at rest reports 1.
        if (backButton.getTranslationX() != lastBackTranslation) {
            lastBackTranslation = backButton.getTranslationX();
            this.tintLevels[2] = 1.0f - lastBackTranslation / this.hiddenOffset;
            updated = true;
        }
        if (this.closeButton.getTranslationX() != lastCloseTranslation) {
            lastCloseTranslation = this.closeButton.getTranslationX();
            this.tintLevels[3] = lastCloseTranslation / this.hiddenOffset + 1.0f;
            updated = true;
        }
        // The close and secondary buttons share the last slot; when both change, the secondary
        // value wins. A button at -hiddenOffset reports -1 + 1 = 0.
        if (this.secondaryCloseButton.getTranslationX() != lastSecondaryTranslation) {
            lastSecondaryTranslation = this.secondaryCloseButton.getTranslationX();
            this.tintLevels[3] = lastSecondaryTranslation / this.hiddenOffset + 1.0f;
            updated = true;
        }
        // Every level is clamped to 0..1 before it is sent.
        if (updated) {
            float[] fArr = this.tintLevels;
            for (int i = 0; i < fArr.length; i++) {
                if (fArr[i] > 1.0f) {
                    fArr[i] = 1.0f;
                } else if (fArr[i] < 0.0f) {
                    fArr[i] = 0.0f;
                }
            }
            SdkRegistry.getViewCallback().onFieldValue(SdkTracker.rootView, this.tintLevels);
        }
    }

    /**
     * Logo screens use -1, which is opaque white, and other screens their own background color.
     */
    private int getNavBarColor(BaseScreen aC) {
        if (aC.screenData.params.contains("TDScreenOptionNavBarLogo")) {
            return -1;
        }
        return aC.backgroundColor;
    }

    /**
     * Sets the top margin of the screen's refresh layout to leave room for the bar, after updating
     * the bar's color for the screen.
     */
    public void applyScreenMargins(BaseScreen aC) {
        int n = this.host.getResources().getDimensionPixelSize(R.dimen.nav_bar_height);
        ViewGroup.MarginLayoutParams lp = aC.refreshLayout.getMarginLayoutParams();
        this.updateNavBarForScreen(aC);
        // With the registry's debug flag the bar has no height, so the margins stay as they are.
        if (SdkRegistry.isDebugEnabled()) {
            return;
        }
        // Screens with a bar reserve its full height; card and NoBar screens reserve a share that
        // shrinks as progress rises, for example progress 25 with a 56px bar gives 42.
        if (!(aC instanceof ScrollCardScreen) && !aC.screenData.params.contains("TDScreenOptionNoBar")) {
            aC.topOffset = 0.0f;
            lp.topMargin = n;
        } else {
            aC.topOffset = (100.0f - this.progress) / 100.0f * n;
            lp.topMargin = Math.round(aC.topOffset);
        }
        aC.refreshLayout.setMarginLayoutParams(lp);
    }

    /**
     * Keeps the largest height seen, so a temporary shrink, such as one caused by an open
     * keyboard, is not reported.
     */
    public int getContainerHeight() {
        if (this.screenContainer.getHeight() > this.cachedHeight) {
            this.cachedHeight = this.screenContainer.getHeight();
        }
        return this.cachedHeight;
    }

    /**
     * An empty color name gives opaque white.
     */
    public void applyScreenBackground(Screen screen) {
        if (!screen.backgroundColor.isEmpty()) {
            setNavBarColorWithLabel(PulseColors.resolveColor(this.host, screen.backgroundColor), screen.backgroundImage);
            return;
        }
        setNavBarColorWithLabel(-1, screen.backgroundImage);
    }

    /**
     * Card, NoBar and non-zero mode screens get a transparent bar with the icon invisible.
     * Otherwise the bar takes the screen's color, blended from the screen below during a
     * transition.
     */
    public void updateNavBarForScreen(BaseScreen aC) {
        boolean v = aC.screenData.params.contains("TDScreenOptionNavBarDivider");
        if (aC instanceof ScrollCardScreen || aC.screenData.params.contains("TDScreenOptionNoBar")) {
            this.navBarIcon.setVisibility(View.INVISIBLE);
            this.setNavBarColor(0, null, v);
            return;
        }
        if (aC.navBarMode != 0) {
            this.setNavBarColor(0, null, v);
            this.navBarIcon.setVisibility(View.INVISIBLE);
            return;
        }
        int n2 = this.getNavBarColor(aC);
        // The blend starts 1.5 before the first fade-in window. With that window at 46.875 it
        // starts at 45.375, and progress 72.69 gives 27.31 * 100 / 54.625, about 50, so half of
        // each color.
        if (this.screenStack.size() > 1) {
            ArrayList<View> outgoing = this.outgoingViews;
            if (outgoing != null && outgoing.size() > 0) {
                int target = this.getNavBarColor(aC);
                float f2 = ((AnimationTag) this.outgoingViews.get(0).getTag()).startValue - 1.5f;
                float percent = (this.progress - f2) * (100.0f / (100.0f - f2));
                BaseScreen aC3 = this.screenStack.get(this.screenStack.size() - 2);
                n2 = ColorUtils.blendARGB(this.getNavBarColor(aC3), target, percent / 100.0f);
            }
        }
        this.setNavBarColor(n2, null, v);
        this.navBarIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the screen's title and decides each nav bar button offset, the title margins and the
     * spacer weight for a screen. The layout is applied immediately only when no transition is
     * possible; otherwise updateTransitionLayout blends it.
     */
    public void configureScreenNavBar(BaseScreen fragmentScreen) {
        // The title text is set before the config loads, and the config then picks the title font.
        this.titleView.setText(fragmentScreen.getTitle());
        loadNavBarConfig(fragmentScreen.screenData);
        refreshNavBarStyle();
        setProgressBarHidden(fragmentScreen.screenData.params.contains("TDScreenOptionHideProgressBar"));

        // The tint is stored on the screen so updateTransitionLayout can blend button colors
        // between screens.
        fragmentScreen.navBarTint = PulseColors.resolveColor(host, fragmentScreen.screenData.barColor);

        // The menu button defaults to hidden; only the branch for screens with a menu button
        // brings it back to rest.
        if (!fragmentScreen.hasMenuButton()) {
            fragmentScreen.menuButtonOffset = this.hiddenOffset;
        }

        // The bar container is skipped by accessibility unless the progress branch gives it a
        // description.
        this.navBarContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        boolean z2 = this.navBarConfig != null && this.navBarConfig.getRightButtonConfig() != null;
        // Progress -1, or the home screen in a stub build, gets the close-button layout (last
        // branch); progress 0 or TDScreenOptionHideNavBarContent gets the menu and title layout;
        // positive progress gets back button, progress spacer and optional right button.
        if (fragmentScreen.screenData.progress != -1 && (!AppUtils.isStubBuild() || !fragmentScreen.screenData.params.contains("TDScreenOptionIsHome"))) {
            Screen data = fragmentScreen.screenData;
            if (data.progress != 0 && !data.params.contains("TDScreenOptionHideNavBarContent")) {
                int progress = fragmentScreen.screenData.progress;
                if (progress > 0) {
                    navBarContainer.setContentDescription(SdkTracker.appTheme.localize("Flow Progress: %s percent", progress));
                    navBarContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                    fragmentScreen.backButtonOffset = 0.0f;
                    fragmentScreen.secondaryCloseOffset = -this.hiddenOffset;
                    fragmentScreen.titleLeftMargin = this.gapWidth;
                    // The spacer takes what the progress leaves, so progress 40 gives weight 0.6.
                    fragmentScreen.spacerWeight = 1.0f - fragmentScreen.getScreen().progress / 100.0f;
                    fragmentScreen.titleWidthRatio = 1.0f;
                    if (z2) {
                        fragmentScreen.closeButtonOffset = 0.0f;
                        fragmentScreen.titleRightMargin = this.gapWidth;
                    } else {
                        fragmentScreen.closeButtonOffset = -this.hiddenOffset;
                        fragmentScreen.titleRightMargin = this.sideMargin;
                    }
                }
            } else {
                // Back and secondary close are moved away; the title layout depends on the menu
                // button and on whether the progress bar is collapsed, and the two collapsed cases
                // differ from the full ones only in width ratio 0.
                int offset = this.hiddenOffset;
                fragmentScreen.backButtonOffset = offset;
                fragmentScreen.secondaryCloseOffset = -offset;
                fragmentScreen.spacerWeight = 0.0f;
                if (fragmentScreen.hasMenuButton()) {
                    fragmentScreen.menuButtonOffset = 0.0f;
                    if (fragmentScreen.isProgressCollapsed()) {
                        fragmentScreen.titleLeftMargin = this.gapWidth;
                        fragmentScreen.titleRightMargin = this.sideMargin;
                        fragmentScreen.spacerWeight = 0.0f;
                        fragmentScreen.titleWidthRatio = 0.0f;
                    } else {
                        fragmentScreen.titleLeftMargin = this.gapWidth;
                        fragmentScreen.titleRightMargin = this.sideMargin;
                        fragmentScreen.spacerWeight = 0.0f;
                        fragmentScreen.titleWidthRatio = 1.0f;
                    }
                } else if (fragmentScreen.isProgressCollapsed()) {
                    fragmentScreen.titleRightMargin = fragmentScreen.titleLeftMargin = this.sideMargin;
                    fragmentScreen.titleWidthRatio = 0.0f;
                } else {
                    fragmentScreen.titleRightMargin = fragmentScreen.titleLeftMargin = this.sideMargin;
                    fragmentScreen.titleWidthRatio = 1.0f;
                }
                // A configured right button shows the close button and narrows the title's right
                // margin to the gap width.
                if (z2) {
                    fragmentScreen.closeButtonOffset = 0.0f;
                    fragmentScreen.titleRightMargin = this.gapWidth;
                } else {
                    fragmentScreen.closeButtonOffset = -this.hiddenOffset;
                }
            }
        } else {
            // Back and menu are moved away; TDScreenOptionNavBarType2 uses the secondary close
            // button with a full spacer and no title width, and other screens use the close button
            // with a full-width title.
            int offset = this.hiddenOffset;
            fragmentScreen.backButtonOffset = offset;
            fragmentScreen.menuButtonOffset = offset;
            if (fragmentScreen.screenData.params.contains("TDScreenOptionNavBarType2")) {
                fragmentScreen.closeButtonOffset = -this.hiddenOffset;
                fragmentScreen.secondaryCloseOffset = 0.0f;
                fragmentScreen.titleWidthRatio = 0.0f;
                fragmentScreen.spacerWeight = 1.0f;
            } else {
                fragmentScreen.closeButtonOffset = 0.0f;
                fragmentScreen.secondaryCloseOffset = -this.hiddenOffset;
                fragmentScreen.titleWidthRatio = 1.0f;
                fragmentScreen.spacerWeight = 0.0f;
            }
            fragmentScreen.titleLeftMargin = this.sideMargin;
            fragmentScreen.titleRightMargin = this.gapWidth;
        }
        // updateTransitionLayout turns this into the title-to-icon fade of applyTitleFade.
        if (fragmentScreen.screenData.params.contains("TDScreenOptionNavBarLogo")) {
            fragmentScreen.logoFade = 1.0f;
        } else {
            fragmentScreen.logoFade = 0.0f;
        }
        if (this.screenStack.size() < 2) {
            this.updateTransitionLayout();
        }
        // Runs on every call, even when the layout itself waits for a transition.
        this.updateFocusableButtons(fragmentScreen);
    }

    public void showNavBarActions(ArrayList<FormField> navBarActions, BaseScreen fragmentScreen) {
        this.navBarOverlay.setItems(this.mainActivity, navBarActions, fragmentScreen);
    }

    /**
     * Closing without a callback; dismissModal is the animated form.
     */
    public void hideModal(boolean animated) {
        hideModalWithCallback(animated, null);
    }

    public void dismissModal() {
        hideModal(true);
    }

    public void hideModalThen(Runnable runnable) {
        hideModalWithCallback(true, runnable);
    }

    /**
     * Returns when no modal is showing. The modal screen hears onHidden and onRemoved, the bar
     * gets its focus back, and the container slides down or snaps off; then the top screen gets
     * MODAL_DISMISSED, the callback runs and the top screen resumes.
     */
    public void hideModalWithCallback(boolean animated, Runnable callback) {
        if (this.modalScreen == null) {
            return;
        }
        DebugLog.logInfo(this, " " + this.instanceId + " hideModalScreen | " + this.screenStack.size());
        BaseScreen closing = this.modalScreen;
        // The name is read now because the screen is released before the animation ends.
        String screenName = closing.screenData != null ? closing.screenData.name : null;
        closing.onHidden();
        closing.onRemoved();
        HashMap dismissModal = PresentationHelper.build(ActivityExtra.FROM_CONTROLLER, this.modalScreen);
        // Cleared before the slide, so hasModal is already false while the modal slides away.
        this.modalScreen = null;
        if (this.mainActivity != null) {
            this.mainActivity.navigationPending = false;
        }
        this.getNavBar().setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        this.getNavBar().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        if (SdkTracker.debugMode && !this.mainActivity.isNavBarHidden()) {
            this.getNavBar().setVisibility(View.VISIBLE);
        }
        if (animated) {
            this.modalContainer.setLayerType(2, null);
            // Slides from 0 to the container height in 250 ms while the scrim fades from 1 to 0.
            ValueAnimator slide = ValueAnimator.ofFloat(0.0f, (float) this.modalContainer.getHeight());
            slide.setDuration(250L);
            slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator aVar) {
                    ScreenStackController.this.modalContainer.setTranslationY((Float) aVar.getAnimatedValue());
                    ScreenStackController.this.modalScrim.setAlpha(1.0f - aVar.getAnimatedFraction());
                }
            });
            slide.start();
            SdkTracker.trackingEnabled = false;
            slide.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationCancel(Animator aVar) {
                }

                @Override
                public void onAnimationEnd(Animator aVar) {
                    ScreenStackController.this.modalContainer.removeAllViews();
                    ScreenStackController.this.modalScrim.setVisibility(View.GONE);
                    ScreenStackController.this.modalContainer.setLayerType(0, null);
                    // Focus and MODAL_DISMISSED go to the top screen only when no form is active
                    // and no video is running; with a video running, the video screen is told
                    // which screen closed instead.
                    if (!SdkTracker.isFormActive && ScreenStackController.this.mainActivity.activeVideoScreen == null) {
                        ScreenStackController.this.setFieldsFocusable(ScreenStackController.this.screenStack.peek().fieldViews, true);
                        ScreenStackController.this.screenStack.peek().onActivityEvent(ActivityType.MODAL_DISMISSED, dismissModal);
                    } else if (ScreenStackController.this.mainActivity.activeVideoScreen != null) {
                        ScreenStackController.this.mainActivity.activeVideoScreen.onScreenClosed(screenName);
                    }
                    // Nesting depth changed, so the tint levels are sent again.
                    ScreenStackController.this.updateTints();
                    SdkTracker.trackingEnabled = true;
                    if (callback != null) {
                        callback.run();
                    }
                    ScreenStackController.this.resumeTopScreen();
                }

                @Override
                public void onAnimationRepeat(Animator aVar) {
                }

                @Override
                public void onAnimationStart(Animator aVar) {
                }
            });
        } else {
            // The instant path always sends MODAL_DISMISSED, with no form or video check.
            this.modalContainer.setTranslationY((float) this.modalContainer.getHeight());
            this.modalContainer.removeAllViews();
            this.modalScrim.setVisibility(View.GONE);
            this.screenStack.peek().onActivityEvent(ActivityType.MODAL_DISMISSED, dismissModal);
            if (callback != null) {
                callback.run();
            }
            this.resumeTopScreen();
        }
        // With the voice assistant on, the modal container stops consuming taps.
        if (SdkTracker.isVoiceAssistantEnabled()) {
            this.setModalClickable(false);
        }
    }

    /**
     * Paints the bar and tints the icon with the color; a true flag leaves the icon untinted at
     * alpha 0.1, which is how the divider option shows.
     */
    public void setNavBarColor(int n, String string, boolean bl) {
        // The background color is skipped when the string names a drawable resource.
        if (AppUtils.getDrawableResourceId(this.host, string) == 0) {
            this.navBarContainer.setBackgroundColor(n);
        }
        if (!bl) {
            this.navBarIcon.setColorFilter(n);
            this.navBarIcon.setAlpha(1.0f);
        } else {
            this.navBarIcon.clearColorFilter();
            this.navBarIcon.setAlpha(0.1f);
        }
    }

    public View getNavBarIcon() {
        return this.navBarIcon;
    }

    public void setNavBarIconResource(int n) {
        this.navBarOverlay.setIconResource(n);
    }

    public void setNavBarIconColor(int n) {
        this.navBarOverlay.setIconColor(n);
    }

    public void setNavBarGlobalAction(Action action) {
        this.navBarOverlay.setGlobalAction(action);
    }

    /**
     * Always tints the icon, because the divider flag is passed as false.
     */
    public void setNavBarColorWithLabel(int color, String backgroundImage) {
        setNavBarColor(color, backgroundImage, false);
    }

    /**
     * The title container gets the same color as the four buttons.
     */
    public void setButtonColors(int color) {
        this.closeButton.setButtonColor(color);
        this.secondaryCloseButton.setButtonColor(color);
        this.menuButton.setButtonColor(color);
        this.backButton.setButtonColor(color);
        this.titleContainer.setBackgroundColor(color);
    }

    /**
     * The title container serves as the progress bar, so hiding it hides the title too.
     */
    public void setProgressBarHidden(boolean hidden) {
        titleContainer.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    public void setProgressBarVisibility(int visibility) {
        titleContainer.setVisibility(visibility);
    }

    /**
     * Needs a MainActivity host; a moving menu drawer also counts as busy.
     */
    public boolean isBusy() {
        return this.transitioning || this.animating || this.mainActivity.menuDrawer.isAnimating();
    }

    /**
     * Reads the top screen, so an empty stack throws EmptyStackException.
     */
    public boolean isHomeScreen() {
        return this.screenStack.peek().screenData.params.contains("TDScreenOptionIsHome");
    }

    public boolean isMainController() {
        return this == this.mainActivity.navigationController;
    }

    public boolean hasModal() {
        return this.modalScreen != null;
    }

    /**
     * Clamps percent to 0..100 before blending; interpolate(10, 30, 25) gives 15, and a percent of
     * 150 gives 30.
     */
    public static float interpolate(float startValue, float endValue, float percent) {
        if (percent > 100.0f) {
            percent = 100.0f;
        } else if (percent < 0.0f) {
            percent = 0.0f;
        }
        return startValue + (endValue - startValue) / 100.0f * percent;
    }

    public RelativeLayout getNavBar() {
        return this.navBar;
    }

    /**
     * -1 is MATCH_PARENT, so the whole width accepts swipes.
     */
    public void expandTouchWidth() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.touchOverlay.getLayoutParams();
        lp.width = -1;
        this.touchOverlay.setLayoutParams(lp);
    }

    /**
     * Follows nested modal controllers down and returns the deepest scrim; without a modal it
     * returns this controller's own scrim.
     */
    public View getCurrentContainer() {
        if (this.hasModal()) {
            ScreenStackController tc2 = this.modalScreen.navigator;
            if (tc2 != null) {
                return tc2.getCurrentContainer();
            }
        }
        return this.modalScrim;
    }

    /**
     * Posted to the handler, so it runs after the current call. It rebuilds or replaces each
     * stacked screen whose name matches a new Screen with a different hash (any match in stub
     * builds), and runs callback after the last refreshed screen lays out.
     */
    public void refreshScreens(final ArrayList<Screen> screens, final BaseScreen parentScreen, final BaseScreen.ResponseCallback callback, final ActivityType actTypeIn) {
        this.host.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The parent controller gets the same refresh, posted on its own handler pass.
                if (ScreenStackController.this.parentController != null) {
                    ScreenStackController.this.parentController.refreshScreens(screens, parentScreen, callback, actTypeIn);
                }
                BaseScreen refreshScreen = null;
                for (int i = 0; i < ScreenStackController.this.screenStack.size(); i++) {
                    BaseScreen screenOnStack = ScreenStackController.this.screenStack.get(i);
                    for (Screen screen : screens) {
                        if (screen.name.equals(screenOnStack.screenData.name) && (AppUtils.isStubBuild() || screen.hashCode != screenOnStack.screenData.hashCode)) {
                            DebugLog.logInfo(this, " " + ScreenStackController.this.instanceId + " refreshing screen on stack: " + screenOnStack.screenData.name + " | " + screenOnStack.screenData.osController);
                            // With data held in memory, the screen manager's copy under the same
                            // identifier is used instead.
                            if (SdkTracker.settings.dataInMemory) {
                                screen = SdkTracker.screenManager.findScreen(screen.identifier);
                            }
                            // The replacement takes over the old screen's form params and launch
                            // data.
                            BaseScreen replacement = ScreenStackController.this.host.screenFactory.create(screen.osController);
                            replacement.formParams = screenOnStack.formParams;
                            replacement.launchData = screenOnStack.launchData;
                            replacement.screenData = screen;
                            // A card screen is replaced only when it is the screen that asked for
                            // the refresh; otherwise it keeps its object, takes the new data and
                            // rebuilds its child screens.
                            if (screenOnStack instanceof ScrollCardScreen && screenOnStack.screenData != null) {
                                if (screenOnStack == parentScreen) {
                                    ScreenStackController.this.pushScreenSimple(replacement, true);
                                } else {
                                    screenOnStack.screenData = screen;
                                    ((ScrollCardScreen) screenOnStack).buildChildScreens();
                                }
                            } else if (screenOnStack instanceof MessageCenterScreen && !(screenOnStack instanceof MessageDetailScreen) && screenOnStack.screenData != null) {
                                // A message center screen that is not a detail screen is replaced
                                // only when it asked for the refresh.
                                if (screenOnStack == parentScreen) {
                                    ScreenStackController.this.pushScreenSimple(replacement, true);
                                }
                            } else if (screenOnStack instanceof CysaRexChatScreen) {
                                ((CysaRexChatScreen) screenOnStack).showScreen(screen);
                            } else if (screenOnStack instanceof MessageRoomScreen) {
                                // A message room screen is always replaced by pushing the new one.
                                ScreenStackController.this.pushScreenSimple(replacement, true);
                            } else {
                                // Plain screens re-render in place. A screen that was hidden is
                                // made visible so it can lay out, then hidden again on its next
                                // frame, unless a pop has brought it back in meanwhile.
                                boolean alreadyHidden = screenOnStack.screenView.getVisibility() == View.GONE;
                                // Shown before rebinding so the screen can lay out.
                                screenOnStack.screenView.setVisibility(View.VISIBLE);
                                screenOnStack.screenData = screen;
                                // Old children are removed so bindScreen builds the content from
                                // scratch.
                                screenOnStack.container.removeAllViews();
                                screenOnStack.footerLayout.removeAllViews();
                                screenOnStack.bindScreen(screen);
                                screenOnStack.onActivityEvent(actTypeIn, null);
                                // Screens with TDScreenOptionRefreshScrollToTop scroll back to the
                                // top after the rebind.
                                if (screen.params.contains("TDScreenOptionRefreshScrollToTop") && screenOnStack.getScrollView() != null) {
                                    ScreenStackController.this.host.getHandler().post(() -> resetScroll(screenOnStack));
                                }
                                if (alreadyHidden) {
                                    screenOnStack.screenView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The screen stays visible only when an animation is
                                            // running and it is second from the top.
                                            if (!ScreenStackController.this.animating || ScreenStackController.this.screenStack.indexOf(screenOnStack) != ScreenStackController.this.screenStack.size() - 2) {
                                                screenOnStack.screenView.setVisibility(View.GONE);
                                            }
                                        }
                                    });
                                }
                            }
                            // Saved state is put back on a later pass, after the rebuilt views
                            // exist.
                            ScreenStackController.this.mainActivity.getHandler().post(() -> restoreState(screenOnStack));
                            refreshScreen = screenOnStack;
                        }
                    }
                }
                // Only the last refreshed screen gets the listener, so the callback runs once.
                if (refreshScreen != null && callback != null) {
                    BaseScreen finalRefreshedScreen = refreshScreen;
                    refreshScreen.screenView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            // Zero-width layouts are ignored; after the first real layout the
                            // callback is posted and the listener removes itself.
                            if (view.getWidth() == 0) return;
                            ScreenStackController.this.host.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.execute();
                                }
                            });
                            finalRefreshedScreen.screenView.removeOnLayoutChangeListener(this);
                        }
                    });
                }
            }

            // Scrolls smoothly back to the top.
            private static void resetScroll(BaseScreen screenOnStack) {
                screenOnStack.getScrollView().smoothScrollTo(0, 0);
            }

            // Restores the state and extras that the screen saved.
            private static void restoreState(BaseScreen screenOnStack) {
                screenOnStack.restoreState(screenOnStack.savedState, screenOnStack.savedExtras);
            }
        });
    }

    /**
     * Needs a non-empty URL. It inflates the web modal and loads the URL with JavaScript enabled;
     * the modal state is set and the slide-in runs only when no modal is showing.
     */
    public void showWebModalForScreen(String str, BaseScreen screen, WebViewCallback cb) {
        if (str != null && !str.isEmpty()) {
            DebugLog.logInfo(this, " " + this.instanceId + " showWebViewModal | " + this.screenStack.size());
            this.mainActivity.navigationPending = false;
            this.host.prepareForModal();
            // With a parent given, inflate attaches the layout and returns the modal container
            // itself, so later lookups search the whole container.
            View inflate = this.host.getLayoutInflater().inflate(R.layout.web_modal, this.modalContainer);
            cb.onViewInflated(inflate);
            WebView webView = inflate.findViewById(R.id.web_modal_webview);
            TextView textView = inflate.findViewById(R.id.web_modal_title);
            ProgressSpinner progressSpinner = inflate.findViewById(R.id.web_modal_spinner);
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView webView, String str) {
                    progressSpinner.setVisibility(View.GONE);
                    // The page title fills the header only when no title was set.
                    if (textView.getText().toString().isEmpty()) {
                        textView.setText(webView.getTitle());
                    }
                    // Agreement screens are marked as scrolled once the page has finished loading.
                    BaseScreen aCScreen = screen;
                    if (aCScreen instanceof AgreementScreen) {
                        ((AgreementScreen) aCScreen).setScrolled(true);
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String str) {
                    DebugLog.logInfo(this, " webView loading url: " + str);
                    return cb.shouldOverrideUrl(webView, str);
                }
            });
            // JavaScript runs, and every URL load goes through the callback's shouldOverrideUrl.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(str);
            // A modal already showing keeps its state; the page loads but no new slide-in runs.
            if (this.modalScreen != null) {
                return;
            }
            // The given screen becomes the modal screen, so hideModal can close it.
            this.modalScreen = screen;
            this.modalScrim.setVisibility(View.VISIBLE);
            this.modalContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            this.getNavBar().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            this.getNavBar().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            View.OnLayoutChangeListener slideInListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Slides from the container height up to 0 in 250 ms while the scrim fades in.
                    ValueAnimator slide = ValueAnimator.ofFloat(modalContainer.getHeight(), 0.0f);
                    slide.setDuration(250L);
                    slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            modalContainer.setTranslationY((Float) animation.getAnimatedValue());
                            modalScrim.setAlpha(animation.getAnimatedFraction());
                        }
                    });
                    SdkTracker.trackingEnabled = false;
                    slide.start();
                    slide.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            modalContainer.setLayerType(View.LAYER_TYPE_NONE, null);
                            SdkTracker.trackingEnabled = true;
                            // With the voice assistant on, focus moves to the title once the slide
                            // ends.
                            if (SdkTracker.isVoiceAssistantEnabled() && !SdkTracker.debugMode) {
                                ViewAccessibilityKt.setAccessibilityFocus(textView);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    // Removed after the first layout, so later layouts do not run the slide again.
                    modalContainer.removeOnLayoutChangeListener(this);
                }
            };
            modalContainer.addOnLayoutChangeListener(slideInListener);
        }
    }

    /**
     * Works like showWebModalForScreen but with no screen of its own, and it also reports page
     * starts and finishes to the callback.
     */
    public void showWebModal(final String url, final WebViewCallback callback) {
        if (url != null && !url.isEmpty()) {
            DebugLog.logInfo(this, " " + instanceId + " showWebViewModal | " + screenStack.size());
            mainActivity.navigationPending = false;
            host.prepareForModal();
            View view = host.getLayoutInflater().inflate(R.layout.web_modal, modalContainer);
            callback.onViewInflated(view);
            WebView webView = view.findViewById(R.id.web_modal_webview);
            final TextView textView = view.findViewById(R.id.web_modal_title);
            final ProgressSpinner progressSpinner = view.findViewById(R.id.web_modal_spinner);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView webView, String str, Bitmap bitmap) {
                    super.onPageStarted(webView, str, bitmap);
                    callback.onPageStarted2(view, webView, str);
                }

                @Override
                public void onPageFinished(WebView webView, String str) {
                    super.onPageFinished(webView, str);
                    progressSpinner.setVisibility(View.GONE);
                    if (textView.getText().toString().isEmpty()) {
                        textView.setText(webView.getTitle());
                    }
                    callback.onPageFinished2(view, webView, str);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String str) {
                    DebugLog.logInfo(this, " webView loading url: " + str);
                    return callback.shouldOverrideUrl(webView, str);
                }
            });
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(url);
            if (modalScreen != null) {
                return;
            }
            // A plain placeholder screen stands in as the modal, so hasModal is true and
            // hideModalWithCallback can close it like any other modal.
            modalScreen = new BaseScreen();
            modalScrim.setVisibility(View.VISIBLE);
            modalContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            getNavBar().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            getNavBar().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            View.OnLayoutChangeListener slideInListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    ValueAnimator slide = ValueAnimator.ofFloat(modalContainer.getHeight(), 0.0f);
                    slide.setDuration(250L);
                    slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            modalContainer.setTranslationY((Float) animation.getAnimatedValue());
                            modalScrim.setAlpha(animation.getAnimatedFraction());
                        }
                    });
                    SdkTracker.trackingEnabled = false;
                    slide.start();
                    slide.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            modalContainer.setLayerType(View.LAYER_TYPE_NONE, null);
                            SdkTracker.trackingEnabled = true;
                            if (SdkTracker.isVoiceAssistantEnabled() && !SdkTracker.debugMode) {
                                ViewAccessibilityKt.setAccessibilityFocus(textView);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    modalContainer.removeOnLayoutChangeListener(this);
                }
            };
            modalContainer.addOnLayoutChangeListener(slideInListener);
        }
    }

    /**
     * Screens with the overlay option collapse it when they are covered by a push.
     */
    private void applyNavBarOverlay(BaseScreen fragmentScreen) {
        if (fragmentScreen.screenData != null && fragmentScreen.screenData.params.contains("TDScreenOptionNavBarOverlay")) {
            this.navBarOverlay.collapse();
        }
    }

    /**
     * Inflates with no parent, adds the view and pushes the screen without animation or bar setup;
     * showModal uses it to seed a child controller.
     */
    public void addScreenView(BaseScreen fragmentScreen) {
        int layoutResFor = getLayoutResFor(fragmentScreen);
        final View screenChild = host.getLayoutInflater().inflate(layoutResFor, null);
        this.screenContainer.addView(screenChild);
        fragmentScreen.attach(this, screenChild);

        if (SdkTracker.debugMode && layoutResFor != R.layout.screen_sticky_footer && screenChild != null) {
            screenChild.setContentDescription(this.host.getResources().getString(R.string.screen_description));
        }

        this.screenStack.add(fragmentScreen);
    }

    public MainActivity getMainActivity() {
        return this.mainActivity;
    }

    /**
     * Shows the title in the bar and keeps the bar color for when the bar is drawn solid.
     */
    public void setTitleAndColor(String title, String barColor) {
        titleView.setText(title);
        this.titleBarColor = PulseColors.resolveColor(host, barColor);
    }

    /**
     * Sets the nav bar mode of the top screen (0: the normal bar with its back and close buttons,
     * any other: a transparent bar); a listener, when given, handles the back button instead.
     */
    public void setNavigation(int mode, View.OnClickListener listener) {
        BaseScreen top = getTopScreen();
        if (top != null) {
            top.navBarMode = mode;
            if (top.screenData != null) {
                updateNavBarForScreen(top);
            }
        }
        // A given listener replaces the constructor's back handler for the rest of this
        // controller's life.
        if (listener != null) {
            this.backButton.setOnClickListener(listener);
        }
    }

    /**
     * Draws the bar solid, in the color that setTitleAndColor gave.
     */
    public void setTitleBarSolid(boolean animated) {
        fadeTitleBarTo(this.titleBarColor, animated);
    }

    /**
     * Draws the bar transparent, so the content under it shows through.
     */
    public void setTitleBarOverlay(boolean animated) {
        fadeTitleBarTo(Color.TRANSPARENT, animated);
    }

    /**
     * Cancels any running fade, reads the current color from a ColorDrawable background (otherwise
     * transparent), and sets the new color at once when not animated or already equal.
     */
    private void fadeTitleBarTo(int color, boolean animated) {
        if (this.titleBarAnimator != null) {
            this.titleBarAnimator.cancel();
            this.titleBarAnimator = null;
        }
        int from = this.navBarContainer.getBackground() instanceof ColorDrawable
                ? ((ColorDrawable) this.navBarContainer.getBackground()).getColor() : Color.TRANSPARENT;
        if (!animated || from == color) {
            this.navBarContainer.setBackgroundColor(color);
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        // Uses animationDuration, which is 0 until computeTransitionSteps has run.
        animator.setDuration(this.animationDuration);
        animator.addUpdateListener(a -> this.navBarContainer.setBackgroundColor(
                ColorUtils.blendARGB(from, color, (float) a.getAnimatedValue())));
        this.titleBarAnimator = animator;
        animator.start();
    }

    /**
     * Unlike setTitleAndColor, this sets the text color and keeps the stored bar color unchanged.
     */
    public void setTitle(String title, String titleColor) {
        titleView.setText(title);
        titleView.setTextColor(PulseColors.resolveColor(host, titleColor));
    }

    public TDImageButton getSecondaryCloseButton() {
        return this.secondaryCloseButton;
    }

    public TDImageButton getCloseButton() {
        return this.closeButton;
    }

    public NavBarOverlayLayout getNavBarOverlay() {
        return this.navBarOverlay;
    }

    public NavigationBarConfig getNavBarConfig() {
        return this.navBarConfig;
    }

    public int getStackSize() {
        return this.screenStack.size();
    }

    /**
     * Returns null on an empty stack instead of throwing like peek.
     */
    public BaseScreen getTopScreen() {
        return this.screenStack.isEmpty() ? null : screenStack.peek();
    }

    public ScreenStackController getParentController() {
        return this.parentController;
    }

    private void resumeTopScreen() {
        if (!this.screenStack.isEmpty()) {
            this.screenStack.peek().onResume();
        }
    }

    /**
     * Requires a parent controller; it closes the parent's modal with animation.
     */
    private void dismissParent() {
        this.parentController.dismissModal();
    }

    public RelativeLayout getNavBarContainer() {
        return navBarContainer;
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * The overlay is hidden when neither screen uses it; otherwise its alpha is blended by
     * progress.
     */
    private void setOverlayAlpha(float from, float to) {
        if (!(from > 0.0f) && !(to > 0.0f)) {
            this.navBarOverlay.setVisibility(View.GONE);
        } else {
            this.navBarOverlay.setVisibility(View.VISIBLE);
            this.navBarOverlay.setAlpha(interpolate(from, to, this.progress));
        }
    }

    /**
     * Disabled while a form and a video screen are both active, while the overlay is expanded, or
     * for screens with TDScreenOptionDisableBackGesture.
     */
    private boolean isBackGestureEnabled() {
        if (SdkTracker.isFormActive && this.mainActivity.activeVideoScreen != null) {
            return false;
        }
        if (this.navBarOverlay.isExpanded()) {
            return false;
        }
        BaseScreen top = this.getTopScreen();
        return top == null || !top.screenData.params.contains("TDScreenOptionDisableBackGesture");
    }

    /**
     * Blends the two screens' backgrounds by progress. Background images change only when they
     * differ and at least one exists; the from screen's background view takes the blended color,
     * so progress 0 shows its own color and 100 shows the other screen's.
     */
    final void applyBackgroundTransition(BaseScreen from, BaseScreen to) {
        String backgroundImage = from.screenData.backgroundImage;
        String backgroundImage1 = to.screenData.backgroundImage;
        if ((!backgroundImage.isEmpty() || !backgroundImage1.isEmpty())
                && !backgroundImage.equalsIgnoreCase(backgroundImage1)) {
            // Below 45 the from image gets a white filter with alpha progress * 5.6, for example
            // progress 20 gives 112; from 45 up, or with no image, it is covered by opaque white
            // (-1).
            if (from.backgroundImageView != null) {
                if (!backgroundImage.isEmpty()) {
                    float f1 = this.progress;
                    if (f1 < 45.0f) {
                        int argb = Color.argb(Math.round(f1 * 5.6f), 255, 255, 255);
                        from.backgroundImageView.setColorFilter(argb);
                    } else {
                        from.backgroundImageView.setColorFilter(-1);
                    }
                } else {
                    from.backgroundImageView.setColorFilter(-1);
                }
            }
            if (to.backgroundImageView != null) {
                if (!backgroundImage1.isEmpty()) {
                    float f1 = this.progress;
                    // The to image shows only above 55; a hidden one is made visible on its next
                    // frame, and below 55 or with no image it stays invisible.
                    if (f1 > 55.0f) {
                        int argb = Color.argb(Math.round((55.0f - f1) * 5.6f), 255, 255, 255);
                        to.backgroundImageView.setColorFilter(argb);
                        if (to.backgroundImageView.getVisibility() != View.VISIBLE) {
                            to.backgroundImageView.post(new Runnable() {
                                @Override
                                public void run() {
                                    to.backgroundImageView.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    } else {
                        to.backgroundImageView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    to.backgroundImageView.setVisibility(View.INVISIBLE);
                }
            }
        }
        int fromColor = from.backgroundColor;
        int toColor = to.backgroundColor;
        if (fromColor != toColor) {
            int blended = ColorUtils.blendARGB(fromColor, toColor, this.progress / 100.0f);
            from.backgroundView.setBackgroundColor(blended);
        }
    }

    /**
     * Returns false without a dialog when the press only closed the keyboard, otherwise shows the
     * dialog and returns true.
     */
    public boolean showStartOverDialog() {
        if (AppUtils.hideKeyboard(this.mainActivity)) {
            return false;
        }
        ArrayList<FormField> list = new ArrayList<>();
        FormField aVar = new FormField();
        aVar.title = SdkTracker.appTheme.localize("Okay");
        // The Okay button takes the top screen's bar color, with lightBlue used when that color is
        // empty or white.
        aVar.color = this.screenStack.peek().screenData.barColor;
        if (aVar.color.isEmpty() || aVar.color.equals("white")) {
            aVar.color = "lightBlue";
        }
        aVar.clickActionListener = new ClickActionListener() {
            @Override
            public void onClick(FormField field) {
                mainActivity.dismissAlert(true, null);
                // Okay pops to the root; any screen with TDScreenOptionSaveFieldValues between
                // root and top saves its fields on the way.
                popScreen(true, true, null);
            }
        };
        list.add(aVar);
        this.mainActivity.showDialog(SdkTracker.appTheme.localize("Start over?"), null,
                SdkTracker.appTheme.localize("You will be sent all the way back to the start and all your changes will be discarded"),
                this.host.getString(android.R.string.cancel), list, false, null);
        return true;
    }

    /**
     * FROM types fade a view in and TO types fade it out; the suffix gives the slide direction.
     */
    enum TransitionType {
        ANIM_FROM_RIGHT,
        ANIM_TO_LEFT,
        ANIM_TO_RIGHT,
        ANIM_FROM_LEFT,
        ANIM_TO_BOTTOM,
        ANIM_FROM_BOTTOM
    }

    /**
     * Shows the title at full alpha at once, and with animation fades it in from 0 over 250 ms.
     */
    public void showTitle(boolean animate) {
        titleView.setVisibility(View.VISIBLE);
        titleView.setAlpha(1.0f);
        if (!animate) {
            return;
        }
        // A running fade's listeners are removed before cancelling it, so its end listener cannot
        // hide the title that is being shown.
        if (titleAnimator != null && titleAnimator.isRunning()) {
            titleAnimator.removeAllListeners();
            titleAnimator.cancel();
        }
        titleAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        titleAnimator.setDuration(250L);
        titleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator anim) {
                titleView.setAlpha((Float) anim.getAnimatedValue());
            }
        });
        titleAnimator.start();
    }

    /**
     * With animation the title fades over 250 ms and is then gone; without, it goes at once.
     */
    public void fadeTitle(boolean animate) {
        if (animate) {
            // The previous animator keeps its listeners, so cancelling an earlier fade still runs
            // its end listener and hides the title.
            if (titleAnimator != null && titleAnimator.isRunning()) {
                titleAnimator.cancel();
            }
            titleAnimator = ValueAnimator.ofFloat(1.0f, 0f);
            titleAnimator.setDuration(250L);
            titleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    titleView.setAlpha((Float) animation.getAnimatedValue());
                }
            });
            titleAnimator.start();
            titleAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    titleView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationStart(Animator animation) {
                }
            });
            return;
        }

        titleView.setVisibility(View.GONE);
    }

    /**
     * Repaints the background, shows the image and clears any color filter a transition left on
     * it.
     */
    public void applyScreenBackgroundColor(BaseScreen fragmentScreen) {
        fragmentScreen.backgroundView.setBackgroundColor(fragmentScreen.backgroundColor);
        if (fragmentScreen.backgroundImageView != null) {
            fragmentScreen.backgroundImageView.setVisibility(View.VISIBLE);
        }
        if (fragmentScreen.backgroundImageView != null) {
            // Filter color 0 is fully transparent, so the image shows unfiltered.
            fragmentScreen.backgroundImageView.setColorFilter(0);
        }
    }

    /**
     * One view's window in progress units: forward runs go from startValue up to endValue, reverse
     * runs from startValue down; overflow shifting moves both together.
     */
    public class AnimationTag {
        public float startValue;
        public float endValue;
        TransitionType transitionType;

        /**
         * Private, so only this class creates tags, and it stores them as view tags.
         */
        private AnimationTag(float n, float n2, TransitionType animationTransitionType) {
            this.startValue = n;
            this.endValue = n2;
            this.transitionType = animationTransitionType;
        }
    }
}
