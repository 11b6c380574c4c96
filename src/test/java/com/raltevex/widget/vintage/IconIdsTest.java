/*
 * Looks up every id of the five IconIds arrays in the app's Resources. getResourceTypeName must
 * say drawable, and it throws Resources.NotFoundException for an id that does not exist.
 * getDrawable with no theme must then give a drawable.
 */
package com.raltevex.widget.vintage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.raltevex.TestApp;

@RunWith(RobolectricTestRunner.class)
public class IconIdsTest {

    @After
    public void tearDown() throws ReflectiveOperationException {
        TestApp.reset();
    }

    @Test
    public void everyNumericIdIsADrawable() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (int[] ids : new int[][]{IconIds.micKnobIds, IconIds.volumeKnobIds, IconIds.squelchKnobIds, IconIds.channelKnobIds, IconIds.digitIds}) {
            for (int id : ids) {
                assertEquals("drawable", res.getResourceTypeName(id));
                assertNotNull(res.getDrawable(id, null));
            }
        }
    }
}
