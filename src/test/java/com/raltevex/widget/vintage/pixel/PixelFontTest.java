/*
 * Calls PixelFont.loadFonts on the application first, since the glyph, LED and icon lookups that
 * follow read what it loaded from the assets. It then checks their sizes: 5 rows for 'A', 8 rows
 * for '7' with the flag true, 7 rows for LEDs 1 to 3, and non-null icons 1 and 2.
 */
package com.raltevex.widget.vintage.pixel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import com.raltevex.TestApp;

@RunWith(RobolectricTestRunner.class)
public class PixelFontTest {

    @After
    public void tearDown() throws ReflectiveOperationException {
        TestApp.reset();
    }

    @Test
    public void loadsGlyphsLedsAndIconsFromTheAssets() {
        PixelFont.loadFonts(RuntimeEnvironment.getApplication());

        boolean[][] a = PixelFont.getGlyph('A', false);
        assertEquals(5, a.length);
        // a loaded glyph differs from the filled block given for unknown characters
        assertFalse(Arrays.deepEquals(PixelFont.createGrid(5, a[0].length, true), a));
        // Two letters giving different grids shows that glyphs are read per character.
        assertFalse(Arrays.deepEquals(a, PixelFont.getGlyph('B', false)));
        assertEquals(8, PixelFont.getGlyph('7', true).length);
        for (int led = 1; led <= 3; led++) {
            assertEquals(7, PixelFont.getLed(led).length);
        }
        assertNotNull(PixelFont.getIcon(1));
        assertNotNull(PixelFont.getIcon(2));
    }
}
