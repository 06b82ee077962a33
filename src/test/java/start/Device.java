package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.NetworkCapabilities;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import app.base.BaseScreen;
import app.res.ItemIds;
import app.ui.ScreenParser;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkConfig;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.Screen;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import playservices.TokenService;

import server.devserver.ApiServer;

/**
 * The phone's part for the start command and the tests: starts MainActivity in Robolectric against
 * the API server stand-in, reads the texts of what is shown, taps a view by its text, types into a
 * field, goes back and draws the screen into a PNG. Everything else is the app's own work.
 */
public final class Device {

    private final ApiServer server;
    private ActivityController<MainActivity> controller;
    /** The services that run, by class name, and the starts that they were handed. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Keyed by identity: each start the app asked for is its own Intent and runs once, even next
     * to an equal-looking one.
     */
    private final Set<Intent> starts = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Starts the server stand-in and points the app at it through its server setting. The phone
     * is online: its active network reaches the internet, and it has Play services, whose token
     * service is the stand-in in stubs/playservices. It has no biometric sensor (fingerprintSensor
     * gives it one).
     */
    public Device() throws IOException {
        // The app finds Play services installed with the send permission granted.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = TokenService.PACKAGE;
        playServices.applicationInfo = new ApplicationInfo();
        playServices.applicationInfo.packageName = TokenService.PACKAGE;
        playServices.setLongVersionCode(12_451_000);
        playServices.requestedPermissions = new String[] {TokenService.SEND};
        playServices.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        // Binding with the register intent reaches the TokenService binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(TokenService.REGISTER).setPackage(TokenService.PACKAGE),
                new ComponentName(TokenService.PACKAGE, TokenService.class.getName()), new TokenService().binder());
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities belong to the active network, so checks on it see validated internet.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        biometrics().setCanAuthenticate(false);
        this.server = new ApiServer();
        this.server.start(0);
        // newProcess drops SdkConfig's instance, so the server URL must be set after it, or it is
        // lost.
        newProcess();
        SdkConfig.getInstance().setServerUrl(this.server.baseUrl());
    }

    /**
     * Makes the application's WorkManager, as androidx.startup makes it on a phone; the
     * application's info names no process here, so the default process is named. Device.stop
     * drops it.
     */
    public static void startWorkManager() {
        Configuration configuration = new Configuration.Builder()
                .setDefaultProcessName(android.app.Application.getProcessName()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(RuntimeEnvironment.getApplication(), configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
    }

    /** The phone has a front and a back camera (as the camera API of Android 4 lists them). */
    public static void frontAndBackCameras() {
        // Each camera is registered under its facing as its id.
        for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
    }

    /** The server stand-in, for a test's own calls to it. */
    public ApiServer server() {
        return this.server;
    }

    public MainActivity activity() {
        // Null until create() has run.
        return this.controller.get();
    }

    /**
     * Starts the app: MainActivity is created, started and resumed, then left to settle.
     */
    public Device start() {
        create();
        show();
        settle();
        return this;
    }

    /**
     * Parses a screen with these fields as the server sends it and pushes it the way the app shows
     * a server's screen.
     */
    public BaseScreen showFields(String fields) throws Exception {
        return showScreen("{\"name\": \"FieldTypes\", \"title\": \"Fields\","
                + " \"osController\": {\"iOS\": \"FormViewController\"}, \"fields\": [" + fields + "]}");
    }

    /**
     * Parses this screen as the server sends it and pushes it with the controller that it names.
     */
    public BaseScreen showScreen(String json) throws Exception {
        Screen screen = ScreenParser.parseScreen(new JSONObject(json), null, 1);
        MainActivity activity = activity();
        BaseScreen base = activity.screenFactory.create(screen.osController);
        base.screenData = screen;
        // settle lets the screen lay out and its requests finish before it is handed back.
        activity.navigationController.pushScreen(base, false, null, null);
        settle();
        return base;
    }

    /** The value that the screen's request sends under this name. */
    public static Object sent(BaseScreen screen, String name) {
        return screen.buildRequestParams().params.get(name);
    }

    /** The name of the screen on top of the app's stack. */
    public String topScreen() {
        return activity().navigationController.getTopScreen().screenData.name;
    }

    /** The resource id of the drawable that the image view shows. */
    public static int shownDrawable(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Logs in on the login screen that is shown: the username and password typed into its two
     * fields, then "Log In".
     */
    public Device logIn(String username, String password) {
        // Fields are numbered from 1 in the order texts() lists them.
        type(1, username);
        type(2, password);
        tap("Log In");
        return this;
    }

    /**
     * The member picks a photo in the gallery once a picker shows "Choose Existing Photo": the
     * gallery app hands back the content Uri of a JPEG, which is returned.
     */
    public Uri pickGalleryPhoto() throws IOException {
        MainActivity activity = activity();
        // The tap comes first, so the picker's intent is the next one started for a result.
        tap("Choose Existing Photo");
        Uri picked = Uri.parse("content://com.example.gallery/photos/rash.jpg");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // TYPE_INT_RGB because ImageIO's JPEG writer writes no alpha channel.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // A new stream on every open, so the app may read the Uri more than once.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(picked));
        settle();
        return picked;
    }

    /**
     * The member answers the system's question for the permissions that the app asked last with
     * Allow: they are granted and the answer goes to the activity.
     */
    public boolean allow() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        if (request == null) {
            return false;
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // As the activity's dispatch of the answer does, the question is no longer open.
        ReflectionHelpers.setField(Activity.class, activity(), "mHasCurrentPermissionsRequest", false);
        activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        settle();
        return true;
    }

    /**
     * Gives the phone a fingerprint sensor with the member's finger enrolled. The app reads what
     * sensor the phone has once, when it starts: call this before start().
     */
    public Device fingerprintSensor() {
        // Both the feature and the shadow's answer, so the package check and BiometricManager
        // agree.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        biometrics().setCanAuthenticate(true);
        return this;
    }

    /**
     * The member's finger on the sensor while the system's biometric prompt shows: "right" is
     * recognised and closes the prompt, "wrong" is not and the prompt stays, "cancel" closes the
     * prompt unanswered. False when no prompt shows.
     */
    public boolean finger(String finger) {
        if (ShadowBiometricPrompt.getCurrentPrompt() == null) {
            return false;
        }
        if (finger.equals("right")) {
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        } else if (finger.equals("wrong")) {
            ShadowBiometricPrompt.failCurrentSessionOnce();
        } else if (finger.equals("cancel")) {
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        } else {
            // An unknown finger does nothing and skips settling.
            return false;
        }
        settle();
        return true;
    }

    /**
     * Creates MainActivity; what onCreate started is still running.
     */
    public Device create() {
        this.controller = Robolectric.buildActivity(MainActivity.class).create();
        return this;
    }

    /**
     * Starts, resumes and shows the created MainActivity.
     */
    public Device show() {
        // postCreate after start, as the platform runs them.
        this.controller.start().postCreate(null).resume().visible();
        return this;
    }

    /**
     * The app's process ends and a new one starts it again: what the app stored stays, what it
     * held in memory goes.
     */
    public Device restart() {
        // The old activity is destroyed before the singletons are dropped; start then builds them
        // anew.
        this.controller.pause().stop().destroy();
        newProcess();
        return start();
    }

    /**
     * The member leaves the app for another one and comes back to it: the activity is paused,
     * stopped, started again and resumed.
     */
    public Device leaveAndComeBack() {
        this.controller.pause().stop().restart().start().resume();
        settle();
        return this;
    }

    /**
     * The member leaves the app for another one: the activity is paused and stopped.
     */
    public Device leave() {
        this.controller.pause().stop();
        settle();
        return this;
    }

    public void stop() {
        // Null when the app was never created.
        if (this.controller != null) {
            this.controller.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : this.services.values()) {
            service.destroy();
        }
        this.server.stop();
        // Drops the delegate so the next test does not get this WorkManager.
        WorkManagerImpl.setDelegate(null);
    }

    /**
     * Runs the UI thread until the app is quiet: no task on it, no screen request and no thread of
     * the app running (answers of the server come from background threads), for half a second and
     * for 2 seconds of the phone's clock (what the app put off for a moment has run), whatever the
     * machine's speed; at most 15 seconds.
     * The services that the app started meanwhile run, as on a phone.
     */
    public void settle() {
        // Wall-clock limit, so an app that never goes quiet cannot hang the test.
        long end = System.currentTimeMillis() + 15_000;
        long quietSince = System.currentTimeMillis();
        int quietTurns = 0;
        while (System.currentTimeMillis() < end) {
            runStartedServices();
            // Sampled before idling, so tasks that idleFor is about to run count as work.
            boolean ran = !shadowOf(Looper.getMainLooper()).isIdle()
                    || ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0
                    || appThreadRunning();
            // Each turn moves the phone's clock 100 ms, so 20 quiet turns are 2 seconds of it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (ran) {
                quietSince = System.currentTimeMillis();
                quietTurns = 0;
            } else if (++quietTurns >= 20 && System.currentTimeMillis() - quietSince > 500) {
                return;
            }
            // Gives background threads real time to make progress between turns.
            sleep(20);
        }
    }

    /**
     * Runs the app until the condition holds (what it waits for comes from the server, a service or
     * a timer), at most 30 seconds; whether it holds.
     */
    public boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            settle();
        }
        // Checked once more, so a condition met in the last settle counts.
        return condition.getAsBoolean();
    }

    /**
     * Whether a thread of the app's own work is running, not waiting or sleeping: those that
     * app.thread.ThreadFactory starts ("td__…") and the coroutine workers of its background tasks
     * (the downloads after the start and the login).
     */
    private static boolean appThreadRunning() {
        // From the root group, so threads in every group are seen.
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null) {
            root = root.getParent();
        }
        // Headroom for threads started after the count; enumerate leaves out any that do not fit.
        Thread[] threads = new Thread[root.activeCount() + 16];
        for (int i = root.enumerate(threads) - 1; i >= 0; i--) {
            Thread.State state = threads[i].getState();
            String name = threads[i].getName();
            // Waiting or sleeping pool threads are idle and must not keep settle from returning.
            if ((name.startsWith("td__") || name.startsWith("DefaultDispatcher-worker"))
                    && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The texts on screen, top to bottom: the system's biometric prompt's title and an open
     * dialog's first. Fields are listed as "[n] hint: value", check boxes as "[x]" or "[ ]".
     */
    public List<String> texts() {
        List<String> lines = new ArrayList<>();
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        // The prompt lives outside the view tree, so its title is added on its own.
        if (prompt != null) {
            lines.add(prompt.getTitle().toString());
        }
        // One counter shared through the recursion keeps field numbers running over the whole
        // tree.
        collect(top(), lines, new int[1]);
        return lines;
    }

    /**
     * Taps the shown view whose text (or description) is the given text, else one that contains
     * it; false when there is none or it is disabled (a finger's tap does nothing there). An image
     * without a description is found by the name of the resource it shows (video_room_mic_on). A
     * view under a container's touch overlay is tapped through the overlay, as a finger is.
     */
    public boolean tap(String text) {
        View view = view(text);
        // Any sibling tagged as a touch overlay takes the tap; when there are several, the last
        // one wins.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view.getParent();
            for (int i = 0; i < parent.getChildCount(); i++) {
                if (parent.getChildAt(i).getTag(ItemIds.touchOverlayTag) != null) {
                    view = parent.getChildAt(i);
                }
            }
        }
        // Climbs to the nearest clickable ancestor, where a finger's touch on a label ends up.
        while (view != null && !view.isClickable()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (view == null || !view.isEnabled()) {
            return false;
        }
        view.performClick();
        settle();
        return true;
    }

    /**
     * The shown view whose text (or description, or image's resource name) is the given text,
     * else one that contains it; null when there is none.
     */
    public View view(String text) {
        View view = find(top(), text, true);
        // The exact pass covers the whole tree first, so a deeper exact match beats an earlier
        // partial one.
        return view != null ? view : find(top(), text, false);
    }

    /**
     * Runs each start of one of the app's services that the app asked for, as a phone does: the
     * service is created at its first start (or again once it stopped itself) and handed each start.
     */
    private void runStartedServices() {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            // Already run on an earlier turn.
            if (!this.starts.add(intent)) {
                continue;
            }
            ComponentName component = intent.getComponent();
            if (component == null || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                // Another app's service (Play services' token registration) runs in that app.
                continue;
            }
            String name = component.getClassName();
            ServiceController<? extends Service> service = this.services.get(name);
            // A service that stopped itself is created anew for its next start.
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                try {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("no service " + name, e);
                }
                this.services.put(name, service);
            }
            // The start id grows with each start seen, so ids are distinct and increasing.
            service.withIntent(intent).startCommand(0, this.starts.size());
        }
    }

    /**
     * Types into the n-th field of texts() (from 1); false when there is no such field.
     */
    public boolean type(int n, String text) {
        List<EditText> fields = new ArrayList<>();
        fields(top(), fields);
        if (n < 1 || n > fields.size()) {
            return false;
        }
        EditText field = fields.get(n - 1);
        // Focus first, as a member's tap into the field comes before typing.
        field.requestFocus();
        field.setText(text);
        settle();
        return true;
    }

    public void back() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An open dialog takes the back press before the activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        } else {
            activity().onBackPressed();
        }
        settle();
    }

    /**
     * Draws the screen, with an open dialog over it, into a PNG file.
     */
    public File png(File file) throws IOException {
        Bitmap bitmap = shot();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless; the quality of 100 plays no part.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Draws the screen, with an open dialog over it (in a test with native graphics).
     */
    public Bitmap shot() {
        View root = activity().getWindow().getDecorView();
        // At least 1 by 1, because createBitmap refuses a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View view = dialog.getWindow().getDecorView();
            // The dialog is drawn centred over the activity.
            canvas.translate((root.getWidth() - view.getWidth()) / 2f, (root.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
        }
        return bitmap;
    }

    /**
     * The window that the member sees on top: an open dialog, else the activity.
     */
    private View top() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return activity().getWindow().getDecorView();
    }

    private static void collect(View view, List<String> lines, int[] fieldCount) {
        // A hidden view hides its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            lines.add("[" + (++fieldCount[0]) + "] " + field.getHint() + ": " + field.getText());
        } else if (view instanceof CompoundButton) {
            CompoundButton box = (CompoundButton) view;
            lines.add((box.isChecked() ? "[x] " : "[ ] ") + box.getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            lines.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), lines, fieldCount);
            }
        }
    }

    private static void fields(View view, List<EditText> fields) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                fields(group.getChildAt(i), fields);
            }
        }
    }

    private static View find(View view, String text, boolean exact) {
        if (!view.isShown()) {
            return null;
        }
        // A TextView is matched by its text, even when empty, never by its description.
        CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        // The resource name is a fallback only for images with neither text nor description.
        if (shown == null && view instanceof ImageView && ((ImageView) view).getDrawable() != null
                && shownDrawable((ImageView) view) > 0) {
            shown = view.getResources().getResourceEntryName(shownDrawable((ImageView) view));
        }
        // Case is ignored in both passes.
        if (shown != null && (exact ? shown.toString().equalsIgnoreCase(text)
                : shown.toString().toLowerCase().contains(text.toLowerCase()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text, exact);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * What a new process starts with: the app's singletons and the state it keeps in memory are
     * dropped (its database and settings stay with the application).
     */
    private static void newProcess() {
        // The application itself stays; only what the process held in memory goes.
        SdkTracker.appContext = RuntimeEnvironment.getApplication();
        SdkTracker.currentUser = null;
        SdkTracker.apiConfig = null;
        SdkTracker.screenManager = null;
        SdkTracker.settings = null;
        SdkTracker.fieldRegistry = null;
        SdkTracker.appTheme = null;
        MainActivity.instance = null;
        // The video calls of the OpenTok stand-in that the process held.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(com.opentok.android.Session.class, "CALLS")).clear();
        clear(SdkConfig.class, "instance");
        clear(com.gardafen.members.sdk.SdkRegistry.class, "instance");
        clear(com.gardafen.members.sdk.api.ApiClient.class, "instance");
        clear(com.gardafen.members.sdk.data.DataManager.class, "instance");
        // The old instances go before the default app is made again, as a fresh process would
        // start with none.
        FirebaseInstanceId.clearInstancesForTest();
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
    }

    /** The platform's biometric manager of the phone, whose sensor the shadow answers for. */
    private static ShadowBiometricManager biometrics() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
    }

    private static void clear(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // A null receiver because the field is static.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no static " + type.getSimpleName() + "." + name, e);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
