/*
 * Builds the ordered list of screens for recording a document video, picking a passport sequence
 * or a card/ID sequence from the bundle's document type. Each camera step carries its own torch
 * mode but shares one lazily created VideoCaptureConfig, the same data bundle and the listeners
 * given to the constructor, so every screen reports to the same handlers. The closing confirmation
 * and preview steps switch to the light theme and need no camera. The current recordedVideoURI
 * string is copied into the preview step each time a list is built, so set it before calling
 * getFlowSteps.
 */
package com.ixsafen.android.sdk.capture.ui.camera.capture.flow

import com.ixsafen.android.sdk.capture.DocumentType
import com.ixsafen.android.sdk.capture.R
import com.ixsafen.android.sdk.capture.flow.CaptureStepDataBundle
import com.ixsafen.android.sdk.capture.ui.camera.OverlayView
import com.ixsafen.android.sdk.capture.ui.camera.TorchMode
import com.ixsafen.android.sdk.capture.ui.camera.capture.VideoCaptureConfig
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.ThemeStyle
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen.CaptureInfoStepActionListener
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen.CaptureStepActionListener
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen.InfoStepActionListener
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen.ProgressStepActionListener
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen.ResultStepActionListener

/**
 * Creates all data required (at runtime) to request specific screens and setup capture for Video
 * based on DocumentType.
 *
 * This class acts as a container object for VideoCaptureConfig and FlowSteps, which are relevant
 * only to Video Capture within the overall context of the document type.
 */
internal class DocumentLivenessFlowFactory(
    private val dataBundle: CaptureStepDataBundle,
    var recordedVideoURI: String,
    private val captureStepActionListener: CaptureStepActionListener,
    private val infoActionListener: InfoStepActionListener,
    private val captureInfoStepActionListener: CaptureInfoStepActionListener,
    private val overlayDrawnListener: OverlayView.Listener,
    private val resultStepActionListener: ResultStepActionListener,
    private val progressStepActionListener: ProgressStepActionListener,
) {
    /**
     * Created on first read, which happens while the first step list is being built; after that
     * every VideoCapture requirement in every list from this factory gets the same instance rather
     * than a new one per step.
     */
    private val videoConfig: VideoCaptureConfig by lazy { createVideoCaptureConfig() }

    /**
     * Card/ID sequence of seven steps: an intro with the camera open (torch off, overlay chosen
     * automatically), a start screen that auto-captures once an edge is detected with delayCapture
     * 3000, a check, a back-side capture with the torch forced on and its hint delayed by 3000 as
     * hintAppearDelayMillis, a stop check, then a confirmation and the video preview. The camera
     * steps go torch OFF, AUTO, AUTO, ON, OFF, and the progress marks go 1 of 2, 1 of 2, 2 of 2, 2
     * of 2. So the two screens for each side report the same position, and the indicator only
     * advances when the back side starts. Each call returns a fresh ArrayList, so callers may
     * change it without affecting later calls.
     */
    private fun cardIdFlowSteps() =
        arrayListOf(
            /* 1 */
            FlowStep.CaptureInfo(
                themeStyle = ThemeStyle.DARK,
                stepTag = "FLOW_INFO_SCREEN_TAG",
                requirements = CameraRequirements.VideoCapture(
                    videoConfig,
                    torchMode = TorchMode.OFF
                ),
                config = ScreenConfig.CaptureInfo(
                    titleRes = R.string.ixsafen_doc_video_capture_header,
                    subTitleRes = R.string.ixsafen_doc_capture_header_folded_doc_front,
                    detailRes = R.string.ixsafen_doc_capture_detail_folded_doc_front,
                    primaryButtonTextRes = R.string.ixsafen_video_capture_button_primary_start,
                    overlay = DocumentOverlay.Auto,
                    dataBundle = dataBundle
                ),
                actionListener = captureInfoStepActionListener,
            ),

            /* 2 */
            FlowStep.Capture(
                themeStyle = ThemeStyle.DARK,
                stepTag = "VIDEO_CAPTURE_START_SCREEN",
                requirements = CameraRequirements.VideoCapture(
                    videoConfig,
                    torchMode = TorchMode.AUTO
                ),
                config = ScreenConfig.Capture(
                    titleRes = R.string.ixsafen_doc_video_capture_header_step1,
                    primaryButtonTextRes = R.string.ixsafen_doc_video_capture_button_primary_fallback,
                    autoCaptureMode = AutoCaptureMode.CaptureOnEdgeDetected(
                        delayCapture = 3000
                    ),
                    dataBundle = dataBundle,
                    progress = FlowProgress(1, 2),
                    isVideoStartScreen = true,
                ),
                actionListener = captureStepActionListener,
                overlayDrawnListener = overlayDrawnListener
            ),


            /* 3 */
            FlowStep.Check(
                themeStyle = ThemeStyle.DARK,
                stepTag = "VIDEO_STARTED_CHECK",
                requirements = CameraRequirements.VideoCapture(
                    videoConfig,
                    torchMode = TorchMode.AUTO
                ),
                config = ScreenConfig.Check(
                    dataBundle,
                    progress = FlowProgress(1, 2)
                ),
            ),

            /*4*/
            FlowStep.Capture(
                themeStyle = ThemeStyle.DARK,
                stepTag = "VIDEO_CAPTURE_BACK_SCREEN_TAG",
                requirements = CameraRequirements.VideoCapture(
                    videoConfig,
                    torchMode = TorchMode.ON
                ),
                config = ScreenConfig.Capture(
                    titleRes = R.string.ixsafen_doc_video_capture_header_step2,
                    subTitleRes = R.string.ixsafen_doc_video_capture_detail_step2,
                    detailRes = R.string.ixsafen_doc_video_capture_header_paper_doc_step2,
                    overlayHintDetailRes = R.string.ixsafen_doc_video_capture_detail_step2,
                    primaryButtonTextRes = R.string.ixsafen_doc_video_capture_button_primary_fallback_end,
                    dataBundle = dataBundle,
                    progress = FlowProgress(2, 2),
                    hintAppearDelayMillis = 3000,
                ),
                actionListener = captureStepActionListener,
                overlayDrawnListener = overlayDrawnListener
            ),

            /*5*/
            FlowStep.Check(
                themeStyle = ThemeStyle.DARK,
                stepTag = "VIDEO_STOP_CHECK_TAG",
                requirements = CameraRequirements.VideoCapture(
                    videoConfig,
                    torchMode = TorchMode.OFF
                ),
                config = ScreenConfig.Check(
                    dataBundle = dataBundle,
                    progress = FlowProgress(2, 2)
                )
            ),

            /*6*/
            FlowStep.Info(
                themeStyle = ThemeStyle.LIGHT,
                stepTag = "VIDEO_CAPTURED_CONFIRMATION_TAG",
                titleRes = R.string.ixsafen_welcome_title,
                enterAnimation = R.anim.ixsafen_slide_in_right,
                exitAnimation = R.anim.ixsafen_slide_out_left,
                requirements = CameraRequirements.None(),
                config = ScreenConfig.Info(
                    textRes = R.string.ixsafen_video_confirmation_body,
                    imageRes = R.drawable.ixsafen_ic_video_white,
                    primaryButtonText = R.string.ixsafen_video_confirmation_button_primary,
                    secondaryButtonText = R.string.ixsafen_doc_video_confirmation_button_secondary,
                    dataBundle = dataBundle,
                ),
                actionListener = infoActionListener
            ),

            /*7*/
            FlowStep.Result(
                themeStyle = ThemeStyle.LIGHT,
                stepTag = "VIDEO_PREVIEW_TAG",
                titleRes = R.string.ixsafen_welcome_title,
                enterAnimation = R.anim.ixsafen_slide_in_right,
                exitAnimation = R.anim.ixsafen_slide_out_left,
                requirements = CameraRequirements.None(),
                config = ScreenConfig.Result(
                    primaryButtonText = R.string.ixsafen_video_confirmation_button_primary,
                    secondaryButtonText =
                    R.string.ixsafen_video_confirmation_button_secondary,
                    uri = recordedVideoURI,
                    mediaType = MediaType.VIDEO,
                    dataBundle = dataBundle,
                ),
                actionListener = resultStepActionListener,
            ),
        )

    /**
     * Passport sequence of six steps, with no back-side capture: an intro with a fixed passport
     * overlay drawable, the auto-capturing start screen, a timed progress screen with
     * progressForStepDone 6000, a stop check, then the same confirmation and preview steps as the
     * card flow. Unlike the card flow, none of these screens is given a FlowProgress. The step
     * tags shared with the card flow are spelled the same, so code that looks steps up by tag
     * handles both sequences. The progress screen is the only step here that reports to
     * progressStepActionListener.
     */
    private fun passportFlowSteps() =
        arrayListOf(
            FlowStep.CaptureInfo(
                themeStyle = ThemeStyle.DARK,
                stepTag = "FLOW_INFO_SCREEN_TAG",
                requirements = CameraRequirements.VideoCapture(
                    videoConfig,
                    torchMode = TorchMode.OFF
                ),
                config = ScreenConfig.CaptureInfo(
                    titleRes = R.string.ixsafen_doc_video_capture_header_passport,
                    primaryButtonTextRes = R.string.ixsafen_video_capture_button_primary_start,
                    overlay = DocumentOverlay.Hardcoded(R.drawable.ixsafen_passport_overlay),
                    dataBundle = dataBundle
                ),
                actionListener = captureInfoStepActionListener,
            ),

            FlowStep.Capture(
                themeStyle = ThemeStyle.DARK,
                stepTag = "VIDEO_CAPTURE_START_SCREEN",
                requirements = CameraRequirements.VideoCapture(
                    videoConfig,
                    torchMode = TorchMode.AUTO
                ),
                config = ScreenConfig.Capture(
                    titleRes = R.string.ixsafen_doc_video_capture_header_step1,
                    primaryButtonTextRes = R.string.ixsafen_doc_video_capture_button_primary_fallback,
                    autoCaptureMode = AutoCaptureMode.CaptureOnEdgeDetected(
                        delayCapture = 3000
                    ),
                    dataBundle = dataBundle,
                    isVideoStartScreen = true,
                ),
                actionListener = captureStepActionListener,
                overlayDrawnListener = overlayDrawnListener
            ),

            FlowStep.Progress(
                themeStyle = ThemeStyle.DARK,
                stepTag = "VIDEO_ONE_SIDED_DOC_PROGRESS_TAG",
                requirements = CameraRequirements.VideoCapture(
                    videoConfig,
                    torchMode = TorchMode.AUTO
                ),
                config = ScreenConfig.Progress(
                    progressStepLabelRes = R.string.ixsafen_doc_video_capture_header_passport_progress,
                    progressForStepDone = 6000,
                    dataBundle = dataBundle
                ),
                actionListener = progressStepActionListener,
            ),

            FlowStep.Check(
                themeStyle = ThemeStyle.DARK,
                stepTag = "VIDEO_STOP_CHECK_TAG",
                requirements = CameraRequirements.VideoCapture(
                    videoConfig,
                    torchMode = TorchMode.OFF
                ),
                config = ScreenConfig.Check(
                    dataBundle = dataBundle
                )
            ),

            FlowStep.Info(
                themeStyle = ThemeStyle.LIGHT,
                stepTag = "VIDEO_CAPTURED_CONFIRMATION_TAG",
                titleRes = R.string.ixsafen_welcome_title,
                enterAnimation = R.anim.ixsafen_slide_in_right,
                exitAnimation = R.anim.ixsafen_slide_out_left,
                requirements = CameraRequirements.None(),
                config = ScreenConfig.Info(
                    textRes = R.string.ixsafen_video_confirmation_body,
                    imageRes = R.drawable.ixsafen_ic_video_white,
                    primaryButtonText = R.string.ixsafen_video_confirmation_button_primary,
                    secondaryButtonText = R.string.ixsafen_doc_video_confirmation_button_secondary,
                    dataBundle = dataBundle,
                ),
                actionListener = infoActionListener
            ),

            FlowStep.Result(
                themeStyle = ThemeStyle.LIGHT,
                stepTag = "VIDEO_PREVIEW_TAG",
                titleRes = R.string.ixsafen_welcome_title,
                enterAnimation = R.anim.ixsafen_slide_in_right,
                exitAnimation = R.anim.ixsafen_slide_out_left,
                requirements = CameraRequirements.None(),
                config = ScreenConfig.Result(
                    primaryButtonText = R.string.ixsafen_video_confirmation_button_primary,
                    secondaryButtonText =
                    R.string.ixsafen_video_confirmation_button_secondary,
                    uri = recordedVideoURI,
                    mediaType = MediaType.VIDEO,
                    dataBundle = dataBundle,
                ),
                actionListener = resultStepActionListener,
            ),
        )


    /**
     * A new list is built on every call, which reads videoConfig (creating it on first use) and
     * copies whatever recordedVideoURI holds at that moment into the preview step. Calling again
     * after the URI changes is the way to get a preview step pointing at the new recording.
     */
    fun getFlowSteps(): List<FlowStep> =
        when (dataBundle.documentType) {
            // Only PASSPORT takes the shorter one-sided sequence; every other document type falls
            // through to the card flow.
            DocumentType.PASSPORT -> passportFlowSteps()
            else -> cardIdFlowSteps()
        }
}
