package com.quadedor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dortaro.moca.ShadowPlayServices;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.quadedor.gestureimage.GestureImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The media jobs, each from the app as {@link StartApp} starts it: a point's photos in
 * the full-screen gallery and the page it hands back, the zoom view's pinch, a coupon's QR voucher,
 * a YouTube link's player and a 360° photo in the panorama viewer. The activities that the app
 * starts are started with the intents it gave.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowPlayServices.class, ShadowPlayServices.Device.class},
        instrumentedPackages = "com.google.android.gms.common")
public class MediaTest extends MapsMediaRig {

    /** Can Pere Antoni beach shows its 360° photo first, then the beach (both without turning its photos). */
    private void panoramaFirst() throws IOException {
        install.edit("content.json", "(\"file\": \"beach360.jpg\",\\s*\"description\": \"Vista 360\",\\s*\"position\": )\"2\"", "$1\"0\"");
    }

    /** Opens the point from the list of that home row; the point's page of the viewer. */
    private View openPoint(String homeRow, String point) throws InterruptedException {
        // start must come first: it sets activity and content, which the next two calls read.
        start();
        StartApp.openHomeRow(activity, homeRow);
        StartApp.tap(content, point);
        return page(point);
    }

    /** The viewer's page of the point that reads that name. */
    private View page(String point) throws InterruptedException {
        // The point's name lies inside its page, so climbing to the first ancestor that holds a
        // viewPager gives that page and not another page of the viewer.
        View page = StartApp.waitFor(content, point);
        while (page.findViewById(R.id.viewPager) == null) {
            page = (View) page.getParent();
        }
        return page;
    }

    /** Taps the point's first photo, above the middle (where a 360° photo has its button). */
    private void tapPhoto(View page) throws InterruptedException {
        View photos = page.findViewById(R.id.viewPager);
        Rect rect = new Rect();
        photos.getGlobalVisibleRect(rect);
        // A quarter of the pager's height down from its top: with top 200 and height 400, the tap
        // lands at y 300.
        tap(activity.getWindow().getDecorView(), rect.centerX(), rect.top + rect.height() / 4);
    }

    /** The activity the app started last, started with its intent. */
    private <T extends Activity> T started(Class<T> type) {
        // getNextStartedActivity takes the intent off the queue, so each started call checks the
        // next launch; setup then runs the activity through create, start and resume.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void galleryShowsThePhotosAndHandsBackItsPage() throws Exception {
        panoramaFirst();
        View page = openPoint("BEACHES", "CAN PERE ANTONI BEACH");
        tapPhoto(page);

        // Peeked, not taken, before started reads the queue; its intent is what receiveResult
        // later uses to hand the gallery's result back to MainActivity.
        ShadowActivity.IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
        GalleryActivity gallery = started(GalleryActivity.class);
        ViewPager photos = (ViewPager) gallery.findViewById(R.id.viewPager);
        assertEquals(2, photos.getAdapter().getCount());
        assertEquals(0, photos.getCurrentItem());
        swipeLeft(gallery, photos);
        assertEquals(1, photos.getCurrentItem());

        // Back finishes the gallery with its result; the page is then expected to show photo 1,
        // the one the gallery was left on.
        gallery.onBackPressed();
        shadowOf(activity).receiveResult(request.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        StartApp.settle(activity);
        assertEquals(1, ((ViewPager) page("CAN PERE ANTONI BEACH").findViewById(R.id.viewPager)).getCurrentItem());
    }

    /** A finger drawn from right to left across the pager. */
    private static void swipeLeft(Activity activity, View pager) throws InterruptedException {
        Rect rect = new Rect();
        pager.getGlobalVisibleRect(rect);
        long down = SystemClock.uptimeMillis();
        float y = rect.centerY();
        // With right 600 and width 600, the finger goes down at 590 and each of ten moves steps 50
        // px, ending at 90: a drag of five sixths of the pager over about 110 ms.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, rect.right - 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
                    rect.right - 10 - i * rect.width() / 12f, y, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP,
                rect.right - 10 - 10 * rect.width() / 12f, y, 0));
        StartApp.settle(activity);
    }

    @Test
    public void zoomablePhotoIsPinchedWithinItsLimits() throws Exception {
        View page = openPoint("BEACHES", "CAN PERE ANTONI BEACH");
        tapPhoto(page);
        ZoomableImageActivity zoom = started(ZoomableImageActivity.class);
        GestureImageView image = (GestureImageView) zoom.findViewById(R.id.gestureImageView);
        int placeholder = zoom.getResources().getDrawable(R.drawable.point_of_interest_gallery_placeholder).getIntrinsicWidth();
        // Until the real photo replaces the placeholder, the matrix holds the placeholder's fit,
        // so fit is read only after the width changes.
        assertTrue("the photo is loaded", StartApp.waitUntil(() -> image.getDrawable().getIntrinsicWidth() != placeholder));
        float fit = scale(image);

        // Each pinch spreads (or closes) the fingers by about two times; the scale stops at the
        // limits that the activity gives, ten times the fitting scale and a tenth of it
        for (int i = 0; i < 4; i++) {
            pinch(zoom, image, 70, 150);
        }
        // Each spread multiplies the finger distance by 150/70, about 2.14; four of them ask for
        // about 21 times, so the scale must have stopped at the limit of 10.
        assertEquals(10 * fit, scale(image), 1e-3);
        for (int i = 0; i < 7; i++) {
            // Seven closes by 70/150 take 10 down to about 0.05, below the lower limit of 0.1,
            // which must hold instead.
            pinch(zoom, image, 150, 70);
        }
        assertEquals(0.1f * fit, scale(image), 1e-4);
    }

    // values[0] is the matrix's x scale; the tests only compare it against multiples of the
    // fitting scale.
    private static float scale(ImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values[0];
    }

    /** Two fingers on a diagonal through the image's middle, drawn apart (or together) from one reach to the other. */
    private static void pinch(Activity activity, View view, float from, float to) throws InterruptedException {
        int[] origin = new int[2];
        view.getLocationInWindow(origin);
        float x = origin[0] + view.getWidth() / 2f;
        float y = origin[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(fingers(down, 0, MotionEvent.ACTION_DOWN, x, y, from, 1));
        // The second finger goes down as pointer index 1, encoded into the action's high bits by
        // the index shift.
        activity.dispatchTouchEvent(fingers(down, 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, from, 2));
        for (int i = 1; i <= 20; i++) {
            // Reach moves linearly over 20 steps: from 70 to 150 it grows by 4 each step, 15 ms
            // apart.
            activity.dispatchTouchEvent(fingers(down, 10 + i * 15, MotionEvent.ACTION_MOVE, x, y, from + (to - from) * i / 20, 2));
        }
        activity.dispatchTouchEvent(fingers(down, 330, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, to, 2));
        activity.dispatchTouchEvent(fingers(down, 340, MotionEvent.ACTION_UP, x, y, to, 1));
        // Only idles the looper and draws no frames, so the scale is read as the gesture left it.
        StartApp.idle(100);
    }

    /** One or two fingers, that far up left and down right of the point. */
    private static MotionEvent fingers(long down, long after, int action, float x, float y, float reach, int count) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 sits at (x - reach, y - reach) and finger 1 at (x + reach, y + reach), so
            // their distance is always 2√2 times reach and scales with it.
            coords[i].x = x + (i == 0 ? -reach : reach);
            coords[i].y = y + (i == 0 ? -reach : reach);
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The trailing arguments are meta state, button state, x and y precision, device id, edge
        // flags, source and flags.
        return MotionEvent.obtain(down, down + after, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void couponShowsItsQrVoucher() throws Exception {
        View page = openPoint("FOOD AND DRINK", "CA'N JOAN RESTAURANT");

        View voucher = page.findViewById(R.id.imageViewVoucher);
        assertTrue(voucher.isShown());
        // Draws the voucher as shown, then decodes its pixels with ZXing; the text must join the
        // app id, 301 and the install's UUID with bars.
        Bitmap drawn = draw(voucher);
        int[] pixels = new int[drawn.getWidth() * drawn.getHeight()];
        drawn.getPixels(pixels, 0, drawn.getWidth(), 0, 0, drawn.getWidth(), drawn.getHeight());
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(drawn.getWidth(), drawn.getHeight(), pixels)))).getText();
        assertEquals(Quadedor.getAppId() + "|301|" + Quadedor.getUUID(), decoded);
    }

    @Test
    public void youTubeLinkOpensThePlayerWithItsVideo() throws Exception {
        // Within the Cala Major entry, with no closing brace before web_address, replaces its "[]"
        // string with an escaped JSON object mapping keys 1 and 2 to the same watch link; each
        // quadruple backslash in the literal yields one backslash before the inner quote.
        install.edit("content.json", "(\"address\": \"Cala Major, Palma\",[^}]*\"web_address\": )\"\\[\\]\"",
                "$1\"{\\\\\"1\\\\\": \\\\\"www.youtube.com/watch?v=calaMajor15\\\\\", \\\\\"2\\\\\": \\\\\"www.youtube.com/watch?v=calaMajor15\\\\\"}\"");
        View page = openPoint("BEACHES", "CALA MAJOR");

        page.findViewById(R.id.imageButtonYoutubeLogo).performClick();
        YouTubeActivity player = started(YouTubeActivity.class);
        StartApp.settle(activity);
        // Passes only if the player's window shows exactly this text naming the video id from the
        // link.
        assertNotNull(StartApp.find(player.getWindow().getDecorView(), "YouTube calaMajor15"));
    }

    @Test
    public void photo360OpensInThePanoramaViewer() throws Exception {
        panoramaFirst();
        start();
        // The item text is upper-cased because find compares exact trimmed text.
        StartApp.openDrawerItem(activity, activity.getString(R.string.photos_360).toUpperCase());
        StartApp.tap(content, "Can Pere Antoni beach");

        View button360 = page("CAN PERE ANTONI BEACH").findViewById(R.id.imageButton360);
        // The wait's result is not checked; the click follows either way.
        StartApp.waitUntil(button360::isShown);
        button360.performClick();
        Activity panorama = started(PanoramaActivity.class);
        assertFalse(panorama.isFinishing());
        // The panorama image is the first child of the first child of the activity's content view.
        ImageView image = (ImageView) ((ViewGroup) ((ViewGroup) panorama.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The bitmap is scaled to the display height, so a panorama is wider than the window.
        assertEquals(panorama.getResources().getDisplayMetrics().heightPixels, shown.getHeight());
        assertTrue("the panorama is wider than the screen", shown.getWidth() > image.getRootView().getWidth());
    }
}
