/*
 * Enables chosen haptic preferences, starts the console against TestApp's server, and reads the
 * shadow vibrator after each talk event. The events are pressing and releasing the talk button,
 * two talk events from the server, a dropped connection and changes of ringer mode. felt() reports
 * and then clears the last pattern, so each check sees only what happened since the previous call.
 * The first call in each test clears what startup did.
 */
package com.raltevex.mainapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

import java.util.Arrays;

import com.raltevex.TestApp;
import com.raltevex.activity.MainActivity;
import com.raltevex.cbip.R;

import it.dravelia.midland.server.Server;

/** Vibration on talk events. */
@RunWith(RobolectricTestRunner.class)
public class VibrationTest {

    @After
    public void tearDown() throws ReflectiveOperationException {
        TestApp.reset();
    }

    @Test
    public void talkEventsVibrateWithTheirPatterns() {
        haptic("disconnect", "starttalk", "endtalk", "free");
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        felt();
        View ptt = main.findViewById(R.id.vintagePtt);

        touch(ptt, MotionEvent.ACTION_DOWN);
        assertEquals("[0, 120, 80, 120]", felt());
        touch(ptt, MotionEvent.ACTION_UP);
        assertEquals("[120]", felt());
        // Both server talk events come before one felt(), so only the last pattern, [360], is
        // checked.
        server.talk(12, 5001, true);
        server.talk(12, 5001, false);
        TestApp.idle();
        assertEquals("[360]", felt());
        // The same pattern after the drop shows that the disconnect vibrated again, since felt()
        // had cleared the earlier one.
        server.dropConnection();
        TestApp.idle();
        assertEquals("[360]", felt());
    }

    @Test
    public void aSilentRingerOrAPreferenceOffKeepsStill() {
        haptic("starttalk");
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        felt();
        View ptt = main.findViewById(R.id.vintagePtt);
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);

        // RINGER_MODE_SILENT stops even the enabled starttalk vibration; under RINGER_MODE_VIBRATE
        // it comes back.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        touch(ptt, MotionEvent.ACTION_DOWN);
        touch(ptt, MotionEvent.ACTION_UP);
        assertEquals("none", felt());
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        touch(ptt, MotionEvent.ACTION_DOWN);
        assertEquals("[0, 120, 80, 120]", felt());
        // haptic() did not enable endtalk, so the release gives none.
        touch(ptt, MotionEvent.ACTION_UP);
        assertEquals("none", felt());
    }

    private static void haptic(String... events) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (String event : events) {
            // Only the named events are set true; every other feedback_haptic_ key keeps the app's
            // default.
            editor.putBoolean("feedback_haptic_" + event, true);
        }
        editor.commit();
    }

    /** The last vibration since the previous call, as its pattern. */
    private static String felt() {
        ShadowVibrator vibrator = shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE));
        String last = vibrator.getPattern() == null ? "none" : Arrays.toString(vibrator.getPattern());
        // reset() is static and clears the recorded vibration.
        ShadowVibrator.reset();
        return last;
    }

    private static void touch(View view, int action) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        TestApp.idle();
    }
}
