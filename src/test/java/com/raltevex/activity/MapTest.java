/*
 * Checks the console's MapFragment and MapFullScreenActivity by reading GoogleMap internals
 * through ReflectionHelpers: the marker and circle lists, camera target, zoom, max zoom and UI
 * settings. Each test takes the Server and a logged-in MainActivity from TestApp. It feeds GPS
 * fixes through the shadow LocationManager and server events such as moves, emergencies, talk,
 * zoom flags and dropped connections. Every action is followed by idling the main looper, so the
 * map has redrawn before the asserts. Taps convert a LatLng to a screen point through the map's
 * projection, while range swipes are raw touch events on the map view's parent.
 */
package com.raltevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.callInstanceMethod;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.getStaticField;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.List;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.raltevex.TestApp;
import com.raltevex.cbip.R;
import com.raltevex.mainapp.MainApp;
import com.raltevex.mainapp.dualwatch.DualWatchManager;

import app.contact.PositionRecord;
import app.dialog.EmergencyRecDialog;
import app.group.MapFragment;
import app.group.markers.MarkerIcons;

import it.dravelia.midland.server.Server;

/** The map in the console and full screen, read from the maps stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    @After
    public void tearDown() throws ReflectiveOperationException {
        // Runs after every test, so markers, preferences and the Server do not carry into the next
        // test.
        TestApp.reset();
    }

    @Test
    public void membersShowWithTheirIconsAndFollowTheirPositions() {
        // The rotation-vector sensor is added before the console opens. The event sent below
        // reaches whatever listener the app has registered on it.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(compass);
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        MapFragment map = map(main);
        // Rover and Mistral: Bora is offline and the account has no position yet.
        assertEquals(2, markers(map).size());
        assertNotNull(icon(marker(map, 45.4642, 9.1900)));
        assertNotNull(icon(marker(map, 45.4700, 9.1800)));

        // The phone turns a quarter west, then the first fix places the own marker, turned with it.
        float half = (float) Math.sqrt(0.5);
        // The values (0, 0, √½, √½) are a rotation of 90° about the z axis. The app reads this as
        // bearing 270, within 1 degree.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(compass).setValues(new float[] {0, 0, half, half}).build());
        fix(main, 45.4650, 9.1890);
        Marker own = marker(map, 45.4650, 9.1890);
        assertEquals(270, MainApp.getInstance().getBearing(), 1);
        // The own marker is drawn flat, rotated by the same bearing, and sits at z index 12.
        assertEquals(MainApp.getInstance().getBearing(), getField(own, "rotation"), 0);
        assertTrue(getField(own, "flat"));
        assertEquals(12f, own.getZIndex(), 0);
        assertNotNull(icon(own));

        server.move(12, 45.4700, 9.2000);
        TestApp.idle();
        // Member 12 is moved, not duplicated: no marker remains at its old position.
        assertNull(marker(map, 45.4700, 9.1800));
        assertNotNull(marker(map, 45.4700, 9.2000));
        // The next fix comes after the tracker's interval, 15 s from the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        fix(main, 45.4660, 9.1880);
        // The same own Marker object is repositioned to the new fix. The map then holds the two
        // members plus the own marker.
        assertEquals(new LatLng(45.4660, 9.1880), own.getPosition());
        assertEquals(3, markers(map).size());
        server.dropConnection();
        TestApp.idle();
        // A dropped connection removes every marker, the own one included.
        assertEquals(0, markers(map).size());
    }

    @Test
    public void channelModeShowsNearbyUsersAndStationsShowTheNearest() throws JSONException {
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        MapFragment map = map(main);
        fix(main, 45.4650, 9.1890);
        // Switches the console to channel mode. The idle lets the map rebuild its markers for it.
        main.findViewById(R.id.switchChannel).performClick();
        TestApp.idle();
        // On the echo channel only the own marker shows, until the server names the users nearby:
        // Libeccio, in none of the account's groups (the channel's members stay hidden).
        assertEquals(1, markers(map).size());
        // Six seconds of looper time lets the app send its 7700 request. The reply adds one marker
        // with the default icon.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNotNull(server.last(7700));
        assertEquals(2, markers(map).size());
        assertSame(getStaticField(MarkerIcons.class, "defaultMarker"), icon(marker(map, 45.4600, 9.1750)));

        // The first record lies about 0.005° of latitude from the own fix at 45.4650, 9.1890, and
        // the second about 0.085°. The nearer one gets the orange icon and z index 13.
        server.recordEmergency(14, 45.4700, 9.1900, 600000, 5000);
        server.recordEmergency(13, 45.5500, 9.3000, 600000, 5000);
        TestApp.idle();
        Marker near = marker(map, 45.4700, 9.1900);
        Marker far = marker(map, 45.5500, 9.3000);
        // The marker's tag is the PositionRecord it was drawn from, which carries rank 14.
        assertEquals(14, ((PositionRecord) near.getTag()).rank);
        assertEquals(13f, near.getZIndex(), 0);
        assertSame(getStaticField(MarkerIcons.class, "emergencyOrangeMarker"), icon(near));
        assertSame(getStaticField(MarkerIcons.class, "emergencyMarker"), icon(far));
    }

    @Test
    public void aMemberTapAsksForTheOptionsAndAStationTapOpensItsRecord() throws JSONException {
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        MapFragment map = map(main);
        fix(main, 45.4650, 9.1890);
        // Apart enough to tap one by one at the server's zoom limit.
        server.move(12, 45.6000, 9.4000);
        server.recordEmergency(14, 45.5300, 9.2900, 600000, 5000);
        TestApp.idle();
        // Without the privilege the fake-position box stays hidden and map taps move nothing.
        assertEquals(View.GONE, map.getView().findViewById(R.id.checkBoxFakePosition).getVisibility());
        // Counts the 600 messages sent so far, so a tap that sent another one would change the
        // count.
        int fixes = server.received(600).size();
        tap(map, new LatLng(45.4000, 9.3500));
        assertEquals(fixes, server.received(600).size());
        assertNull(server.last(7900));

        // Tapping member 12's marker sends a 7900 message with param1 12.
        tap(map, new LatLng(45.6000, 9.4000));
        assertEquals(12, server.last(7900).param1);
        // Tapping the emergency opens its record as an EmergencyRecDialog under the
        // "emergency_rec_dialog" tag.
        tap(map, new LatLng(45.5300, 9.2900));
        assertTrue(main.getFragmentManager().findFragmentByTag("emergency_rec_dialog") instanceof EmergencyRecDialog);
    }

    @Test
    public void lockAndTrafficAreSavedAndTheFullScreenShowsGroupAndTalker() {
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        MapFragment map = map(main);
        // Locked at first: no gestures, and the camera fits the own position and the members.
        assertFalse(getField(googleMap(map).getUiSettings(), "allGesturesEnabled"));
        fix(main, 45.4000, 9.1000);
        // The camera fits the fix and the member at 45.4700, 9.1900, so its target is their
        // midpoint. (45.4000 + 45.4700) / 2 = 45.435 and (9.1000 + 9.1900) / 2 = 9.145.
        LatLng centre = getField(googleMap(map), "target");
        assertEquals((45.4000 + 45.4700) / 2, centre.latitude, 1e-9);
        assertEquals((9.1000 + 9.1900) / 2, centre.longitude, 1e-9);

        // Both toggles start off: the first unlocks the map and the second turns traffic on.
        main.findViewById(R.id.toggleLockMap).performClick();
        main.findViewById(R.id.toggleTraffic).performClick();
        TestApp.idle();
        assertTrue(getField(googleMap(map).getUiSettings(), "allGesturesEnabled"));
        assertTrue(getField(googleMap(map), "trafficEnabled"));
        server.move(12, 46.0000, 10.0000);
        TestApp.idle();
        // assertSame shows the unlocked camera kept the very same target object after the member
        // moved.
        assertSame(centre, getField(googleMap(map), "target"));

        main.findViewById(R.id.buttonMapFull).performClick();
        MapFullScreenActivity full = TestApp.follow(main, MapFullScreenActivity.class);
        TestApp.idle();
        MapFragment fullMap = map(full);
        // The full-screen map opens with the settings made on the console: gestures enabled and
        // traffic on.
        assertTrue(getField(googleMap(fullMap).getUiSettings(), "allGesturesEnabled"));
        assertTrue(getField(googleMap(fullMap), "trafficEnabled"));
        View display = full.findViewById(R.id.mapFullDisplay);
        // The footer shows the group's name. After member 12 talks in group 5001, the main text
        // shows that member's name.
        assertEquals("Highway 1", getField(display, "footerText"));
        server.talk(12, 5001, true);
        TestApp.idle();
        assertEquals("Mistral", getField(display, "mainText"));
        // The same button inside the full-screen map closes that activity.
        fullMap.getView().findViewById(R.id.buttonMapFull).performClick();
        assertTrue(full.isFinishing());
        // The fallback passed to getBoolean is true, so reading false proves the unlock was saved
        // under "map_locked".
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("map_locked", true));
    }

    @Test
    public void theGroupsZoomFlagOrTheServersLimitSetsTheMaxZoom() throws JSONException {
        Server server = TestApp.server();
        MapFragment map = map(TestApp.console(server));
        // With the group's flag unset the max zoom is 11, the server's limit. Setting the flag
        // raises it to 25, and clearing it returns to 11.
        assertEquals(11f, getField(googleMap(map), "maxZoom"), 0);
        server.mapZoom(5001, true);
        TestApp.idle();
        assertEquals(25f, getField(googleMap(map), "maxZoom"), 0);
        server.mapZoom(5001, false);
        TestApp.idle();
        assertEquals(11f, getField(googleMap(map), "maxZoom"), 0);
    }

    @Test
    public void inChannelModeTheCircleShowsTheRangeAndASwipeSetsIt() {
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        MapFragment map = map(main);
        fix(main, 45.4650, 9.1890);
        main.findViewById(R.id.switchChannel).performClick();
        TestApp.idle();
        // The map keeps its circles in a list; channel mode draws exactly one, centred on the own
        // fix.
        List<Circle> circles = getField(googleMap(map), "circles");
        assertEquals(1, circles.size());
        assertEquals(new LatLng(45.4650, 9.1890), getField(circles.get(0), "center"));
        // The circle's radius is DualWatchManager's volume step.
        assertEquals(DualWatchManager.getInstance().getVolumeStep(), circles.get(0).getRadius(), 0);
        // The locked camera centres the own position at the zoom that shows the range.
        assertEquals(new LatLng(45.4650, 9.1890), getField(googleMap(map), "target"));
        // With the map locked, the camera centres on the own position at zoom 6.
        assertEquals(6f, getField(googleMap(map), "zoom"), 0);

        // Past the first 25 dp, each dp to the left takes 250 m off 200 km; on release the radius
        // snaps to the nearest range, 100 km.
        View swipe = (View) map.getView().getParent();
        TextView label = map.getView().findViewById(R.id.textViewKMLabel);
        // x positions are given in dp times the density, so the distances hold on any screen.
        float dp = main.getResources().getDisplayMetrics().density;
        touch(swipe, MotionEvent.ACTION_DOWN, 500 * dp);
        assertEquals(View.VISIBLE, label.getVisibility());
        touch(swipe, MotionEvent.ACTION_MOVE, 470 * dp);
        // The move from 500 to 470 dp passes the 25 dp margin and shows 200 km. From 470 to 70 dp
        // is 400 dp, taking 400 × 250 m = 100 km. The 20 dp more to 50 takes 5 km, giving 95 km.
        assertEquals(200000, circles.get(0).getRadius(), 0);
        touch(swipe, MotionEvent.ACTION_MOVE, 70 * dp);
        assertEquals(100000, circles.get(0).getRadius(), 0);
        touch(swipe, MotionEvent.ACTION_MOVE, 50 * dp);
        assertEquals(95000, circles.get(0).getRadius(), 0);
        assertEquals("95 KM", label.getText().toString());
        // Releasing hides the label and snaps 95 km to the nearest range, 100 km. That value is
        // sent as param1 of a 20000 message and kept as the circle's radius.
        touch(swipe, MotionEvent.ACTION_UP, 50 * dp);
        assertEquals(View.INVISIBLE, label.getVisibility());
        assertEquals(100000, server.last(20000).param1);
        assertEquals(100000, circles.get(0).getRadius(), 0);

        // Unlocked, the map pans instead.
        main.findViewById(R.id.toggleLockMap).performClick();
        touch(swipe, MotionEvent.ACTION_DOWN, 500 * dp);
        // The same drag now moves 400 dp, yet neither the label nor the radius changes.
        touch(swipe, MotionEvent.ACTION_MOVE, 100 * dp);
        assertEquals(View.INVISIBLE, label.getVisibility());
        assertEquals(100000, circles.get(0).getRadius(), 0);
    }

    @Test
    public void aModeratorsMapTapsMoveTheFakePosition() throws JSONException {
        Server server = TestApp.server();
        // The added account has language 107 and groups 5001 and 5002, and is made a moderator
        // before the console opens.
        server.appointModerator(server.addAccount("Tester", 107, 5001, 5002));
        MainActivity main = TestApp.console(server);
        MapFragment map = map(main);
        CheckBox fake = map.getView().findViewById(R.id.checkBoxFakePosition);
        assertEquals(View.VISIBLE, fake.getVisibility());
        tap(map, new LatLng(45.4500, 9.1500));
        // With the box unticked, a tap sends no 600 message.
        assertNull(server.last(600));

        fake.performClick();
        LatLng at = tap(map, new LatLng(45.4500, 9.1500));
        // Both the sent lat/lng and "at" come from the screen pixel the tap hit. That pixel is
        // rounded to whole numbers, so the value can differ slightly from the point asked for.
        JSONObject sent = new JSONObject(server.last(600).param3);
        assertEquals(at, new LatLng(sent.getDouble("lat"), sent.getDouble("lng")));
        // The own marker from the server and the device marker both stand there.
        assertEquals(2, markers(map).stream().filter(m -> at.equals(m.getPosition())).count());

        // A dropped connection clears the map; at the next fix both stand there again.
        server.dropConnection();
        TestApp.idle();
        // The tap after the drop recreates both markers at the new point.
        LatLng next = tap(map, new LatLng(45.4600, 9.1600));
        assertEquals(2, markers(map).stream().filter(m -> next.equals(m.getPosition())).count());
    }

    private static MapFragment map(Activity activity) {
        // Finds the map by its fragment tag "mapfragment", in the console and in the full-screen
        // activity alike.
        return (MapFragment) activity.getFragmentManager().findFragmentByTag("mapfragment");
    }

    private static GoogleMap googleMap(MapFragment map) {
        // Reads the MapFragment's private googleMap field.
        return getField(map, "googleMap");
    }

    private static List<Marker> markers(MapFragment map) {
        // The GoogleMap's own marker list; removed markers no longer appear in it.
        return getField(googleMap(map), "markers");
    }

    private static Marker marker(MapFragment map, double lat, double lng) {
        LatLng at = new LatLng(lat, lng);
        // Matches by exact LatLng equality, so callers must pass the exact coordinates used.
        // Returns null when no marker stands there.
        return markers(map).stream().filter(m -> at.equals(m.getPosition())).findFirst().orElse(null);
    }

    private static Object icon(Marker marker) {
        // Returns the bitmap inside the marker's icon descriptor. The tests compare it by identity
        // with MarkerIcons' static fields.
        return getField(getField(marker, "icon"), "bitmap");
    }

    /** A location fix from the GPS provider. */
    private static void fix(Activity activity, double lat, double lng) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        // Stamps the fix with the current elapsed realtime rather than leaving it at zero.
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        TestApp.idle();
    }

    /** Taps the map view where the point shows; returns the point the map reads there. */
    private static LatLng tap(MapFragment map, LatLng point) {
        Object projection = googleMap(map).getProjection();
        // Converts the point to the screen pixel where the map draws it.
        Point at = callInstanceMethod(projection, "toScreenLocation", ClassParameter.from(LatLng.class, point));
        View view = map.getView().findViewById(R.id.map_view);
        // DOWN and UP come at the same time and point, so the map view gets a tap with no
        // movement.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at.x, at.y, 0));
        TestApp.idle();
        // Reads the point back from the same pixel, so callers compare against what the map
        // actually read.
        return callInstanceMethod(projection, "fromScreenLocation",
                ClassParameter.from(float.class, (float) at.x), ClassParameter.from(float.class, (float) at.y));
    }

    private static void touch(View view, int action, float x) {
        // Only x varies between calls; y is fixed at 100.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 100, 0));
        TestApp.idle();
    }
}
