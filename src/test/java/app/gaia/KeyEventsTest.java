/*
 * Checks how the app handles key codes pressed on a connected ZenbeVel mike: talk start and stop,
 * the 0xBB key, the lock setting, the group screen's refresh and the settings' front-key audio
 * menu. Each test launches the console with the mike paired and waits for the DM serial. It then
 * presses keys through GaiaDevice.press and waits for the command each key sends to the server, or
 * for the change on screen.
 */
package app.gaia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.raltevex.TestApp;
import com.raltevex.activity.GroupDetailActivity;
import com.raltevex.activity.ZenbeVelSettingsActivity;
import com.raltevex.cbip.R;
import com.raltevex.mainapp.AppPreferences;

import app.contact.GroupManager;
import gaia.device.GaiaDevice;
import it.dravelia.midland.server.Server;

@RunWith(RobolectricTestRunner.class)
public class KeyEventsTest {

    @After
    public void tearDown() throws ReflectiveOperationException {
        TestApp.reset();
    }

    @Test
    public void keysOfAnUnlockedMikeTalkAndSetTheVolumeAndTheLockLetsOnlyTalkThrough() {
        GaiaDevice mike = GaiaDevice.zenbeVel("00:11:22:33:44:01").pair();
        Server server = TestApp.server();
        TestApp.console(server);
        assertTrue(TestApp.idleUntil(() -> GroupManager.getInstance().hasDmSerial()));
        // The test takes 0x4001 reaching the mike as the sign that the unlock was sent.
        assertTrue(mike.received().contains(0x4001));

        // 0x72 sends 300, 0x73 sends 301 and 0xBB sends 20000, and each is awaited before the next
        // press.
        mike.press(0x72);
        assertTrue(TestApp.idleUntil(() -> server.last(300) != null));
        mike.press(0x73);
        assertTrue(TestApp.idleUntil(() -> server.last(301) != null));
        mike.press(0xBB);
        assertTrue(TestApp.idleUntil(() -> server.last(20000) != null));

        // With the lock on, 0xBB is dropped while 0x72 still talks, so 300 reaches two sends and
        // 20000 stays at one.
        new AppPreferences(RuntimeEnvironment.getApplication()).setZenbeVelLock(true);
        mike.press(0xBB);
        mike.press(0x72);
        assertTrue(TestApp.idleUntil(() -> server.received(300).size() == 2));
        assertEquals(1, server.received(20000).size());
    }

    @Test
    public void theGroupScreenTakesTheRefreshKey() {
        GaiaDevice mike = GaiaDevice.zenbeVel("00:11:22:33:44:01").pair();
        Server server = TestApp.server();
        TestApp.console(server);
        assertTrue(TestApp.idleUntil(() -> GroupManager.getInstance().hasDmSerial()));
        // Group 5001 is the account's current group, as set up by TestApp.console.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupDetailActivity.class).putExtra("group_id", 5001L);
        Robolectric.buildActivity(GroupDetailActivity.class, intent).setup();
        TestApp.idle();
        // The count is taken first because the screen's own start may already send 6802; the key
        // must add at least one more.
        int refreshes = server.received(6802).size();
        mike.press(0x77);
        assertTrue(TestApp.idleUntil(() -> server.received(6802).size() > refreshes));
    }

    @Test
    public void theFrontKeyOpensTheAudioMenuOnlyWhileTheSettingsShow() {
        GaiaDevice mike = GaiaDevice.zenbeVel("00:11:22:33:44:01").pair();
        TestApp.console(TestApp.server());
        assertTrue(TestApp.idleUntil(() -> GroupManager.getInstance().hasDmSerial()));
        ActivityController<ZenbeVelSettingsActivity> controller = Robolectric.buildActivity(ZenbeVelSettingsActivity.class).setup();
        ZenbeVelSettingsActivity screen = controller.get();
        // the keys page offers "menu audio" to firmware 1.1.0 and the front key takes it
        screen.findViewById(R.id.zenbeVelSettingKeys).performClick();
        TestApp.idle();
        assertTrue(screen.findViewById(R.id.zenbeVelFrontMenuAudio).isShown());
        screen.findViewById(R.id.zenbeVelFrontMenuAudio).performClick();
        screen.onBackPressed();
        TestApp.idle();
        // 0xB9, the front key, now switches the open settings screen to its audio page, which
        // shows in the title.
        mike.press(0xB9);
        assertTrue(TestApp.idleUntil(() -> screen.getTitle().toString().endsWith(screen.getString(R.string.settings_zenbevel_audio_title))));

        // left in the background, the screen no longer takes the key
        screen.onBackPressed();
        // Once paused and stopped, the activity must not react; the looper runs the full 5 s and
        // the title stays the main page's.
        controller.pause().stop();
        mike.press(0xB9);
        TestApp.idleUntil(() -> false);
        assertEquals("ZenbeVel", screen.getTitle().toString());
    }

    @Test
    public void aMikeTheServerDoesNotKnowShowsItsNotice() throws InterruptedException {
        GaiaDevice mike = GaiaDevice.zenbeVel("00:11:22:33:44:01");
        // An eight-byte serial that the server's account does not know, set before pairing so that
        // the mike reports it.
        mike.serial = new byte[] { 9, 9, 9, 9, 9, 9, 9, 9 };
        mike.pair();
        Server server = TestApp.server();
        TestApp.console(server);
        // Waits until the status has gone out and the unlock was attempted, yet no DM serial
        // follows.
        assertTrue(TestApp.idleUntil(() -> server.last(20001) != null && mike.received().contains(0x4001)));
        assertFalse(GroupManager.getInstance().hasDmSerial());
        // no notice within 2 s of connecting
        Thread.sleep(2100);
        mike.press(0x72);
        String notice = RuntimeEnvironment.getApplication().getString(R.string.zenbevel_not_unlocked);
        // The key must bring the not-unlocked toast instead of sending 300.
        assertTrue(TestApp.idleUntil(() -> notice.equals(ShadowToast.getTextOfLatestToast())));
        assertNull(server.last(300));
    }
}
