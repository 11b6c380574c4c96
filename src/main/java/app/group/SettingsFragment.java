/*
 * Builds the settings screen from an XML resource and keeps it in step with connection updates
 * from MidlandClient. onCreate looks up the audio, status, version and link preferences, fills
 * them from AudioVolumeSettings and app preferences, and adds haptic options only on devices with
 * a vibrator. A status pick is handed to DualWatchManager rather than stored; the list value
 * changes only when the MidlandListener reports code 103 or 104. The headset receiver and the
 * listener are active between onResume and onPause, and the listener is removed in onDestroy.
 */
package app.group;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.raltevex.cbip.R;
import com.raltevex.mainapp.AppPreferences;
import com.raltevex.mainapp.AudioVolumeSettings;
import com.raltevex.mainapp.MainApp;
import com.raltevex.mainapp.VibrationManager;
import com.raltevex.mainapp.dualwatch.DualWatchManager;
import com.raltevex.widget.MicPreference;
import com.raltevex.widget.PreferenceLabel;
import com.raltevex.widget.RegulationPreference;
import com.raltevex.widget.VolumePreference;
import app.media.util.AppUtils;

import it.dravelia.midland.MidlandClient;
import it.dravelia.midland.MidlandListener;

/**
 * Application settings screen
 */
public class SettingsFragment extends PreferenceFragment {
  private VolumePreference beepVolumePreference;
  private VolumePreference audioOutPreference;
  private MicPreference micPreference;
  private PreferenceLabel labelPreference;
  private ListPreference statusPreference;
  private RegulationPreference regulationPreference;
  /**
   * Created in onCreate and also read by ProfileClickListener, so it is null until onCreate runs.
   */
  AppPreferences appPreferences;

  /**
   * Set only when the host activity implements ConnectionListener; otherwise it stays null and
   * rejected status changes go unreported.
   */
  private ConnectionListener listener;

  public interface ConnectionListener {
    public void onStatusChangeRejected();
  }

  /**
   * Connection state listener, update settings on-the-fly
   */
  private MidlandListener stateListener = new MidlandListener() {
    @Override
    public void onUpdate(int code, int value1, int value2, String value3) {
      // Code 103 shows the offline state and 104 the online state; every other code is ignored.
      switch (code) {
        case 103:
          updateStatus(false);
          break;
        case 104:
          updateStatus(true);
          break;
      }
    }
  };

  /**
   * Mirrors a connection state onto the status list, choosing its value, summary and layout, and
   * enables the account entry only when status is true; called at the end of onCreate and from the
   * MidlandListener.
   */
  private void updateStatus(boolean status) {
    // Account screen is only available while online
    findPreference(getString(R.string.account_screen)).setEnabled(status);
    if (status) {
      statusPreference.setValue(getString(R.string.state_on));
      statusPreference.setSummary(R.string.state_available);
      statusPreference.setLayoutResource(R.layout.black_summary_preference);
    } else {
      statusPreference.setValue(getString(R.string.state_off));
      statusPreference.setSummary(R.string.state_offline);
      statusPreference.setLayoutResource(R.layout.red_summary_preference);
    }
  }

  /**
   * Audio settings reader and applier
   */
  private void applySettings() {
    // Every control is refilled from the shared AudioVolumeSettings instance, so calling this
    // again after a headset broadcast picks up the current values.
    int micVolume = AudioVolumeSettings.getInstance().getInVolume();
    micPreference.setVolume(micVolume, false);
    audioOutPreference.setVolume(AudioVolumeSettings.getInstance().getOutVolume());
    beepVolumePreference.setVolume(AudioVolumeSettings.getInstance().getBeepVolume());
    labelPreference.setText(AudioVolumeSettings.getInstance().getModeName());
  }

  /**
   * Registered in onResume and unregistered in onPause, so audio values refresh on headset
   * broadcasts only while the screen is in the foreground.
   */
  private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("bt_headset_action")) {
        applySettings();
      }
    }
  };

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    if (activity instanceof ConnectionListener) {
      listener = (ConnectionListener) activity;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must exist before updateStatus and the status change handler run, since both read the stored
    // on state from it.
    appPreferences = new AppPreferences(getActivity());

    // Added here and removed in onDestroy; between onPause and onResume it stays registered but
    // paused.
    MidlandClient.getInstance().addListener(stateListener);

    addPreferencesFromResource(R.xml.settings);

    PreferenceScreen root = (PreferenceScreen) findPreference("main_screen");

    micPreference = (MicPreference) findPreference(getString(R.string.audio_in_key));
    audioOutPreference = (VolumePreference) findPreference(getString(R.string.audio_out_key));
    // Ranges are set here, before applySettings below pushes the stored volumes into these
    // controls.
    audioOutPreference.setRange(100, 1001);
    beepVolumePreference = (VolumePreference) findPreference(getString(R.string.audio_beep_volume_key));
    beepVolumePreference.setRange(100, 1002);
    labelPreference = (PreferenceLabel) findPreference(getString(R.string.preferencelabel_volume_key));

    applySettings();

    //Get version from app manifest
    PreferenceLabel labelVersion = (PreferenceLabel) findPreference(getString(R.string.preferencelabel_version_key));
    // Stays empty if the package lookup fails; otherwise, for example, versionName 2.1 and
    // versionCode 7 give "v 2.1 - 7".
    String version = "";
    try {
      PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
      version = "v " + pInfo.versionName + " - " + pInfo.versionCode;

    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    labelVersion.setText(version);

    // Each link entry gets a listener holding this fragment, which it uses for the activity
    // context or to start activities.
    findPreference(getResources().getText(R.string.account_screen)).setOnPreferenceClickListener(new ProfileClickListener(this));

    findPreference(getResources().getText(R.string.terms_key)).setOnPreferenceClickListener(new TermsClickListener(this));

    findPreference(getResources().getText(R.string.privacy_key)).setOnPreferenceClickListener(new PrivacyClickListener(this));

    regulationPreference = (RegulationPreference) findPreference(getString(R.string.regulation_key));

    statusPreference = (ListPreference) findPreference(getString(R.string.status_key));

    // The handler only asks DualWatchManager to switch and always returns false, so the list never
    // stores the picked value; the shown value changes later through updateStatus when the
    // connection state is reported.
    statusPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        // newValue is compared with the state_on string; for example, picking on while preferences
        // already say on makes value equal onStatus, so nothing happens.
        boolean value = ((String) newValue).equals(MainApp.getInstance().getString(R.string.state_on));
        boolean onStatus = appPreferences.isStateOn();
        if (value != onStatus) {
          DualWatchManager manager = DualWatchManager.getInstance();
          // When the manager accepts, the summary shows a progress message until the state
          // listener reports the result; when it refuses, the host activity is told through
          // ConnectionListener.
          if(manager.setEnabled(value)) {
            if (!value) {
              statusPreference.setSummary(R.string.disconnection_in_progress);
              statusPreference.setLayoutResource(R.layout.black_summary_preference);
            } else {
              statusPreference.setSummary(R.string.connection_in_progress);
              statusPreference.setLayoutResource(R.layout.black_summary_preference);
            }
          } else {
            if (listener != null) {
              listener.onStatusChangeRejected();
            }
          }
          return false;
        }
        return false;
      }
    });

    CheckBoxPreference useBluetoothLE = (CheckBoxPreference) findPreference(getString(R.string.bluetooth_key_key));
    // A null lookup skips the removal entirely.
    if (useBluetoothLE != null) {
      // The checkbox is removed when the API level is below JELLY_BEAN_MR2 or the device lacks
      // the Bluetooth LE feature.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || !getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
        PreferenceScreen pttRoot = (PreferenceScreen) findPreference(getString(R.string.ptt_screen));
        pttRoot.removePreference(useBluetoothLE);
      }
    }

    updateStatus(appPreferences.isStateOn());

    // The haptic category is built only when a vibrator is present, so these keys never appear on
    // other devices.
    if (VibrationManager.getInstance().hasVibrator()) {
      PreferenceScreen feeds = (PreferenceScreen) findPreference(getString(R.string.feed_screen));
      PreferenceCategory hapticFeed = new PreferenceCategory(getActivity());
      hapticFeed.setTitle(getString(R.string.feedback_haptic));
      // The category is added to the screen before its checkboxes so they attach to the screen's
      // preference manager.
      feeds.addPreference(hapticFeed);

      // Each checkbox defaults to false and is keyed by a string resource, under which its value
      // is kept in shared preferences.
      CheckBoxPreference startTalkCheck = new CheckBoxPreference(getActivity());
      startTalkCheck.setTitle(getString(R.string.feedback_starttalk_title));
      startTalkCheck.setKey(getString(R.string.feedback_haptic_starttalk_key));
      startTalkCheck.setDefaultValue(false);

      CheckBoxPreference endTalkCheck = new CheckBoxPreference(getActivity());
      endTalkCheck.setTitle(getString(R.string.feedback_endtalk_title));
      endTalkCheck.setKey(getString(R.string.feedback_haptic_endtalk_key));
      endTalkCheck.setDefaultValue(false);

      CheckBoxPreference connectCheck = new CheckBoxPreference(getActivity());
      connectCheck.setTitle(getString(R.string.state_available));
      connectCheck.setKey(getString(R.string.feedback_haptic_connect_key));
      connectCheck.setDefaultValue(false);

      CheckBoxPreference disconnectCheck = new CheckBoxPreference(getActivity());
      disconnectCheck.setTitle(getString(R.string.feedback_disconnect_title));
      disconnectCheck.setKey(getString(R.string.feedback_haptic_disconnect_key));
      disconnectCheck.setDefaultValue(false);

      CheckBoxPreference freeCheck = new CheckBoxPreference(getActivity());
      freeCheck.setTitle(getString(R.string.feedback_free_title));
      freeCheck.setKey(getString(R.string.feedback_haptic_free_key));
      freeCheck.setDefaultValue(false);

      hapticFeed.addPreference(startTalkCheck);
      hapticFeed.addPreference(endTalkCheck);
      hapticFeed.addPreference(connectCheck);
      hapticFeed.addPreference(disconnectCheck);
      hapticFeed.addPreference(freeCheck);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View v = super.onCreateView(inflater, container, savedInstanceState);
    // Forces a white background on the list view the base class builds.
    v.setBackgroundColor(Color.WHITE);
    return v;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Balances addListener in onCreate so the client stops calling into this fragment once it is
    // destroyed.
    MidlandClient.getInstance().removeListener(stateListener);
  }

  @Override
  public void onPause() {
    super.onPause();

    stateListener.pause();

    if (regulationPreference != null) {
      regulationPreference.cancelRequest();
    }

    // Must stay paired with the registration in onResume, because unregistering a receiver that is
    // not registered throws.
    getActivity().unregisterReceiver(headsetReceiver);
  }

  @Override
  public void onResume() {
    super.onResume();

    stateListener.resume();

    // Listens only for the bt_headset_action broadcast, which headsetReceiver answers by
    // reapplying audio settings.
    AppUtils.registerAppReceiver(getActivity(), headsetReceiver, "bt_headset_action");
  }
}
