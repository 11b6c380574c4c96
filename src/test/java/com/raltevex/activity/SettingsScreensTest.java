/*
 * Drives the settings, additional-language and dual-watch screens through Robolectric against the
 * Server from TestApp.server(), checking both what each screen shows and which numbered messages
 * reach that server. Each test builds the console with TestApp.console, opens a screen from it
 * with TestApp.open, acts on views or calls preference listeners by hand, and runs TestApp.idle so
 * posted work completes before reading server.last or server.received. The helpers row, label and
 * click find a SettingsFragment preference by its string key and reach its rendered row or its
 * click listener. tearDown calls TestApp.reset after every test so no state carries over.
 */
package com.raltevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.raltevex.TestApp;
import com.raltevex.cbip.R;
import com.raltevex.countries.AdditionalLanguageActivity;
import com.raltevex.countries.CountryLookup;
import com.raltevex.dualwatch.DualWatchActivity;
import com.raltevex.mainapp.AppPreferences;
import com.raltevex.mainapp.dualwatch.DualWatchManager;

import app.dialog.InfoDialog;
import app.group.SettingsFragment;

import it.dravelia.midland.server.Server;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @After
    public void tearDown() throws ReflectiveOperationException {
        TestApp.reset();
    }

    @Test
    public void settingsShowVolumesVersionLinksRegulationAndHaptics() {
        Server server = TestApp.server();
        SettingsActivity settings = TestApp.open(TestApp.console(server), 106, SettingsActivity.class);
        // The fragment is looked up by the tag the activity gives it; any other tag yields null
        // and the first call on fragment then throws NullPointerException.
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentByTag("settingsfragment");
        // Only the leading "v " is pinned, so any version text after it passes.
        assertTrue(label(fragment, R.string.preferencelabel_version_key).startsWith("v "));
        // With no headset broadcast yet, the volume label shows the no-headset text.
        assertEquals(settings.getString(R.string.audio_config_no_headset), label(fragment, R.string.preferencelabel_volume_key));

        // row asks the list adapter for this preference's view with no view to reuse, so the
        // SeekBar is read from that row view.
        SeekBar beep = row(fragment, R.string.audio_beep_volume_key).findViewById(R.id.seekbarPreference);
        assertEquals(50, beep.getProgress());
        beep.setProgress(80);
        // The value is checked only after onStopTrackingTouch, which the test calls through the
        // shadow's listener as a release of the thumb would.
        shadowOf(beep).getOnSeekBarChangeListener().onStopTrackingTouch(beep);
        // The 80 the bar holds arrives as param1 of the latest message numbered 6007.
        assertEquals(80, server.last(6007).param1);
        SeekBar out = row(fragment, R.string.audio_out_key).findViewById(R.id.seekbarPreference);
        out.setProgress(70);
        shadowOf(out).getOnSeekBarChangeListener().onStopTrackingTouch(out);
        assertEquals(70, server.last(6002).param1);
        SeekBar mic = row(fragment, R.string.audio_in_key).findViewById(R.id.seekbarPreference);
        mic.setProgress(40);
        shadowOf(mic).getOnSeekBarChangeListener().onStopTrackingTouch(mic);
        // The mic bar is set to 40 but the message numbered 6001 carries 43, so the sent value is
        // not the raw progress; this pins that 40 maps to 43.
        assertEquals(43, server.last(6001).param1);

        // A headset brings its own volumes.
        settings.sendBroadcast(new Intent("bt_headset_action").putExtra("volume_mode", 101));
        // The broadcast is handled only once idle runs; its action and its volume_mode extra of
        // 101 must match what the screen listens for.
        TestApp.idle();
        assertEquals(settings.getString(R.string.audio_config_headset), label(fragment, R.string.preferencelabel_volume_key));
        // A row is built again after the broadcast, and the beep bar reads 50 even though 80 was
        // set above.
        assertEquals(50, ((SeekBar) row(fragment, R.string.audio_beep_volume_key).findViewById(R.id.seekbarPreference)).getProgress());

        TextView regulation = row(fragment, R.string.regulation_key).findViewById(R.id.textView1);
        // The regulation text arrives later, so idleUntil keeps running posted work until the text
        // starts with the expected words; the test fails if idleUntil returns false.
        assertTrue(TestApp.idleUntil(() -> regulation.getText().toString().startsWith("Terms of use of the stand-in server.")));

        // click calls the listener directly; the next started intent's data must equal the URL
        // string resource.
        click(fragment, R.string.terms_key);
        assertEquals(settings.getString(R.string.terms_url), shadowOf(settings).getNextStartedActivity().getDataString());
        click(fragment, R.string.privacy_key);
        assertEquals(settings.getString(R.string.privacy_url), shadowOf(settings).getNextStartedActivity().getDataString());

        // Inside the feedback screen, index 1 must be the haptic category, holding five entries
        // with the start-talk key first.
        PreferenceScreen feedback = (PreferenceScreen) fragment.findPreference(settings.getString(R.string.feed_screen));
        PreferenceCategory haptic = (PreferenceCategory) feedback.getPreference(1);
        assertEquals(settings.getString(R.string.feedback_haptic), haptic.getTitle().toString());
        assertEquals(settings.getString(R.string.feedback_haptic_starttalk_key), haptic.getPreference(0).getKey());
        assertEquals(5, haptic.getPreferenceCount());
    }

    @Test
    public void withoutAVibratorThereAreNoHapticChecks() {
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // This is set before the screen opens, so it is already in place when the fragment builds
        // the feedback screen.
        shadowOf(vibrator).setHasVibrator(false);
        SettingsActivity settings = TestApp.open(TestApp.console(TestApp.server()), 106, SettingsActivity.class);
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentByTag("settingsfragment");
        // Without a vibrator the feedback screen holds a single entry, where with one index 1 is
        // the haptic category.
        assertEquals(1, ((PreferenceScreen) fragment.findPreference(settings.getString(R.string.feed_screen))).getPreferenceCount());
    }

    @Test
    public void statusGoesOfflineAndBackOnlineButNotWithoutLocation() {
        Server server = TestApp.server();
        SettingsActivity settings = TestApp.open(TestApp.console(server), 106, SettingsActivity.class);
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentByTag("settingsfragment");
        ListPreference status = (ListPreference) fragment.findPreference(settings.getString(R.string.status_key));
        Preference account = fragment.findPreference(settings.getString(R.string.account_screen));
        assertEquals(settings.getString(R.string.state_on), status.getValue());

        // The change listener is called by hand as a user pick would; even before idle the summary
        // already shows the disconnection in progress.
        status.getOnPreferenceChangeListener().onPreferenceChange(status, settings.getString(R.string.state_off));
        assertEquals(settings.getString(R.string.disconnection_in_progress), status.getSummary().toString());
        TestApp.idle();
        // After idle, a message numbered 101 has reached the server, the value is off, the summary
        // reads offline and the account screen is disabled.
        assertTrue(server.last(101) != null);
        assertEquals(settings.getString(R.string.state_off), status.getValue());
        assertEquals(settings.getString(R.string.state_offline), status.getSummary().toString());
        assertFalse(account.isEnabled());

        LocationManager location = (LocationManager) settings.getSystemService(Context.LOCATION_SERVICE);
        // Both GPS and network providers are turned off so no location source is enabled.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        status.getOnPreferenceChangeListener().onPreferenceChange(status, settings.getString(R.string.state_on));
        TestApp.idle();
        // Switching on without location leaves a dialog tagged genericdialog whose message
        // argument is the no_gps text, and the stored state stays off.
        InfoDialog refused = (InfoDialog) settings.getFragmentManager().findFragmentByTag("genericdialog");
        assertEquals(settings.getString(R.string.no_gps), refused.getArguments().getString("message"));
        assertFalse(new AppPreferences(settings).isStateOn());

        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The count of messages numbered 100 is taken first, so the check after idle proves
        // exactly one more was sent once GPS alone is back on.
        int logins = server.received(100).size();
        status.getOnPreferenceChangeListener().onPreferenceChange(status, settings.getString(R.string.state_on));
        assertEquals(settings.getString(R.string.connection_in_progress), status.getSummary().toString());
        TestApp.idle();
        assertEquals(logins + 1, server.received(100).size());
        assertEquals(settings.getString(R.string.state_available), status.getSummary().toString());
        assertTrue(account.isEnabled());
    }

    @Test
    public void languagesAddUpToFourSendThemAndALongPressRemovesOne() throws JSONException {
        Server server = TestApp.server();
        MainActivity main = TestApp.console(server);
        AdditionalLanguageActivity languages = TestApp.open(main, 104, AdditionalLanguageActivity.class);
        // The heading shows the name CountryLookup gives for id 107.
        assertEquals(CountryLookup.getCountry(languages, 107).name,
                ((TextView) languages.findViewById(R.id.textViewAdditionalLangName)).getText().toString());
        ListView list = languages.findViewById(R.id.listViewAdditionalLang);
        LinearLayout chosen = languages.findViewById(R.id.selectedLangContainer);
        for (int position = 0; position < 5; position++) {
            // Items 0 to 4 are clicked, each with its own item id from the adapter.
            list.performItemClick(null, position, list.getItemIdAtPosition(position));
        }
        // The fifth is one too many.
        assertEquals(4, chosen.getChildCount());
        // Leaving with back sends the chosen set: after idle, the JSON in param3 of the message
        // numbered 60002 has a list array of 4.
        languages.onBackPressed();
        TestApp.idle();
        assertEquals(4, new JSONObject(server.last(60002).param3).getJSONArray("list").length());

        // The server set them: the next visit starts with them, and leaving unchanged sends nothing.
        languages = TestApp.open(main, 104, AdditionalLanguageActivity.class);
        // The next visit opens with the four the server set, and leaving unchanged keeps the
        // received count of 60002 at one.
        assertEquals(4, ((LinearLayout) languages.findViewById(R.id.selectedLangContainer)).getChildCount());
        languages.onBackPressed();
        assertEquals(1, server.received(60002).size());

        languages = TestApp.open(main, 104, AdditionalLanguageActivity.class);
        chosen = languages.findViewById(R.id.selectedLangContainer);
        View first = chosen.getChildAt(0);
        // A long press on the first chosen language removes it from the container, leaving 3.
        first.performLongClick();
        assertEquals(3, chosen.getChildCount());
        languages.onBackPressed();
        // The list sent on leaving has three entries, none equal to the removed view's tag.
        JSONArray sent = new JSONObject(server.last(60002).param3).getJSONArray("list");
        assertEquals(3, sent.length());
        for (int i = 0; i < sent.length(); i++) {
            assertFalse(first.getTag().equals(sent.getInt(i)));
        }
    }

    @Test
    public void dualWatchPicksTheSecondGroupAndTimeoutAndSendsThemOnLeaving() {
        Server server = TestApp.server();
        TestApp.console(server);
        // DualWatchActivity is built directly so the test holds its controller and drives pause
        // and resume itself.
        ActivityController<DualWatchActivity> controller = Robolectric.buildActivity(DualWatchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DualWatchActivity.class)).setup();
        DualWatchActivity dual = controller.get();
        TextView groupTitle = dual.findViewById(R.id.groupDualwatchTitle);
        // Before any pick, the title's format is filled with "---".
        assertEquals(String.format(dual.getString(R.string.dualwatch_group_title), "---"), groupTitle.getText().toString());
        GridView groups = dual.findViewById(R.id.dualWatchGroupsList);
        // The grid is scanned for the item id 5002; alps stays -1 if none matches.
        int alps = -1;
        for (int i = 0; i < groups.getCount(); i++) {
            if (groups.getItemIdAtPosition(i) == 5002) {
                alps = i;
            }
        }
        groups.performItemClick(null, alps, 5002);
        assertEquals(String.format(dual.getString(R.string.dualwatch_group_title), "Alps riders"), groupTitle.getText().toString());
        // Timeout button 2 stores 30 in AppPreferences, turns fully opaque while button 0 fades to
        // 0.35, and nothing numbered 50009 is sent yet.
        dual.findViewById(R.id.dualwatchTimeout2).performClick();
        assertEquals(30, new AppPreferences(dual).getDualwatchTimeout());
        assertEquals(1f, dual.findViewById(R.id.dualwatchTimeout2).getAlpha(), 0);
        assertEquals(0.35f, dual.findViewById(R.id.dualwatchTimeout0).getAlpha(), 0);
        assertNull(server.last(50009));

        // Pausing is what sends the choice: after idle the message numbered 50009 carries 5002 in
        // param2 and DualWatchManager holds the same group.
        controller.pause();
        TestApp.idle();
        assertEquals(5002, server.last(50009).param2);
        assertEquals(5002, DualWatchManager.getInstance().getGroupId());

        // Leaving again with the same group sends nothing.
        controller.resume().pause();
        assertEquals(1, server.received(50009).size());
    }

    /**
     * Matches by identity: the adapter item must be the very Preference that findPreference
     * returns, and the first match's view is built with no view to reuse; a key that has no row in
     * the list throws AssertionError naming it.
     */
    private static View row(SettingsFragment fragment, int key) {
        Preference preference = fragment.findPreference(fragment.getString(key));
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                return adapter.getView(i, null, list);
            }
        }
        throw new AssertionError("no row " + fragment.getString(key));
    }

    private static String label(SettingsFragment fragment, int key) {
        // Reads textView1 of the row, the view that both the version and volume labels use.
        return ((TextView) row(fragment, key).findViewById(R.id.textView1)).getText().toString();
    }

    private static void click(SettingsFragment fragment, int key) {
        Preference preference = fragment.findPreference(fragment.getString(key));
        // Skips the list and calls the click listener itself; a preference with no listener throws
        // NullPointerException here.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }
}
