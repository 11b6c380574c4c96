/*
 * Robolectric tests of the console's three pages in a ViewFlipper (map 0, console 1, radar 2), of
 * the radar unregistering from the client when the console is destroyed, and of the radar listing
 * the users in range and reacting to taps. The tests drive the UI with clicks and dispatched
 * touches and idle the main looper after each action. The radar is checked through its private
 * items, screenPoints and updateListener fields, and a tap's effect through the server's last 7900
 * command.
 */
package com.raltevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.raltevex.TestApp;
import com.raltevex.cbip.R;
import com.raltevex.widget.vintage.radar.RadarItem;

import it.dravelia.midland.server.Server;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConsolePagesTest {

    @After
    public void tearDown() throws ReflectiveOperationException {
        TestApp.reset();
    }

    @Test
    public void theSelectorFlipsMapConsoleAndRadar() {
        MainActivity main = TestApp.console(TestApp.server());
        ViewFlipper pages = main.findViewById(R.id.viewFlipper);
        // The console opens on page 1, the console page itself.
        assertEquals(1, pages.getDisplayedChild());
        main.findViewById(R.id.imageViewRadarLabel).performClick();
        TestApp.idle();
        assertEquals(2, pages.getDisplayedChild());
        // The map label is clicked twice; after that the flipper shows page 0 and the map fragment
        // has built its view.
        main.findViewById(R.id.imageViewMapLabel).performClick();
        main.findViewById(R.id.imageViewMapLabel).performClick();
        TestApp.idle();
        assertEquals(0, pages.getDisplayedChild());
        assertNotNull(main.getFragmentManager().findFragmentByTag("mapfragment").getView());

        // A tap on the selector's right side steps one page, from the map to the console.
        View selector = main.findViewById(R.id.imageViewSelector);
        // y of 1 keeps the tap at the top edge of the selector image, and x is a third of
        // positionSelector's width.
        tap(selector, main.findViewById(R.id.positionSelector).getWidth() / 3f, 1);
        assertEquals(1, pages.getDisplayedChild());
    }

    @Test
    public void aClosedConsoleLeavesNoRadarWithTheClient() {
        ActivityController<MainActivity> console = TestApp.consoleController(TestApp.server());
        // The radar's listener is read by reflection so that its registration can be checked
        // before and after the console goes through pause, stop and destroy.
        Object radar = getField(console.get().findViewById(R.id.radar), "updateListener");
        assertTrue(TestApp.listening(radar));
        console.pause().stop().destroy();
        assertFalse(TestApp.listening(radar));
    }

    @Test
    public void theRadarShowsTheUsersInRangeAndATapOpensTheirOptions() {
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        main.findViewById(R.id.imageViewRadarLabel).performClick();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.4650);
        here.setLongitude(9.1890);
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // The simulated GPS fix places the account at the radar's centre.
        shadowOf(locations).simulateLocation(here);
        TestApp.idle();
        View map = main.findViewById(R.id.radarMap);
        // Rover and Mistral: Bora is offline, and the account is the centre.
        assertEquals(2, ((List<?>) getField(map, "items")).size());

        // Moving 11 far away leaves only 12, whose latitude is 0.9 degrees north of the fix.
        server.move(11, 48.8566, 2.3522); // out of range
        server.move(12, 46.3650, 9.1890); // 100 km north
        TestApp.idle();
        List<RadarItem> items = getField(map, "items");
        assertEquals(1, items.size());
        assertEquals(12, items.get(0).marker.getContactId());

        // A tap on the centre, where the account itself is drawn, opens nothing, so no 7900
        // command is sent.
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f);
        assertNull(server.last(7900));
        // screenPoints starts with the x and y of the first item, so the tap lands on user 12 and
        // sends 7900 with that id.
        float[] points = getField(map, "screenPoints");
        tap(map, points[0], points[1]);
        assertEquals(12, server.last(7900).param1);
    }

    private static void tap(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        TestApp.idle();
    }
}
