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
        device.type(1, "jdoe");
        device.type(2, "Sunny-Day-42");
        device.tap("Log In");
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

    @Test
    public void theCaptureActivityRunsItsStepsInOrderAndEndsWithTheirOutcome() {
        Intent intent = new Intent(device.activity(), IxsafenActivity.class)
                .putStringArrayListExtra("ixsafen_flow_steps", new ArrayList<>(Arrays.asList("WELCOME", "FINAL")));
        ActivityController<IxsafenActivity> done = capture(intent);
        tapPrimary(done);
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
        ActivityController<IxsafenActivity> capture = capture(intent);
        tapPrimary(capture);
        assertNotNull(capture.get().findViewById(R.id.residencePermit));
        capture.get().findViewById(R.id.passport).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(capture.get().getSupportFragmentManager().findFragmentByTag("FLOW_INFO_SCREEN_TAG"));
        assertEquals("PASSPORT", String.valueOf(capture.get().getIntent().getSerializableExtra("ixsafen_document_type")));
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
