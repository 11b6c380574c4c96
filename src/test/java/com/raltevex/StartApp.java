/*
 * Launches StartActivity the way the launcher does, then keeps opening each activity it starts
 * until nothing more starts within five seconds. The settled screen's title and shown texts are
 * printed. Its window and any showing dialog are drawn into one bitmap, and the result is written
 * as a PNG.
 */
package com.raltevex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import com.raltevex.activity.StartActivity;

/**
 * Starts the app as the launcher does, against the stand-in engine and server, and shows the screen
 * it settles on: prints it and saves it as target/start-screen.png. Not a test (surefire's patterns
 * skip it): run it with -Dtest=StartApp.
 */
// Native graphics draws real pixels. It puts this class in another sandbox than the tests, whose one
// configuration libMidland binds to: fine only because -Dtest=StartApp runs it alone in its own JVM.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @After
    public void tearDown() throws ReflectiveOperationException {
        TestApp.reset();
    }

    @Test
    public void start() throws ClassNotFoundException, IOException {
        // Points the app's HTTP setting at the server before anything starts.
        TestApp.server();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, StartActivity.class);
        Activity front = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        // Opens what the front activity starts, as the system would, until nothing more starts.
        while (TestApp.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null)) {
            // getNextStartedActivity takes the intent off the queue, so the same one is never
            // opened twice.
            intent = shadowOf(app).getNextStartedActivity();
            // An intent with no component names no class to build, so it is only printed.
            if (intent.getComponent() == null) {
                System.out.println("started (not opened): " + intent);
                continue;
            }
            // asSubclass throws ClassCastException if the named class is not an Activity.
            Class<? extends Activity> next = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            front = Robolectric.buildActivity(next, intent).setup().get();
        }
        CharSequence title = front.getTitle();
        // An AppCompat screen with an action bar shows that bar's title, so that title is
        // preferred.
        if (front instanceof AppCompatActivity && ((AppCompatActivity) front).getSupportActionBar() != null) {
            title = ((AppCompatActivity) front).getSupportActionBar().getTitle();
        }
        System.out.println("activity: " + front.getClass().getName());
        System.out.println("title: " + title);
        View decor = front.getWindow().getDecorView();
        printTexts(decor);
        // The bitmap takes its size from the decor view as laid out by setup; ARGB_8888 keeps full
        // colour for the PNG.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogDecor = dialog.getWindow().getDecorView();
            System.out.println("dialog:");
            printTexts(dialogDecor);
            // Dims the screen under the dialog, then shifts the canvas by half the size difference
            // so the dialog is drawn centred: on a 1080-wide screen a 900-wide dialog starts at x
            // 90.
            canvas.drawColor(0x99000000);
            canvas.translate((decor.getWidth() - dialogDecor.getWidth()) / 2f,
                    (decor.getHeight() - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
        }
        // The path is relative to the working directory, and FileOutputStream fails if target does
        // not exist.
        try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/start-screen.png");
    }

    /**
     * Walks the view tree depth first and prints each shown TextView that has text, buttons
     * included as TextView subclasses; other views with children are searched.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
