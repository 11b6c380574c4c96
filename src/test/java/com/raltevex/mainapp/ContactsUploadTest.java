package com.raltevex.mainapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.raltevex.TestApp;
import com.raltevex.activity.ContactActivity;
import com.raltevex.activity.MainActivity;
import com.raltevex.cbip.R;

import app.contacts.ContactsExporter;

import it.dravelia.midland.server.Server;

/** Job 7: the contacts upload. */
@RunWith(RobolectricTestRunner.class)
public class ContactsUploadTest {

    @After
    public void tearDown() throws ReflectiveOperationException {
        TestApp.reset();
    }

    @Test
    public void withThePermissionTheContactsGoUpAndARefreshEndsOnTheAnswer() throws JSONException {
        Robolectric.buildContentProvider(Phones.class).create(ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        TestApp.idleUntil(() -> server.last(400) != null);

        JSONArray rows = new JSONObject(server.last(400).param3).getJSONArray("list");
        assertEquals(2, rows.length());
        String phone = "+34612345678";
        assertEquals(String.valueOf(ContactsExporter.murmurHash3(phone, 0, phone.length(), 0)), rows.getJSONArray(0).getString(0));
        assertEquals("Sirocco", rows.getJSONArray(0).getString(1));

        SwipeRefreshLayout spinner = pull(main);
        TestApp.idleUntil(() -> !spinner.isRefreshing());
        assertEquals(server.last(400).param3, server.last(401).param3);
        assertFalse(spinner.isRefreshing());
    }

    @Test
    public void withoutThePermissionNothingGoesUpAndARefreshEndsAtOnce() {
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);

        SwipeRefreshLayout spinner = pull(main);
        assertFalse(spinner.isRefreshing());
        assertNull(server.last(400));
        assertNull(server.last(401));
    }

    /** Opens the contacts from the drawer and pulls the list down. */
    private static SwipeRefreshLayout pull(MainActivity main) {
        DrawerLayout drawer = main.findViewById(R.id.mainLayout);
        ListView rows = main.findViewById(R.id.list_navigation_drawer);
        drawer.openDrawer(Gravity.LEFT, false);
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItemIdAtPosition(i) == 100) {
                rows.performItemClick(null, i, 100);
            }
        }
        drawer.closeDrawer(Gravity.LEFT, false);
        TestApp.idle();
        ContactActivity contacts = TestApp.follow(main, ContactActivity.class);
        SwipeRefreshLayout spinner = contacts.findViewById(R.id.refreshLayout);
        spinner.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) contacts.getFragmentManager().findFragmentByTag("contactsfragment")).onRefresh();
        return spinner;
    }

    /** The phone's address book: a seed user's number as people write it, and a stranger. */
    public static class Phones extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] { "+34 612 34 56 78", "Sirocco" });
            cursor.addRow(new Object[] { "(555) 010-9999", "Nobody" });
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
