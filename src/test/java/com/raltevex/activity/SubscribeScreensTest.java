/*
 * Walks subscription through SubscribeActivity and CompleteRegistrationActivity against the Server
 * from TestApp.server(). The phone number is checked and confirmed, the SMS code is sent as it is
 * typed, a retry countdown gates new SMS requests, and the profile is saved before the console
 * opens. Screens are support fragments in R.id.fragmentContainer, read with screen. tap and type
 * act on a view by id and then run TestApp.idle, so each step's result is in place before the next
 * assertion. waitFor builds the activity straight at the code step through the jump_to_wait
 * intent.
 */
package com.raltevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.raltevex.TestApp;
import com.raltevex.cbip.R;
import com.raltevex.countries.Country;
import com.raltevex.countries.CountryLookup;

import app.profile.fragments.LayoutFragment;
import app.profile.fragments.ProfileInsertPhoneFragment;
import app.profile.fragments.SmsCodeFragment;
import app.profile.fragments.UserProfileFragment;
import it.dravelia.midland.server.Server;

@RunWith(RobolectricTestRunner.class)
public class SubscribeScreensTest {

    /**
     * Each test stores its own server here before using it.
     */
    private Server server;

    @After
    public void tearDown() throws ReflectiveOperationException {
        TestApp.reset();
    }

    @Test
    public void subscribeSendsTheNumberAndTheCodeThenCompletesTheRegistration() throws JSONException {
        server = TestApp.server();
        SubscribeActivity subscribe = Robolectric.buildActivity(SubscribeActivity.class, new Intent()).setup().get();
        assertTrue(screen(subscribe) instanceof LayoutFragment);
        tap(subscribe, R.id.navigationNext);
        assertTrue(screen(subscribe) instanceof ProfileInsertPhoneFragment);
        // Back from the phone step returns to LayoutFragment after idle.
        subscribe.onBackPressed();
        TestApp.idle();
        assertTrue(screen(subscribe) instanceof LayoutFragment);
        tap(subscribe, R.id.navigationNext);

        Spinner countries = subscribe.findViewById(R.id.profilationCountriesSpinner);
        // The spinner is scanned for region code IT, whose dial code later arrives as the prefix
        // 39.
        for (int i = 0; i < countries.getCount(); i++) {
            if ("IT".equals(((Country) countries.getItemAtPosition(i)).regionCode)) {
                countries.setSelection(i);
            }
        }
        type(subscribe, R.id.profilationPhone, "34012");
        tap(subscribe, R.id.navigationNext);
        // A five-digit number is refused before confirmation, so no fragment tagged
        // confirm_number_dialog appears.
        assertNull(subscribe.getSupportFragmentManager().findFragmentByTag("confirm_number_dialog"));
        type(subscribe, R.id.profilationPhone, "3401234567");
        tap(subscribe, R.id.navigationNext);
        DialogFragment dialog = (DialogFragment) subscribe.getSupportFragmentManager().findFragmentByTag("confirm_number_dialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        // After the positive button, the JSON in param3 of the message numbered 5091 holds the
        // typed phone and the prefix 39.
        JSONObject phone = new JSONObject(server.last(5091).param3);
        assertEquals("3401234567", phone.getString("phone"));
        assertEquals(39, phone.getInt("prefix"));

        // The wait counts down the default 300 s; no new SMS before it ends.
        assertTrue(screen(subscribe) instanceof SmsCodeFragment);
        // 300 s shows as 05:00 in minutes and seconds, and a retry tap while it runs sends nothing
        // numbered 50913.
        assertEquals("Send the code again in 05:00", text(subscribe, R.id.profilationRetrySMSCountdown));
        tap(subscribe, R.id.profilationRetrySMSButton);
        assertTrue(server.received(50913).isEmpty());

        String code = server.smsCode();
        // The wrong code is chosen to differ from the real one: 654321 if the real one is 123456,
        // otherwise 123456.
        type(subscribe, R.id.profilationCode, code.equals("123456") ? "654321" : "123456");
        // Typing alone sends the code: one 50912 message after the wrong code, with the screen
        // still on SmsCodeFragment and no activity started.
        assertEquals(1, server.received(50912).size());
        assertTrue(screen(subscribe) instanceof SmsCodeFragment);
        assertNull(shadowOf(subscribe).getNextStartedActivity());
        type(subscribe, R.id.profilationCode, code);
        // The right code arrives parsed as an int in param1; the activity then finishes and starts
        // CompleteRegistrationActivity, which shows UserProfileFragment.
        assertEquals(Integer.parseInt(code), server.last(50912).param1);
        assertTrue(subscribe.isFinishing());
        CompleteRegistrationActivity complete = TestApp.follow(subscribe, CompleteRegistrationActivity.class);
        assertTrue(screen(complete) instanceof UserProfileFragment);
    }

    @Test
    public void jumpToWaitOpensTheCodeStepWithItsCountdown() {
        server = TestApp.server();
        // waitFor(120, 90) opens at the code step with 90 seconds left, shown as 01:30.
        SubscribeActivity waiting = waitFor(120, 90);
        assertTrue(screen(waiting) instanceof SmsCodeFragment);
        assertEquals("Send the code again in 01:30", text(waiting, R.id.profilationRetrySMSCountdown));
        tap(waiting, R.id.profilationRetrySMSButton);
        assertTrue(server.received(50913).isEmpty());
        // turned, the screen is made anew and the old one's listener goes with it
        waiting.recreate();
        TestApp.idle();
        // After recreate, the old activity's pttListener is read by reflection, and
        // TestApp.listening must report it as no longer listening.
        assertFalse(TestApp.listening(getField(waiting, "pttListener")));

        // A rotation keeps the wait: the recreated code step still refuses a new SMS.
        SubscribeActivity rotated = Robolectric.buildActivity(SubscribeActivity.class, waiting.getIntent()).setup().recreate().get();
        TestApp.idle();
        tap(rotated, R.id.profilationRetrySMSButton);
        assertTrue(server.received(50913).isEmpty());

        // A wait already over lets a new SMS be asked for, and starts the countdown again.
        waiting = waitFor(120, 0);
        // With countdown 0 the clock reads 00:00; one retry sends one 50913 message and restarts
        // the clock from retry_time, 120 s shown as 02:00.
        assertEquals("Send the code again in 00:00", text(waiting, R.id.profilationRetrySMSCountdown));
        tap(waiting, R.id.profilationRetrySMSButton);
        assertEquals(1, server.received(50913).size());
        assertEquals("Send the code again in 02:00", text(waiting, R.id.profilationRetrySMSCountdown));
    }

    @Test
    public void completeRegistrationSavesTheProfileAndOpensTheConsole() throws JSONException {
        server = TestApp.server();
        server.addAccount("", 0);
        CompleteRegistrationActivity complete = Robolectric.buildActivity(CompleteRegistrationActivity.class, new Intent()).setup().get();
        type(complete, R.id.profilationNickname, "Libeccio");
        tap(complete, R.id.navigationNext);
        // With only a nickname set, next sends no message numbered 201.
        assertNull(server.last(201));

        ((Spinner) complete.findViewById(R.id.profilationCountriesSpinner)).setSelection(CountryLookup.getPosition(complete, 107));
        ((Spinner) complete.findViewById(R.id.profilationTypesSpinner)).setSelection(2);
        TestApp.idle();
        complete.findViewById(R.id.imageViewAvatarPlaceholder).performLongClick();
        tap(complete, R.id.navigationNext);
        // The message numbered 201 holds the nick, lang 107 from the country spinner and type 2
        // from the types spinner's index.
        JSONObject profile = new JSONObject(server.last(201).param3);
        assertEquals("Libeccio", profile.getString("nick"));
        assertEquals(107, profile.getInt("lang"));
        assertEquals(2, profile.getInt("type"));
        // After the long press on the avatar placeholder, the message numbered 5505 carries an
        // empty icon string.
        assertEquals("", new JSONObject(server.last(5505).param3).getString("icon"));
        assertTrue(complete.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(complete).getNextStartedActivity().getComponent().getClassName());
    }

    /** The subscription screen opened straight at the wait for the SMS, countdown seconds left of retryTime. */
    private SubscribeActivity waitFor(int retryTime, int countdown) {
        // retry_time and countdown are both in seconds, as the clock texts 02:00 and 01:30 show.
        Intent intent = new Intent("jump_to_wait").putExtra("retry_time", retryTime).putExtra("countdown", countdown);
        return Robolectric.buildActivity(SubscribeActivity.class, intent).setup().get();
    }

    private static Fragment screen(FragmentActivity activity) {
        // The fragment now in the container, or null before one is added.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        TestApp.idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        TestApp.idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
