/*
 * Runs a video visit over the whole activity. When opened, the screen finds the consult id, loads
 * the video credentials and checks media permissions, then builds the video room, starts status
 * polling and asks for location. A local broadcast receiver follows the consult's status and ends
 * the visit on completion or cancellation. Leaving goes through endVisit, which closes the room
 * before exitVisit restores the app's screens, nav bar and tracking flags and unregisters the
 * receiver. The spinner view and the nav bar margin are shared state toggled by setVideoVisible,
 * keyed by currentScreenName for modals opened from the room.
 */
package app.screens2;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkConfig;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.api.ApiClient;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.DialogModel;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.WaitingRoomPollingService;
import com.gardafen.members.sdk.views.CarouselField2;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.CtaFieldView;

import app.base.BaseScreen;

import app.activity.ActivityExtra;
import app.activity.ActivityType;

import app.res.AttrIds;
import app.res.ItemIds;

import app.thread.ThreadFactory;

import app.util.DebugLog;
import app.ui.EventCategory;
import app.ui.FormElement;
import app.ui.LifecycleListener;
import app.ui.MediaPermissions;
import app.ui.PermissionResultListener;
import app.ui.PulseColors;
import app.ui.ScreenParser;
import app.ui.SdkUtils;

import app.ui.util.ApiRequestLocationKt;

import app.videoroom.Logger;
import app.videoroom.SessionCredentials;
import app.videoroom.VideoRoomManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields below are mostly written by the room setup callback and read by the exit, modal and
 * status paths, so they can still be null if setup never ran.
 */
public final class VideoVisitScreen2 extends VideoVisitScreen {
    /**
     * Name of the modal opened from the room; setVideoVisible(false, name) hides the spinner only
     * when name matches this or either is null, and clears it afterwards.
     */
    private String currentScreenName;

    /**
     * Taken from the exitDialog field named exitButton; performAction compares by identity to run
     * the exit actions and end the visit.
     */
    private FormField exitButton;
    private LinearLayout videoContainer;
    private CarouselField2 scrollView;

    private Screen helpModal;
    private Screen imageUploadInfo;
    private Screen childScreen;
    private VideoRoomManager videoCall;
    private TextView statusText;
    /**
     * Color name for the default confirm button; replaced by the child screen's bar color when
     * that is non-empty.
     */
    private String barColorName = "purple";

    /**
     * True from onActivityEvent until the room fades in (scheduleHide) or the visit ends.
     */
    public boolean visitActive;
    public LifecycleListener loadingIndicator;

    /**
     * The video room runs over the whole activity, outside any screen layout: it takes the
     * activity and the activity's stack controller as its own.
     */
    public void bindActivity(MainActivity activity) {
        attach(activity.navigationController, activity.findViewById(ItemIds.video_container));
    }

    @Override
    public void onActivityEvent(ActivityType activityType, HashMap<ActivityExtra, Object> paramsMap) {
        super.onActivityEvent(activityType, paramsMap);

        // Set before any lookup, so it stays true on a failed start until handleCallEnd clears it.
        visitActive = true;

        FrameLayout container = activity.findViewById(ItemIds.video_container);

        // findConsultId gives -1 when no id is found; each failure branch below goes through
        // showCallError, which ends the call as an error.
        consultId = findConsultId();
        DebugLog.logInfo(this, "consultId: " + consultId);
        if (consultId != -1) {

            if (SdkUtils.isStubBuild()) {
                // Stub builds record the consult id, narrowed to int, as the last screen id.
                SdkTracker.lastScreenId = (int) consultId;
            }

            // A null auth object and credentials that fail to parse from it both end in
            // showCallError.
            JSONObject videoAuthDetails =  loadVideoAuth(consultId);
            if (videoAuthDetails != null) {
                final SessionCredentials sessionCredentials = SessionCredentials.fromJson(videoAuthDetails);
                if (sessionCredentials != null) {
                    // The first runnable builds the room and the second stops the indicator and
                    // ends the call without the error message; ensurePermission runs the first at
                    // once when permissions are already held, otherwise after the request result.
                    ensurePermission(new Runnable() {
                        @Override
                        public void run() {
                            //get tint color from primary action button
                            int colorPrimary = PulseColors.getPrimaryColor(activity);

                            // Only the first child screen is used: it supplies the overlay fields
                            // in showVideoLayout and, when its bar color is set, the tint; e.g.
                            // barColor "green" replaces both the tint and barColorName.
                            if (screenData.childScreens.size() > 0) {
                                childScreen = screenData.childScreens.get(0);

                                //set tint to match layout
                                if (!childScreen.barColor.isEmpty()) {
                                    barColorName = childScreen.barColor;
                                    colorPrimary = PulseColors.resolveColor(activity, childScreen.barColor);
                                }
                            }

                            VideoRoomManager.Builder roomBuilder = new VideoRoomManager.Builder(activity);

                            // Room log lines go to the debug log by level, and every line, at any
                            // level, is also sent as a UI event.
                            roomBuilder.setLogger(new Logger() {
                                @Override
                                public void log(LogLevel level, String s) {
                                    if (level == LogLevel.INFO) {
                                        DebugLog.logInfo(this, s);
                                    } else if (level == LogLevel.ERR) {
                                        DebugLog.logError(this, s);
                                    }

                                    SdkTracker.appTheme.logEvent(EventCategory.UI, s);
                                }
                            });

                            // The room draws into the activity's video container, reports stats to
                            // postStats and closing to onCallFailed; its two fade listeners are
                            // stopLoading then scheduleHide.
                            videoCall = roomBuilder
                                    .setRootLayout(container)
                                    .setCredentials(sessionCredentials)
                                    .setControlTint(colorPrimary)
                                    .setEventListener(VideoVisitScreen2.this::postStats)
                                    .setFormatter(SdkTracker.appTheme::localize)
                                    .setOnClosed(this::onCallFailed)
                                    .setFadeListeners(this::stopLoading, this::scheduleHide)
                                    .build();

                            // Order matters: the room must exist before setupButtons sets
                            // listeners on it, and the receiver registered by polling may end the
                            // visit through videoCall.
                            startWaitingRoomPolling();

                            setupButtons();

                            activity.onVisitLoaded();

                            SdkConfig.Companion.getInstance().setLastPollTime(-1L);

                            // Does nothing unless the screen data has a send_location_url and a
                            // consult id was found.
                            requestLocation();
                        }

                        private void stopLoading() {
                            // Only a CtaFieldView indicator is stopped here; showVideoLayout later
                            // stops any indicator type.
                            if (loadingIndicator instanceof CtaFieldView) {
                                loadingIndicator.onStop();
                            }
                        }

                        private void scheduleHide() {
                            // The overlay is built 500 ms later, after the form container below is
                            // hidden, so the video shows first.
                            activity.getHandler().postDelayed(() -> showLayout(), 500);

                            // Hide form view to reveal the video
                            activity.mainLayoutContainer.setVisibility(View.GONE);

                            // The room is now showing, so visitActive falls to false and tracking,
                            // turned off in setupButtons for a CtaFieldView indicator, is turned
                            // back on.
                            visitActive = false;
                            SdkTracker.trackingEnabled = true;
                        }

                        private void onCallFailed() {
                            // The room closing on its own counts as a failure and shows the
                            // connection error.
                            handleCallEnd(true);
                        }

                        private void showLayout() {
                            showVideoLayout();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            if (loadingIndicator != null) {
                                loadingIndicator.onStop();
                            }
                            handleCallEnd(false);
                        }
                    });
                } else {
                    DebugLog.logError(this, "Error: videoAuthDetails missing info");
                    showCallError();
                }
            } else {
                DebugLog.logError(this, "Error: videoAuthDetails not found ");
                showCallError();
            }
        } else {
            DebugLog.logError(this, "Error: consultId not found ");
            showCallError();
        }
    }

    /**
     * Leaving the screen clears the form flag set in setupButtons and redraws the nav bar.
     */
    @Override
    public void onStop() {
        super.onStop();

        SdkTracker.isFormActive = false;
        activity.refreshNavBar();
    }

    /**
     * Teardown for a call that failed or never started. Unlike exitVisit, it does not call endRoom
     * or make the main layout visible again, and it leaves the spinner shown.
     */
    private void handleCallEnd(boolean isError) {
        if (isError) {
            activity.showError(SdkTracker.appTheme.localize("Error connecting to video call. Please try again later."));
        }

        if (loadingIndicator != null) {
            loadingIndicator.onStop();
        }

        //Want to show spinner before starting exit transition
        setSpinnerVisible(true);

        SdkTracker.isFormActive = false;
        activity.refreshNavBar();
        activity.activeVideoScreen = null;
        visitActive = false;
        SdkTracker.trackingEnabled = true;
        restoreAccessibility();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(statusReceiver);

        // Close activity if from stub but not from app
        if (SdkUtils.isStubBuild() && SdkUtils.isStandaloneActivity(activity)) {
            activity.finish();
        }
    }

    private void showCallError() {
        handleCallEnd(true);
    }

    /**
     * Final step of endVisit, run after the room has ended, or at once when there is no room. A
     * standalone stub activity just finishes with no animation and returns, so none of the resets
     * below run.
     */
    private void exitVisit(Runnable onCallLeft) {
        // Close activity if from stub but not from app
        if (SdkUtils.isStubBuild() && SdkUtils.isStandaloneActivity(activity)) {
            activity.finish();
            activity.overridePendingTransition(AttrIds.no_animation, AttrIds.no_animation);
            return;
        }

        // Run after video close callback if leaving video room
        if (onCallLeft != null) {
            onCallLeft.run();
        }

        // Clears what setup and endVisit set: the active video screen, the form flag, visitActive
        // and the tracking switch.
        activity.activeVideoScreen = null;
        SdkTracker.isFormActive = false;
        activity.refreshNavBar();
        visitActive = false;
        SdkTracker.trackingEnabled = true;
        // The ended room hears no more of the consult's status.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(statusReceiver);

        // Show the app's screens again, which the room hid when the call started
        activity.mainLayoutContainer.setVisibility(View.VISIBLE);
        // Clears the loading state that the default confirm button turns on.
        activity.setLoading(false);
    }

    @Override
    public void performAction(Action action, FormField field) {
        // Identity check against the field found in applyExitDialog; the base action still runs
        // afterward for every field.
        if (exitButton != null && exitButton == field) {
            runExitActions();
            endVisit(null);
        }

        super.performAction(action, field);
    }

    /**
     * Takes the first field named exitButton; if the dialog has none, exitButton keeps any earlier
     * value.
     */
    private void applyExitDialog(DialogModel dialogModel) {
        for (FormField f : dialogModel.getFields()) {
            if (f.name.equals("exitButton")) {
                exitButton = f;
                break;
            }
        }

        // With a room that is recording, the dialog's own action is kept.
        if (exitButton != null && (videoCall == null || !videoCall.isRecording())) {
            //no recording in process, dismiss dialog without action
            exitButton.action.value = "dismiss";
        }

        activity.showDialog(this, dialogModel);
    }

    /**
     * Tracking is turned off here and turned back on in exitVisit. If videoCall is null, endRoom
     * is never called and exitVisit runs at once.
     */
    public void endVisit(Runnable onCallLeft) {
        // Accessibility is restored and the spinner shown before the room starts closing.
        restoreAccessibility();
        SdkTracker.trackingEnabled = false;
        setSpinnerVisible(true);

        if (videoCall != null) {
            videoCall.endRoom(() -> exitVisit(onCallLeft));
        } else {
            exitVisit(onCallLeft);
        }
    }


    @Override
    public boolean onBackPressed() {
        // Back never leaves directly: without a room, or with the preview expanded, it asks to
        // confirm exit; otherwise it calls showPreview. Returning true marks the press as handled.
        if (videoCall == null || videoCall.isPreviewExpanded()) {
            showExitConfirm();
        } else {
            videoCall.showPreview();
        }
        return true;
    }

    /**
     * Called with a closed modal's name. Video publishing resumes only when the top screen has no
     * modal left; the spinner hides only for the modal opened from the room, per setVideoVisible.
     */
    public void onScreenClosed(String name) {
        // Only show video when closing top screen modal
        if (!activity.navigationController.getTopScreen().navigator.hasModal()) {
            if (videoCall != null) {
                videoCall.setPublishVideo(true);
            }
        }
        setVideoVisible(false, name);
    }

    @Override
    public void onLayoutRefresh() {
        // Re-validates each FormElement among the overlay's direct children; nothing happens
        // before showVideoLayout has created the overlay.
        if (videoContainer != null) {
            for (int i = 0; i < videoContainer.getChildCount(); i++) {
                View v = videoContainer.getChildAt(i);
                if (v instanceof FormElement) {
                    ((FormElement) v).validate();
                }
            }
        }
    }

    @Override
    public void onLocationPermissionGranted() {
        super.onLocationPermissionGranted();

        DebugLog.logInfo(this, "Location permission granted");

        // Updates go to this screen, whose onLocationChanged posts them.
        activity.permissions.startLocationUpdates(this, null, null, null);
    }

    @Override
    public void onLocationChanged(Location location) {
        super.onLocationChanged(location);

        // Each update is posted only when screen data, a consult id and a location URL are all
        // present.
        if (!canSendLocation()) {
            return;
        }

        // The shared formParams gets the location and consult_id; the send thread then reads this
        // same map.
        ApiRequestLocationKt.withLocation(formParams, location);
        formParams.params.put("consult_id", consultId);
        final String url = getLocationUrl();
        if (url == null)
            return;

        // Each update starts a new thread, so the POST runs off the main thread.
        final Thread thread = ThreadFactory.Companion.newThread(() -> sendLocation(url), "Location send thread");

        thread.start();
    }

    private void sendLocation(String _url) {
        SdkTracker.apiConfig.makeApiCall(ApiClient.HttpMethod.POST, _url, formParams.params, false);
    }

    private boolean canSendLocation() {
        return this.screenData != null
                && consultId != -1
                && getLocationUrl() != null;
    }

    private void requestLocation() {
        if (this.canSendLocation()) {
            // Location is deferred to the permission helper; onLocationFailed only logs.
            activity.permissions.runDeferred(this::onLocationFailed, this);
        }
    }

    private void onLocationFailed() {
        DebugLog.logDebug(this, "Unable to get user precise location");
    }

    private String getLocationUrl() {
        final Object url = SdkUtils.getScreenDataValue(this.screenData, "send_location_url");
        // A non-string send_location_url counts as missing.
        return url instanceof String ? (String) url : null;
    }

    private void setupButtons() {

        // With a CtaFieldView indicator, the room's drag offset comes from the spinner centre, and
        // tracking stays off until scheduleHide.
        if (loadingIndicator instanceof CtaFieldView) {
            VideoRoomManager.setDragOffset(((CtaFieldView) loadingIndicator).getSpinnerCenterLocation());
            SdkTracker.trackingEnabled = false;
        }

        setSpinnerVisible(false);
        SdkTracker.isFormActive = true;

        // The room's exit control shows the confirm dialog, as the back key does.
        videoCall.setClickListener(this::onExitClicked);

        // Upload and help controls get listeners only when their screens exist; the found screens
        // are kept for openImageUpload and openHelpModal.
        if ((imageUploadInfo = SdkTracker.screenManager.findScreen("ImageUploadInfo")) != null) {
            videoCall.setUploadListener(this::openImageUpload);
        }

        if ((helpModal = SdkTracker.screenManager.findScreen("ConsultationHelpModal")) != null) {
            videoCall.setHelpListener(this::openHelpModal);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The session pauses with the screen; on resume, permissions are checked again before the
        // session resumes, and a denial ends the visit.
        if (videoCall != null)
            videoCall.pauseSession();
    }

    @Override
    public void onResume() {
        super.onResume();

        ensurePermission(new Runnable() {
            @Override
            public void run() {
                if (videoCall != null)
                    videoCall.resumeSession();
            }
        }, new Runnable() {
            @Override
            public void run() {
                //permission not given, end consult
                endVisit(null);
            }
        });
    }

    //Permission check
    private void ensurePermission(final Runnable onPermissionGranted, final Runnable onPermissionDenied) {
        // Runs the granted runnable at once if all media permissions are held. Otherwise it
        // requests them, unless an external activity is already open, in which case neither
        // runnable runs.
        List<String> permissions = MediaPermissions.PERMISSIONS;

        if (SdkUtils.hasAllPermissions(activity, permissions)) {
            onPermissionGranted.run();
        } else {
            if (!activity.externalActivityOpen) {
                PermissionResultListener listener = new PermissionResultListener() {
                    @Override
                    public void onPermissionResult(int requestCode, String[] perms, int[] grantResults) {

                        // Cleared on any result, so a later call can request again.
                        activity.externalActivityOpen = false;

                        boolean allGranted = true;

                        // Results for other request codes are ignored, and neither runnable runs
                        // for them.
                        if (requestCode == 56789) {
                            for(int r : grantResults) {
                                if (r != PackageManager.PERMISSION_GRANTED) {
                                    allGranted = false;
                                    break;
                                }
                            }

                            if (allGranted) {
                                onPermissionGranted.run();
                            } else {
                                // Denial runs the caller's fallback first, then shows an error
                                // outside stub builds.
                                onPermissionDenied.run();

                                if (!SdkUtils.isStubBuild()) {
                                    activity.showError(SdkTracker.appTheme.localize("Required permission denied"));
                                }
                            }
                        }
                    }
                };
                activity.setPermissionResultListener(listener);
                // Set before requesting, so no second request starts while the system dialog is
                // up.
                activity.externalActivityOpen = true;
                activity.requestPermissions(permissions.toArray(new String[0]), 56789);
            }
        }
    }

    private void onExitClicked(View unused) {
        showExitConfirm();
    }

    private void showExitConfirm() {
        // A dialog named exitDialog in the screen data wins; otherwise a default dialog is built
        // with a single confirm option.
        for (DialogModel dialogModel : screenData.dialogs) {
            if (dialogModel.getName().equals("exitDialog")) {
                applyExitDialog(dialogModel);
                return;
            }
        }

        //if exit dialog not found, add default
        ArrayList<FormField> fieldOptions = new ArrayList<>();
        FormField confirmOption = new FormField();

        confirmOption.title = activity.getString(android.R.string.yes);
        // The confirm button uses the room's bar color name.
        confirmOption.color = barColorName;
        confirmOption.clickActionListener = new ClickActionListener() {
            @Override
            public void onClick(FormField field) {
                // Confirming follows the same path as exitButton: dismiss, show loading (cleared
                // in exitVisit), run the exit actions, end the visit.
                activity.dismissDialog();
                activity.setLoading(true);
                runExitActions();
                endVisit(null);
            }
        };
        fieldOptions.add(confirmOption);
        activity.showDialog(null, null, SdkTracker.appTheme.localize("Are you sure you want to leave this Video visit?"),
                activity.getString(android.R.string.no), fieldOptions, false, null);
    }

    private void runExitActions() {
        // exit_actions must be a JSON array, or nothing runs; entries for which
        // parseStandaloneAction gives null are skipped, and the rest run in array order.
        Object obj = SdkUtils.getScreenDataValue(this.screenData, "exit_actions");

        if (obj instanceof JSONArray) {
            JSONArray actions = (JSONArray) obj;

            for (int a = 0; a < actions.length(); a++) {
                Action action = ScreenParser.parseStandaloneAction(actions.optJSONObject(a));
                if (action != null) {
                    DebugLog.logInfo(this, "Video room exit action: " + action);
                    this.executeAction(action, null, true);
                }
            }
        }
    }

    private void restoreAccessibility() {
        // Reset accessibility focus options
        if (activity.navigationController != null) {
            // Puts the nav bar back to the default focus order and automatic accessibility
            // importance; nothing happens without a navigation controller.
            activity.navigationController.getNavBar().setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            activity.navigationController.getNavBar().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        }
    }

    /**
     * The spinner is SdkTracker.rootView; a null screen name shows or hides it whatever modal is
     * open.
     */
    private void setSpinnerVisible(boolean isVisible) {
        setVideoVisible(isVisible, null);
    }

    private void setVideoVisible(boolean isVisible, String forScreenName) {
        // Without the root view nothing changes, the nav bar margin included.
        if (SdkTracker.rootView == null) return;

        // Showing pushes the nav bar down by the root view's layout height, e.g. a 48 px tall root
        // view gives a 48 px top margin; hiding sets it back to 0.
        if (isVisible) {
            SdkTracker.rootView.setVisibility(View.VISIBLE);

            // Adjust topMargin of nav bar so that loading spinner is positioned correctly
            int topMargin = SdkTracker.rootView.getLayoutParams().height;
            ((ViewGroup.MarginLayoutParams) activity.navBar.getLayoutParams()).topMargin = topMargin;
        } else {
            // A hide for another modal's name is ignored, e.g. closing "A" while currentScreenName
            // is "B" keeps the spinner.
            if (forScreenName != null && currentScreenName != null && !forScreenName.equals(currentScreenName)) {
                return;
            }

            // Hide spinner and remove the nav bar's top margin
            SdkTracker.rootView.setVisibility(View.GONE);
            ((ViewGroup.MarginLayoutParams) activity.navBar.getLayoutParams()).topMargin = 0;

            // After a hide, later hides for any name go through.
            currentScreenName = null;
        }
    }

    private void openImageUpload(View unused) {
        // The upload screen is loaded by name and gets the room form's member_id, if there is one.
        BaseScreen uploadScreen = Screen.loadScreenByName(this.activity, imageUploadInfo.name);
        // pass member id to screen model
        if (this.formParams.params.containsKey("member_id")) {
            uploadScreen.formParams.params.put("member_id", this.formParams.params.get("member_id"));
        }

        // Remembered so that closing this modal, and no other, hides the spinner.
        currentScreenName = imageUploadInfo.name;
        setSpinnerVisible(true);

        // The modal goes on the current top screen; publishing stops until onScreenClosed turns it
        // back on once no modal is left.
        activity.navigationController.getTopScreen().navigator.showModal(uploadScreen, null);

        //stop video publishing while the modal is shown
        videoCall.setPublishVideo(false);
    }

    private void openHelpModal(View unused) {
        // The help screen is created from the stored screen's controller and given that screen's
        // data directly, rather than loaded by name.
        BaseScreen helpScreen = activity.screenFactory.create(helpModal.osController);
        helpScreen.screenData =  helpModal;
        currentScreenName = helpModal.name;
        setSpinnerVisible(true);

        activity.navigationController.getTopScreen().navigator.showModal(helpScreen, null);

        //stop video publishing while the modal is shown
        videoCall.setPublishVideo(false);
    }

    private void postStats(HashMap<String, Object> data) {
        if (SdkTracker.apiConfig != null) {
            // Payloads holding conference_statistic go to the conference stats endpoint and all
            // others to the video log; nothing is sent without an API config.
            if (data.containsKey("conference_statistic")) {
                SdkTracker.apiConfig.makeApiCall(ApiClient.HttpMethod.POST, "/api/v2/conference_stats", data, false);
            } else {
                SdkTracker.apiConfig.makeApiCall(ApiClient.HttpMethod.POST, "/video/log", data, false);
            }
        }
    }

    private void showVideoLayout() {
        // Stops any indicator type, then builds the overlay only if setup found a child screen.
        if (loadingIndicator != null) loadingIndicator.onStop();

        // Density turns dp margins into px, e.g. density 2.0 makes a 20 dp margin 40 px.
        float dp = activity.getResources().getDisplayMetrics().density;

        if (this.childScreen == null) return;

        this.videoContainer = new LinearLayout(activity);
        videoContainer.setOrientation(LinearLayout.VERTICAL);
        videoContainer.setBackgroundColor(Color.WHITE);
        // Starts fully transparent; the layout listener below fades it in.
        videoContainer.setAlpha(0);
        videoContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The overlay is handed to the room before any fields are added to it.
        videoCall.setOverlayView(videoContainer);

        for (FormField field : this.childScreen.fields) {
            // Fields marked JalriRaOptionIgnore are not added to the overlay.
            if (field.params.contains("JalriRaOptionIgnore")) continue;

            addField(videoContainer, null, field);

            // Margins are adjusted only for fields whose view uses margin layout params.
            if (field.view != null && field.view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) field.view.getLayoutParams();

                if (field.name.equals("gardafenLogo")) {
                    mlp.topMargin = Math.round(20 * dp);

                } else if (field.name.equals("consultStateText") && field.view instanceof TextView) {
                    // Kept for statusReceiver, which replaces this placeholder with the polled
                    // status.
                    statusText = (TextView)field.view;
                    statusText.setGravity(Gravity.CENTER);
                    statusText.setText(SdkTracker.appTheme.localize("Loading your visit status..."));
                    statusText.setContentDescription(SdkTracker.appTheme.localize("Loading your visit status..."));

                    if (videoCall != null) {
                        // Forward and down focus go to the room's preview, while left and up point
                        // back to the text itself.
                        int previewId = videoCall.previewViewId();
                        statusText.setNextFocusForwardId(previewId);
                        statusText.setNextFocusDownId(previewId);
                    }

                    //prevent auto-retrieve focus on page
                    statusText.setNextFocusLeftId(statusText.getId());
                    statusText.setNextFocusUpId(statusText.getId());

                    //ensure user is focused on status text for first interaction
                    activity.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Sent 800 ms after building, so the screen reader lands on the status
                            // text first.
                            statusText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                        }
                    }, 800);

                    mlp.topMargin = Math.round(20 * dp);
                    // The status text sits 20 dp below the field above it, with no bottom margin.
                    mlp.bottomMargin = 0;

                } else if (field.view instanceof CarouselField2) {
                    scrollView = (CarouselField2)field.view;
                    scrollView.setOnScrollListener(new CarouselField2.ScrollListener() {
                        @Override
                        public void onScrolled() {
                            // Scrolling the carousel while the room reports no user activity calls
                            // showPreview.
                            if (!videoCall.hasUserActivity()) {
                                videoCall.showPreview();
                            }
                        }
                    });
                }
            }
        }

        videoContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
                // A single 750 ms fade from alpha 0 to 1; the listener removes itself so later
                // layout passes don't restart it.
                ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
                animator.setDuration(750);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        videoContainer.setAlpha((float) valueAnimator.getAnimatedValue());
                    }
                });

                animator.start();

                videoContainer.removeOnLayoutChangeListener(this);
            }
        });
    }

    private void startWaitingRoomPolling() {
        // Polling is skipped when the config disables it, and then statusReceiver is never
        // registered.
        if (!loadPollingConfig()) return;

        Intent intent = new Intent(this.activity , WaitingRoomPollingService.class);
        SdkConfig config = SdkConfig.Companion.getInstance();

        // The consult id and start time go into the shared config before the service is started.
        config.setConsultationId(consultId);

        config.setPollingStartMillis(System.currentTimeMillis());
        activity.startService(intent);
        // Only broadcasts with the consult_status_intent action reach statusReceiver.
        LocalBroadcastManager.getInstance(activity).registerReceiver(statusReceiver, new IntentFilter("consult_status_intent"));
    }

    private boolean loadPollingConfig() {
        Object configJson = SdkUtils.getScreenDataValue(screenData, "status_polling_config");
        SdkConfig config = SdkConfig.Companion.getInstance();
        if (configJson instanceof JSONObject) {
            JSONObject jConfig = (JSONObject) configJson;
            DebugLog.logInfo(this, "WaitingRoomPolling config: " + jConfig);

            // enable defaults to true, so a config without it still polls.
            if (!jConfig.optBoolean("enable", true)) return false;

            // Missing keys fall back to the same values as having no config (20, 40, 120 and 3);
            // e.g. {"interval_foreground":10} changes only the foreground interval, to 10.
            int connecting = jConfig.optInt("interval_foreground", 20);
            int backgrounded = jConfig.optInt("interval_background", 40);
            int time = jConfig.optInt("max_polling_time", 120);
            float coefficient = (float)jConfig.optDouble("failure_coefficient", 3);

            config.setForegroundInterval(connecting);
            config.setBackgroundInterval(backgrounded);
            config.setMaxPollingTime(time);
            config.setFailureCoefficient(coefficient);
        } else {
            config.setForegroundInterval(20);
            config.setBackgroundInterval(40);
            config.setMaxPollingTime(120);
            config.setFailureCoefficient(3);
        }

        return true;
    }

    /**
     * Registered in startWaitingRoomPolling; unregistered in handleCallEnd and exitVisit.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Null intents, intents without extras and intents with another action are dropped.
            if (intent == null || intent.getExtras() == null || !intent.getAction().equals("consult_status_intent"))
                return;

            Bundle b = intent.getExtras();
            String displayStatus = b.getString("status_text");
            // getInt gives 0 when the key is missing, so such broadcasts match only a consult id
            // of 0.
            int updatedConsultId = b.getInt("consultation_id");
            String consultStatus = b.getString("consult_status");

            if (updatedConsultId != consultId) {
                // Ignore updates for other consultations
                return;
            }

            // The text and the stored consult status update only when both the display text and
            // the overlay's status view exist; the end check below runs either way.
            if (displayStatus != null && statusText != null) {
                statusText.setText(displayStatus);
                statusText.setContentDescription(displayStatus);

                SdkConfig.Companion.getInstance().setConsultStatus(consultStatus);
            }

            if (consultStatus != null) {
                // Case is ignored, e.g. "COMPLETED" also ends the visit.
                if (consultStatus.equalsIgnoreCase("Completed") || consultStatus.equalsIgnoreCase("Cancelled")) {
                    // The visit is over: its exit actions lead on, as when the member leaves it.
                    runExitActions();
                    endVisit(null);
                }
            }
        }
    };
}
