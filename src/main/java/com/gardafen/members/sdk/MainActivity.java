package com.gardafen.members.sdk;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.activeandroid.ActiveAndroid;
import com.gardafen.members.base.utils.timers.LogoutAlarmReceiver;
import com.gardafen.members.base.utils.timers.WarningAlarmReceiver;
import com.gardafen.members.sdk.api.ApiClient;
import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.utils.WaitingRoomPollingService;

import io.branch.referral.Branch;

import java.util.ArrayList;

import org.json.JSONObject;

import app.activity.ActivityType;
import app.base.BaseScreen;
import app.base.ScreenStackController;
import app.operation.OperationQueue;
import app.operation.OperationStatus;
import app.res.R;
import app.screens2.BlockingViewController;
import app.screens2.CloseMenuScreen;
import app.ui.BackgroundTaskManager;
import app.ui.BranchSetup;
import app.ui.DeepLinkHandler;
import app.ui.LocationHelper;
import app.ui.NewRelicInitializer;
import app.ui.ScreenParser;
import app.ui.TranslationLoader;
import app.ui.UnreadBadgeController;
import app.util.DebugLog;
import attestation.SessionTimer;
import biometric.BiometricAuthenticator;
import biometric.BiometricProvider;
import kotlinx.coroutines.Dispatchers;
import session.notification.SessionNotifications;
import startup.DependencyInitTask;
import startup.ViewBinderTask;

/**
 * The activity that the host starts. onCreate sets up the SDK (database, registry, theme,
 * translations, API client, bundled screens), binds the main layout and its controllers, shows
 * the root screen and starts the background download: the blocking screen until the first
 * download is done, then the login screen, or home with a member.
 */
public class MainActivity extends ActivityBase implements BackgroundTaskManager.BackgroundTaskListener,
        BackgroundTaskManager.SettingsTaskListener {

    /**
     * The running activity; null before the first onCreate and after onDestroy.
     */
    public static MainActivity instance;
    /**
     * True from onResume to onPause.
     */
    public static boolean isInForeground;
    public static boolean animationsEnabled = true;

    /**
     * The osController of the side menu's screen.
     */
    private static final String MENU_CONTROLLER = "MenuViewController";

    /**
     * Minutes without the member's activity before the session timer logs the member out; the
     * warning comes one minute before (its message names that time).
     */
    public static final int SESSION_TIMEOUT_MINUTES = 15;

    /**
     * The controller of the main stack, made by DependencyInitTask.
     */
    public ScreenStackController navigationController;
    /**
     * The side menu's screen, once the menu was shown.
     */
    public BaseScreen menuScreen;
    public AuthOverlayController authOverlayController;
    public LocationHelper locationHelper;
    public UnreadBadgeController unreadBadgeController;
    public DeepLinkHandler.DeepLinkController deepLinkController;
    public NotificationManager notificationManager;
    public AlarmManager alarmManager;
    public BiometricProvider biometricManager;
    public View navBarLogo;

    /**
     * State of the re-authentication that the login overlay asks for.
     */
    public final AuthPromptState authPromptState = new AuthPromptState();
    public boolean authRequested;
    public boolean authInProgress;
    /**
     * Runs once the login overlay is gone after a successful login.
     */
    public Runnable pendingAuthAction;
    public boolean blockedByRootWarning;
    /**
     * The device check: attests the device with SafetyNet and, on a device that fails, shows the
     * server's RootedDeviceWarning screen. Started in onCreate, stopped in onDestroy.
     */
    private SessionTimer rootCheck;
    /**
     * Set when the member confirmed leaving a screen that asks first (a live chat), so the exit
     * that follows goes through without asking again; cleared when a screen is shown.
     */
    private boolean exitConfirmed;
    /**
     * Cleared by a screen that sends the member to another app it expects back, so that the next
     * resume does not count as a return from the background.
     */
    public boolean lockOnResume = true;

    /**
     * The member's location for the screens.
     */
    public final LocationPermissions permissions = new LocationPermissions(this);
    /**
     * Actions that screens put off until the activity is resumed.
     */
    public final ActionQueue actionQueue = new ActionQueue();
    /**
     * Finishes a login that the biometric prompt of the login screen confirmed.
     */
    public final BiometricLogin biometricLogin = new BiometricLogin();
    /**
     * Whether search fields filter their options by the typed text; when off they show every
     * option.
     */
    public boolean searchEnabled = true;
    private OnNavigationChangedListener navigationChangedListener;

    /**
     * Hears the session timers' services: the warning shows its message, the logout logs the
     * member out and starts the app over on the login screen.
     */
    private final BroadcastReceiver sessionTimerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only these two actions are registered, so anything but logout is the warning.
            if ("logout_timer_intent".equals(intent.getAction())) {
                // The member's background tasks end before restartApplication rebuilds the layout
                // and root screen.
                User.logOutBackgroundTasks();
                restartApplication();
            } else {
                showDialog(SessionNotifications.getAppName(MainActivity.this), null,
                        SessionNotifications.sessionEndMessage(MainActivity.this), getString(android.R.string.ok), null, false, null);
            }
        }
    };

    /**
     * Hears that a screen came into view in the main stack, with the stack's size.
     */
    public interface OnNavigationChangedListener {
        void onNavigationChanged(int stackSize);
    }

    /**
     * Whether a re-authentication prompt waits to be started.
     */
    public static final class AuthPromptState {
        private boolean pending;

        public boolean isPending() {
            return this.pending;
        }

        public void request() {
            this.pending = true;
        }

        public void clear() {
            this.pending = false;
        }
    }

    /**
     * Actions that screens put off until the activity is next resumed, each with the screen that
     * queued it; an action runs only if its screen is still the top screen then.
     */
    public final class ActionQueue {
        /**
         * These are parallel lists: actions[i] was queued by screens[i]. Every add and remove
         * touches both.
         */
        private final ArrayList<Runnable> actions = new ArrayList<>();
        private final ArrayList<BaseScreen> screens = new ArrayList<>();

        public void queueAction(Runnable action, BaseScreen screen) {
            this.actions.add(action);
            this.screens.add(screen);
        }

        /**
         * Puts action in the place of old, or of every queued action when old is null, for the
         * top screen.
         */
        public void replace(Runnable old, Runnable action) {
            // The top screen is read before the removals. With no controller yet, the new action
            // has a null owner and runs on any resume.
            BaseScreen top = navigationController == null ? null : navigationController.getTopScreen();
            // Walking backward keeps the indexes not yet visited valid while entries are removed.
            // With old null, every entry goes, whatever screen queued it.
            for (int i = this.actions.size() - 1; i >= 0; i--) {
                if (old == null || this.actions.get(i) == old) {
                    this.actions.remove(i);
                    this.screens.remove(i);
                }
            }
            queueAction(action, top);
        }

        /**
         * Runs the queued actions of the top screen and drops the others.
         */
        void runQueued() {
            BaseScreen top = navigationController == null ? null : navigationController.getTopScreen();
            // The lists are copied and emptied before anything runs. An action that queues another
            // leaves it for the next resume instead of changing the lists being walked.
            ArrayList<Runnable> queued = new ArrayList<>(this.actions);
            ArrayList<BaseScreen> owners = new ArrayList<>(this.screens);
            this.actions.clear();
            this.screens.clear();
            for (int i = 0; i < queued.size(); i++) {
                // A null owner always runs. Actions of screens no longer on top are dropped, not
                // kept.
                if (owners.get(i) == null || owners.get(i) == top) {
                    queued.get(i).run();
                }
            }
        }
    }

    /**
     * The login screen's biometric prompt succeeded: the member's stored session goes on. Over
     * the login overlay of a locked session the overlay goes away; as the root login screen, the
     * member's home screen comes instead.
     */
    public final class BiometricLogin {

        public void complete() {
            // The flags clear and the active time is stamped on every path, the error path
            // included.
            authInProgress = false;
            authRequested = false;
            SdkConfig.Companion.getInstance().setLastActiveTime(System.currentTimeMillis());
            // An overlay means a locked session. Hiding it is all, and the stack under it stays as
            // it was.
            if (authOverlayController != null && authOverlayController.isOverlayVisible()) {
                authOverlayController.hideOverlay();
                return;
            }
            // Without a stored member, a biometric success cannot log in, so the password login is
            // asked for instead.
            if (SdkTracker.currentUser == null) {
                showError(SdkTracker.appTheme.localize("Please log in with your username and password."));
                return;
            }
            BaseScreen home = Screen.loadScreenByName(MainActivity.this, getDefaultScreenName());
            if (home != null) {
                // Nothing is pushed when the home screen cannot be loaded.
                navigationController.pushScreenSimple(home, true);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setup, so instance is not null for anything reached from here on.
        instance = this;
        // The ORM must be ready before any model is read.
        ActiveAndroid.initialize(this);
        SdkRegistry.getInstance(this);
        // Points to pixels without and with the member's font scale (their ratio is that scale).
        SdkTracker.baseFontSize = getResources().getDisplayMetrics().density;
        SdkTracker.currentFontSize = getResources().getDisplayMetrics().scaledDensity;
        // The theme is made and attached before the translations load and before any localize
        // call.
        SdkTracker.appTheme = new SdkHelper();
        SdkTracker.appTheme.onActivityAttached(this);
        SdkTracker.appTheme.onContextReady(this);
        TranslationLoader.loadTranslations();
        SdkTracker.apiConfig = ApiClient.getInstance(getApplicationContext(), SdkTracker.currentScreenName);
        // Stored screens load before the bundled ones are parsed. Both come before showRootScreen
        // looks up the default screen.
        SdkTracker.screenManager.ensureLoaded();
        ScreenParser.loadScreens(this);
        this.biometricManager = new BiometricAuthenticator(this);
        Branch.getAutoInstance(this);
        // The metrics agent starts when the build names its token (newRelicApiKey).
        NewRelicInitializer.init(this);
        // Made before any early return. onDestroy stops it without a null check.
        this.rootCheck = new SessionTimer(this);
        this.rootCheck.start(getString(R.string.google_api_key));
        // After a failed startup, the timer receiver is not registered and no root screen or
        // download starts.
        if (!setUpContent()) {
            return;
        }
        // Only these two actions reach sessionTimerReceiver, which tells them apart by the logout
        // name.
        IntentFilter timerActions = new IntentFilter("warning_timer_intent");
        timerActions.addAction("logout_timer_intent");
        LocalBroadcastManager.getInstance(this).registerReceiver(this.sessionTimerReceiver, timerActions);
        // The root screen comes first, so the blocking screen is up when the download reports its
        // status.
        showRootScreen();
        startInitialization();
    }

    /**
     * Sets the main layout and runs the startup tasks: ViewBinderTask binds the views, then
     * DependencyInitTask makes the controllers that need them. False when one of them failed.
     */
    private boolean setUpContent() {
        // A restart replaces the whole view tree here, so the old menu screen is forgotten and
        // refreshMenu builds it again.
        setContentView(R.layout.activity_main);
        this.menuScreen = null;
        ViewBinderTask viewBinder = new ViewBinderTask(this);
        DependencyInitTask dependencies = new DependencyInitTask(this);
        // DependencyInitTask runs only after ViewBinderTask ends in SUCCESS, since the controllers
        // need the bound views.
        dependencies.addDependency(viewBinder, OperationStatus.SUCCESS);
        OperationQueue queue = new OperationQueue(false, null, Dispatchers.getDefault());
        queue.enqueue(viewBinder);
        queue.enqueue(dependencies);
        queue.drain();
        // The statuses are read right after drain, so both tasks must have ended by then.
        if (dependencies.getStatus() != OperationStatus.SUCCESS) {
            DebugLog.logError(this, "startup failed: " + viewBinder.getStatus() + " / " + dependencies.getStatus());
            return false;
        }
        this.navBarLogo = findViewById(R.id.nav_bar_logo);
        return true;
    }

    /**
     * Puts the first screen into the main stack: the blocking screen while the app has not
     * finished its first download, else the default screen.
     */
    private void showRootScreen() {
        // While blocked, the default screen is not loaded. A default screen that fails to load
        // also falls back to the blocking screen.
        BaseScreen screen = isBlocked() ? null : Screen.loadScreenByName(this, getDefaultScreenName());
        if (screen == null) {
            screen = this.screenFactory.create(BlockingViewController.VIEW_NAME);
            screen.screenData = blockingScreenModel();
        }
        // This needs a successful setUpContent: navigationController is used with no null check.
        ScreenStackController controller = this.navigationController;
        controller.addScreenView(screen);
        screen.bindScreen(screen.screenData);
        controller.applyScreenBackground(screen.screenData);
        controller.applyScreenBackgroundColor(screen);
        controller.applyScreenMargins(screen);
        controller.configureScreenNavBar(screen);
        // The shown, appear and initialization calls come only after the view is added, bound and
        // styled.
        screen.onShown();
        screen.onDidAppear();
        screen.onActivityEvent(ActivityType.APP_INITIALIZATION, null);
    }

    /**
     * The stored model of the blocking screen, or, when none is stored yet, one with its status
     * text, spinner and retry button.
     */
    private Screen blockingScreenModel() {
        // A blocking screen stored from the server wins over the one built here.
        Screen model = SdkTracker.screenManager.findScreen(BlockingViewController.VIEW_NAME);
        if (model != null) {
            return model;
        }
        model = new Screen();
        model.name = BlockingViewController.VIEW_NAME;
        model.identifier = BlockingViewController.VIEW_NAME;
        model.osController = BlockingViewController.VIEW_NAME;
        model.barColor = "white";
        model.params.add(Screen.TDScreenOptionNoBar);
        model.fields.add(newField("statusMessage", "text", ""));
        model.fields.add(newField("spinner", "spinner", null));
        model.fields.add(newField("retryButton", "callToActionButton", ""));
        return model;
    }

    private static FormField newField(String name, String type, String title) {
        FormField field = new FormField();
        field.name = name;
        field.type = type;
        // Titles and texts are never null. A null title becomes the empty string.
        field.title = title == null ? "" : title;
        field.text = "";
        return field;
    }

    /**
     * Starts the background download of settings and screens; the blocking screen follows its
     * status.
     */
    public void startInitialization() {
        SdkTracker.fieldRegistry.startBackgroundDownload(this, this);
    }

    /**
     * Starts the app over in this activity: the layout, controllers and root screen are made
     * again from the stored state.
     */
    public void restartApplication() {
        // An open dialog is dismissed first. If the startup tasks fail again, no root screen is
        // shown.
        dismissDialog();
        if (setUpContent()) {
            showRootScreen();
        }
    }

    /**
     * A changed server: the member's session and tokens are dropped.
     */
    public void resetSession() {
        SdkTracker.apiConfig.clearSession();
        SdkTracker.currentUser = null;
    }

    /**
     * Downloads everything again for a changed server or locale, behind the blocking screen.
     */
    public void reloadConfiguration() {
        // Cleared before the restart, so showRootScreen finds isBlocked true and shows the
        // blocking screen while the download runs.
        SdkConfig.Companion.getInstance().setInitialized(false);
        restartApplication();
        startInitialization();
    }

    /**
     * Continues after the root check let the member in: the root screen comes back when the stack
     * was emptied.
     */
    public void resumeFlow(boolean animated) {
        // Only an empty stack gets the root screen again.
        if (this.navigationController.getTopScreen() == null) {
            showRootScreen();
        }
    }

    /**
     * Follows an on-demand consult that the member just requested: its id is kept as the current
     * consult and the waiting room polling reports its status (consult_status_intent broadcasts
     * and, in the background, notifications).
     */
    public void openOnDemandConsult(String consultId) {
        long id;
        try {
            // Surrounding spaces are trimmed. Any other text that is not a long, overflow
            // included, is logged and ignored. consultId must not be null.
            id = Long.parseLong(consultId.trim());
        } catch (NumberFormatException e) {
            DebugLog.logError(this, "openOnDemandConsult: not a consult id: " + consultId);
            return;
        }
        SdkConfig config = SdkConfig.Companion.getInstance();
        config.setConsultationId(id);
        // The id and the start time are stored before the polling service is started.
        config.setPollingStartMillis(System.currentTimeMillis());
        startService(new Intent(this, WaitingRoomPollingService.class));
    }

    /**
     * The video room of a visit is up: the session timers leave the member alone until the visit
     * ends.
     */
    public void onVisitLoaded() {
        setFormOpen(true);
    }

    public void setOnNavigationChangedListener(OnNavigationChangedListener listener) {
        this.navigationChangedListener = listener;
    }

    /**
     * A screen came into view in the main stack.
     */
    public void onNavigationChanged(int stackSize) {
        // Showing a screen counts as the member's activity.
        restartSessionTimers();
        if (this.navigationChangedListener != null) {
            this.navigationChangedListener.onNavigationChanged(stackSize);
        }
    }

    public String getLoginScreenName() {
        return getString(R.string.login_screen_name);
    }

    /**
     * The login screen without a member, else the stored home screen.
     */
    public String getDefaultScreenName() {
        if (SdkTracker.currentUser != null) {
            // This walks a copy, since the download changes the stored screens. The first screen
            // marked home wins. A member with no home screen gets the login screen name.
            for (Screen screen : new ArrayList<>(SdkTracker.screenManager.screenOptions)) {
                if (screen.params.contains(Screen.TDScreenOptionIsHome)) {
                    return screen.name;
                }
            }
        }
        return getLoginScreenName();
    }

    public void setExitConfirmed(boolean confirmed) {
        this.exitConfirmed = confirmed;
    }

    public boolean isExitConfirmed() {
        return this.exitConfirmed;
    }

    /**
     * True until the first download finished: the blocking screen is up.
     */
    public boolean isBlocked() {
        // The flag lives in SdkConfig, so it survives restartApplication. reloadConfiguration
        // clears it.
        return !SdkConfig.Companion.getInstance().getInitialized();
    }

    /**
     * A deep link's navigation: the top screen runs an action of that type with the link's
     * params.
     */
    public void navigateTo(String actionType, JSONObject params, boolean animate) {
        // With no top screen, the link is dropped, not kept.
        BaseScreen top = this.navigationController.getTopScreen();
        if (top == null) {
            return;
        }
        Action action = new Action();
        action.type = actionType;
        // A link names the server path to request as mobile_url.
        action.value = params.optString("mobile_url", params.optString("value"));
        action.data = params;
        top.performAction(action, null);
    }

    // ---- Answers and downloads ----

    /**
     * Every answer of the API: stacked screens whose model changed are drawn again.
     */
    public void onApiResponse(ApiResponse response) {
        // Before the controller exists, an answer changes nothing on screen.
        if (this.navigationController != null && response.hasScreens()) {
            this.navigationController.refreshScreens(response.screens, null, null, ActivityType.REFRESH_STACK);
        }
    }

    @Override
    public void onTaskComplete(ApiResponse response) {
        // The downloaded screens are stored, so that the next start finds them (logout clears them).
        SdkTracker.screenManager.registerScreens(response.screens);
        // The screens are stored even without a controller. Only drawing needs it.
        if (this.navigationController != null && response.hasScreens()) {
            this.navigationController.refreshScreens(response.screens, null, null, ActivityType.BACKGROUND_DOWNLOAD);
        }
    }

    /**
     * New settings may bring new colors: the nav bar is drawn again.
     */
    @Override
    public void onSettingsLoaded(JSONObject settings) {
        // Posted to the handler so the nav bar is changed on its thread, whatever thread the
        // settings arrive on.
        getHandler().post(this::refreshNavBar);
    }

    /**
     * The server's certificate did not match its pin: no request can be trusted.
     */
    public void onCertificatePinningFailure() {
        // Posted for the same reason: the failure may be reported off the handler's thread.
        getHandler().post(() -> showError(SdkTracker.appTheme.localize(
                "A secure connection to the server could not be made.")));
    }

    // ---- Nav bar and title ----

    /**
     * A tap on the title scrolls the top screen back to its start.
     */
    public void onNavigationClicked() {
        BaseScreen top = this.navigationController == null ? null : this.navigationController.getTopScreen();
        if (top != null && top.scrollView != null) {
            top.scrollView.smoothScrollTo(0, 0);
        }
    }

    public void updateTitleLayout() {
        if (this.navigationController != null && this.navigationController.getTopScreen() != null) {
            this.navigationController.updateTitleWidth();
        }
    }

    /**
     * Lays out the nav bar again for the top screen.
     */
    public void refreshNavBar() {
        BaseScreen top = this.navigationController == null ? null : this.navigationController.getTopScreen();
        if (top != null) {
            this.navigationController.configureScreenNavBar(top);
            this.navigationController.updateNavBarForScreen(top);
        }
    }

    /**
     * The status bar takes the color of the login overlay while it shows, else the top screen's.
     */
    public void refreshSystemBars() {
        boolean overlay = this.authOverlayController != null && this.authOverlayController.isOverlayVisible();
        BaseScreen top = this.navigationController == null ? null : this.navigationController.getTopScreen();
        // Also white when there is no top screen.
        int color = overlay || top == null ? android.graphics.Color.WHITE : top.navBarTint;
        getWindow().setStatusBarColor(color);
    }

    /**
     * The side menu is the stored MenuViewController screen, drawn under the screens' container;
     * its rows push onto the main stack. A newer stored menu screen replaces the one shown.
     */
    public void refreshMenu() {
        if (this.menuDrawer == null) {
            return;
        }
        // A copy: the download changes the stored screens on its own thread.
        for (Screen screen : new ArrayList<>(SdkTracker.screenManager.screenOptions)) {
            // This compares references: an unchanged stored model keeps the menu, and a new model
            // object rebuilds it.
            if (MENU_CONTROLLER.equals(screen.osController) && (this.menuScreen == null || this.menuScreen.screenData != screen)) {
                if (this.menuScreen != null) {
                    // The old view goes before the new one is added, so rootView holds one menu.
                    this.rootView.removeView(this.menuScreen.screenView);
                }
                this.menuScreen = this.screenFactory.create(screen.osController);
                this.menuScreen.screenData = screen;
                View view = getLayoutInflater().inflate(ScreenStackController.getLayoutResFor(this.menuScreen), this.rootView, false);
                // Index 0 places the menu under the screens' container in drawing order.
                this.rootView.addView(view, 0);
                this.menuScreen.attach(this.navigationController, view);
                this.menuScreen.bindScreen(screen);
                this.menuDrawer.menuView = view;
                // Only the first MenuViewController screen is used.
                break;
            }
        }
        // The drawer refreshes even when the menu screen stayed.
        this.menuDrawer.refresh();
        if (this.menuDrawer.isOpen() && this.menuScreen instanceof CloseMenuScreen) {
            ((CloseMenuScreen) this.menuScreen).showCloseButtonAndFocus();
        }
    }

    public boolean isNavBarHidden() {
        // A missing nav bar counts as hidden.
        return this.navBar == null || this.navBar.getVisibility() != View.VISIBLE;
    }

    public boolean isNavTitleShown() {
        return this.titleView != null && this.titleView.getVisibility() == View.VISIBLE;
    }

    public String defaultNavTitle() {
        return getString(R.string.app_name);
    }

    /**
     * The title shown when a screen has none.
     */
    public String fallbackNavTitle() {
        return "";
    }

    public void resetNavTitle(boolean animate) {
        this.titleView.setText(defaultNavTitle());
        if (animate) {
            this.titleView.setAlpha(0f);
            // Fades in from fully transparent over 250 ms.
            this.titleView.animate().alpha(1f).setDuration(250L).start();
        }
    }

    /**
     * A form (a map, a visit) is open: the session timers leave it alone.
     */
    public void setFormOpen(boolean open) {
        SdkTracker.isFormActive = open;
        // Both flags always follow open together.
        timersSuspended = open;
    }

    /**
     * The member was active: the session timers' alarms start again, the warning one minute
     * before the logout; without a member they are cancelled.
     */
    public void restartSessionTimers() {
        if (this.alarmManager == null) {
            return;
        }
        // Request code 0 for both, but different receivers, so they are two separate alarms. Each
        // set below replaces the earlier alarm of its PendingIntent instead of adding one.
        PendingIntent warning = PendingIntent.getBroadcast(this, 0, new Intent(this, WarningAlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent logout = PendingIntent.getBroadcast(this, 0, new Intent(this, LogoutAlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Without a member both alarms are cancelled, so none fires after logout.
        if (SdkTracker.currentUser == null) {
            this.alarmManager.cancel(warning);
            this.alarmManager.cancel(logout);
            return;
        }
        // 15 minutes is 900_000 ms: the warning fires 840_000 ms from now and the logout at
        // 900_000. Elapsed time counts sleep, and WAKEUP wakes the device.
        long logoutAt = SystemClock.elapsedRealtime() + SESSION_TIMEOUT_MINUTES * 60_000L;
        this.alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, logoutAt - 60_000L, warning);
        this.alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, logoutAt, logout);
    }

    /**
     * A touch is the member's activity: the session timers start again.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // This runs before dispatch, so every touch counts, even one a screen consumes.
        restartSessionTimers();
        return super.dispatchTouchEvent(ev);
    }

    // ---- Lifecycle ----

    @Override
    protected void onStart() {
        super.onStart();
        if (this.navigationController != null) {
            // navigationController is null when setUpContent failed.
            this.navigationController.startTopScreen();
        }
        readDeepLink();
    }

    /**
     * A link opened the app while it ran: it is read like the one that started it.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first, so getIntent returns the new link, not the one that started the
        // activity.
        setIntent(intent);
        readDeepLink();
    }

    /**
     * Takes the link that opened the app (Branch hands it on) as the pending deep link, and opens
     * it when the screen shown is the one it waits for.
     */
    private void readDeepLink() {
        new BranchSetup().initialize();
        BaseScreen top = this.navigationController == null ? null : this.navigationController.getTopScreen();
        if (top != null && top.screenData != null && this.deepLinkController != null) {
            DeepLinkHandler.handleDeepLink(this.deepLinkController, top.screenData.name);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInForeground = true;
        // Any of the three marks a trip the app expected (a system dialog, another app) and skips
        // the lock.
        boolean fromOutside = this.externalActivityOpen || this.suppressResumeCheck || !this.lockOnResume;
        // All three reset on every resume, so each lets one resume through.
        this.externalActivityOpen = false;
        this.suppressResumeCheck = false;
        this.lockOnResume = true;
        BaseScreen top = this.navigationController == null ? null : this.navigationController.getTopScreen();
        if (top != null) {
            top.onResume();
        }
        if (this.activeVideoScreen != null) {
            this.activeVideoScreen.onResume();
        }
        if (!fromOutside && this.authOverlayController != null) {
            // Only a member with biometrics on is locked. hideIfAuthNotRequired then runs in every
            // case.
            if (SdkTracker.currentUser != null && this.biometricManager.isEnabled()) {
                // Back from the background: the member's session is locked until the biometric
                // prompt (or the login screen over it) lets the member in again.
                this.authRequested = true;
                this.authPromptState.request();
                this.authOverlayController.showOverlay(true);
            }
            this.authOverlayController.hideIfAuthNotRequired();
        }
        // Queued actions run after the top screen resumed. Actions of a screen covered since they
        // were queued are dropped.
        this.actionQueue.runQueued();
        restartSessionTimers();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isInForeground = false;
        if (this.navigationController != null) {
            this.navigationController.pauseTopScreen();
        }
        if (this.activeVideoScreen != null) {
            this.activeVideoScreen.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        BaseScreen top = this.navigationController == null ? null : this.navigationController.getTopScreen();
        if (top != null) {
            top.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        if (this.navigationController != null) {
            // Every stacked screen is destroyed, not only the top one.
            for (BaseScreen screen : this.navigationController.screenStack) {
                screen.onDestroy();
            }
        }
        // A newer activity may have set instance already, so only this activity's own reference is
        // cleared.
        if (instance == this) {
            instance = null;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.sessionTimerReceiver);
        this.rootCheck.stop();
        super.onDestroy();
    }

    /**
     * Back goes to an open dialog first, then to a modal, then to the top screen, then pops the
     * stack; on the root screen it leaves the app.
     */
    @Override
    public void onBackPressed() {
        if (isDialogShowing()) {
            dismissDialog();
            return;
        }
        ScreenStackController controller = this.navigationController;
        if (controller == null) {
            super.onBackPressed();
            return;
        }
        if (controller.hasModal()) {
            controller.handleBackPress();
            return;
        }
        // The video screen gets back after a modal and before the top screen.
        if (this.activeVideoScreen != null && this.activeVideoScreen.onBackPressed()) {
            return;
        }
        BaseScreen top = controller.getTopScreen();
        if (top != null && top.onBackPressed()) {
            return;
        }
        // The last screen is never popped. Back on it goes to the system.
        if (controller.getStackSize() > 1) {
            controller.popScreen(true, false, null);
        } else {
            super.onBackPressed();
        }
    }
}
