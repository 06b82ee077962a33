package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import app.base.BaseScreen;

import com.ixsafen.android.sdk.capture.R;
import com.ixsafen.android.sdk.capture.ui.IxsafenActivity;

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
import java.util.List;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import start.Device;

/**
 * Identity verification: the side menu's Verify Identity screen starts the Ixsafen capture
 * activity with the member's applicant id and SDK token; the flow's result comes back to
 * MainActivity under request 663436 and a completed flow sends the create-check request.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentityVerificationTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device().start();
        device.logIn("jdoe", "Sunny-Day-42");
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /** Opens Verify Identity from the menu and taps its button; the started capture request. */
    private ShadowActivity.IntentForResult startVerification() {
        device.tap("Menu Button");
        device.tap("Verify Identity");
        assertEquals("VerifyIdentity", device.topScreen());
        device.tap("Verify My Identity");
        return shadowOf(device.activity()).getNextStartedActivityForResult();
    }

    /** The capture activity of the request, with the steps it was given. */
    private static ActivityController<IxsafenActivity> capture(Intent intent) {
        return Robolectric.buildActivity(IxsafenActivity.class, intent).setup();
    }

    private static void tapPrimary(ActivityController<IxsafenActivity> capture) {
        Button button = capture.get().findViewById(R.id.primaryButton);
        button.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void verifyIdentityRunsTheFlowAndSendsTheCreateCheckWithTheApplicantId() {
        ShadowActivity.IntentForResult started = startVerification();
        assertNotNull(started);
        assertEquals(663436, started.requestCode);
        assertEquals(IxsafenActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("sdk-token-jdoe", started.intent.getStringExtra("ixsafen_sdk_token"));
        assertEquals(Arrays.asList("WELCOME", "CAPTURE_DOCUMENT", "CAPTURE_FACE", "FINAL"),
                started.intent.getStringArrayListExtra("ixsafen_flow_steps"));
        BaseScreen verify = device.activity().navigationController.getTopScreen();

        ActivityController<IxsafenActivity> capture = capture(started.intent);
        assertEquals("Start verification", ((Button) capture.get().findViewById(R.id.primaryButton)).getText().toString());

        shadowOf(device.activity()).receiveResult(started.intent, Activity.RESULT_OK, null);
        device.settle();
        assertEquals("IdentityCheckStarted", device.topScreen());
        assertTrue(device.texts().toString(), device.texts().contains("Thank you. We are checking your identity."));
        assertEquals("A-1001", Device.sent(verify, "applicant_id"));
    }

    /** The capture activity that this one handed on to, its result going to the first caller. */
    private static ActivityController<IxsafenActivity> next(ActivityController<IxsafenActivity> capture) {
        assertTrue(capture.get().isFinishing());
        Intent next = shadowOf(capture.get()).getNextStartedActivity();
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        return capture(next);
    }

    /** Runs the UI thread until the condition holds (the flows' timers run for seconds). */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static boolean shows(ActivityController<IxsafenActivity> capture, String stepTag) {
        return capture.get().getSupportFragmentManager().findFragmentByTag(stepTag) != null;
    }

    @Test
    public void theCaptureActivityRunsItsStepsInOrderAndEndsWithTheirOutcome() {
        Intent intent = new Intent(device.activity(), IxsafenActivity.class)
                .putStringArrayListExtra("ixsafen_flow_steps", new ArrayList<>(Arrays.asList("WELCOME", "FINAL")));
        ActivityController<IxsafenActivity> welcome = capture(intent);
        tapPrimary(welcome);
        ActivityController<IxsafenActivity> done = next(welcome);
        assertEquals("Done", ((Button) done.get().findViewById(R.id.primaryButton)).getText().toString());
        tapPrimary(done);
        assertTrue(done.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(done.get()).getResultCode());

        ActivityController<IxsafenActivity> left = capture(new Intent(intent));
        left.get().onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(left.get()).getResultCode());

        ActivityController<IxsafenActivity> failed = capture(new Intent(intent)
                .putStringArrayListExtra("ixsafen_flow_steps", new ArrayList<>(Arrays.asList("CAPTURE_FACE"))));
        assertEquals(IxsafenActivity.RESULT_EXCEPTION, shadowOf(failed.get()).getResultCode());
    }

    @Test
    public void theDocumentStepAsksForTheDocumentTypeAndRunsItsCaptureFlow() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = new Intent(device.activity(), IxsafenActivity.class)
                .putExtra("ixsafen_sdk_token", "T")
                .putStringArrayListExtra("ixsafen_flow_steps", new ArrayList<>(Arrays.asList("WELCOME", "CAPTURE_DOCUMENT")));
        ActivityController<IxsafenActivity> capture = next(tapped(capture(intent)));
        assertNotNull(capture.get().findViewById(R.id.residencePermit));
        capture.get().findViewById(R.id.passport).performClick();
        ActivityController<IxsafenActivity> passport = next(capture);
        assertTrue(shows(passport, "FLOW_INFO_SCREEN_TAG"));
        assertEquals("PASSPORT", String.valueOf(passport.get().getIntent().getSerializableExtra("ixsafen_document_type")));
    }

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
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 100_000, freeBlocks, freeBlocks);
        return capture(new Intent(device.activity(), IxsafenActivity.class)
                .putExtra("ixsafen_sdk_token", "T")
                .putExtra("ixsafen_document_type", com.ixsafen.android.sdk.capture.DocumentType.DRIVING_LICENCE)
                .putStringArrayListExtra("ixsafen_flow_steps", new ArrayList<>(Arrays.asList("CAPTURE_DOCUMENT"))));
    }

    @Test
    public void aRecordingStopsWhenTheFreeSpaceRunsOut() throws Exception {
        ActivityController<IxsafenActivity> card = cardCapture(10);
        tapPrimary(card);
        tapPrimary(card);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Your phone is out of storage. Free some space and try again.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aCardIsFilmedFrontAndBackAndItsPicturesGoToTheCaptureServer() throws Exception {
        ActivityController<IxsafenActivity> card = cardCapture(100_000);
        assertTrue(shows(card, "FLOW_INFO_SCREEN_TAG"));
        tapPrimary(card);
        assertTrue(shows(card, "VIDEO_CAPTURE_START_SCREEN"));
        tapPrimary(card);
        waitFor(() -> shows(card, "VIDEO_CAPTURE_BACK_SCREEN_TAG"));
        tapPrimary(card);
        waitFor(() -> shows(card, "VIDEO_CAPTURED_CONFIRMATION_TAG"));
        File dir = card.get().getFilesDir();
        assertEquals(2, dir.listFiles((d, name) -> name.startsWith("IXSAFEN_DL_IMG_")).length);
        tapPrimary(card);
        waitFor(() -> card.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(card.get()).getResultCode());
    }

    @Test
    public void theSessionFilesGoToTheCaptureServerAndNoFilesSendNothing() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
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
        device.settle();
        withToken.uploadDocLivenessFiles(dir, "79", DocumentType.PASSPORT);
        DocumentLivenessService noToken = new DocumentLivenessService(new IxsafenApiClient(null), schedulers);
        noToken.setFileUploadListener(listener);
        noToken.uploadDocLivenessFiles(dir, "78", null);
        device.settle();
        assertEquals(Arrays.asList("dl-1 [IXSAFEN_DL_IMG_1_77.jpg, IXSAFEN_DL_VID_77.mp4]", "not found", ErrorType.GENERIC), heard);
    }

    @Test
    public void anEmptyTokenStartsNothingAndALeftFlowAsksToCompleteIt() throws Exception {
        device.showFields("{\"name\": \"go\", \"type\": \"callToActionButton\", \"title\": \"Go\","
                + " \"action\": {\"type\": \"ixsafenAuth\", \"value\": \"v\", \"data\": {\"applicant_id\": \"A1\", \"sdk_token\": \"\"}}}");
        device.tap("Go");
        assertNull(shadowOf(device.activity()).getNextStartedActivityForResult());
        assertTrue(device.texts().toString(), device.texts().contains("Something went wrong. Please try again in a moment."));
        device.back();

        ShadowActivity.IntentForResult started = startVerification();
        shadowOf(device.activity()).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        device.settle();
        assertTrue(device.texts().toString(), device.texts().contains("Complete ID verification to continue"));
        assertEquals("VerifyIdentity", device.topScreen());
    }
}
