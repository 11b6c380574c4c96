/*
 * Robolectric tests that a contact row's avatar, once loaded, opens a large-image dialog, and that
 * the dialog closes itself when the server no longer has the image. Each test makes the user a
 * friend through the test server with friendWithAvatar, finds the row's IconView with avatar, and
 * waits on its private loaded flag before clicking. The zoom test then drives the dialog with
 * synthetic MotionEvents from touch and pinch, and reads back its private matrix and its
 * translation. tearDown calls TestApp.reset after every test.
 */
package com.raltevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.DialogFragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import com.raltevex.TestApp;
import com.raltevex.cbip.R;
import com.raltevex.widget.IconView;

import app.dialog.ImageDialog;

import it.dravelia.midland.server.Server;

/** A tap on a loaded avatar (here in the contacts) shows the large image. */
@RunWith(RobolectricTestRunner.class)
public class AvatarImageTest {

    /**
     * Fragment tag under which the avatar click is expected to add the ImageDialog; both tests
     * look the dialog up by it.
     */
    private static final String IMAGE = "hq_image_dialog";

    @After
    public void tearDown() throws ReflectiveOperationException {
        // Runs after every test, whether it passed or failed, so whatever TestApp.reset clears is
        // cleared before the next test builds its own server and activities.
        TestApp.reset();
    }

    @Test
    public void aLoadedAvatarOpensTheLargeImageThatZoomsAndDrags() throws Exception {
        Server server = TestApp.server();
        // An 800 by 400 image is wider than tall, and the fit scale asserted below is the screen
        // width divided by the image width of 800.
        ContactActivity detail = friendWithAvatar(server, 11, png(800, 400));
        IconView avatar = avatar(detail, 11);
        // The runUntil result is asserted, so the test fails instead of clicking when the icon
        // never finishes loading.
        assertTrue(TestApp.runUntil(() -> (boolean) getField(avatar, "loaded")));
        avatar.performClick();
        // Idling lets the click's fragment transaction run, so the dialog can then be found by its
        // tag.
        TestApp.idle();
        ImageDialog dialog = (ImageDialog) detail.getFragmentManager().findFragmentByTag(IMAGE);
        assertNotNull(dialog);
        ImageView image = dialog.getDialog().findViewById(R.id.imageViewMain);
        // The dialog's matrix is read by scale and only exists once the large image has arrived,
        // so nothing about zoom can be checked before this.
        assertTrue(TestApp.runUntil(() -> getField(dialog, "matrix") != null));
        // minScale is the scale that fits the image to the screen width; on a screen 320 px wide,
        // for example, it would be 320 / 800 = 0.4.
        float fit = getField(dialog, "minScale");
        assertEquals(image.getResources().getDisplayMetrics().widthPixels / 800f, fit, 0.001f);

        // a double tap zooms to 1.7, a pinch to half the distance halves it, a drag moves the image
        long t = SystemClock.uptimeMillis();
        // Two down/up pairs at the same point 150 ms apart form a double tap; each pair's first
        // argument is its own down time.
        touch(image, t, t, MotionEvent.ACTION_DOWN, 100, 100);
        touch(image, t, t + 50, MotionEvent.ACTION_UP, 100, 100);
        touch(image, t + 150, t + 150, MotionEvent.ACTION_DOWN, 100, 100);
        touch(image, t + 150, t + 200, MotionEvent.ACTION_UP, 100, 100);
        // The expected 1.7 is the matrix's absolute scale, not 1.7 times the fit scale.
        assertEquals(1.7f, scale(dialog), 0.001f);
        // The fingers start 200 px apart and end 100 px apart, so the distance ratio of 0.5 takes
        // the scale from 1.7 to 0.85.
        pinch(image, t + 1000, 200, 100);
        assertEquals(0.85f, scale(dialog), 0.001f);
        // The translation is read after the pinch, because the pinch itself can move the image.
        float x = dialog.getTranslateX();
        // A one-finger drag from x 200 to x 150 moves 50 px to the left, so the translation must
        // drop by exactly 50 whatever the current scale.
        touch(image, t + 2000, t + 2000, MotionEvent.ACTION_DOWN, 200, 100);
        touch(image, t + 2000, t + 2050, MotionEvent.ACTION_MOVE, 150, 100);
        touch(image, t + 2000, t + 2100, MotionEvent.ACTION_UP, 150, 100);
        assertEquals(x - 50, dialog.getTranslateX(), 0.001f);
    }

    @Test
    public void aFailedLoadClosesTheImage() throws Exception {
        Server server = TestApp.server();
        ContactActivity detail = friendWithAvatar(server, 12, png(100, 100));
        IconView avatar = avatar(detail, 12);
        assertTrue(TestApp.runUntil(() -> (boolean) getField(avatar, "loaded")));
        // Mistral drops the avatar: the server has no large image any more
        server.setIcon(12, null);
        avatar.performClick();
        TestApp.idle();
        // The dialog still opens first, before the large image is requested and found missing.
        assertNotNull(detail.getFragmentManager().findFragmentByTag(IMAGE));
        // It must then remove itself; runUntil waits because the failed load completes
        // asynchronously.
        assertTrue(TestApp.runUntil(() -> detail.getFragmentManager().findFragmentByTag(IMAGE) == null));
    }

    /** The user becomes a friend (who shows in the contacts) and sets an avatar; the contacts open. */
    private static ContactActivity friendWithAvatar(Server server, long userId, byte[] icon) throws Exception {
        // Opens the console against the server, so the friendship request dialog appears on main's
        // fragment manager.
        MainActivity main = TestApp.console(server);
        server.askFriendship(userId);
        TestApp.idle();
        // Dialog shown when the server asks for friendship; clicking its positive button accepts
        // the request.
        DialogFragment request = (DialogFragment) main.getFragmentManager().findFragmentByTag("response_friendship_dialog");
        request.getDialog().findViewById(R.id.textViewPositiveButton).performClick();
        // The icon is set after acceptance and before the contacts open, so the list loads the
        // friend's row with this avatar.
        server.setIcon(userId, icon);
        // setup drives the activity through create, start and resume; the idle afterwards lets the
        // list fill.
        ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class).setup().get();
        TestApp.idle();
        return contacts;
    }

    /**
     * Returns the avatar view of the on-screen row whose adapter item id equals userId.
     */
    private static IconView avatar(ContactActivity detail, long userId) {
        ListView list = detail.findViewById(R.id.listViewRefreshLayout);
        // Waits for more than one child before searching; the wait's result is not checked, and a
        // missing row is caught by the throw below.
        TestApp.runUntil(() -> list.getChildCount() > 1);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Child i shows adapter position firstVisiblePosition + i, so the id is read at that
            // position; only rows on screen are searched.
            if (list.getItemIdAtPosition(list.getFirstVisiblePosition() + i) == userId) {
                return list.getChildAt(i).findViewById(R.id.imageViewBaseUserRowUserIcon);
            }
        }
        throw new AssertionError("no row for " + userId);
    }

    private static float scale(ImageDialog dialog) {
        // Matrix.getValues fills nine floats in row order; MSCALE_X is the horizontal scale, which
        // equals the zoom as long as the matrix holds no rotation or skew.
        float[] values = new float[9];
        ((android.graphics.Matrix) getField(dialog, "matrix")).getValues(values);
        return values[android.graphics.Matrix.MSCALE_X];
    }

    /** Two fingers 200 px apart around (150, 150) close to the given distance. */
    private static void pinch(View view, long t, float from, float to) {
        // Pointer ids 0 and 1; a new PointerProperties has id 0, so only the second needs setting.
        MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        ids[1].id = 1;
        // The first finger goes down alone at the left end of the span, x = 150 - from / 2, which
        // is 50 for from = 200.
        touch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150 - from / 2, 150, 0));
        // POINTER_DOWN with pointer index 1 shifted into the action adds the second finger at 150
        // + from / 2 (250), so the two pointers are from apart.
        touch(view, MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids,
                coords(150 - from / 2, 150 + from / 2), 0, 0, 1, 1, 0, 0, 0, 0));
        // A single move brings both fingers to a span of to around x 150, which is 100 to 200 for
        // to = 100.
        touch(view, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 2, ids, coords(150 - to / 2, 150 + to / 2), 0, 0, 1, 1, 0, 0, 0, 0));
        // The second finger lifts first, then the first lifts with ACTION_UP at its last position,
        // which closes the gesture.
        touch(view, MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids,
                coords(150 - to / 2, 150 + to / 2), 0, 0, 1, 1, 0, 0, 0, 0));
        touch(view, MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 150 - to / 2, 150, 0));
    }

    /**
     * Both pointers share y 150, so the distance between the fingers is just x1 - x0.
     */
    private static MotionEvent.PointerCoords[] coords(float x0, float x1) {
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        coords[0].x = x0;
        coords[0].y = 150;
        coords[1].x = x1;
        coords[1].y = 150;
        return coords;
    }

    private static void touch(View view, long down, long time, int action, float x, float y) {
        // A single-pointer event with meta state 0.
        touch(view, MotionEvent.obtain(down, time, action, x, y, 0));
    }

    private static void touch(View view, MotionEvent event) {
        view.dispatchTouchEvent(event);
        // Recycled right after dispatch, so every call must pass a freshly obtained event.
        event.recycle();
    }

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A new TYPE_INT_RGB BufferedImage has all pixels zero, so this encodes a black PNG of the
        // given size.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }
}
