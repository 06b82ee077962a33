/*
 * Renders fields that hold other fields or show media through Device.showFields and checks what
 * the app builds from them. The container and flow tests type into the nested inputs and read the
 * values back by field name. The carousel tests drive the pager with a touch swipe from swipeLeft
 * and find the visible page with pageInView and textIn. The web, video and camera tests look at
 * what was built: the WebView's last loaded URL and headers, the player's current media item, and,
 * read by reflection, the use cases bound to the process camera after the permission flow.
 */
package com.gardafen.members.sdk.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import app.base.BaseScreen;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.gardafen.members.sdk.MainActivity;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import start.Device;

/**
 * Field types that hold other fields or show media, drawn by the app on the started MainActivity:
 * containers and flows of fields, carousels, maps, web pages, video and the camera preview.
 */
@RunWith(RobolectricTestRunner.class)
public class ContainerFieldsTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device().start();
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /** Swipes the carousel's pager one page to the left, the way a finger does. */
    private void swipeLeft(CarouselView pager) {
        // All four events share the same down time t, and their event times step by 100 ms, so the
        // pager takes them as one gesture.
        long t = SystemClock.uptimeMillis();
        // The swipe runs at mid-height from 90% to 10% of the width; on a 400 px pager that is
        // from x 360 through 200 to 40.
        float y = pager.getHeight() / 2f;
        float from = pager.getWidth() * 0.9f;
        float to = pager.getWidth() * 0.1f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, to, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, to, y, 0));
        // Runs after UP, so the callers' assertions read the pager only once the swipe has been
        // handled.
        device.settle();
    }

    /** The page of the pager that sits in view: the attached page that is not moved aside. */
    private static View pageInView(CarouselView pager) {
        // Returns the first child with a translationX of exactly zero, or null if every attached
        // page is moved.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The comparison is exact, so a page caught partway through a move is not taken as the
            // one in view.
            if (page.getTranslationX() == 0f) {
                return page;
            }
        }
        return null;
    }

    /** The first text shown in this view or below it. */
    private static String textIn(View view) {
        // Depth-first search where the first non-empty TextView wins; visibility is not checked,
        // so callers must pass the right page.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = textIn(group.getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        // Null when no TextView at or below this view has text.
        return null;
    }

    @Test
    public void containerSendsWhatIsTypedIntoItsFields() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"address\", \"type\": \"container\", \"fieldLayouts\":"
                + " [{\"containerFields\": [{\"name\": \"city\", \"type\": \"formTextField\", \"placeholder\": \"City\"},"
                + " {\"name\": \"zip\", \"type\": \"formTextField\", \"placeholder\": \"Zip\"}]}]}");
        // The numbers choose the nested inputs in layout order, city first and zip second, as the
        // assertions below expect.
        device.type(1, "Boston");
        device.type(2, "02110");
        // The nested fields are read back by their own names, not under the container's name.
        assertEquals("Boston", Device.sent(screen, "city"));
        assertEquals("02110", Device.sent(screen, "zip"));
    }

    @Test
    public void flowSendsWhatIsTypedIntoItsFields() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"name_row\", \"type\": \"flow\", \"fieldLayouts\":"
                + " [{\"containerFields\": [{\"name\": \"first_nm\", \"type\": \"formTextField\", \"placeholder\": \"First\"},"
                + " {\"name\": \"last_nm\", \"type\": \"formTextField\", \"placeholder\": \"Last\"}]}]}");
        device.type(1, "Jane");
        device.type(2, "Doe");
        assertEquals("Jane", Device.sent(screen, "first_nm"));
        assertEquals("Doe", Device.sent(screen, "last_nm"));
    }

    @Test
    public void carouselShowsTheNextCaptionWhenSwiped() throws Exception {
        // The type name is taken from CarouselField's companion instead of being written out here.
        BaseScreen screen = device.showFields("{\"name\": \"tips\", \"type\": \"" + CarouselField.Companion.getTypeName() + "\","
                + " \"options\": [{\"text\": \"Drink water\"}, {\"text\": \"Sleep well\"}, {\"text\": \"Walk daily\"}]}");
        CarouselView pager = ((CarouselField) screen.fieldViews.get("tips")).pager;
        assertEquals("Drink water", textIn(pageInView(pager)));
        swipeLeft(pager);
        assertEquals("Sleep well", textIn(pageInView(pager)));
    }

    @Test
    public void containerCarouselShowsThePageOfTheNextLayoutWhenSwiped() throws Exception {
        // Each fieldLayout becomes one page, with the basic layout first and the plus layout
        // reached by one swipe.
        BaseScreen screen = device.showFields("{\"name\": \"plans\", \"type\": \""
                + CarouselContainerView.CarouselContainerFactory.getCarouselTag() + "\", \"fieldLayouts\": ["
                + " {\"layout-id\": \"basic\", \"containerFields\": [{\"name\": \"basic_nm\", \"type\": \"text\", \"title\": \"Basic plan\"}]},"
                + " {\"layout-id\": \"plus\", \"containerFields\": [{\"name\": \"plus_nm\", \"type\": \"text\", \"title\": \"Plus plan\"}]}]}");
        CarouselView pager = ((CarouselContainerView) screen.fieldViews.get("plans")).pager;
        assertEquals("Basic plan", textIn(pageInView(pager)));
        swipeLeft(pager);
        assertEquals("Plus plan", textIn(pageInView(pager)));
    }

    /**
     * The map takes its place on the screen at its height. Its place and marker are drawn by
     * Google Play services, which this host lacks, so only the map's frame can be checked here.
     */
    @Test
    public void mapIsShownAtItsHeight() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"clinic_map\", \"type\": \"mapViewField\", \"title\": \"Clinic\","
                + " \"data\": {\"latitude\": 42.36, \"longitude\": -71.06, \"zoom\": 12}}");
        View map = screen.fieldViews.get("clinic_map");
        assertTrue(map.isShown());
        // The expected height is 200 scaled by the display density and rounded, for example 300 px
        // at density 1.5.
        assertEquals(Math.round(200 * map.getResources().getDisplayMetrics().density), map.getHeight());
    }

    @Test
    public void webViewLoadsItsPage() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"terms_page\", \"type\": \"" + WebViewField.TYPE + "\","
                + " \"text\": \"https://pages.example/terms\"}");
        // Robolectric's WebView shadow records the last URL given to it, so this shows that the
        // field's text is what gets loaded.
        assertEquals("https://pages.example/terms", shadowOf((WebView) screen.fieldViews.get("terms_page")).getLastLoadedUrl());
    }

    @Test
    public void authenticatedWebViewLoadsItsPageWithTheSessionToken() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"records_page\", \"type\": \"authenticatedWebView\","
                + " \"text\": \"https://pages.example/records\", \"data\": {\"auth_token\": \"tok-123\"}}");
        WebView page = (WebView) screen.fieldViews.get("records_page");
        assertEquals("https://pages.example/records", shadowOf(page).getLastLoadedUrl());
        // The auth_token from the field's data must go along with that same load as the
        // x-session-token header.
        assertEquals("tok-123", shadowOf(page).getLastAdditionalHttpHeaders().get("x-session-token"));
    }

    @Test
    public void videoPlayerPlaysTheFieldsVideo() throws Exception {
        // autoPlay is false and the media URL never has to be served, because the test only reads
        // which item the player holds.
        BaseScreen screen = device.showFields("{\"name\": \"intro\", \"type\": \"" + VideoPlayerView.Companion.getTAG_NAME() + "\","
                + " \"options\": [{\"value\": \"http://127.0.0.1:9/intro.mp4\"}], \"data\": {\"autoPlay\": false}}");
        // The field's view is a group whose first child is the StyledPlayerView; the check reads
        // the uri of the player's current MediaItem.
        StyledPlayerView playerView = (StyledPlayerView) ((ViewGroup) screen.fieldViews.get("intro")).getChildAt(0);
        assertEquals("http://127.0.0.1:9/intro.mp4",
                playerView.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
    }

    /** The use cases that the process's camera has bound. */
    @SuppressWarnings("unchecked")
    private static List<Object> boundToCamera() throws Exception {
        // getInstance returns a future, and get blocks until the camera provider is ready.
        ProcessCameraProvider provider = ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get();
        // The bound use cases are read from the provider's private boundUseCases field by
        // reflection.
        Field bound = ProcessCameraProvider.class.getDeclaredField("boundUseCases");
        bound.setAccessible(true);
        return (List<Object>) bound.get(provider);
    }

    @Test
    public void cameraPreviewStartsOnceItsScreenIsAllowedVideo() throws Exception {
        device.showScreen("{\"name\": \"VideoCheck\", \"osController\": {\"iOS\": \"PermissionsViewController\"},"
                + " \"data\": {\"required\": [\"permissions_video\"]}, \"fields\": ["
                + "{\"name\": \"self_view\", \"type\": \"cameraPreview\"},"
                + " {\"name\": \"requestServicesButton\", \"type\": \"callToActionButton\", \"title\": \"Allow camera\"}]}");
        // Tapping the button asks for the screen's required permissions, and the shadow records
        // that request.
        device.tap("Allow camera");
        MainActivity activity = device.activity();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Plays the system's part: it grants each requested permission on the shadow, then reports
        // the result with a zero-filled array, zero being PERMISSION_GRANTED for every entry.
        shadowOf(activity).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        device.settle();
        // Exactly one bound use case shows that the preview started once after the grant, neither
        // zero times nor twice.
        assertEquals(1, boundToCamera().size());
    }
}
