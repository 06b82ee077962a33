/*
 * Runs a video call inside a caller-supplied FrameLayout. It connects an OpenTok session,
 * publishes the local camera into a preview bubble, and stacks each remote stream vertically with
 * an optional name label. Builder.build is the only way in: it fills the fields, creates the video
 * and control layers, connects the session, watches layout size and keeps the screen on. When the
 * session connects, startPublishing runs; the preview renderer's callback then runs fadeInOverlay,
 * which builds the control buttons. The buttons sit on an arc around the preview and animate
 * between a spread state and a gathered, hidden state that previewView.isExpanded() reports. SDK
 * events are logged and, while roomListener is non-null, passed to VideoEventLogger and
 * StatsReporter; hangUp and endRoom tear down, and scheduleRoomRelease drops roomListener later.
 */
package app.videoroom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import app.color.ColorLightness;
import format.StringFormatter;
import app.accessibility.BuildInfo;
import app.accessibility.ButtonAnnouncer;
import app.accessibility.ListenerAccessibilityDelegate;
import app.accessibility.TitledButtonAnnouncer;
import app.display.DimensionResources;
import yi.Colors;
import yi.Dimens;
import yi.Icons;

import app.call.CameraCapturer;
import com.opentok.android.BaseVideoCapturer;
import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all call and UI state for one room; nothing here synchronizes access, so callers and SDK
 * callbacks are expected to use it from the thread that built it.
 */
public final class VideoRoomManager {
    private Context context;
    private Handler handler;
    private FrameLayout rootLayout;
    private FrameLayout controlsLayer;
    /**
     * Supplied through setOverlayView and placed beneath the video and control layers; endRoom
     * fades it out faster than the background.
     */
    private ViewGroup overlayView;
    /**
     * Receives one FrameLayout per remote stream once that stream delivers video; each wrapper has
     * weight 1, so the wrappers share the container's height equally.
     */
    private LinearLayout videoContainer;
    private Session session;
    private Publisher publisher;
    /**
     * Kept in step with subscriberByStream: both are filled in onStreamReceived and emptied per
     * stream in onStreamDropped; endRoom walks this list to unsubscribe.
     */
    private ArrayList<Subscriber> subscribers = new ArrayList<>();
    /**
     * Lets onStreamDropped find the Subscriber for a dropped Stream; a stream that is not in the
     * map makes that callback return after notifying the listeners.
     */
    private HashMap<Stream, Subscriber> subscriberByStream = new HashMap<>();
    /**
     * Null until the session connects and startPublishing runs. Its expanded flag true means the
     * controls are gathered and hidden, and every button click is ignored while it is set.
     */
    private PreviewRenderer previewView;
    /**
     * Bubble radius and the extra padding used while gathering, both in dp; they are multiplied by
     * density, so at density 3 they become 360 px and 45 px.
     */
    private float bubbleSize = 120.0f;
    private float bubbleMargin = 15.0f;
    /**
     * First read in setupControls and read again on every placeControlsOnCircle call;
     * computeBubbleAngle divides by it to turn pixel distances into degrees.
     */
    private float density;
    /**
     * Set after cycleCamera returns and cleared 1000 ms later through handler; camera taps are
     * ignored while it is true.
     */
    private boolean cameraSwitching;
    private Runnable onFadeStart;
    private Runnable onFadeEnd;
    /**
     * Mirrors the publisher's audio state; startPublishing applies it, and the mute button flips
     * both together.
     */
    private boolean audioEnabled = true;
    /**
     * Exposed through hasUserActivity; this class only ever sets it to true, on control taps,
     * preview taps, showPreview and endRoom.
     */
    private boolean userActivity;
    private Runnable onClosed;
    private IconButtonView hangupButton;
    private IconButtonView cameraButton;
    private IconButtonView muteButton;
    private IconButtonView uploadButton;
    private IconButtonView helpButton;
    /**
     * Icon colour for the controls, and the mute button's fill colour while audio is muted.
     */
    private int controlTint;
    /**
     * Last root size seen by the layout listener; startPublishing reuses it because the root is
     * usually laid out before the preview exists.
     */
    private int rootWidth;
    private int rootHeight;
    private SessionCredentials credentials;
    private VideoEventLogger roomListener;
    private StatsReporter statsReporter;
    private StreamMonitor streamMonitor;
    private Logger logger;
    private StringFormatter accessibilityHelper;
    /**
     * List order decides both the arc position and the screen reader order. setupControls puts
     * hangup at 0 and camera at 1, so upload and help buttons created earlier follow them, and the
     * mute button is appended after those.
     */
    private ArrayList<IconButtonView> controlButtons = new ArrayList<>();
    /**
     * Static, so it is shared by every instance. startPublishing hands the current array to the
     * preview renderer, so a later setDragOffset does not reach a preview that already exists.
     */
    private static float[] dragOffset = new float[2];

    /**
     * Instances come only from Builder.build, which also performs the required setup calls.
     */
    private VideoRoomManager() {
    }

    /**
     * Stats are only attached while roomListener exists. Each stats callback checks roomListener
     * again, so forwarding stops once scheduleRoomRelease has cleared it.
     */
    private PublisherKit.PublisherListener publisherListener = new PublisherKit.PublisherListener() {
        @Override
        public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
            logger.log(Logger.LogLevel.INFO, "Publisher streamCreated");
            if (roomListener != null) {
                roomListener.publisherStreamCreated();
                statsReporter.attachPublisher(publisherKit);
                publisher.setAudioStatsListener(new PublisherKit.AudioStatsListener() {
                    @Override
                    public void onAudioStats(PublisherKit publisherKit, PublisherKit.PublisherAudioStats[] publisherAudioStats) {
                        if (roomListener != null) {
                            statsReporter.publisherAudioStats(publisherKit, publisherAudioStats);
                        }
                    }
                });

                publisher.setVideoStatsListener(new PublisherKit.VideoStatsListener() {
                    @Override
                    public void onVideoStats(PublisherKit publisherKit, PublisherKit.PublisherVideoStats[] publisherVideoStats) {
                        if (roomListener != null) {
                            statsReporter.publisherVideoStats(publisherKit, publisherVideoStats);
                        }
                    }
                });
            }
        }

        @Override
        public void onError(PublisherKit publisherKit, OpentokError opentokError) {
            // hangUp runs before the listener is told, but roomListener is released only after a
            // 5000 ms delay, so publisherError still reaches it.
            hangUp();
            logger.log(Logger.LogLevel.ERR, "Publisher error code: " + opentokError.getErrorCode() + " ,msg: " + opentokError.getMessage());
            if (roomListener != null) {
                roomListener.publisherError();
            }
        }

        @Override
        public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
            logger.log(Logger.LogLevel.INFO, "Publisher streamDestroyed");
            if (roomListener != null) {
                roomListener.publisherStreamDestroyed();
            }
        }
    };

    /**
     * Tears down the views only: clears the keep-screen-on flag, schedules the release of
     * roomListener, empties the root (overlay, video and controls), makes it transparent and no
     * longer clickable, then runs onClosed. Unlike endRoom, it does not touch the session or
     * publisher references.
     */
    public void hangUp() {
        setKeepScreenOn(false);
        scheduleRoomRelease();
        rootLayout.removeAllViews();
        rootLayout.setBackgroundColor(0);
        rootLayout.setClickable(false);
        if (onClosed != null) {
            onClosed.run();
        }
    }

    /**
     * Each on...AccessCheck method returns hasCameraAccess(context); they are passed as method
     * references to the announcers created for each control.
     */
    private Boolean onUploadAccessCheck() {
        return hasCameraAccess(context);
    }

    private Boolean onPreviewAccessCheck() {
        return hasCameraAccess(context);
    }

    private Boolean onMuteAccessCheck() {
        return hasCameraAccess(context);
    }

    private Boolean onCameraAccessCheck() {
        return hasCameraAccess(context);
    }

    private Boolean onHangupAccessCheck() {
        return hasCameraAccess(context);
    }

    private Boolean onHelpAccessCheck() {
        return hasCameraAccess(context);
    }

    /**
     * Replaces the shared array for previews created afterwards; a preview that already exists
     * keeps the array it was given.
     */
    public static void setDragOffset(float[] offset) {
        dragOffset = offset;
    }

    /**
     * Needs the publisher, so it is only valid after the session has connected and startPublishing
     * has run.
     */
    public int previewViewId() {
        return publisher.getView().getId();
    }

    /**
     * Returns false before the preview exists, as well as while the controls are spread.
     */
    public boolean isPreviewExpanded() {
        return previewView != null && previewView.isExpanded();
    }

    public boolean hasUserActivity() {
        return userActivity;
    }

    /**
     * Hides the controls; before a preview exists gatherControls returns at once, but the activity
     * flag is still set.
     */
    public void showPreview() {
        userActivity = true;
        gatherControls();
    }

    /**
     * Ignored before publishing starts and after endRoom has cleared the publisher.
     */
    public void setPublishVideo(boolean visible) {
        if (publisher != null) {
            publisher.setPublishVideo(visible);
        }
    }

    /**
     * Forwards the host's pause to the session; it does nothing once onDisconnected or endRoom has
     * nulled the session.
     */
    public void pauseSession() {
        if (session != null) {
            session.onPause();
        }
    }

    public void resumeSession() {
        if (session != null) {
            session.onResume();
        }
    }

    /**
     * Needs build to have run, because rootLayout must exist; each call inserts another view at
     * index 0.
     */
    public void setOverlayView(ViewGroup overlay) {
        overlayView = overlay;
        // The overlay sits underneath the video and control layers.
        rootLayout.addView(overlay, 0);
    }

    /**
     * Creates the upload button only once, so a second call is ignored and the first listener
     * stays. The button's position on the arc depends on whether this runs before or after
     * setupControls.
     */
    public void setUploadListener(View.OnClickListener clickListener) {
        if (uploadButton != null) {
            return;
        }

        TitledButtonAnnouncer.createWithTitle(uploadButton = new IconButtonView(context, Icons.UPLOAD),
                accessibilityHelper, "Upload image button.", this::onUploadAccessCheck);
        uploadButton.setIconTint(controlTint);

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hidden controls (alpha 0) still receive clicks, so taps are dropped while no
                // preview exists or while the controls are gathered.
                if (previewView == null || previewView.isExpanded()) {
                    return;
                }
                userActivity = true;
                if (clickListener != null) {
                    clickListener.onClick(uploadButton);
                }
            }
        });

        controlsLayer.addView(uploadButton);
        controlButtons.add(uploadButton);
        // Starts invisible; the next spread or intro animation raises its alpha along with the
        // other controls.
        uploadButton.setAlpha(0);
    }

    /**
     * Same lifecycle as setUploadListener: one help button per manager, invisible until the
     * controls animate in, and its taps are dropped while gathered.
     */
    public void setHelpListener(View.OnClickListener clickListener) {
        if (helpButton != null) {
            return;
        }

        TitledButtonAnnouncer.createWithTitle(helpButton = new IconButtonView(context, Icons.HELP),
                accessibilityHelper, "Help button.", this::onHelpAccessCheck);
        helpButton.setIconTint(controlTint);

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (previewView == null || previewView.isExpanded()) {
                    return;
                }
                userActivity = true;
                if (clickListener != null) {
                    clickListener.onClick(helpButton);
                }
            }
        });

        controlsLayer.addView(helpButton);
        controlButtons.add(helpButton);
        helpButton.setAlpha(0);
    }

    /**
     * Collects the settings and applies them in build. rootLayout and credentials must be set
     * before build, because build uses both right away (credentials.getJwt, then rootLayout in
     * setupRootViews).
     */
    public static class Builder {
        private Context context;
        private FrameLayout rootLayout;
        private Runnable onFadeStart;
        private Runnable onFadeEnd;
        private int controlTint;
        private long reportInterval;
        private SessionCredentials credentials;
        private Runnable onClosed;
        private Logger logger;
        private StringFormatter formatter;
        private VideoEventLogger.EventListener eventListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setFadeListeners(Runnable onFadeStart, Runnable onFadeEnd) {
            this.onFadeStart = onFadeStart;
            this.onFadeEnd = onFadeEnd;
            return this;
        }

        public Builder setRootLayout(FrameLayout rootLayout) {
            this.rootLayout = rootLayout;
            return this;
        }

        public Builder setControlTint(int tint) {
            this.controlTint = tint;
            return this;
        }

        public Builder setReportInterval(long reportInterval) {
            this.reportInterval = reportInterval;
            return this;
        }

        public Builder setOnClosed(Runnable onClosed) {
            this.onClosed = onClosed;
            return this;
        }

        public Builder setCredentials(SessionCredentials credentials) {
            this.credentials = credentials;
            return this;
        }

        public Builder setLogger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public Builder setFormatter(StringFormatter formatter) {
            this.formatter = formatter;
            return this;
        }

        public Builder setEventListener(VideoEventLogger.EventListener listener) {
            this.eventListener = listener;
            return this;
        }

        /**
         * The order matters: the layers must exist before connectSession, because the connect
         * callbacks add views to controlsLayer. observeLayoutChanges must follow setupRootViews,
         * because it replaces that method's placeholder click listener.
         */
        public VideoRoomManager build() {
            VideoRoomManager manager = new VideoRoomManager();
            manager.context = context;
            manager.rootLayout = rootLayout;
            manager.credentials = credentials;
            manager.controlTint = controlTint;
            manager.logger = logger;
            manager.accessibilityHelper = formatter;
            manager.onClosed = this.onClosed;
            manager.onFadeStart = onFadeStart;
            manager.onFadeEnd = onFadeEnd;
            // A no-argument Handler binds to the looper of the thread calling build; the camera
            // reset and the room release are posted to it.
            manager.handler = new Handler();
            // The event logger is keyed by the credentials' JWT and reports to the caller's
            // EventListener.
            manager.roomListener = new VideoEventLogger(credentials.getJwt(), eventListener);
            manager.statsReporter = new StatsReporter(reportInterval);
            manager.streamMonitor = new StreamMonitor(logger);
            manager.setupRootViews();
            manager.connectSession();
            manager.observeLayoutChanges();
            manager.setKeepScreenOn(true);
            return manager;
        }
    }

    /**
     * Video sits in the first child and controls in the second, so the controls draw above the
     * remote video.
     */
    private void setupRootViews() {
        // Setting any click listener makes the root clickable, so taps on the call screen are
        // consumed here instead of reaching views behind it; hangUp and endRoom undo this with
        // setClickable(false).
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        videoContainer = new LinearLayout(context);
        videoContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        rootLayout.addView(videoContainer);

        controlsLayer = new FrameLayout(context);
        // The MATCH_PARENT constants are the same value across the layout classes, so the
        // LinearLayout constants work for a FrameLayout too.
        controlsLayer.setLayoutParams(new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        rootLayout.addView(controlsLayer);
    }

    /**
     * Runs from fadeInOverlay once the renderer signals. It builds hangup, camera (only with more
     * than one camera) and mute, links them for screen readers, then plays the intro animation
     * that swings them onto the arc.
     */
    private void setupControls() {
        TitledButtonAnnouncer.createWithTitle(hangupButton = new IconButtonView(context, Icons.HANGUP),
                accessibilityHelper, "Hang up button.", this::onHangupAccessCheck);
        hangupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (previewView.isExpanded()) {
                    return;
                }
                logger.log(Logger.LogLevel.INFO, "VideoRoomManager: hangup button tapped");
                userActivity = true;
                // The hangup button only tells the listener given to setClickListener; ending the
                // call is left to that listener.
                if (clickListener != null) {
                    clickListener.onClick(view);
                }
            }
        });

        controlsLayer.addView(hangupButton);
        // Inserted at index 0, so hangup is first on the arc and first in traversal even when
        // upload or help were added earlier.
        controlButtons.add(0, hangupButton);
        hangupButton.setAlpha(0);

        // Uses the android.hardware.Camera count; on single-camera devices cameraButton stays
        // null, and the camera listener then returns early.
        if (Camera.getNumberOfCameras() > 1) {
            TitledButtonAnnouncer.create(cameraButton = new IconButtonView(context, Icons.CAMERA_SWITCH),
                    accessibilityHelper, "Switch camera button.", "Front camera displayed.",
                    this::onCameraAccessCheck);
            cameraButton.setIconTint(controlTint);

            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (previewView.isExpanded()) {
                        return;
                    }

                    // Drops repeat taps during the 1000 ms settle window that follows a switch.
                    if (cameraSwitching) {
                        return;
                    }

                    logger.log(Logger.LogLevel.INFO, "VideoRoomManager: switch button tapped");
                    userActivity = true;

                    // The icon spin plays even when no capturer exists and no switch happens.
                    spinButton(cameraButton);
                    if (publisher != null && publisher.getCapturer() != null) {
                        // cycleCamera runs on a new thread so the click handler returns at once;
                        // the flag is raised only after cycleCamera returns.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                publisher.cycleCamera();
                                cameraSwitching = true;

                                // Ignore further taps until the camera switch has settled.
                                handler.postDelayed(() -> {
                                    resetCameraSwitching();
                                    }, 1000);
                            }

                            private void resetCameraSwitching() {
                                cameraSwitching = false;
                            }
                        });

                        thread.start();
                    }
                }
            });

            controlsLayer.addView(cameraButton);
            // Index 1 places the camera button right after hangup on the arc.
            controlButtons.add(1, cameraButton);
            cameraButton.setAlpha(0);
        }

        muteButton = new IconButtonView(context, audioEnabled ? Icons.MIC_ON : Icons.MIC_OFF);
        // Appended to the list before registerControlAccessibility so it gets traversal links;
        // buttons added to the list after that call get none from it.
        controlButtons.add(muteButton);
        TitledButtonAnnouncer.createWithTitle(muteButton, accessibilityHelper, "Mute button.", this::onMuteAccessCheck);
        registerControlAccessibility();
        // Applies the colours and spoken title that match the current audioEnabled.
        updateMuteButton();
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (previewView.isExpanded()) {
                    return;
                }
                logger.log(Logger.LogLevel.INFO, "VideoRoomManager: mute button tapped");
                userActivity = true;

                if (publisher != null) {
                    // The publisher gets the negated value first and the flag is flipped after, so
                    // both hold the same state when updateMuteButton reads it.
                    publisher.setPublishAudio(!audioEnabled);
                    audioEnabled = !audioEnabled;

                    updateMuteButton();
                }
            }
        });
        controlsLayer.addView(muteButton);
        muteButton.setAlpha(0);

        // Hardware layers keep the per-frame alpha and translation changes cheap; the intro's end
        // listener switches them back to none.
        setControlsLayerType(View.LAYER_TYPE_HARDWARE);

        density = context.getResources().getDisplayMetrics().density;
        float rSize = bubbleSize * density;
        // With 3 buttons, spacing is 38 and the start is 315 - 38 = 277; with 5 buttons, spacing
        // is 34 and the start is 315 - 68 = 247.
        float buttonSpacing = controlSpacing();
        float startAngle = controlStartAngle(315.0f, buttonSpacing);

        // The radius shrinks from five times its resting value to the resting value over 950 ms,
        // for example 1800 px to 360 px at density 3.
        ValueAnimator radiusAnimation = ValueAnimator.ofFloat(rSize * 5, rSize);
        radiusAnimation.setInterpolator(new DecelerateInterpolator(1.1f));
        radiusAnimation.setDuration(950);
        setControlsLayerType(View.LAYER_TYPE_HARDWARE);
        radiusAnimation.start();
        radiusAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float radius = (float) animation.getAnimatedValue();
                // Controls swing in from 135 degrees past their resting angle while fading in.
                float angle = startAngle + (1.0f - animation.getAnimatedFraction()) * 135.0f;
                // Each frame sets both position and alpha: at fraction 0 the buttons are far out,
                // rotated 135 degrees further and transparent; at fraction 1 they rest opaque at
                // rSize.
                placeControlsOnCircle(radius, angle, buttonSpacing);
                setControlsAlpha(animation.getAnimatedFraction());
            }
        });
        radiusAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setControlsLayerType(View.LAYER_TYPE_NONE);
            }
        });
    }

    /**
     * Two visual states. Unmuted uses a tinted icon on a clear button; muted uses a white icon on
     * a tint-filled button. findAnnouncer may return null, so the spoken title is updated only
     * when an announcer is attached.
     */
    private void updateMuteButton() {
        TitledButtonAnnouncer announcer = ListenerAccessibilityDelegate.findAnnouncer(muteButton);
        if (audioEnabled) {
            muteButton.iconView.setImageResource(Icons.MIC_ON);
            muteButton.setIconTint(controlTint);
            muteButton.setButtonColor(0);
            muteButton.setPressedColor(Color.LTGRAY);
            if (announcer != null) {
                announcer.setUnlocalizedTitle("Mute button.");
            }
        } else {
            muteButton.iconView.setImageResource(Icons.MIC_OFF);
            muteButton.setIconTint(Color.WHITE);
            muteButton.setButtonColor(controlTint);
            // The pressed colour is derived from the tint through adjustLightnessHalf, so the
            // muted button changes visibly when pressed.
            muteButton.setPressedColor(ColorLightness.adjustLightnessHalf(controlTint));
            if (announcer != null) {
                announcer.setUnlocalizedTitle("Mute button, audio is muted.");
            }
        }
    }

    /**
     * Builds the preview renderer and publisher, wires the camera, tap and accessibility handlers,
     * adds the preview to controlsLayer, positions it, and only then publishes to the session.
     */
    private void startPublishing() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                fadeInOverlay();
            }
        };
        // The renderer receives fadeInOverlay as its callback, so the white fade and the controls
        // both wait for the renderer to trigger it.
        previewView = new PreviewRenderer(context, runnable, logger);

        Publisher.Builder builder = new Publisher.Builder(this.context).renderer(previewView);
        // From Android Q (API 29) a CameraCapturer is supplied; on older versions the SDK's
        // default capturer is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.capturer(new CameraCapturer(context, null));
        }
        publisher = builder.build();

        publisher.setPublisherListener(publisherListener);
        // Applies the current mute state, which the mute button may have changed before this
        // publisher existed.
        publisher.setPublishAudio(audioEnabled);

        // Updates the camera button's spoken description on each switch; without a camera button
        // there is nothing to update.
        publisher.setCameraListener(new Publisher.CameraListener() {
            @Override
            public void onCameraChanged(Publisher publisher, int position) {
                if (cameraButton == null) {
                    return;
                }
                if (position == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    TitledButtonAnnouncer announcer = ListenerAccessibilityDelegate.findAnnouncer(cameraButton);
                    announcer.setUnlocalizedDescription("Front camera displayed.");
                } else {
                    TitledButtonAnnouncer announcer = ListenerAccessibilityDelegate.findAnnouncer(cameraButton);
                    announcer.setUnlocalizedDescription("Back camera displayed.");
                }
            }

            @Override
            public void onCameraError(Publisher publisher, OpentokError err) {
            }
        });

        // Shares the static drag offset array current at this moment with the renderer.
        previewView.dragOffset = dragOffset;
        // A tap reported by the renderer only gathers the controls and never spreads them, unlike
        // the surface click listener below, which toggles.
        previewView.onPreviewTap = new Runnable() {
            @Override
            public void run() {
                userActivity = true;
                if (!previewView.isExpanded()) {
                    gatherControls();
                }
            }
        };

        View previewSurface = publisher.getView();
        ButtonAnnouncer.create(previewSurface, accessibilityHelper,
                "Video preview, what the provider sees. Double tap to reveal controls.",
                this::onPreviewAccessCheck);

        // Toggles the controls: gathered ones spread, spread ones gather, and the renderer's
        // expanded flag flips at the start of each animation.
        previewSurface.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userActivity = true;
                if (previewView.isExpanded()) {
                    spreadControls();
                } else {
                    gatherControls();
                }
            }
        });
        // The preview shares controlsLayer with the buttons; placeControlsOnCircle calls
        // bringToFront on each button so the preview never covers them.
        controlsLayer.addView(previewSurface);
        // The root was laid out before the session connected: the preview takes its corner now.
        positionPreview(rootWidth, rootHeight);

        // Publishing comes last, after all listeners and views are in place.
        session.publish(publisher);
    }

    /**
     * Layout change callbacks arrive on every pass, so only a real size change repositions the
     * preview. For example, rotating from 1080x1920 to 1920x1080 moves it to the new bottom-right
     * corner.
     */
    private void observeLayoutChanges() {
        // Drops the placeholder listener; the root stays clickable, because setting a click
        // listener, even null, marks the view clickable.
        rootLayout.setOnClickListener(null);
        rootLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                if (rootLayout.getWidth() != rootWidth || rootLayout.getHeight() != rootHeight) {
                    rootWidth = rootLayout.getWidth();
                    rootHeight = rootLayout.getHeight();
                    positionPreview(rootWidth, rootHeight);
                }
            }
        });
    }

    /**
     * The arc is tightened from 38 to 34 degrees per button once five or more controls exist.
     */
    private float controlSpacing() {
        return (controlButtons.size() < 5) ? 38.0f : 34.0f;
    }

    /**
     * Centres the run of buttons on the given angle: with 4 buttons, spacing 38 and angle 270, the
     * start is 270 - 57 = 213, so the buttons fall at 213, 251, 289 and 327 around 270.
     */
    private float controlStartAngle(float angle, float spacing) {
        return angle - (spacing * (controlButtons.size() - 1) / 2.0f);
    }

    /**
     * Picks the arc direction away from the nearest edges of the root. Angles run clockwise from
     * straight up: 0 is above, 90 right, 180 below, 270 left. A preview in its default
     * bottom-right spot has centre y = height - radius, which passes the bottom test, and its
     * centre x is past the middle, so the result is 315, up and to the left.
     */
    private float computeBubbleAngle() {
        // 5 dp of slack, so a preview resting against an edge still counts as touching it.
        float breathingSpace = 5.0f * density;
        float previewSize = previewView.getSize();
        float previewRadius = previewSize / 2.0f;

        float center_x = publisher.getView().getTranslationX() + previewRadius;
        float center_y = publisher.getView().getTranslationY() + previewRadius;
        float angle;

        // Near the bottom edge the controls fan upward, up-left from a right-side preview and
        // up-right from a left-side one; near the top edge they fan downward instead.
        if (center_y > rootLayout.getHeight() - previewRadius - breathingSpace) {
            if (center_x > rootLayout.getWidth() / 2.0f) {
                angle = 315;
            } else {
                angle = 45;
            }
        } else if (center_y < previewRadius + breathingSpace) {
            if (center_x > rootLayout.getWidth() / 2.0f) {
                angle = 225;
            } else {
                angle = 135;
            }
        } else if (center_x > rootLayout.getWidth() / 2.0f) {
            angle = 270;
            // Along the right side the base angle is 270 (left) and tilts away from a nearby top
            // or bottom edge. For example, at density 2 with a 240 px preview and centre y 180,
            // the angle is 270 - 60/2/2 = 255, slightly downward.
            if (center_y < previewSize) {
                angle = angle - (previewSize - center_y) / density / 2;
            } else if (center_y > rootLayout.getHeight() - previewSize) {
                angle = angle + (center_y - (rootLayout.getHeight() - previewSize)) / density / 2;
            }
        } else {
            // Along the left side the base is 90 (right), and the tilt signs are mirrored so the
            // arc still turns away from the nearby edge.
            angle = 90;
            if (center_y < previewSize) {
                angle = angle + ((previewSize - center_y) / density / 2);
            } else if (center_y > rootLayout.getHeight() - previewSize) {
                angle = angle - ((center_y - (rootLayout.getHeight() - previewSize)) / density / 2);
            }
        }

        return angle;
    }

    /**
     * Marks the controls gathered at once, so clicks are ignored from the first frame, then
     * animates the scalar from 0 to 1 over 300 ms. The angle is recomputed from the preview's
     * current position, which may have been dragged.
     */
    private void gatherControls() {
        if (previewView == null) {
            return;
        }
        previewView.setExpanded(true);
        final float rSize = bubbleSize * density;
        final float rPadding = bubbleMargin * density;
        float buttonSpacing = controlSpacing();
        float angle = computeBubbleAngle();
        float startAngle = controlStartAngle(angle, buttonSpacing);

        ValueAnimator radiusAnimation = ValueAnimator.ofFloat(0, 1.0f);
        radiusAnimation.setDuration(300);
        radiusAnimation.setInterpolator(new AccelerateInterpolator(1.5f));
        setControlsLayerType(View.LAYER_TYPE_HARDWARE);
        radiusAnimation.start();
        radiusAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animateControlsStep((float) animation.getAnimatedValue(), rSize, rPadding,
                        buttonSpacing, startAngle);
            }
        });
    }

    // scalar 0 = controls fully spread around the preview, 1 = fully gathered and hidden.
    private void animateControlsStep(float scalar, float rSize, float rPadding,
                                     float buttonSpacing, float startAngle) {
        // At scalar 1 the radius grows by the padding (360 + 45 = 405 px at density 3), the arc
        // rotates back 95 degrees and the spacing widens by 11, while alpha and scale fall to 0.
        placeControlsOnCircle((rSize + rPadding * scalar),
                startAngle - (95.0f * scalar),
                buttonSpacing + (11.0f * scalar));
        setControlsAlpha((1.0f - scalar));
        setControlsScale((1.0f - scalar));
    }

    /**
     * The reverse of gatherControls: marks the controls spread, then decelerates the scalar from 1
     * to 0 so the buttons fly out onto the arc.
     */
    private void spreadControls() {
        previewView.setExpanded(false);
        final float rSize = bubbleSize * density;
        final float rPadding = bubbleMargin * density;
        float buttonSpacing = controlSpacing();
        float startAngle = controlStartAngle(computeBubbleAngle(), buttonSpacing);

        ValueAnimator radiusAnimation = ValueAnimator.ofFloat(1.0f, 0);
        radiusAnimation.setDuration(300);
        radiusAnimation.setInterpolator(new DecelerateInterpolator(1.5f));
        setControlsLayerType(View.LAYER_TYPE_HARDWARE);
        radiusAnimation.start();
        radiusAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animateControlsStep((float) animation.getAnimatedValue(), rSize, rPadding,
                        buttonSpacing, startAngle);
            }
        });
        radiusAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setControlsLayerType(View.LAYER_TYPE_NONE);

                // Once the controls are in place, a screen reader user is moved to the hangup
                // button, which is first in traversal order.
                if (AccessibilityUtils.isScreenReaderEnabled(context) && hangupButton != null) {
                    hangupButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            }
        });
    }

    /**
     * Each call starts a new 0 to -180 degree turn over 250 ms, so the icon snaps back to 0 before
     * spinning again.
     */
    private void spinButton(IconButtonView iconButtonView) {
        ValueAnimator rotation = ValueAnimator.ofFloat(0, -180.0f);
        rotation.setDuration(250);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.start();

        rotation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                iconButtonView.iconView.setRotation((float) animation.getAnimatedValue());
            }
        });
    }

    /**
     * The controls are built right away, not when the fade ends, so their 950 ms intro runs
     * alongside the 950 ms background fade.
     */
    private void fadeInOverlay() {
        if (onFadeStart != null) {
            onFadeStart.run();
        }

        // The alpha runs from 0 to 255 on pure white, so the root ends as opaque white behind the
        // video.
        ValueAnimator bgAnimation = ValueAnimator.ofInt(0, 255);
        bgAnimation.setDuration(950);
        bgAnimation.start();
        bgAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rootLayout.setBackgroundColor(Color.argb((int) animation.getAnimatedValue(), 255, 255, 255));
            }
        });
        bgAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (onFadeEnd != null) {
                    onFadeEnd.run();
                }
            }
        });
        setupControls();
    }

    /**
     * Builds the session from the API key and session id, attaches every listener before
     * connecting with the token, and leaves the rest of the setup to onConnected.
     */
    private void connectSession() {
        String apiKey = credentials.getApiKey();
        String sessionId = credentials.getSessionId();
        session = new Session.Builder(this.context, apiKey, sessionId).build();
        session.setSessionListener(new Session.SessionListener() {
            @Override
            public void onConnected(Session session) {
                logger.log(Logger.LogLevel.INFO, "Session connected, session_id: " + session.getSessionId());
                if (roomListener != null) {
                    roomListener.sessionConnected();
                }
                // Publishing starts only after the listener has recorded the connection.
                startPublishing();
            }

            @Override
            public void onDisconnected(Session session) {
                logger.log(Logger.LogLevel.INFO, "Session disconnected, session_id: " + session.getSessionId());
                if (roomListener != null) {
                    roomListener.sessionDisconnected();
                    // On disconnect the event logger drains its queued events together with the
                    // stats reporter.
                    roomListener.drainEvents(statsReporter);
                }
                // A null session makes pause, resume and endRoom treat the room as over; endRoom
                // then just runs its callback.
                VideoRoomManager.this.session = null;
            }

            @Override
            public void onStreamReceived(Session session, Stream stream) {
                logger.log(Logger.LogLevel.INFO, "Session streamReceived, session_id: " + session.getSessionId());
                if (roomListener != null) {
                    roomListener.sessionStreamCreated();
                }

                // Subscribing happens now, but the video view joins the layout only later, in
                // onVideoDataReceived.
                Subscriber subscriber = createSubscriber(stream);
                subscribers.add(subscriber);
                subscriberByStream.put(stream, subscriber);

                if (roomListener != null) {
                    statsReporter.addSubscriber(subscriber);
                }

                if (streamMonitor != null) {
                    streamMonitor.onStreamReceived();
                }
            }

            @Override
            public void onStreamDropped(Session session, Stream stream) {
                logger.log(Logger.LogLevel.INFO, "Session streamDropped, session_id: " + session.getSessionId());
                if (roomListener != null) {
                    roomListener.sessionStreamDestroyed();
                    statsReporter.removeStream(stream.getStreamId());
                }

                if (streamMonitor != null) {
                    streamMonitor.onStreamDropped();
                }

                // Listeners and the monitor hear about every drop, including streams this manager
                // never mapped.
                Subscriber subscriber = subscriberByStream.get(stream);
                if (subscriber == null) {
                    return;
                }
                subscribers.remove(subscriber);
                subscriberByStream.remove(stream);
                removeSubscriberView(subscriber.getView());
                // Re-applies the vertical stacking now that one wrapper has left the container.
                updateContainerOrientation();
            }

            @Override
            public void onError(Session session, OpentokError opentokError) {
                logger.log(Logger.LogLevel.ERR, "Session error code: " + opentokError.getErrorCode() + " ,msg: " + opentokError.getMessage());
                if (roomListener != null) {
                    roomListener.sessionError();
                }
                // Unlike the publisher and subscriber error paths, the listener is told before the
                // teardown; both reach it, because release is delayed.
                hangUp();
            }
        });

        session.setReconnectionListener(new Session.ReconnectionListener() {
            @Override
            public void onReconnecting(Session session) {
                logger.log(Logger.LogLevel.INFO, "Session onReconnecting, session_id: " + session.getSessionId());
                if (roomListener != null) {
                    roomListener.sessionReconnecting();
                }
            }

            @Override
            public void onReconnected(Session session) {
                logger.log(Logger.LogLevel.INFO, "Session onReconnected, session_id: " + session.getSessionId());
                if (roomListener != null) {
                    roomListener.sessionReconnected();
                }
            }
        });

        session.setArchiveListener(new Session.ArchiveListener() {
            @Override
            public void onArchiveStarted(Session session, String s, String s1) {
                logger.log(Logger.LogLevel.INFO, "Session onArchiveStarted, session_id: " + session.getSessionId());
                if (roomListener != null) {
                    roomListener.sessionArchiveStarted();
                }
            }

            @Override
            public void onArchiveStopped(Session session, String s) {
                logger.log(Logger.LogLevel.INFO, "Session onArchiveStopped, session_id: " + session.getSessionId());
                if (roomListener != null) {
                    roomListener.sessionArchiveStopped();
                }
            }
        });

        session.setConnectionListener(new Session.ConnectionListener() {
            @Override
            public void onConnectionCreated(Session session, Connection connection) {
                logger.log(Logger.LogLevel.INFO, "Session onConnectionCreated, session_id: " + session.getSessionId());
                if (roomListener != null) {
                    roomListener.connectionCreated();
                }
            }

            @Override
            public void onConnectionDestroyed(Session session, Connection connection) {
                logger.log(Logger.LogLevel.INFO, "Session onConnectionDestroyed, session_id: " + session.getSessionId());
                if (roomListener != null) {
                    roomListener.connectionDestroyed();
                }
            }
        });
        session.connect(credentials.getToken());
    }

    /**
     * Builds and subscribes a Subscriber for the stream. Its video listener wraps the view once
     * frames arrive, and its other listeners log state changes and forward them to roomListener.
     */
    private Subscriber createSubscriber(Stream stream) {
        Subscriber subscriber = new Subscriber.Builder(this.context, stream).build();
        subscriber.setVideoListener(new SubscriberKit.VideoListener() {
            @Override
            public void onVideoDataReceived(SubscriberKit subscriberKit) {
                // Scales the remote video to fill its wrapper.
                subscriber.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);

                FrameLayout container = new FrameLayout(context);
                // A height of 0 with weight 1 shares the vertical space equally: two remote
                // streams get half the height each.
                LinearLayout.LayoutParams vidParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                vidParams.weight = 1.0f;
                container.setLayoutParams(vidParams);
                container.addView(subscriber.getView());

                try {
                    // The connection data is parsed as JSON, and a label is added only for a
                    // non-empty userName; optString returns an empty string when the key is
                    // missing.
                    String data = stream.getConnection().getData();

                    JSONObject json = new JSONObject(data);
                    String userName = json.optString("userName");
                    if (!TextUtils.isEmpty(userName)) {
                        TextView nameText = new TextView(context, null);
                        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                        nameText.setLayoutParams(textParams);
                        nameText.setText(userName);
                        nameText.setTextColor(Color.WHITE);
                        nameText.setGravity(Gravity.CENTER);
                        nameText.setBackgroundColor(ContextCompat.getColor(context, Colors.NAME_BACKGROUND));

                        int padH = DimensionResources.getPixelOffset(context, Dimens.NAME_PADDING_HORIZONTAL);
                        int padV = DimensionResources.getPixelOffset(context, Dimens.NAME_PADDING_VERTICAL);
                        nameText.setPadding(padH, padV, padH, padV);

                        container.addView(nameText);
                    }
                } catch (JSONException e) {
                    logger.log(Logger.LogLevel.ERR, "onVideoDataReceived, error: " + e.getMessage());
                }

                videoContainer.addView(container);
                updateContainerOrientation();
            }

            @Override
            public void onVideoDisableWarning(SubscriberKit subscriberKit) {
                logger.log(Logger.LogLevel.INFO, "Subscriber onVideoDisableWarning, session_id: " + subscriberKit.getSession().getSessionId());
                if (roomListener != null) {
                    roomListener.subscriberVideoDisableWarning();
                }
            }

            @Override
            public void onVideoDisableWarningLifted(SubscriberKit subscriberKit) {
                logger.log(Logger.LogLevel.INFO, "Subscriber onVideoDisableWarningLifted, session_id: " + subscriberKit.getSession().getSessionId());
                if (roomListener != null) {
                    roomListener.subscriberVideoWarningLifted();
                }
            }

            @Override
            public void onVideoDisabled(SubscriberKit subscriberKit, String s) {
                logger.log(Logger.LogLevel.INFO, "Subscriber onVideoDisabled, session_id: " + subscriberKit.getSession().getSessionId());
                if (roomListener != null) {
                    roomListener.subscriberVideoDisabled();
                }
            }

            @Override
            public void onVideoEnabled(SubscriberKit subscriberKit, String s) {
                logger.log(Logger.LogLevel.INFO, "Subscriber onVideoEnabled, session_id: " + subscriberKit.getSession().getSessionId());
                if (roomListener != null) {
                    roomListener.subscriberVideoEnabled();
                }
            }
        });

        session.subscribe(subscriber);
        subscriber.setSubscriberListener(new SubscriberKit.SubscriberListener() {
            @Override
            public void onConnected(SubscriberKit subscriberKit) {
                logger.log(Logger.LogLevel.INFO, "Subscriber connected");
                if (roomListener != null) {
                    roomListener.subscriberConnected();
                }
            }

            @Override
            public void onDisconnected(SubscriberKit subscriberKit) {
                logger.log(Logger.LogLevel.INFO, "Subscriber disconnected");
                if (roomListener != null) {
                    roomListener.subscriberDisconnected();
                }
            }

            @Override
            public void onError(SubscriberKit subscriberKit, OpentokError opentokError) {
                hangUp();
                logger.log(Logger.LogLevel.ERR, "Subscriber error code: " + opentokError.getErrorCode() + " ,msg: " + opentokError.getMessage());
                if (roomListener != null) {
                    roomListener.subscriberError();
                }
            }
        });

        subscriber.setStreamListener(new SubscriberKit.StreamListener() {
            @Override
            public void onReconnected(SubscriberKit subscriberKit) {
                logger.log(Logger.LogLevel.INFO, "Subscriber Stream onReconnected, session_id: " + subscriberKit.getSession().getSessionId());
                if (roomListener != null) {
                    roomListener.subscriberReconnected();
                }
            }

            @Override
            public void onDisconnected(SubscriberKit subscriberKit) {
            }
        });

        // Stats go through helpers that check roomListener on each callback, so stats stop once
        // the room is released.
        subscriber.setVideoStatsListener((SubscriberKit subscriberKit, SubscriberKit.SubscriberVideoStats subscriberVideoStats) -> forwardVideoStats(subscriberKit, subscriberVideoStats));
        subscriber.setAudioStatsListener((SubscriberKit subscriberKit, SubscriberKit.SubscriberAudioStats subscriberAudioStats) -> forwardAudioStats(subscriberKit, subscriberAudioStats));

        return subscriber;
    }

    private void forwardVideoStats(SubscriberKit subscriberKit, SubscriberKit.SubscriberVideoStats subscriberVideoStats) {
        if (roomListener != null) {
            statsReporter.subscriberVideoStats(subscriberKit, subscriberVideoStats);
        }
    }

    private void forwardAudioStats(SubscriberKit subscriberKit, SubscriberKit.SubscriberAudioStats subscriberAudioStats) {
        if (roomListener != null) {
            statsReporter.subscriberAudioStats(subscriberKit, subscriberAudioStats);
        }
    }

    /**
     * Read only by the hangup button's click handler; a null listener makes that button do nothing
     * beyond logging.
     */
    private View.OnClickListener clickListener;

    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * False when no monitor exists; otherwise it reports the monitor, which is fed by stream
     * received and dropped events.
     */
    public boolean isRecording() {
        return streamMonitor != null && streamMonitor.isActive();
    }

    /**
     * Ends the room gently. Without a session it just runs onEnded. Otherwise it hides the
     * controls, unsubscribes every remote stream and releases the preview renderer. It then fades
     * the white background out over 400 ms, and once the fade ends it stops the capturer, detaches
     * all listeners, unpublishes, disconnects, clears the references and runs onEnded.
     */
    public void endRoom(Runnable onEnded) {
        if (session == null) {
            if (onEnded != null) {
                onEnded.run();
            }
            return;
        }

        setKeepScreenOn(false);

        // Controls are gathered only if they are spread, because gathering again would replay the
        // hide animation.
        if (previewView != null && !previewView.isExpanded()) {
            gatherControls();
        }

        userActivity = true;

        if (subscribers.size() > 0) {
            for (Subscriber subscriber : subscribers) {
                // Null entries and subscribers without a view are skipped and stay subscribed.
                if (subscriber == null || subscriber.getView() == null) {
                    continue;
                }
                removeSubscriberView(subscriber.getView());
                session.unsubscribe(subscriber);
            }
        }

        if (previewView != null) {
            previewView.release();
        }

        ValueAnimator animation = ValueAnimator.ofInt(255, 0);
        animation.setDuration(400);
        animation.start();
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rootLayout.setBackgroundColor(Color.argb((int) animation.getAnimatedValue(), 255, 255, 255));
                // The overlay fades three times faster than the background: at fraction 0.2 its
                // alpha is 0.4, and from fraction 1/3 (about 133 ms) it stays at 0.
                float alpha = 1.0f - (3.0f * animation.getAnimatedFraction());
                if (alpha < 0) {
                    alpha = 0;
                }
                if (overlayView != null) {
                    overlayView.setAlpha(alpha);
                }
            }
        });
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The root is cleared only when a publisher was created, that is, only if the
                // session had connected.
                if (publisher != null) {
                    rootLayout.removeAllViews();
                    rootLayout.setBackgroundColor(0);
                    rootLayout.setClickable(false);

                    BaseVideoCapturer capturer = publisher.getCapturer();
                    if (capturer != null) {
                        capturer.onStop();
                    }

                    // The listeners are removed before unpublish and disconnect, so this path does
                    // not reach onDisconnected in connectSession, with its drainEvents call, or
                    // the publisher stream callbacks.
                    publisher.setPublisherListener(null);
                    publisher.setAudioLevelListener(null);
                    publisher.setCameraListener(null);
                    publisher.setAudioStatsListener(null);
                    publisher.setVideoStatsListener(null);
                }

                if (session != null) {
                    session.setSessionListener(null);
                    session.setReconnectionListener(null);
                    session.setArchiveListener(null);
                    session.setConnectionListener(null);

                    session.unpublish(publisher);
                    session.disconnect();
                }

                // With both references null, later pause, resume, setPublishVideo and endRoom
                // calls fall into their no-op branches.
                publisher = null;
                session = null;

                // The same delayed release as hangUp; if hangUp already cleared roomListener, the
                // posted task just returns.
                scheduleRoomRelease();
                if (onEnded != null) {
                    onEnded.run();
                }
            }
        });
    }

    /**
     * Looks through the wrappers in videoContainer for the one holding this subscriber's view, and
     * removes the whole wrapper, name label included; with no match nothing changes.
     */
    private void removeSubscriberView(View subscriberView) {
        for (int i = 0; i < videoContainer.getChildCount(); i++) {
            View child = videoContainer.getChildAt(i);
            if (!(child instanceof ViewGroup)) {
                continue;
            }

            ViewGroup container = (ViewGroup) child;
            for (int j = 0; j < container.getChildCount(); j++) {
                if (container.getChildAt(j) == subscriberView) {
                    videoContainer.removeView(container);
                }
            }
        }
    }

    /**
     * Pins the preview to the bottom-right corner: in a 1080x1920 root with a 360 px preview, the
     * translation is (720, 1560). Spread controls are then placed again around the new spot, and
     * gathered ones wait for the next spread.
     */
    private void positionPreview(int width, int height) {
        if (publisher == null || previewView == null || publisher.getView() == null) {
            return;
        }

        View view = publisher.getView();

        view.setTranslationX(width - previewView.getSize());
        view.setTranslationY(height - previewView.getSize());
        updateContainerOrientation();
        if (!previewView.isExpanded()) {
            final float rSize = bubbleSize * density;
            float buttonSpacing = controlSpacing();
            float angleOffset = controlStartAngle(computeBubbleAngle(), buttonSpacing);

            placeControlsOnCircle(rSize, angleOffset, buttonSpacing);
        }
    }

    /**
     * LinearLayout defaults to horizontal, so the container switches to vertical stacking once it
     * has a real size; before its first layout it is left as it is.
     */
    private void updateContainerOrientation() {
        int vidWidth = videoContainer.getWidth();
        int vidHeight = videoContainer.getHeight();
        if (vidWidth == 0 || vidHeight == 0) {
            return;
        }

        videoContainer.setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Places each control at rSize from the preview centre, stepping clockwise by buttonSpacing
     * from angle. For example, with the preview centre at (900, 1740), a 144 px button, rSize 360
     * and angle 315, the first button lands at about (573, 1413), up and to the left.
     */
    private void placeControlsOnCircle(float rSize, float angle, float buttonSpacing) {
        if (publisher == null || previewView == null) {
            return;
        }

        float centerBubbleX = publisher.getView().getTranslationX() + previewView.getSize() / 2.0f;
        float centerBubbleY = publisher.getView().getTranslationY() + previewView.getSize() / 2.0f;

        density = this.context.getResources().getDisplayMetrics().density;
        float buttonSize = IconButtonView.computeButtonSize(this.context);

        for (int ii = 0; ii < controlButtons.size(); ii++) {
            float radiansConverter = 3.1415926535f / 180.0f;
            // Adding 90 degrees and then subtracting the cosine and sine offsets is what makes
            // angle 0 point straight up and larger angles turn clockwise on screen.
            float radians = (90.0f + angle) * radiansConverter;

            float offsetX = rSize * (float) Math.cos(radians);
            float offsetY = rSize * (float) Math.sin(radians);

            IconButtonView control = controlButtons.get(ii);
            control.setTranslationX(centerBubbleX - buttonSize / 2.0f - offsetX);
            control.setTranslationY(centerBubbleY - buttonSize / 2.0f - offsetY);
            control.bringToFront();

            // Each later button in the list sits buttonSpacing degrees further clockwise.
            angle += buttonSpacing;
        }
    }

    /**
     * Sets the same alpha on every button in the list; only buttons that are in controlButtons
     * fade with the animations.
     */
    private void setControlsAlpha(float alpha) {
        for (int ii = 0; ii < controlButtons.size(); ii++) {
            controlButtons.get(ii).setAlpha(alpha);
        }
    }

    /**
     * Scales both axes together, so gathered buttons shrink to a point at the same rate as they
     * fade.
     */
    private void setControlsScale(float value) {
        for (int ii = 0; ii < controlButtons.size(); ii++) {
            controlButtons.get(ii).setScaleX(value);
            controlButtons.get(ii).setScaleY(value);
        }
    }

    /**
     * Only the listed buttons change layer type; the preview view is left alone.
     */
    private void setControlsLayerType(int type) {
        for (int ii = 0; ii < controlButtons.size(); ii++) {
            controlButtons.get(ii).setLayerType(type, null);
        }
    }

    /**
     * Only an Activity context has a window to flag; any other context makes this a no-op.
     */
    private void setKeepScreenOn(boolean on) {
        if (context instanceof Activity) {
            Window wnd = ((Activity) context).getWindow();

            if (on) {
                wnd.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                wnd.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    // Links each control to its neighbours so screen readers traverse them in order.
    private Unit linkControlOrder(int index, View view, AccessibilityNodeInfoCompat info) {
        // The neighbours are read from the list each time a node is built, so they match the
        // current order. The first button has no predecessor and the last has no successor.
        if (index > 0) {
            info.setTraversalAfter(controlButtons.get(index - 1));
        }

        if (index < controlButtons.size() - 1) {
            info.setTraversalBefore(controlButtons.get(index + 1));
        }

        // The delegate takes a Kotlin Function2, so Unit.INSTANCE is returned to satisfy it.
        return Unit.INSTANCE;
    }

    /**
     * Wraps each button's existing delegate, so its announcer behaviour stays, and adds the
     * traversal links. Each wrapper keeps its own index, captured in the loop.
     */
    private void registerControlAccessibility() {
        for (int ii = 0; ii < controlButtons.size(); ii++) {
            IconButtonView view = controlButtons.get(ii);

            final int index = ii;
            ViewCompat.setAccessibilityDelegate(view, new ListenerAccessibilityDelegate(ViewCompat.getAccessibilityDelegate(view), null,
                    new Function2<View, AccessibilityNodeInfoCompat, Unit>() {
                        @Override
                        public Unit invoke(View view, AccessibilityNodeInfoCompat info) {
                            return linkControlOrder(index, view, info);
                        }
                    }));
        }
    }

    /**
     * Returns BuildInfo.isVoiceAssistantActive(context); every on...AccessCheck method passes this
     * value through unchanged.
     */
    private static boolean hasCameraAccess(Context context) {
        return BuildInfo.isVoiceAssistantActive(context);
    }

    /**
     * Keeps roomListener alive for 5000 ms, so events raised during the teardown, such as error
     * reports after hangUp, still reach it. After that it is released and nulled, and a second
     * scheduled run finds null and returns.
     */
    private void scheduleRoomRelease() {
        this.handler.postDelayed(new Runnable() {
                                     @Override
                                     public void run() {
                                         if (roomListener == null) {
                                             return;
                                         }
                                         roomListener.release();
                                         roomListener = null;
                                     }
                                 },
                5000);
    }
}
