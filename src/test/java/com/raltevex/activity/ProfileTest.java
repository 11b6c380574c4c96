/*
 * Drives the profile screen with Robolectric against the in-process Server from TestApp. It covers
 * reaching the screen from the settings' account row, the checks on nick, country, user type and
 * e-mail, and saving with an avatar picked through a content chooser. It also covers restoring the
 * fields from a saved Bundle and deleting the account. Each test first calls TestApp.server() and
 * TestApp.console(server) to get a logged-in main screen, and tearDown resets TestApp so one
 * test's state does not reach the next. The private helpers read field values and the message of
 * the info dialog.
 */
package com.raltevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import com.raltevex.TestApp;
import com.raltevex.cbip.R;
import com.raltevex.countries.CountryLookup;

import app.dialog.ConfirmDialog;
import app.dialog.InfoDialog;
import app.group.SettingsFragment;

import it.dravelia.midland.server.Server;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Runs after every test, pass or fail, so the shared app state is cleared even when an
     * assertion stopped a test halfway.
     */
    @After
    public void tearDown() throws ReflectiveOperationException {
        TestApp.reset();
    }

    @Test
    public void accountRowOpensTheProfileThatSavesWhatChanged() throws JSONException, IOException {
        // A fresh account from the server shows nick Tester, an empty e-mail, the country spinner
        // on the item whose id is 107 and the promo switch off.
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        ProfileActivity profile = openProfile(main);
        assertEquals("Tester", text(profile, R.id.editTextNickname));
        assertEquals("", text(profile, R.id.editTextProfileEmail));
        // The item id is compared, not the position, because the saved JSON below sends that same
        // id as "lang":107.
        assertEquals(107, spinner(profile, R.id.spinnerCountriesList).getSelectedItemId());
        assertFalse(((SwitchCompat) profile.findViewById(R.id.switchProfilePromo)).isChecked());

        // The account has no user type yet.
        profile.findViewById(R.id.textViewButtonSave).performClick();
        // Saving without a user type is refused with the select_user_type info dialog, and the
        // screen stays open.
        assertEquals(profile.getString(R.string.select_user_type), dialogText(profile));
        assertFalse(profile.isFinishing());

        ((EditText) profile.findViewById(R.id.editTextNickname)).setText("Libeccio");
        ((EditText) profile.findViewById(R.id.editTextProfileEmail)).setText("rider@example.com");
        // Position 2 comes out as "type":2 in the saved JSON and is read back as position 2 when
        // the profile is reopened.
        spinner(profile, R.id.spinnerUserTypesList).setSelection(2);
        profile.findViewById(R.id.switchProfilePromo).performClick();
        // Tapping the avatar starts an ACTION_GET_CONTENT chooser, whose Intent is taken here so
        // the test can answer it.
        profile.findViewById(R.id.editProfileAvatar).performClick();
        Intent pick = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picked image is a real 300x200 PNG in the cache directory, so the profile has a
        // readable file behind the returned URI.
        File avatar = new File(profile.getCacheDir(), "avatar.png");
        try (FileOutputStream out = new FileOutputStream(avatar)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // receiveResult delivers RESULT_OK with the file URI to the profile's onActivityResult, as
        // the chooser would.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(avatar)));
        profile.findViewById(R.id.textViewButtonSave).performClick();
        // The save requests go out through pending main-looper work, so the looper is idled before
        // finishing and the recorded requests are checked.
        TestApp.idle();
        assertTrue(profile.isFinishing());
        // The request recorded under 5505 carries the picture as a non-empty "icon" string in its
        // JSON; its encoding is not checked.
        assertTrue(new JSONObject(server.last(5505).param3).getString("icon").length() > 0);
        // The request recorded under 201 carries every field: the e-mail's @ travels
        // percent-encoded as %40, and the switched-on promo is sent as 1.
        assertEquals("{\"nick\":\"Libeccio\",\"lang\":107,\"type\":2,\"email\":\"rider%40example.com\",\"promo\":1}",
                server.last(201).param3);

        // The server took it: the profile shows it, and saving it unchanged sends nothing.
        profile = openProfile(main);
        // Reopening through the settings shows what the server stored, which proves the values
        // came back from it and not from the old screen.
        assertEquals("Libeccio", text(profile, R.id.editTextNickname));
        assertEquals("rider@example.com", text(profile, R.id.editTextProfileEmail));
        assertEquals(2, spinner(profile, R.id.spinnerUserTypesList).getSelectedItemPosition());
        assertTrue(((SwitchCompat) profile.findViewById(R.id.switchProfilePromo)).isChecked());
        // The unchanged save finishes the screen at once, with no idling.
        profile.findViewById(R.id.textViewButtonSave).performClick();
        assertTrue(profile.isFinishing());
        // One request each under 201 and 5505 means nothing was resent, the avatar included.
        assertEquals(1, server.received(201).size());
        assertEquals(1, server.received(5505).size());
    }

    @Test
    public void invalidNickCountryAndMailAreRefused() {
        Server server = TestApp.server();
        TestApp.console(server);
        // The profile is built straight from an explicit Intent instead of through the settings;
        // setup runs create, start and resume.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)).setup().get();
        // A user type is chosen first so the type check passes and the later checks are reached.
        spinner(profile, R.id.spinnerUserTypesList).setSelection(1);
        EditText nick = profile.findViewById(R.id.editTextNickname);
        EditText mail = profile.findViewById(R.id.editTextProfileEmail);
        // A nick of only spaces counts as missing, and the error is set on the field itself rather
        // than shown in a dialog.
        nick.setText("  ");
        profile.findViewById(R.id.textViewButtonSave).performClick();
        assertEquals(profile.getString(R.string.missing_name), nick.getError().toString());

        nick.setText("Tester");
        // Position 0 of the country list counts as no country and is refused with the placeholder
        // text in the info dialog.
        spinner(profile, R.id.spinnerCountriesList).setSelection(0);
        profile.findViewById(R.id.textViewButtonSave).performClick();
        assertEquals(profile.getString(R.string.user_country_placeholder), dialogText(profile));

        // CountryLookup.getPosition turns country id 76 into its spinner position, so a valid
        // country is selected and the e-mail check is reached.
        spinner(profile, R.id.spinnerCountriesList).setSelection(CountryLookup.getPosition(profile, 76));
        // "rider@" has nothing after the @ and is refused with the generic error string on the
        // e-mail field.
        mail.setText("rider@");
        profile.findViewById(R.id.textViewButtonSave).performClick();
        assertEquals(profile.getString(R.string.error), mail.getError().toString());
        assertFalse(profile.isFinishing());
        // None of the three refusals sent a request under 201.
        assertNull(server.last(201));
    }

    @Test
    public void profileRestoresTheStateItSaved() {
        TestApp.console(TestApp.server());
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)).setup();
        ProfileActivity profile = controller.get();
        ((EditText) profile.findViewById(R.id.editTextNickname)).setText("Libeccio");
        ((EditText) profile.findViewById(R.id.editTextProfileEmail)).setText("rider@example.com");
        spinner(profile, R.id.spinnerCountriesList).setSelection(CountryLookup.getPosition(profile, 76));
        spinner(profile, R.id.spinnerUserTypesList).setSelection(3);
        profile.findViewById(R.id.switchProfilePromo).performClick();

        // onCreate reads back what onSaveInstanceState wrote (before the views restore their own).
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // The same Intent is reused, and only create(saved) runs, so no later lifecycle step
        // restores the fields.
        profile = Robolectric.buildActivity(ProfileActivity.class, profile.getIntent()).create(saved).get();
        assertEquals("Libeccio", text(profile, R.id.editTextNickname));
        assertEquals("rider@example.com", text(profile, R.id.editTextProfileEmail));
        // Country id 76 comes back as the selected item id, which shows the country is kept by id
        // across the restore.
        assertEquals(76, spinner(profile, R.id.spinnerCountriesList).getSelectedItemId());
        assertEquals(3, spinner(profile, R.id.spinnerUserTypesList).getSelectedItemPosition());
        assertTrue(((SwitchCompat) profile.findViewById(R.id.switchProfilePromo)).isChecked());
    }

    @Test
    public void deletingTheAccountAsksThenGoesBackToTheStart() {
        Server server = TestApp.server();
        TestApp.console(server);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)).setup().get();
        // Delete asks first through a ConfirmDialog tagged confirm_dialog, which is shown only
        // after the looper is idled.
        profile.findViewById(R.id.textViewButtonDelete).performClick();
        TestApp.idle();
        AlertDialog ask = (AlertDialog) ((ConfirmDialog) profile.getFragmentManager().findFragmentByTag("confirm_dialog")).getDialog();
        // The negative button cancels, so nothing is recorded under 10000.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.idle();
        assertNull(server.last(10000));

        profile.findViewById(R.id.textViewButtonDelete).performClick();
        TestApp.idle();
        ask = (AlertDialog) ((ConfirmDialog) profile.getFragmentManager().findFragmentByTag("confirm_dialog")).getDialog();
        // The positive button sends the deletion under 10000.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertNotNull(server.last(10000));
        // The server forgot the account: the start screen opens the registration.
        StartActivity start = TestApp.follow(profile, StartActivity.class);
        TestApp.idle();
        assertEquals(0, TestApp.follow(start, ProfilationActivity.class).getIntent().getIntExtra("step", -1));
    }

    /** Opens the settings from the drawer, then the profile from its account row. */
    private static ProfileActivity openProfile(MainActivity main) {
        // TestApp.open with 106 leads from the main screen to SettingsActivity, whose fragment is
        // found by its settingsfragment tag.
        SettingsActivity settings = TestApp.open(main, 106, SettingsActivity.class);
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentByTag("settingsfragment");
        // The account row is looked up by the key in the account_screen string and must be enabled
        // before its click listener is called directly.
        Preference account = fragment.findPreference(settings.getString(R.string.account_screen));
        assertTrue(account.isEnabled());
        account.getOnPreferenceClickListener().onPreferenceClick(account);
        ProfileActivity profile = TestApp.follow(settings, ProfileActivity.class);
        // The profile opened from this row carries the settings_account_title as its title.
        assertEquals(settings.getString(R.string.settings_account_title), profile.getTitle().toString());
        return profile;
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private static Spinner spinner(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static String dialogText(Activity activity) {
        TestApp.idle();
        // Returns the message argument the InfoDialog was created with, not the rendered text.
        // With no dialog under genericdialog, this call throws instead of returning null.
        return ((InfoDialog) activity.getFragmentManager().findFragmentByTag("genericdialog")).getArguments().getString("message");
    }
}
