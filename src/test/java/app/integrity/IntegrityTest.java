/*
 * Launches the app with no account, so the device is still to register, and checks that the
 * integrity check reports to the server exactly once.
 */
package app.integrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.raltevex.TestApp;

import it.dravelia.midland.server.Server;

/** The device integrity check. */
@RunWith(RobolectricTestRunner.class)
public class IntegrityTest {

    @After
    public void tearDown() throws ReflectiveOperationException {
        TestApp.reset();
    }

    @Test
    public void aDeviceToRegisterRunsTheCheckOnceAndReportsItsFailure() {
        Server server = TestApp.server();
        TestApp.launch();
        TestApp.idle();

        // There must be only one 75000 command, with param1 1 and a param3 naming the unavailable
        // integrity service; param3 is also the message shown if the check fails.
        assertEquals(1, server.received(75000).size());
        Server.Command report = server.last(75000);
        assertEquals(1, report.param1);
        assertTrue(report.param3, report.param3.contains("integrity service not available"));
    }
}
