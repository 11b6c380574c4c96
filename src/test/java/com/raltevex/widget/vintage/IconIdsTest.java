package com.raltevex.widget.vintage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IconIdsTest {

    @Test
    public void everyNumericIdIsADrawable() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (int[] ids : new int[][]{IconIds.primaryIds, IconIds.secondaryIds, IconIds.pttIds, IconIds.switchIds, IconIds.panelIds}) {
            for (int id : ids) {
                assertEquals("drawable", res.getResourceTypeName(id));
                assertNotNull(res.getDrawable(id, null));
            }
        }
    }
}
