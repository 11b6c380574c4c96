/*
 * Starts the console against TestApp's server with a rotation-vector sensor added to Robolectric's
 * SensorManager, then checks what one compass reading and one GPS fix do. The GPS request must
 * carry the interval from the login reply. The fix must reach the server as JSON in the last
 * message of code 600 and become the tracker's location. The radar must hold two items, turned to
 * a whole degree. The sensor is added before TestApp.console, and the location shadow comes from
 * the activity's LocationManager.
 */
package com.raltevex.mainapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;

import com.raltevex.TestApp;
import com.raltevex.activity.MainActivity;
import com.raltevex.cbip.R;

import it.dravelia.midland.server.Server;

/** The own position and heading. */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {

    @After
    public void tearDown() throws ReflectiveOperationException {
        TestApp.reset();
    }

    @Test
    public void afterLoginFixesGoToTheServerAtItsIntervalAndTurnTheRadar() throws JSONException {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // A rotation vector's third value is sin(angle/2) for a turn about the vertical axis; the
        // test sends sin(-22.75°), about -0.387, which is a turn of -45.5 degrees.
        Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(compass);
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // the login reply's interval, 10 s
        assertEquals(10000, shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());

        // turned 45.5 degrees east of north
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(compass)
                .setValues(new float[] { 0, 0, (float) Math.sin(Math.toRadians(-45.5 / 2)) }).build());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.4650);
        here.setLongitude(9.1890);
        shadowOf(locations).simulateLocation(here);
        TestApp.idle();
        JSONObject sent = new JSONObject(server.last(600).param3);
        assertEquals(45.4650, sent.getDouble("lat"), 1e-9);
        assertEquals(9.1890, sent.getDouble("lng"), 1e-9);
        assertEquals(here, MainApp.getInstance().getLocationTracker().getLocation());
        View radar = main.findViewById(R.id.radarMap);
        // getField reads the radar view's private fields by reflection, so renaming items or
        // rotation in the view breaks this test.
        assertEquals(2, ((List<?>) getField(radar, "items")).size());
        // The rotation is read as an int, so the -45.5 degree turn shows as -45.
        assertEquals(-45, (int) getField(radar, "rotation"));
    }
}
