/*
 * Runs the background download against a local API server, with the SDK's static state reset and a
 * shadow network that reports internet access. A status listener records each status and counts
 * down a one-shot latch on READY or ERROR, so download() can block until the work ends while the
 * task and settings listeners collect what arrives. The tests check the status sequence, that
 * settings arrive while screens are skipped inside the 30-minute window, that a stopped server
 * ends in ERROR, and that nothing starts without a network.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.FrameLayout;

import com.activeandroid.ActiveAndroid;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkConfig;
import com.gardafen.members.sdk.SdkHelper;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.api.ApiClient;
import com.gardafen.members.sdk.api.ApiResponse;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.res.DataStore;
import biometric.NoBiometricProvider;
import server.devserver.ApiServer;

/**
 * The start's background download: settings and screens from the API server, its status, and
 * the 30-minute window in which the screens are not downloaded again.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskManagerTest {

    private ApiServer server;
    private MainActivity activity;
    private BackgroundTaskManager manager;
    /**
     * Copy-on-write lists can be appended to from any thread and read by the test thread without
     * extra locking.
     */
    private final List<BackgroundTaskManager.Status> statuses = new CopyOnWriteArrayList<>();
    private final List<ApiResponse> responses = new CopyOnWriteArrayList<>();
    private final List<JSONObject> settings = new CopyOnWriteArrayList<>();
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh latch that opens on the
     * first final status.
     */
    private final CountDownLatch finished = new CountDownLatch(1);

    /**
     * Method references make each listener a plain collector that appends every screen response or
     * settings object it is given.
     */
    private final BackgroundTaskManager.BackgroundTaskListener taskListener = responses::add;
    private final BackgroundTaskManager.SettingsTaskListener settingsListener = settings::add;

    @Before
    public void setUp() throws Exception {
        server = new ApiServer();
        // The client is pointed at server.baseUrl() below rather than at a fixed address.
        server.start(0);
        Application app = RuntimeEnvironment.getApplication();
        ActiveAndroid.initialize(app);
        SdkTracker.appContext = app;
        SdkTracker.screenManager = new DataStore();
        SdkTracker.appTheme = new SdkHelper();
        SdkTracker.currentUser = null;
        // Clearing the static instance field by reflection drops any config, such as a saved
        // download time, left behind by an earlier test.
        java.lang.reflect.Field config = SdkConfig.class.getDeclaredField("instance");
        config.setAccessible(true);
        config.set(null, null);
        ApiClient.baseUrl = server.baseUrl();
        SdkTracker.apiConfig = ApiClient.getInstance(app, "test-request-token");

        // The device is online: its network reaches the internet.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The capability is attached to the current active network rather than to a new one.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

        // The activity is built but not created; its biometric provider and layout container are
        // assigned directly.
        activity = Robolectric.buildActivity(MainActivity.class).get();
        activity.biometricManager = new NoBiometricProvider();
        activity.mainLayoutContainer = new FrameLayout(activity);
        manager = new BackgroundTaskManager(activity);
        manager.setStatusListener(status -> {
            statuses.add(status);
            if (status == BackgroundTaskManager.Status.READY || status == BackgroundTaskManager.Status.ERROR) {
                finished.countDown();
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void download() throws InterruptedException {
        manager.startBackgroundDownload(taskListener, settingsListener);
        // Waits up to 20 seconds for READY or ERROR, so a stalled download fails the test instead
        // of hanging it.
        assertTrue(finished.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void downloadBringsSettingsAndScreensAndEndsReady() throws Exception {
        download();

        assertEquals(List.of(BackgroundTaskManager.Status.IN_PROGRESS, BackgroundTaskManager.Status.READY), statuses);
        assertEquals(1, settings.size());
        assertNotNull(SdkTracker.primaryColor);
        assertEquals(1, responses.size());
        assertNotNull(SdkTracker.screenManager.getScreen("AuthorizationLogin"));
        // The stored download time must differ from -1 once the screens have been downloaded.
        assertNotEquals(-1L, SdkConfig.getInstance().lastBackgroundDownloadTime());
    }

    @Test
    public void screensAreNotDownloadedAgainWithinThirtyMinutes() throws Exception {
        // 29 minutes ago lies one minute inside the 30-minute window.
        SdkConfig.getInstance().setLastBackgroundDownloadTime(System.currentTimeMillis() - 29 * 60 * 1000L);
        download();

        // The settings still come; the screens wait for the window to pass.
        assertEquals(BackgroundTaskManager.Status.READY, statuses.get(statuses.size() - 1));
        assertEquals(1, settings.size());
        // No screen response is delivered, yet the run still ends in READY.
        assertTrue(responses.isEmpty());
    }

    @Test
    public void unreachableServerEndsInError() throws Exception {
        // Stopping the server first leaves the client nothing to connect to.
        server.stop();
        download();

        assertEquals(List.of(BackgroundTaskManager.Status.IN_PROGRESS, BackgroundTaskManager.Status.ERROR), statuses);
        assertTrue(settings.isEmpty());
    }

    @Test
    public void withoutNetworkNothingIsRequested() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the default network and the active network info are switched off.
        shadowOf(connectivity).setDefaultNetworkActive(false);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // There is no await here: NO_CONNECTION does not open the latch, and the assertion shows
        // it was the only status, reported before the call returned.
        manager.startBackgroundDownload(taskListener, settingsListener);

        assertEquals(List.of(BackgroundTaskManager.Status.NO_CONNECTION), statuses);
    }
}
