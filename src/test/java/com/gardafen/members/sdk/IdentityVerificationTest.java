/*
 * Drives the member app's identity-verification path and the capture library's activity under
 * Robolectric, through a simulated, logged-in device. Each capture step runs as its own activity.
 * When a step ends, the activity finishes and starts the next step with
 * FLAG_ACTIVITY_FORWARD_RESULT, and next() rebuilds that step from the started intent. The face
 * tests depend on three shadows: FrontCameraSession keeps the camera's repeating request so
 * frame() can feed image readers, ShownSurfaceView hands out a ready surface, and FilmingRecorder
 * leaves a file when recording stops. FrontCameraSession.running and the detector's faces in view
 * are static, so phoneCameras() resets both before a face test builds its activity.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.TextView;

import app.base.BaseScreen;

import com.ixsafen.android.sdk.capture.R;
import com.ixsafen.android.sdk.capture.ui.IxsafenActivity;

import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetector;
import com.ixsafen.android.sdk.capture.DocumentType;
import com.ixsafen.android.sdk.capture.internal.util.SchedulersProvider;
import com.ixsafen.android.sdk.capture.network.IxsafenApiClient;
import com.ixsafen.android.sdk.capture.ui.camera.document.liveness.DocumentLivenessResponse;
import com.ixsafen.android.sdk.capture.ui.camera.document.liveness.DocumentLivenessService;
import com.ixsafen.android.sdk.capture.ui.camera.document.liveness.FileUploadListener;
import com.ixsafen.android.sdk.capture.upload.ErrorType;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import start.Device;

/**
 * Identity verification: the side menu's Verify Identity screen starts the Ixsafen capture
 * activity with the member's applicant id and SDK token; the flow's result comes back to
 * MainActivity under request 663436 and a completed flow sends the create-check request.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentityVerificationTest {

    /**
     * A fresh device for each test: started and logged in by setUp, stopped by tearDown.
     */
    private Device device;

    @Before
    public void setUp() throws Exception {
        // start() must come before logIn, which drives the started app's screens.
        device = new Device().start();
        // Every test begins logged in as this member; the first test expects the SDK token built
        // for this login.
        device.logIn("jdoe", "Sunny-Day-42");
    }

    @After
    public void tearDown() {
        // Stopping here keeps one test's screens and server state out of the next test.
        device.stop();
    }

    /** Opens Verify Identity from the menu and taps its button; the started capture request. */
    private ShadowActivity.IntentForResult startVerification() {
        device.tap("Menu Button");
        device.tap("Verify Identity");
        // Checks the screen before tapping its button, so a wrong menu path fails here and not as
        // a missing start later.
        assertEquals("VerifyIdentity", device.topScreen());
        device.tap("Verify My Identity");
        // This is null when the tap started nothing, which the empty-token test relies on.
        return shadowOf(device.activity()).getNextStartedActivityForResult();
    }

    /** The capture activity of the request, with the steps it was given. */
    private static ActivityController<IxsafenActivity> capture(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist when
        // this returns.
        return Robolectric.buildActivity(IxsafenActivity.class, intent).setup();
    }

    private static void tapPrimary(ActivityController<IxsafenActivity> capture) {
        Button button = capture.get().findViewById(R.id.primaryButton);
        button.performClick();
        // Idling the main looper runs the work that the click posted before the caller inspects
        // the step.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    @Config(shadows = {FrontCameraSession.class, ShownSurfaceView.class, FilmingRecorder.class})
    public void verifyIdentityRunsEveryStepAndSendsTheFaceVideoAndTheCreateCheckWithTheApplicantId() throws Exception {
        ShadowActivity.IntentForResult started = startVerification();
        assertNotNull(started);
        // The flow's result must come back under this request code, which is reused below to
        // deliver it.
        assertEquals(663436, started.requestCode);
        assertEquals(IxsafenActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("sdk-token-jdoe", started.intent.getStringExtra("ixsafen_sdk_token"));
        // The intent lists its steps in order; each step activity passes the list on to the next.
        assertEquals(Arrays.asList("WELCOME", "CAPTURE_DOCUMENT", "CAPTURE_FACE", "FINAL"),
                started.intent.getStringArrayListExtra("ixsafen_flow_steps"));
        // Kept before the flow starts, because the top screen has changed by the time the sent
        // applicant id is read.
        BaseScreen verify = device.activity().navigationController.getTopScreen();
        // The cameras must be registered before the capture activities are built, because a step
        // checks for its camera at setup.
        phoneCameras();

        ActivityController<IxsafenActivity> welcome = capture(started.intent);
        assertEquals("Start verification", ((Button) welcome.get().findViewById(R.id.primaryButton)).getText().toString());
        // The welcome tap finishes the first activity; next() asserts this and builds the
        // document-type selection.
        ActivityController<IxsafenActivity> selection = next(tapped(welcome));
        // Picking a type finishes the selection and starts the card capture for a driving licence.
        selection.get().findViewById(R.id.drivingLicence).performClick();
        ActivityController<IxsafenActivity> card = next(selection);
        filmCard(card);
        tapPrimary(card);
        // Confirming the card uploads the capture in the background, so the test polls until the
        // step finishes.
        waitFor(() -> card.get().isFinishing());

        ActivityController<IxsafenActivity> face = next(card);
        recordFace(face);
        waitFor(() -> face.get().isFinishing());
        // The capture server has received exactly one face video, sent as a multipart part whose
        // file name has the recorder's prefix.
        List<String> videos = device.server().ixsafenCapture().faceVideos();
        assertEquals(1, videos.size());
        assertTrue(videos.get(0).contains("filename=\"IXSAFEN_AVC_"));
        assertTrue(videos.get(0).contains("face_video"));

        ActivityController<IxsafenActivity> done = next(face);
        tapPrimary(done);
        assertEquals(Activity.RESULT_OK, shadowOf(done.get()).getResultCode());
        // The last step's result goes to the activity that started the first, under its request.
        shadowOf(device.activity()).callOnActivityResult(started.requestCode, shadowOf(done.get()).getResultCode(),
                shadowOf(done.get()).getResultIntent());
        // Lets the app handle the delivered result and the create-check request before the screen
        // is checked.
        device.settle();
        assertEquals("IdentityCheckStarted", device.topScreen());
        assertTrue(device.texts().toString(), device.texts().contains("Thank you. We are checking your identity."));
        // The create-check request sent by the verify screen carries the member's applicant id.
        assertEquals("A-1001", Device.sent(verify, "applicant_id"));
    }

    /** The face step shown on its own, without a token: the guidance, then the server's refusal. */
    @Test
    @Config(shadows = {FrontCameraSession.class, ShownSurfaceView.class, FilmingRecorder.class})
    public void theFaceStepGuidesTheFaceIntoTheOvalAndEndsWithTheUploadsError() throws Exception {
        phoneCameras();
        // No SDK token is given, so the step can run but its upload must fail.
        ActivityController<IxsafenActivity> face = capture(new Intent(device.activity(), IxsafenActivity.class)
                .putStringArrayListExtra("ixsafen_flow_steps", new ArrayList<>(Arrays.asList("CAPTURE_FACE"))));
        // With no face in view, the first frame yields the placement prompt.
        waitFor(() -> "Place your face in the oval".equals(seenAfterFrame(face)));
        // A 100 by 100 box centred at (240, 320): the same centre as recordFace's in-oval box but
        // a third of its width, hence "Move closer".
        FaceDetector.setFacesInView(Arrays.asList(new Face(new Rect(190, 270, 290, 370), 0f)));
        waitFor(() -> "Move closer".equals(seenAfterFrame(face)));
        // A 300 by 300 box of the right size, centred at (150, 150) instead of (240, 320), hence
        // the prompt to move to the middle.
        FaceDetector.setFacesInView(Arrays.asList(new Face(new Rect(0, 0, 300, 300), 0f)));
        waitFor(() -> "Move your face to the middle of the oval".equals(seenAfterFrame(face)));
        recordFace(face);
        waitFor(() -> face.get().isFinishing());
        // The recording finishes, but without a token the upload ends the step with an exception
        // result.
        assertEquals(IxsafenActivity.RESULT_EXCEPTION, shadowOf(face.get()).getResultCode());
        assertEquals("No SDK token.", ((Exception) shadowOf(face.get()).getResultIntent()
                .getSerializableExtra(IxsafenActivity.EXTRA_EXCEPTION)).getMessage());
        // Nothing reached the capture server.
        assertTrue(device.server().ixsafenCapture().faceVideos().isEmpty());
    }

    /** A face step whose view is made again goes on in the new view's preview. */
    @Test
    @Config(shadows = {FrontCameraSession.class, ShownSurfaceView.class, FilmingRecorder.class})
    public void theFaceStepsCameraDrawsIntoTheNewPreviewOnceItsViewIsMadeAgain() throws Exception {
        phoneCameras();
        ActivityController<IxsafenActivity> face = capture(new Intent(device.activity(), IxsafenActivity.class)
                .putStringArrayListExtra("ixsafen_flow_steps", new ArrayList<>(Arrays.asList("CAPTURE_FACE"))));
        waitFor(() -> "Place your face in the oval".equals(seenAfterFrame(face)));
        androidx.fragment.app.FragmentManager fragments = face.get().getSupportFragmentManager();
        androidx.fragment.app.Fragment step = fragments.getFragments().get(0);
        // Detaching and then reattaching the step's fragment destroys its view and creates a new
        // one.
        fragments.beginTransaction().detach(step).commitNow();
        fragments.beginTransaction().attach(step).commitNow();
        // The new SurfaceView has its own shadow holder, and so a different Surface from the first
        // view.
        Surface preview = ((SurfaceView) face.get().findViewById(R.id.avcPreview)).getHolder().getSurface();
        // Passes only once the camera's repeating request targets the new preview surface;
        // getTargets is read by reflection.
        waitFor(() -> ReflectionHelpers.<Collection<Surface>>callInstanceMethod(FrontCameraSession.running, "getTargets")
                .contains(preview));
        recordFace(face);
        // Again no token is given, so the step ends with an exception result once the face has
        // been recorded.
        assertEquals(IxsafenActivity.RESULT_EXCEPTION, shadowOf(face.get()).getResultCode());
    }

    /** The rear camera that films documents and the front camera (camera2) that films the face. */
    private void phoneCameras() {
        // Granting the permission up front keeps the steps from asking for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is a back-facing camera on the older Camera API, used for filming documents.
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        // 100,000 free blocks in the files directory leaves room for recordings; cardCapture(10)
        // shows the opposite case.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 100_000, 100_000, 100_000);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics frontShadow = Shadow.extract(front);
        // The camera2 camera faces front, with sensor orientation 270.
        frontShadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        frontShadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        // It offers a 640 by 480 YUV_420_888 stream and a 1280 by 720 output size for the face
        // step to choose from.
        frontShadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480))
                .addOutputSize(new Size(1280, 720))
                .build());
        // Registered under id "1", beside the back camera at id 0.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("1", front);
        // Clearing the previous test's request makes frame() do nothing until this test's session
        // sets a new one.
        FrontCameraSession.running = null;
        // Faces set by an earlier test would otherwise be seen in the first frame.
        FaceDetector.setFacesInView(new ArrayList<>());
    }

    /** Films a card front and back, up to the confirmation. */
    private static void filmCard(ActivityController<IxsafenActivity> card) throws Exception {
        // Each primary tap moves the card capture on by one screen: info, then start of filming,
        // then the back side.
        assertTrue(shows(card, "FLOW_INFO_SCREEN_TAG"));
        tapPrimary(card);
        assertTrue(shows(card, "VIDEO_CAPTURE_START_SCREEN"));
        tapPrimary(card);
        // The back-side and confirmation screens come after timed filming, so these are polled.
        waitFor(() -> shows(card, "VIDEO_CAPTURE_BACK_SCREEN_TAG"));
        tapPrimary(card);
        waitFor(() -> shows(card, "VIDEO_CAPTURED_CONFIRMATION_TAG"));
    }

    /** A face in the oval long enough to start the recording, turned left and then right. */
    private static void recordFace(ActivityController<IxsafenActivity> face) throws Exception {
        // A 300 by 300 box centred at (240, 320): the size and place that both other boxes in this
        // file are measured against.
        Rect inOval = new Rect(90, 170, 390, 470);
        FaceDetector.setFacesInView(Arrays.asList(new Face(inOval, 0f)));
        waitFor(() -> "Slowly turn your head to the left".equals(seenAfterFrame(face)));
        // Only the Face's float changes, from 0 to 30 to -30, between the left and right prompts.
        FaceDetector.setFacesInView(Arrays.asList(new Face(inOval, 30f)));
        waitFor(() -> "Now slowly turn your head to the right".equals(seenAfterFrame(face)));
        FaceDetector.setFacesInView(Arrays.asList(new Face(inOval, -30f)));
        waitFor(() -> {
            // A frame is pushed on every poll so the recording keeps getting images until the step
            // finishes.
            FrontCameraSession.frame();
            return face.get().isFinishing();
        });
    }

    /** The face step's instruction once the front camera has shown a frame. */
    private static String seenAfterFrame(ActivityController<IxsafenActivity> face) {
        // The instruction only changes after the detector sees a frame, so one is sent before
        // reading it.
        FrontCameraSession.frame();
        // Five 100 ms steps give the main looper 500 ms to apply the detector's result to the
        // text.
        for (int i = 0; i < 5; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        return ((TextView) face.get().findViewById(R.id.avcInstruction)).getText().toString();
    }

    /** The capture activity that this one handed on to, its result going to the first caller. */
    private static ActivityController<IxsafenActivity> next(ActivityController<IxsafenActivity> capture) {
        // A step hands on only after it has finished.
        assertTrue(capture.get().isFinishing());
        Intent next = shadowOf(capture.get()).getNextStartedActivity();
        // Without this flag the final result would go to this step and not to the activity that
        // started the flow.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        return capture(next);
    }

    /** Runs the UI thread until the condition holds (the flows' timers run for seconds). */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 150 rounds, each with 100 ms of looper time and 50 ms of real sleep, which gives
        // about 15 s of app time and 7.5 s of wall time for background threads to finish.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // Checks once more, so a condition that never held fails the test.
        assertTrue(condition.getAsBoolean());
    }

    private static boolean shows(ActivityController<IxsafenActivity> capture, String stepTag) {
        // A step screen counts as shown while a fragment with its tag is in the activity's
        // fragment manager.
        return capture.get().getSupportFragmentManager().findFragmentByTag(stepTag) != null;
    }

    @Test
    public void theCaptureActivityRunsItsStepsInOrderAndEndsWithTheirOutcome() {
        Intent intent = new Intent(device.activity(), IxsafenActivity.class)
                .putStringArrayListExtra("ixsafen_flow_steps", new ArrayList<>(Arrays.asList("WELCOME", "FINAL")));
        ActivityController<IxsafenActivity> welcome = capture(intent);
        tapPrimary(welcome);
        ActivityController<IxsafenActivity> done = next(welcome);
        // The final step's button reads "Done"; tapping it finishes the flow with RESULT_OK.
        assertEquals("Done", ((Button) done.get().findViewById(R.id.primaryButton)).getText().toString());
        tapPrimary(done);
        assertTrue(done.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(done.get()).getResultCode());

        // A fresh activity from a copy of the same intent, so the back press below is not affected
        // by the run above.
        ActivityController<IxsafenActivity> left = capture(new Intent(intent));
        left.get().onBackPressed();
        // Leaving with back gives RESULT_CANCELED and no exception.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(left.get()).getResultCode());

        // phoneCameras() was not called, so no front camera exists and the face step fails during
        // setup.
        ActivityController<IxsafenActivity> noFrontCamera = capture(new Intent(intent)
                .putStringArrayListExtra("ixsafen_flow_steps", new ArrayList<>(Arrays.asList("CAPTURE_FACE"))));
        assertEquals(IxsafenActivity.RESULT_EXCEPTION, shadowOf(noFrontCamera.get()).getResultCode());
        assertEquals("No camera was found on this device.", ((Exception) shadowOf(noFrontCamera.get()).getResultIntent()
                .getSerializableExtra(IxsafenActivity.EXTRA_EXCEPTION)).getMessage());
    }

    @Test
    public void theDocumentStepAsksForTheDocumentTypeAndRunsItsCaptureFlow() {
        // This test registers no camera; it only checks the screens before any filming starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = new Intent(device.activity(), IxsafenActivity.class)
                .putExtra("ixsafen_sdk_token", "T")
                .putStringArrayListExtra("ixsafen_flow_steps", new ArrayList<>(Arrays.asList("WELCOME", "CAPTURE_DOCUMENT")));
        ActivityController<IxsafenActivity> capture = next(tapped(capture(intent)));
        // The selection offers a residence permit as well as the passport picked next.
        assertNotNull(capture.get().findViewById(R.id.residencePermit));
        capture.get().findViewById(R.id.passport).performClick();
        ActivityController<IxsafenActivity> passport = next(capture);
        assertTrue(shows(passport, "FLOW_INFO_SCREEN_TAG"));
        // The chosen type reaches the next step as the ixsafen_document_type extra.
        assertEquals("PASSPORT", String.valueOf(passport.get().getIntent().getSerializableExtra("ixsafen_document_type")));
    }

    /**
     * Returns the same controller so a tap can be chained into next().
     */
    private static ActivityController<IxsafenActivity> tapped(ActivityController<IxsafenActivity> capture) {
        tapPrimary(capture);
        return capture;
    }

    /** The document step of a driving licence, on a rear camera, with this many free blocks. */
    private ActivityController<IxsafenActivity> cardCapture(int freeBlocks) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        // Total blocks stay at 100,000, and freeBlocks sets both the free and the available
        // counts.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 100_000, freeBlocks, freeBlocks);
        return capture(new Intent(device.activity(), IxsafenActivity.class)
                .putExtra("ixsafen_sdk_token", "T")
                .putExtra("ixsafen_document_type", com.ixsafen.android.sdk.capture.DocumentType.DRIVING_LICENCE)
                .putStringArrayListExtra("ixsafen_flow_steps", new ArrayList<>(Arrays.asList("CAPTURE_DOCUMENT"))));
    }

    @Test
    public void aRecordingStopsWhenTheFreeSpaceRunsOut() throws Exception {
        // With only 10 free blocks the recording cannot continue.
        ActivityController<IxsafenActivity> card = cardCapture(10);
        tapPrimary(card);
        // The second tap leaves the start screen and begins recording, which then hits the storage
        // limit.
        tapPrimary(card);
        // The out-of-storage alert is raised asynchronously.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Your phone is out of storage. Free some space and try again.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aCardIsFilmedFrontAndBackAndItsPicturesGoToTheCaptureServer() throws Exception {
        ActivityController<IxsafenActivity> card = cardCapture(100_000);
        filmCard(card);
        File dir = card.get().getFilesDir();
        // One picture each for the front and the back, named with the driving-licence image
        // prefix.
        assertEquals(2, dir.listFiles((d, name) -> name.startsWith("IXSAFEN_DL_IMG_")).length);
        tapPrimary(card);
        waitFor(() -> card.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(card.get()).getResultCode());
    }

    @Test
    public void theSessionFilesGoToTheCaptureServerAndNoFilesSendNothing() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // Two files of session 77 and one of session 78; the service picks files by the session id
        // it is given.
        for (String name : Arrays.asList("IXSAFEN_DL_IMG_1_77.jpg", "IXSAFEN_DL_VID_77.mp4", "IXSAFEN_DL_IMG_1_78.jpg")) {
            Files.write(new File(dir, name).toPath(), new byte[]{1, 2, 3});
        }
        List<Object> heard = new ArrayList<>();
        FileUploadListener listener = new FileUploadListener() {
            @Override
            public void onFilesUploaded(DocumentLivenessResponse response) {
                heard.add(response.getId() + " " + response.getFileNames());
            }

            @Override
            public void onFilesNotFound() {
                heard.add("not found");
            }

            @Override
            public void onFileUploadFailed(ErrorType errorType) {
                heard.add(errorType);
            }
        };
        SchedulersProvider schedulers = new SchedulersProvider();
        DocumentLivenessService withToken = new DocumentLivenessService(new IxsafenApiClient("T"), schedulers);
        withToken.setFileUploadListener(listener);
        withToken.uploadDocLivenessFiles(dir, "77", DocumentType.PASSPORT);
        // Settling here lets the first upload report before the next two calls, which fixes the
        // order of what is heard.
        device.settle();
        // Session 79 has no files, so the listener hears onFilesNotFound.
        withToken.uploadDocLivenessFiles(dir, "79", DocumentType.PASSPORT);
        // A client with no token, asked for session 78, which does have a file, reports a GENERIC
        // upload error.
        DocumentLivenessService noToken = new DocumentLivenessService(new IxsafenApiClient(null), schedulers);
        noToken.setFileUploadListener(listener);
        noToken.uploadDocLivenessFiles(dir, "78", null);
        device.settle();
        // Only session 77's image and video are listed in the response, in this order.
        assertEquals(Arrays.asList("dl-1 [IXSAFEN_DL_IMG_1_77.jpg, IXSAFEN_DL_VID_77.mp4]", "not found", ErrorType.GENERIC), heard);
    }

    @Test
    public void anEmptyTokenStartsNothingAndALeftFlowAsksToCompleteIt() throws Exception {
        // An action carrying an empty sdk_token in its data.
        device.showFields("{\"name\": \"go\", \"type\": \"callToActionButton\", \"title\": \"Go\","
                + " \"action\": {\"type\": \"ixsafenAuth\", \"value\": \"v\", \"data\": {\"applicant_id\": \"A1\", \"sdk_token\": \"\"}}}");
        device.tap("Go");
        // The empty token blocks the start of the capture activity, and an error text is shown
        // instead.
        assertNull(shadowOf(device.activity()).getNextStartedActivityForResult());
        assertTrue(device.texts().toString(), device.texts().contains("Something went wrong. Please try again in a moment."));
        device.back();

        ShadowActivity.IntentForResult started = startVerification();
        // A cancelled result simulates the member leaving the capture flow.
        shadowOf(device.activity()).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        device.settle();
        assertTrue(device.texts().toString(), device.texts().contains("Complete ID verification to continue"));
        // The member stays on Verify Identity, which is asked to be completed.
        assertEquals("VerifyIdentity", device.topScreen());
    }

    /**
     * The front camera's session (camera2): it keeps its repeating request, and frame() draws a
     * frame into each image reader that the request targets, as the camera would.
     */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class FrontCameraSession extends ShadowCameraCaptureSessionImpl {
        /**
         * Static, so frame() can reach the latest repeating request from any session shadow; null
         * until a session sets one.
         */
        static CaptureRequest running;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                Handler handler) {
            // Each new repeating request replaces the last, so frame() always draws into the
            // current targets.
            running = request;
            // Returns a fixed sequence id of 1; the callback and handler are not used.
            return 1;
        }

        static void frame() {
            // No session has started yet, so there is nothing to draw into.
            if (running == null) {
                return;
            }
            // getTargets is not public API, so it is called by reflection.
            Collection<Surface> targets = ReflectionHelpers.callInstanceMethod(running, "getTargets");
            for (Surface target : targets) {
                // Only image-reader surfaces are drawn into; preview surfaces are left alone.
                if (target.getClass().getName().endsWith("ImageReader$FakeSurface")) {
                    // Locking and posting a canvas makes the reader's surface deliver one new
                    // image, as a real camera frame would.
                    target.unlockCanvasAndPost(target.lockCanvas(null));
                }
            }
        }
    }

    /** A surface view whose surface the phone makes as soon as a callback waits for it. */
    @Implements(SurfaceView.class)
    public static class ShownSurfaceView extends ShadowSurfaceView {
        /**
         * One holder for each view shadow, so a recreated SurfaceView gets a new Surface.
         */
        private final SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            private final Surface surface = new Surface(new SurfaceTexture(0));

            @Override
            public void addCallback(SurfaceHolder.Callback callback) {
                super.addCallback(callback);
                // Posting surfaceCreated to the main looper delivers it after addCallback returns,
                // on the next idle, just as a real surface appears later.
                new Handler(android.os.Looper.getMainLooper()).post(() -> callback.surfaceCreated(this));
            }

            @Override
            public Surface getSurface() {
                // Returns the same Surface on every call, so the preview that the test reads is
                // the one the camera targets.
                return surface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            // Every getHolder call on this view returns the holder above.
            return holder;
        }
    }

    /** The phone's video recorder: a stopped recording leaves its file. */
    @Implements(MediaRecorder.class)
    public static class FilmingRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            // The shadow's stop runs first, and then the output file is written so the recorded
            // video exists for the upload.
            super.stop();
            try {
                Files.write(new File(getOutputPath()).toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
            } catch (java.io.IOException e) {
                // stop() declares no checked exceptions, so a write failure is rethrown unchecked
                // and fails the test.
                throw new java.io.UncheckedIOException(e);
            }
        }
    }
}
