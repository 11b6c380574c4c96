/*
 * Walks ProfilationActivity, the registration wizard, under Robolectric: StartActivity opens it,
 * and the tests answer each step as a user would. Helpers tap views, type, pick spinner rows and
 * answer permission requests. After each action they idle the looper, so fragment changes and
 * server replies arrive before the next assertion. The fields server and wizard are set when a
 * test opens the wizard, and every helper reads them. Steps must come in the wizard's order:
 * welcome, data info, regulation, permissions, mail, phone and SMS code, profile, then public
 * groups. Each step is checked by the fragment in fragmentContainer and the JSON the server
 * recorded under a message code.
 */
package com.raltevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import com.raltevex.TestApp;
import com.raltevex.cbip.R;
import com.raltevex.countries.Country;
import com.raltevex.countries.CountryLookup;

import app.contact.GroupManager;
import app.contacts.ContactsExporter;
import app.profile.fragments.MailFragment;
import app.profile.fragments.ProfileInsertPhoneFragment;
import app.profile.fragments.PublicGroupsFragment;
import app.profile.fragments.RegulationFragment;
import app.profile.fragments.SmsCodeFragment;
import app.profile.fragments.UserProfileFragment;
import it.dravelia.midland.server.Server;

@RunWith(RobolectricTestRunner.class)
public class ProfilationActivityTest {

    /**
     * Set at the start of every test, by openWizard or directly, and read by all helpers.
     */
    private Server server;
    private ProfilationActivity wizard;

    @After
    public void tearDown() throws ReflectiveOperationException {
        TestApp.reset();
    }

    @Test
    public void newDeviceWalksTheWizardToTheConsole() throws JSONException, IOException {
        openWizard();
        acceptRegulation();
        assertEquals(wizard.getString(R.string.profilation_permission_mic), text(R.id.profilationPermissionText));
        // Each Next asks for one permission, and the wizard moves to the next step once it is
        // granted. Four rounds cover the four permissions the next test grants up front.
        for (int i = 0; i < 4; i++) {
            tap(R.id.navigationNext);
            answerPermission(true);
        }
        // The regulation acceptance is sent in a 100 message.
        assertTrue(server.last(100).param3.contains("\"regulation\":1"));
        assertTrue(screen() instanceof MailFragment);
        type(R.id.profilationMail, "rider@example.com");
        tap(R.id.profilationSwitchTechnical);
        tap(R.id.profilationSwitchPromotional);
        next(ProfileInsertPhoneFragment.class);

        // The wizard shows a confirm dialog instead of a new screen, so next(null) checks no
        // fragment.
        enterNumber("3401234567");
        next(null);
        confirmNumber();
        assertTrue(TestApp.idleUntil(() -> screen() instanceof SmsCodeFragment));
        JSONObject phone = new JSONObject(server.last(5091).param3);
        assertEquals("3401234567", phone.getString("phone"));
        assertEquals(39, phone.getInt("prefix"));
        // The hash field is ContactsExporter.murmurHash3 of the number with arguments 0, 10 and 0,
        // written as a decimal string.
        assertEquals(String.valueOf(ContactsExporter.murmurHash3("3401234567", 0, 10, 0)), phone.getString("hash"));

        // No new code before the countdown (60 s of wall clock, which the looper's clock doesn't move) ends.
        tap(R.id.profilationRetrySMSButton);
        // No 50913 message is recorded after the retry tap.
        assertTrue(server.received(50913).isEmpty());
        String code = server.smsCode();
        type(R.id.profilationCode, code);
        next(UserProfileFragment.class);
        // The typed code is sent as an int in param1 of a 50912 message.
        assertEquals(Integer.parseInt(code), server.last(50912).param1);

        type(R.id.profilationNickname, "Libeccio");
        // Picks the country at CountryLookup's position for 107. The profile later sends 107 as
        // "lang", and spinner position 2 sends type 2.
        select(R.id.profilationCountriesSpinner, CountryLookup.getPosition(wizard, 107));
        select(R.id.profilationTypesSpinner, 2);
        // The avatar tap starts a picker. The test writes a 300×200 PNG to the cache directory and
        // returns its file Uri as that activity's OK result.
        tap(R.id.profilationEditAvatarLayout);
        File avatar = new File(wizard.getCacheDir(), "avatar.png");
        try (FileOutputStream out = new FileOutputStream(avatar)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(wizard).receiveResult(shadowOf(wizard).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(avatar)));
        next(PublicGroupsFragment.class);
        // The avatar is sent in a 5505 message whose "icon" field is not empty.
        assertTrue(new JSONObject(server.last(5505).param3).getString("icon").length() > 0);
        JSONObject profile = new JSONObject(server.last(201).param3);
        assertEquals("Libeccio", profile.getString("nick"));
        assertEquals(107, profile.getInt("lang"));
        assertEquals(2, profile.getInt("type"));
        // The mail is URL-encoded, so "@" becomes "%40". promo is 1 because the promotional switch
        // was turned on.
        assertEquals("rider%40example.com", profile.getString("email"));
        assertEquals(1, profile.getInt("promo"));

        ListView list = wizard.findViewById(R.id.listSearchGroup);
        // The list first loads three public groups. Typing "alps" and letting 500 ms of looper
        // time pass narrows it to one.
        assertTrue(TestApp.idleUntil(() -> list.getCount() == 3));
        type(R.id.profilationGroupsSearch, "alps");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(TestApp.idleUntil(() -> list.getCount() == 1));
        shadowOf(list).performItemClick(0);
        tap(R.id.navigationNext);
        // The chosen group's id, 5002, is the first entry of the "list" array in the 5010 message.
        assertEquals(5002, new JSONObject(server.last(5010).param3).getJSONArray("list").getLong(0));
        assertTrue(wizard.isFinishing());
        // StartActivity reads any other result as a cancelled registration.
        assertEquals(101, shadowOf(wizard).getResultCode());
        TestApp.follow(wizard, MainActivity.class);
        TestApp.idle();
        // Once the console opens, the group joined in the wizard is the current group.
        assertEquals(5002, GroupManager.getInstance().getCurrentGroupId());
    }

    @Test
    public void invalidMailNumberAndCodeAreRefused() {
        // Permissions already granted: the launcher asks the server first, the wizard skips them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS);
        openWizard();
        // The launcher sends a single 100 message before the wizard adds its own.
        assertEquals(1, server.received(100).size());
        acceptRegulation();
        assertTrue(screen() instanceof MailFragment);
        // Back on the mail step keeps the wizard open.
        wizard.onBackPressed();
        assertFalse(wizard.isFinishing());

        // A mail without a dot after the "@" keeps the mail step. The technical switch is turned
        // on before Next.
        type(R.id.profilationMail, "rider@example");
        tap(R.id.profilationSwitchTechnical);
        next(MailFragment.class);
        type(R.id.profilationMail, "rider@example.com");
        next(ProfileInsertPhoneFragment.class);

        // A five-digit number keeps the phone step and opens no confirm dialog.
        enterNumber("34012");
        next(ProfileInsertPhoneFragment.class);
        assertNull(wizard.getSupportFragmentManager().findFragmentByTag("confirm_number_dialog"));
        enterNumber("3401234567");
        next(null);
        confirmNumber();
        assertTrue(TestApp.idleUntil(() -> screen() instanceof SmsCodeFragment));

        // Picks a code that surely differs from the server's.
        String wrong = server.smsCode().equals("123456") ? "654321" : "123456";
        type(R.id.profilationCode, wrong);
        next(SmsCodeFragment.class);
        // The wrong code is sent once in a 50912 message, and no 201 profile message follows.
        assertEquals(1, server.received(50912).size());
        assertNull(server.last(201));
    }

    @Test
    public void refusedPermissionLeadsToTheSettingsStep() {
        openWizard();
        acceptRegulation();
        tap(R.id.navigationNext);
        answerPermission(false);
        // After a refusal, the Next button's label turns to the accept-permission text. A second
        // tap opens the app's details in the system settings.
        assertEquals(wizard.getString(R.string.profilation_accept_permission), text(R.id.navigationNext));
        tap(R.id.navigationNext);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(wizard).getNextStartedActivity().getAction());
        wizard.onBackPressed();
        // Back on that step closes the wizard.
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void openedAtTheRegulationAndTurnedTheWizardOnlySendsItsAcceptance() {
        server = TestApp.server();
        // as the launcher opens it when the server asks for the new regulation (102, 1061)
        ActivityController<ProfilationActivity> controller = Robolectric.buildActivity(ProfilationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfilationActivity.class).putExtra("step", 2)).setup();
        ProfilationActivity turned = controller.get();
        // recreate builds a new instance, as a rotation would. The old instance's midlandListener
        // must no longer be listening.
        controller.recreate();
        wizard = controller.get();
        assertFalse(TestApp.listening(getField(turned, "midlandListener")));
        acceptRegulationStep();
        // Only the acceptance goes out. The screen stays a RegulationFragment, so nothing else is
        // asked in this mode.
        assertTrue(server.last(100).param3.contains("\"regulation\":1"));
        assertTrue(screen() instanceof RegulationFragment);
    }

    /** The launcher of a device the server doesn't know opens the wizard at the welcome step. */
    private void openWizard() {
        server = TestApp.server();
        // The idle lets the server's reply reach the launcher, which then starts the wizard.
        // TestApp.follow returns the started wizard.
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        TestApp.idle();
        wizard = TestApp.follow(start.get(), ProfilationActivity.class);
        // The launcher is paused and stopped, as once the wizard covers it.
        start.pause().stop();
    }

    /** Welcome, data info, then the regulation. */
    private void acceptRegulation() {
        tap(R.id.navigationNext);
        tap(R.id.navigationNext);
        acceptRegulationStep();
    }

    /** The regulation: Next moves on only once its three switches are on. */
    private void acceptRegulationStep() {
        TextView regulation = wizard.findViewById(R.id.profilationTextRegulation);
        // The regulation text loads asynchronously; the switches are tapped only once it has some
        // text.
        assertTrue(TestApp.idleUntil(() -> regulation.getText().length() > 0));
        tap(R.id.profilationSwitch18);
        tap(R.id.profilationSwitchTerms);
        // With two of the three switches on, Next keeps the regulation on screen.
        next(RegulationFragment.class);
        tap(R.id.profilationSwitchPrivacy);
        tap(R.id.navigationNext);
    }

    /** The system's answer to the permission just requested. */
    private void answerPermission(boolean granted) {
        // Reads the latest request Robolectric recorded. Only one result is passed back, so each
        // request must carry a single permission.
        ShadowActivity.PermissionsRequest request = shadowOf(wizard).getLastRequestedPermission();
        Application app = RuntimeEnvironment.getApplication();
        if (granted) {
            // The application's permission state is set first, so checks made inside the callback
            // agree with the answer.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(app).denyPermissions(request.requestedPermissions);
        }
        // The callback is invoked directly with the recorded request code.
        wizard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
        TestApp.idle();
    }

    private void enterNumber(String number) {
        Spinner countries = wizard.findViewById(R.id.profilationCountriesSpinner);
        // Finds the Italian entry by region code. The loop has no break, so if several rows had
        // "IT" the last would be chosen.
        for (int i = 0; i < countries.getCount(); i++) {
            if ("IT".equals(((Country) countries.getItemAtPosition(i)).regionCode)) {
                TextView row = countries.getAdapter().getView(i, null, countries).findViewById(R.id.textViewCountryName);
                // The spinner row shows the country's name, two spaces, and the prefix.
                assertEquals("Italy  +39", row.getText().toString());
                select(R.id.profilationCountriesSpinner, i);
            }
        }
        type(R.id.profilationPhone, number);
    }

    private void confirmNumber() {
        DialogFragment dialog = (DialogFragment) wizard.getSupportFragmentManager().findFragmentByTag("confirm_number_dialog");
        // The dialog repeats the number typed. Only the positive button sends it on.
        assertEquals("3401234567", ((TextView) dialog.getDialog().findViewById(R.id.textViewNumberConfirm)).getText().toString());
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Taps Next and checks the screen shown then (null: not checked). */
    private void next(Class<? extends Fragment> expected) {
        tap(R.id.navigationNext);
        if (expected != null) {
            // Compares exact classes, so a subclass of the expected fragment fails.
            assertEquals(expected, screen().getClass());
        }
    }

    private Fragment screen() {
        // The step on screen is whatever fragment fills fragmentContainer.
        return wizard.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private void tap(int id) {
        View view = wizard.findViewById(id);
        view.performClick();
        // Every helper idles after acting, so clicks that reach the server have their replies
        // handled before the next step.
        TestApp.idle();
    }

    private void type(int id, String text) {
        ((EditText) wizard.findViewById(id)).setText(text);
        TestApp.idle();
    }

    private void select(int id, int position) {
        ((Spinner) wizard.findViewById(id)).setSelection(position);
        TestApp.idle();
    }

    private String text(int id) {
        return ((TextView) wizard.findViewById(id)).getText().toString();
    }
}
