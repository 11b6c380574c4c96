/*
 * Robolectric tests for the console's navigation drawer and its adverts. Rows are addressed by
 * adapter item id, not by position: position scans the adapter, row asks the adapter to draw a
 * fresh view, and title reads that view's name text. choose acts as a user would, opening the
 * drawer, clicking the row and closing it again, because a row's screen is started only once the
 * drawer closes. Started activities are read from the activity's shadow and cleared before each
 * action, so the next one read belongs to that action.
 */
package com.raltevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import com.raltevex.TestApp;
import com.raltevex.cbip.R;
import com.raltevex.countries.AdditionalLanguageActivity;
import com.raltevex.countries.CountryLookup;
import com.raltevex.dualwatch.DualWatchActivity;
import com.raltevex.mainapp.AppPreferences;

import app.contact.GroupManager;

import it.dravelia.midland.server.Server;

@RunWith(RobolectricTestRunner.class)
public class ConsoleDrawerTest {

    @After
    public void tearDown() throws ReflectiveOperationException {
        TestApp.reset();
    }

    @Test
    public void everyRowOpensItsScreenOnceTheDrawerCloses() throws JSONException {
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        ListView rows = main.findViewById(R.id.list_navigation_drawer);
        // The edit row, id 111, is absent until the user owns a group.
        assertEquals(-1, position(rows, 111));
        assertEquals(main.getString(R.string.action_blacklist), title(rows, 102));

        // owning a group brings the edit row and the ban title
        server.handOver(5002);
        // Idling lets the handover reach the console so the rows are rebuilt.
        TestApp.idle();
        assertEquals(main.getString(R.string.action_blacklist_ban), title(rows, 102));
        // screens[i] is the activity expected for row ids[i], so both arrays must keep the same
        // length and order.
        Class<?>[] screens = { ContactActivity.class, GroupDetailActivity.class, BlacklistActivity.class,
                DualWatchActivity.class, AdditionalLanguageActivity.class, ZenbeVelSettingsActivity.class,
                SettingsActivity.class, AddGroupsActivity.class, EditGroupsActivity.class };
        int[] ids = { 100, 101, 102, 103, 104, 105, 106, 110, 111 };
        choose(main, 101);
        // Row 101 opens the current group's detail and passes its id, 5001, as group_id.
        assertEquals(5001L, shadowOf(main).getNextStartedActivity().getLongExtra("group_id", 0));
        for (int i = 0; i < ids.length; i++) {
            // Cleared each time, so a row that started nothing cannot pass on an earlier intent.
            shadowOf(main).clearNextStartedActivities();
            choose(main, ids[i]);
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Each screen is built from its started intent, and its title is compared with the
            // title of its row.
            if (ids[i] != 101 && ids[i] != 105) {
                // titled as its row (the others set their own)
                assertEquals(title(rows, ids[i]), Robolectric.buildActivity(screens[i].asSubclass(Activity.class), started)
                        .setup().get().getTitle().toString());
            }
        }

        // opening and closing without a choice opens nothing
        DrawerLayout drawer = main.findViewById(R.id.mainLayout);
        // false turns off the animation, so opening and closing take effect at once.
        drawer.openDrawer(Gravity.LEFT, false);
        drawer.closeDrawer(Gravity.LEFT, false);
        TestApp.idle();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void supportRowMailsTheDeviceReport() throws Exception {
        MainActivity main = TestApp.console(TestApp.server());
        shadowOf(main).clearNextStartedActivities();
        choose(main, 107);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        // The subject ends with the name CountryLookup gives for country 107.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" " + CountryLookup.findCountry(main, 107).name));
        List<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The first attachment is the report, shared through a FileProvider content URI rather
        // than a file path.
        assertEquals(Uri.parse("content://com.raltevex.cbip.fileprovider/files/info.cbtalk"), files.get(0));
        String report = new String(Files.readAllBytes(new File(main.getFilesDir(), "info.cbtalk").toPath()));
        // The report is read from the app's files directory, and the whole report is the failure
        // message.
        assertTrue(report, report.contains("User ID: " + GroupManager.getInstance().getUserId() + "\n"));
    }

    @Test
    public void pttDualRowFlipsItsPreferenceInPlace() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        MainActivity main = TestApp.console(TestApp.server());
        ListView rows = main.findViewById(R.id.list_navigation_drawer);
        // The switch shows the inverse of isPttDualToggle: checked while the preference is off,
        // unchecked once it is true.
        assertTrue(((SwitchCompat) row(rows, 108).findViewById(R.id.checkBoxValue)).isChecked());
        shadowOf(main).clearNextStartedActivities();

        DrawerLayout drawer = main.findViewById(R.id.mainLayout);
        drawer.openDrawer(Gravity.LEFT, false);
        // Unlike choose, the drawer stays open, since this row acts in place.
        rows.performItemClick(null, position(rows, 108), 108);
        TestApp.idle();
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        assertTrue(new AppPreferences(main).isPttDualToggle());
        // The row is drawn again from the adapter to show the new switch state and summary.
        View row = row(rows, 108);
        assertFalse(((SwitchCompat) row.findViewById(R.id.checkBoxValue)).isChecked());
        assertEquals(main.getString(R.string.pttdual_press_release), ((TextView) row.findViewById(R.id.textViewSummary)).getText().toString());
        drawer.closeDrawer(Gravity.LEFT, false);
        TestApp.idle();
        // Closing the drawer after the flip starts no screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void advertsShowInTheDrawerAndRotateOnTheActionBar() {
        MainActivity main = TestApp.console(TestApp.server());
        TextView menuLink = main.findViewById(R.id.textViewAdvertise);
        // idleUntil waits until the adverts have been fetched and the menu link is visible.
        assertTrue(TestApp.idleUntil(() -> menuLink.getVisibility() == View.VISIBLE));
        // the first menu link is for French users only
        assertEquals("Riders' meeting", menuLink.getText().toString());
        assertEquals("vendor.example/cbtalk", ((TextView) main.findViewById(R.id.textViewRaltevex)).getText().toString());

        ImageView banner = main.findViewById(R.id.actionBarImage);
        // Before any banner the action bar shows the logo resource, and tapping it opens nothing.
        assertEquals(R.drawable.logo, shadowOf(banner.getDrawable()).getCreatedFromResId());
        shadowOf(main).clearNextStartedActivities();
        banner.performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        // after the logo's 4 s, the first banner image comes from the server
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(TestApp.runUntil(() -> width(banner) == 320));
        banner.performClick();
        // A banner with a link opens that link with ACTION_VIEW.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://www.vendor.example/helmets", open.getDataString());

        // 3 s later the French banner is skipped for the one without a link: a tap opens nothing
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        banner.performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Opens the drawer, taps the row and closes the drawer, as the user does. */
    private static void choose(MainActivity main, int id) {
        DrawerLayout drawer = main.findViewById(R.id.mainLayout);
        ListView rows = main.findViewById(R.id.list_navigation_drawer);
        drawer.openDrawer(Gravity.LEFT, false);
        // With a null view, performItemClick still hands the position and id to the drawer's item
        // listener.
        rows.performItemClick(null, position(rows, id), id);
        // The row's screen is started on close, so the drawer is closed in the same step.
        drawer.closeDrawer(Gravity.LEFT, false);
        TestApp.idle();
    }

    private static int position(ListView rows, long id) {
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItemIdAtPosition(i) == id) {
                return i;
            }
        }
        // -1 when no row has the id, as asserted for the edit row before any group is owned.
        return -1;
    }

    /** The row as the drawer's adapter draws it. */
    private static View row(ListView rows, long id) {
        // A new view is drawn on every call, with no view to reuse, so it reflects the adapter's
        // current data.
        return rows.getAdapter().getView(position(rows, id), null, rows);
    }

    private static String title(ListView rows, long id) {
        return ((TextView) row(rows, id).findViewById(R.id.textViewName)).getText().toString();
    }

    private static int width(ImageView image) {
        // Returns 0 while the drawable is not a BitmapDrawable, so runUntil keeps waiting.
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : 0;
    }
}
