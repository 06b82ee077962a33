/*
 * Shows each display field type on a fresh Device and checks what the member sees: the texts in
 * device.texts() order, the drawable resources shown, the sizes and colours of bars and text, and
 * the children's positions inside a container. Web images come from a local HttpServer that
 * serveRedPicture starts only for the tests that need it. Those tests run settleUntilShown until
 * the picture arrives and then check that its centre pixel is red. Two tests draw a view into a
 * Bitmap with draw to count the painted dots or to read the colours. tearDown stops the Device
 * and, if it was started, the image server.
 */
package com.gardafen.members.sdk.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.base.BaseScreen;
import app.res.ColorRes;
import app.res.DimenIds;
import app.res.R;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import start.Device;

/**
 * The display field types of a server's screen, drawn by the app on the started MainActivity: the
 * member sees their texts, images, bars and panels as the server's fields describe them.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayFieldsTest {

    private Device device;
    /**
     * Null unless the test called serveRedPicture; JUnit makes a new instance for each test, so a
     * server never outlives its test.
     */
    private HttpServer images;

    @Before
    public void setUp() throws Exception {
        device = new Device().start();
    }

    @After
    public void tearDown() {
        device.stop();
        if (images != null) {
            // stop(0) closes the server at once, without waiting for exchanges in progress.
            images.stop(0);
        }
    }

    /** Serves a red PNG picture of 40 x 30 pixels at /pic.png on this machine; returns its address. */
    private String serveRedPicture() throws Exception {
        // TYPE_INT_RGB has no alpha channel, so every pixel of 0xFF0000 decodes as opaque red,
        // which equals Color.RED.
        BufferedImage picture = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 30; y++) {
                picture.setRGB(x, y, 0xFF0000);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        byte[] bytes = png.toByteArray();
        // Port 0 lets the system choose a free port, and backlog 0 takes the system default.
        images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        images.createContext("/pic.png", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            // The length sent is the exact byte count, so the client knows where the body ends.
            exchange.sendResponseHeaders(200, bytes.length);
            // Closing the response body stream completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        images.start();
        // The port is read back from the server because port 0 picked it at bind time.
        return "http://127.0.0.1:" + images.getAddress().getPort() + "/pic.png";
    }

    /** Runs the app until the image view shows a picture, at most 15 seconds. */
    private void settleUntilShown(ImageView view) {
        // 15 seconds of wall-clock time; if the picture never arrives the loop just ends, and the
        // caller's cast to BitmapDrawable then fails.
        long end = System.currentTimeMillis() + 15_000;
        while (!(view.getDrawable() instanceof BitmapDrawable) && System.currentTimeMillis() < end) {
            device.settle();
        }
    }

    @Test
    public void aTagLabelTakesTheWidthOfLongerTextAfterItsLayout() {
        FrameLayout parent = new FrameLayout(device.activity());
        TagLabel label = new TagLabel(device.activity(), null);
        // WRAP_CONTENT starts the width param at -2, so the final equality can hold only if
        // TagLabel replaces it with a real width.
        parent.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Both passes measure the parent at exactly 1000 by 1000 pixels.
        int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        // The shorter "24/7" is laid out first, then the longer "Mail Order", so the second pass
        // must widen the label.
        for (String text : new String[] {"24/7", "Mail Order"}) {
            label.setText(text);
            parent.measure(spec, spec);
            parent.layout(0, 0, 1000, 1000);
        }
        // After the second layout the drawn width must equal the width param that the label set
        // for itself.
        assertEquals(label.getLayoutParams().width, label.getWidth());
    }

    @Test
    public void textShowsItsTitle() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"welcome\", \"type\": \"text\", \"title\": \"Welcome back, Jane\"}");
        assertTrue(device.texts().contains("Welcome back, Jane"));
        assertEquals("Welcome back, Jane", ((TextView) screen.fieldViews.get("welcome")).getText().toString());
    }

    @Test
    public void tappedTextOpensTheScreenOfItsAction() throws Exception {
        device.showFields("{\"name\": \"forgot\", \"type\": \"text\", \"title\": \"Forgot your password?\", \"action\":"
                + " {\"type\": \"screen\", \"value\": \"AuthorizationLogin\"}}");
        device.tap("Forgot your password?");
        assertEquals("AuthorizationLogin", device.topScreen());
    }

    @Test
    public void textWithImageShowsItsIconBesideTheTitle() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"verified\", \"type\": \"text\", \"title\": \"Email verified\","
                + " \"image\": \"ic_check\", \"color\": \"red\"}");
        ViewGroup row = (ViewGroup) screen.fieldViews.get("verified");
        // The row's first child is the title and its second child is the icon.
        assertEquals("Email verified", ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals(R.drawable.ic_check, Device.shownDrawable((ImageView) row.getChildAt(1)));
    }

    @Test
    public void textLabelShowsItsTitleOverItsValue() throws Exception {
        device.showFields("{\"name\": \"member_id\", \"type\": \"formTextLabel\", \"title\": \"Member ID\", \"text\": \"12345\"}");
        List<String> texts = device.texts();
        // The value must come directly after the title in the order of visible texts.
        assertEquals(texts.indexOf("Member ID") + 1, texts.indexOf("12345"));
    }

    @Test
    public void bulletShowsItsNumberTextAndStatusDate() throws Exception {
        device.showFields("{\"name\": \"step_one\", \"type\": \"formBullet\", \"title\": \"1\", \"text\": \"Book a visit\","
                + " \"color\": \"red\", \"data\": {\"formattedStatusChangeDate\": \"Mar 3, 2027\"}}");
        List<String> texts = device.texts();
        // The number, the text and the status date must be three consecutive texts in that order.
        int number = texts.indexOf("1");
        assertTrue(number >= 0);
        assertEquals("Book a visit", texts.get(number + 1));
        assertEquals("Mar 3, 2027", texts.get(number + 2));
    }

    @Test
    public void formImageShowsItsPictureFullWidth() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"banner\", \"type\": \"formImage\", \"image\": \"ic_check\"}");
        ImageView image = (ImageView) screen.fieldViews.get("banner");
        assertEquals(R.drawable.ic_check, Device.shownDrawable(image));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, image.getLayoutParams().width);
    }

    @Test
    public void imageShowsItsDrawableAndOpensItsScreenWhenTapped() throws Exception {
        // The image name uses a hyphen, but the expected resource is ic_check, so the lookup must
        // turn "-" into "_".
        BaseScreen screen = device.showFields("{\"name\": \"logo\", \"type\": \"image\", \"image\": \"ic-check\", \"action\":"
                + " {\"type\": \"screen\", \"value\": \"AuthorizationLogin\"}}");
        ImageView image = (ImageView) screen.fieldViews.get("logo");
        assertEquals(R.drawable.ic_check, Device.shownDrawable(image));
        image.performClick();
        device.settle();
        assertEquals("AuthorizationLogin", device.topScreen());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void webImageShowsThePictureAtItsAddress() throws Exception {
        String address = serveRedPicture();
        BaseScreen screen = device.showFields("{\"name\": \"photo\", \"type\": \"webImage\", \"text\": \"120, 80\","
                + " \"params\": \"JalriRaOptionIsPublicUrl\", \"image\": \"" + address + "\"}");
        // findImage takes the first ImageView child of the field's view.
        ImageView image = findImage((ViewGroup) screen.fieldViews.get("photo"));
        settleUntilShown(image);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The centre pixel is sampled because the shown bitmap may be scaled from the served 40 by
        // 30.
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    @Test
    public void barShowsADividerInItsColor() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"line\", \"type\": \"bar\", \"color\": \"red\"}");
        View bar = screen.fieldViews.get("line");
        // The bar's background must be a plain ColorDrawable in the field's colour.
        assertEquals(Color.RED, ((ColorDrawable) bar.getBackground()).getColor());
        // Its height must be exactly barHeight in pixels.
        assertEquals(device.activity().getResources().getDimensionPixelSize(DimenIds.barHeight), bar.getHeight());
        assertTrue(bar.isShown());
    }

    @Test
    public void dateDelimiterShowsItsDayInTheMutedColor() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"day\", \"type\": \"dateDelimiter\", \"title\": \"TODAY\"}");
        TextView day = (TextView) screen.fieldViews.get("day");
        assertTrue(device.texts().contains("TODAY"));
        // The day's text colour must be the muted colour resource.
        assertEquals(ContextCompat.getColor(device.activity(), ColorRes.muted), day.getCurrentTextColor());
    }

    @Test
    public void personThumbnailWithoutPictureShowsInitialsBesideTheName() throws Exception {
        device.showFields("{\"name\": \"doctor\", \"type\": \"personThumbnail\", \"title\": \"Ana Lopez\"}");
        List<String> texts = device.texts();
        // With no image, the initials "AL" come from the first letters of the title's two words
        // and must come just before the name.
        assertEquals(texts.indexOf("AL") + 1, texts.indexOf("Ana Lopez"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void personThumbnailShowsThePictureAtItsAddress() throws Exception {
        String address = serveRedPicture();
        BaseScreen screen = device.showFields("{\"name\": \"doctor\", \"type\": \"personThumbnail\", \"title\": \"Ana Lopez\","
                + " \"image\": \"" + address + "\"}");
        // The picture is the thumbnail's first child.
        ImageView picture = (ImageView) ((ViewGroup) screen.fieldViews.get("doctor")).getChildAt(0);
        settleUntilShown(picture);
        Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        assertTrue(device.texts().contains("Ana Lopez"));
    }

    @Test
    public void borderedPanelShowsTitleAndTextAndOpensItsScreenWhenTapped() throws Exception {
        device.showFields("{\"name\": \"plan\", \"type\": \"borderedPanel\", \"title\": \"Your plan\","
                + " \"text\": \"Visits are covered\", \"action\": {\"type\": \"screen\", \"value\": \"AuthorizationLogin\"}}");
        List<String> texts = device.texts();
        // The text must directly follow the title.
        assertEquals(texts.indexOf("Your plan") + 1, texts.indexOf("Visits are covered"));
        device.tap("Your plan");
        assertEquals("AuthorizationLogin", device.topScreen());
    }

    @Test
    public void containerSpacerFillsTheRoomBetweenItsAnchors() throws Exception {
        // The tall field gives the container its height; the spacer stretches from Top down to Bottom.
        BaseScreen screen = device.showFields("{\"name\": \"box\", \"type\": \"container\", \"fieldLayouts\": [{\"containerFields\": ["
                + " {\"name\": \"tall\", \"type\": \"text\", \"title\": \"Tall\", \"layout\": {\"height\": \"200\"}},"
                + " {\"name\": \"top\", \"type\": \"text\", \"title\": \"Top\", \"layout\": {\"anchor-top-to-top\": \"parent\"}},"
                + " {\"name\": \"gap\", \"type\": \"containerSpacer\", \"layout\": {\"anchor-top-to-bottom\": \"top\","
                + " \"anchor-bottom-to-top\": \"bottom\"}},"
                + " {\"name\": \"bottom\", \"type\": \"text\", \"title\": \"Bottom\", \"layout\": {\"anchor-bottom-to-bottom\": \"parent\"}}"
                + "]}]}");
        // The children are found by type and text rather than by index, so the test does not
        // depend on the order the container adds them.
        ViewGroup box = (ViewGroup) screen.fieldViews.get("box");
        View top = null;
        View gap = null;
        View bottom = null;
        for (int i = 0; i < box.getChildCount(); i++) {
            View child = box.getChildAt(i);
            if (child instanceof ContainerSpacerView) {
                gap = child;
            } else if (child instanceof TextView && "Top".contentEquals(((TextView) child).getText())) {
                top = child;
            } else if (child instanceof TextView && "Bottom".contentEquals(((TextView) child).getText())) {
                bottom = child;
            }
        }
        assertNotNull(gap);
        // The spacer must start exactly where Top ends.
        assertEquals(top.getBottom(), gap.getTop());
        // And end exactly where Bottom begins.
        assertEquals(bottom.getTop(), gap.getBottom());
        // A positive height shows that the spacer stretched into the room left by the 200-high
        // field, instead of collapsing.
        assertTrue(gap.getHeight() > 0);
    }

    @Test
    public void unreadMessageShowsItsText() throws Exception {
        device.showFields("{\"name\": \"unread\", \"type\": \"unread_message\", \"text\": \"Unread messages\"}");
        assertTrue(device.texts().contains("Unread messages"));
    }

    @Test
    public void systemServiceMessageShowsItsText() throws Exception {
        device.showFields("{\"name\": \"joined\", \"type\": \"systemServiceMessage\", \"text\": \"Dr. Lopez joined the chat\"}");
        assertTrue(device.texts().contains("Dr. Lopez joined the chat"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void loadingDotsShowFiveDotsInTheirColor() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"typing\", \"type\": \"animatedDots\", \"color\": \"red\"}");
        View dots = screen.fieldViews.get("typing");
        // The view is drawn into a fresh bitmap so its pixels can be read.
        Bitmap drawn = draw(dots);
        // Across the middle row the dots are runs of red pixels with clear gaps between them.
        int y = drawn.getHeight() / 2;
        int runs = 0;
        boolean inDot = false;
        for (int x = 0; x < drawn.getWidth(); x++) {
            int pixel = drawn.getPixel(x, y);
            // Any pixel with alpha above 0 counts as part of a dot.
            boolean painted = Color.alpha(pixel) > 0;
            // A painted pixel after an unpainted one starts a new run; each run is one dot.
            if (painted && !inDot) {
                runs++;
            }
            if (painted) {
                // Every painted pixel must be red: red above 200, with no green and no blue.
                assertTrue(Color.red(pixel) > 200 && Color.green(pixel) == 0 && Color.blue(pixel) == 0);
            }
            inDot = painted;
        }
        // For example, painted columns 2 to 6, 10 to 14 and so on, with gaps between, make five
        // runs.
        assertEquals(5, runs);
    }

    private static Bitmap draw(View view) {
        // The view must already have been laid out; Bitmap.createBitmap throws for a width or
        // height of 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static ImageView findImage(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof ImageView) {
                return (ImageView) group.getChildAt(i);
            }
        }
        // Null when the group has no ImageView child.
        return null;
    }
}
