/*
 * Robolectric tests of the console's group list on the pixel display: choosing a group with the
 * channel knob, by tapping a row, or from the wheel choice dialog, and scrolling the list by
 * dragging it. Each test gets a seeded server and console from TestApp, acts through clicks or
 * dispatched touch events, and idles the main looper before asserting. A selection is checked in
 * three places: the last 501 command the server received, GroupManager's current group, and the
 * colour the rows are drawn in. The private helpers read the list's fields by reflection: rowTop
 * finds a row's line, touch turns a line into LCD pixel coordinates, and colour reads back the
 * cells a text was drawn with.
 */
package com.raltevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.raltevex.TestApp;
import com.raltevex.cbip.R;
import com.raltevex.widget.vintage.pixel.PixelFont;
import com.raltevex.widget.vintage.pixel.PixelGroupList;

import app.contact.GroupManager;

import it.dravelia.midland.server.Server;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConsoleGroupsTest {

    @After
    public void tearDown() throws ReflectiveOperationException {
        // Runs after every test, because GroupManager and TalkManager are singletons that every
        // test reads.
        TestApp.reset();
    }

    @Test
    public void turningTheKnobOrTappingARowSelectsThatGroup() {
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        PixelGroupList list = main.findViewById(R.id.display);
        // At start Highway 1 is current (colour 1) and Alps riders, the next row, is drawn in the
        // other colour 5.
        assertEquals(1, colour(list, rowTop(list, 0), "03 Highway 1"));
        assertEquals(5, colour(list, rowTop(list, 1), "03 Alps riders"));

        // One step up on the channel knob, then release.
        View knob = main.findViewById(R.id.knobChannel);
        // The drag is 25 dp plus one pixel, and the test relies on that making exactly one step;
        // at density 1.0 the finger goes from y 300 to y 274.
        float step = knob.getResources().getDisplayMetrics().density * 25 + 1;
        knob.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 300 - step, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 300 - step, 0));
        // Idling lets the knob's handler, the 501 command and the server's reply all complete
        // before the asserts.
        TestApp.idle();
        // One step up selects the second row's group, 5002; param1 of the 501 command carries the
        // group id.
        assertEquals(5002, server.last(501).param1);
        assertEquals(5002, GroupManager.getInstance().getCurrentGroupId());
        // The colours swap, so the selection is visible on screen and not only in the state.
        assertEquals(5, colour(list, rowTop(list, 0), "03 Highway 1"));
        assertEquals(1, colour(list, rowTop(list, 1), "03 Alps riders"));

        // One line below the first row's top is inside that row, so the tap selects 5001 again.
        tap(list, rowTop(list, 0) + 1);
        assertEquals(5001, server.last(501).param1);
        assertEquals(5001, GroupManager.getInstance().getCurrentGroupId());
        assertEquals(1, colour(list, rowTop(list, 0), "03 Highway 1"));
    }

    @Test
    public void draggingTheListScrollsItAndItsScrollbarWithoutSelecting() {
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        PixelGroupList list = main.findViewById(R.id.display);
        View scrollbar = main.findViewById(R.id.scrollbar);
        int top = rowTop(list, 1);
        // Starting thumb position, read by reflection so that it can be compared after the drag.
        int thumb = getField(scrollbar, "thumbY");

        touch(list, MotionEvent.ACTION_DOWN, list.getVisibleCols() - 1);
        touch(list, MotionEvent.ACTION_MOVE, 0);
        touch(list, MotionEvent.ACTION_UP, 0);
        TestApp.idle();
        // Rows move up while the scrollbar thumb moves down, and the second row keeps its
        // non-current colour.
        assertTrue(rowTop(list, 1) < top);
        assertEquals(5, colour(list, rowTop(list, 1), "03 Alps riders"));
        assertTrue((int) getField(scrollbar, "thumbY") > thumb);
        // No 501 command reached the server, so a drag scrolls but never selects a row.
        assertNull(server.last(501));
    }

    @Test
    public void anAccountInNoGroupSeesNoGroups() {
        Server server = TestApp.server();
        // Nothing follows the account's id here, unlike the wheel test's account; the app is
        // started from StartActivity and followed to MainActivity instead of using
        // TestApp.console.
        server.addAccount("Tester", 107);
        StartActivity start = TestApp.launch();
        MainActivity main = TestApp.follow(start, MainActivity.class);
        TestApp.idle();
        PixelGroupList list = main.findViewById(R.id.display);
        assertEquals(5, colour(list, 0, "NO"));
        assertEquals(5, colour(list, 9, "GROUPS"));
    }

    @Test
    public void theWheelChosenFromTheListBecomesTheGroup() {
        Server server = TestApp.server();
        server.addAccount("Tester", 107, 1, 100, 101);
        MainActivity main = TestApp.console(server);
        // The switch first sends a 501 command with param1 1 and then opens the dialog that lists
        // the wheels.
        main.findViewById(R.id.switchChannel).performClick();
        TestApp.idle();
        assertEquals(1, server.last(501).param1);
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("wheel_choice_dialog");
        ListView wheels = ((AlertDialog) dialog.getDialog()).getListView();
        assertEquals(2, wheels.getCount());
        assertEquals("1", wheels.getItemAtPosition(0));
        assertEquals("2", wheels.getItemAtPosition(1));

        // Clicking position 1 (wheel "2") makes group 101 current on the server and in
        // GroupManager.
        wheels.performItemClick(null, 1, 1);
        TestApp.idle();
        assertEquals(101, server.last(501).param1);
        assertEquals(101, GroupManager.getInstance().getCurrentGroupId());
    }

    private static int rowTop(PixelGroupList list, int row) {
        // groupRows holds one entry per shown group; an absent row index throws
        // IndexOutOfBoundsException.
        List<?> rows = getField(list, "groupRows");
        return getField(rows.get(row), "rowTop");
    }

    /** Taps the list at the given line (cells down from the top of its viewport). */
    private static void tap(PixelGroupList list, int line) {
        touch(list, MotionEvent.ACTION_DOWN, line);
        touch(list, MotionEvent.ACTION_UP, line);
        TestApp.idle();
    }

    /** Touches the LCD, whose canvases overlap the list, at a cell of the list's given line. */
    private static void touch(PixelGroupList list, int action, int line) {
        // The pairing is deliberate: x comes from startRow and y from startCol, the same way
        // colour indexes cells[startCol + line][startRow + j].
        float cell = getField(list, "cellSize");
        int startCol = getField(list, "startCol");
        int startRow = getField(list, "startRow");
        float x = (startRow + 1) * cell + cell / 2;
        float y = (startCol + line) * cell + cell / 2;
        ((View) list.getParent()).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * The colour of the text the list shows from the given line (1 current, 5 other), or 0 where
     * its cells do not spell the text; cells outside the viewport are not compared.
     */
    private static int colour(PixelGroupList list, int line, String text) {
        int[][] cells = getField(list, "cells");
        int startCol = getField(list, "startCol");
        int endCol = getField(list, "endCol");
        int x = getField(list, "startRow");
        int endRow = getField(list, "endRow");
        int colour = 0;
        // Glyphs are laid out from startRow, and x advances by each glyph's width; "NO" checks N
        // at startRow and O at startRow plus N's width.
        for (char c : text.toUpperCase().toCharArray()) {
            boolean[][] glyph = PixelFont.getGlyph(c, true);
            // Stopping at endCol and endRow means pixels outside the viewport are skipped instead
            // of failing the match.
            for (int i = 0; glyph != null && i < glyph.length && startCol + line + i < endCol; i++) {
                for (int j = 0; j < glyph[i].length && x + j < endRow; j++) {
                    int cell = cells[startCol + line + i][x + j];
                    // Fails when a glyph pixel and its cell disagree on lit versus dark, or when a
                    // lit cell's colour differs from one already seen, so the whole text must be
                    // one colour.
                    if (glyph[i][j] != (cell != 0) || cell != 0 && colour != 0 && cell != colour) {
                        return 0;
                    }
                    // The first lit cell fixes the colour; if no lit cell is in view, the result
                    // stays 0.
                    colour = cell != 0 ? cell : colour;
                }
            }
            // A character with no glyph adds no width, so the next glyph starts where it would
            // have.
            x += glyph == null ? 0 : glyph[0].length;
        }
        return colour;
    }
}
