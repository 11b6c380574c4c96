/*
 * Shows the settings of a ZenbeVel device one section fragment at a time, with the main menu as
 * the hub. Every section change goes through showSubmenu. It falls back to the main menu while the
 * engine is not ready, swaps in the section fragment and records the choice in currentMenu and the
 * static currentSection. Callbacks from MainApp and DualWatchManager, registered between onResume
 * and onPause, redraw the current section. Back returns from a section to the main menu before
 * leaving, and the shown section survives recreation under the "submenu" key.
 */
package com.raltevex.activity;

import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import app.dialog.BluetoothPairDialog;
import app.zenbevel.audio.BaseMikeSettingsFragment;
import app.zenbevel.audio.ZenbeVelAudioFragment;
import app.zenbevel.audio.ZenbeVelKeysFragment;
import app.zenbevel.audio.ZenbeVelLanguageFragment;
import app.zenbevel.audio.ZenbeVelLedFragment;
import app.zenbevel.audio.ZenbeVelMainFragment;
import app.zenbevel.audio.ZenbeVelPttDualFragment;
import app.zenbevel.audio.ValueCallback;
import app.gaia.GaiaManager;

import com.raltevex.cbip.R;
import com.raltevex.mainapp.MainApp;
import com.raltevex.mainapp.dualwatch.DualWatchManager;

import java.util.List;

public class ZenbeVelSettingsActivity extends BaseActivity implements ValueCallback, GaiaManager.StatusListener, BluetoothPairDialog.PairListener, AudioMenuKeyListener {

    /**
     * Compares the engine version with the argument as plain strings, character by character, so
     * "1.2.0" counts as at least "1.1.0". A null engine version gives false.
     */
    public static boolean isVersionAtLeast(String version) {
        String text = MainApp.getInstance().getEngineVersion();
        if(text == null)
            return false;

        return text.compareTo(version) >= 0;
    }

    public static boolean isFeature110Supported() {
        return isVersionAtLeast("1.1.0");
    }

    public static boolean isPttDualDevice() {
        return MainApp.getInstance().getEngineMode() == 6;
    }

    /**
     * Stays -1 until the first showSubmenu call with a known index. It is saved and restored under
     * "submenu".
     */
    private int currentMenu = -1;

    /** The section shown last, for the fragments. */
    public static int currentSection = -1;

    public static final int MAIN_MENU = 0;

    @Override
    public boolean isConnectable(BluetoothDevice device) {

        showPttDualConnectionDialog(this, device);
        return true;
    }

    @Override
    public void onConfirm(BluetoothDevice device, boolean accepted) {
        MainApp.getInstance().setDeviceConnected(device, accepted);
    }

    @Override
    public void onValueChanged(int index) {
        // The changed value is used directly as the index of the section to show.
        showSubmenu(index);
    }

    @Override
    public void onConnectionChanged(int what, boolean success) {
        // Only a connection event with what equal to 1 redraws the current section; every other
        // value is ignored.
        if(what == 1) {
            showSubmenu(currentMenu);
        }
    }

    @Override
    public void onAudioMenuKey() {
        // On engines from 1.1.0, the key toggles the audio section. From audio it leaves the
        // screen through super.onBackPressed, which skips this class's return to the main menu.
        // From anywhere else it opens audio.
        if(isFeature110Supported()) {

            if(currentMenu == 4) {
                super.onBackPressed();
            } else {
                showSubmenu(4);
            }
        }
    }

    @Override
    public void onBatteryLevel(int level) {

        // Battery updates redraw only the main menu, which the refresh branch in showSubmenu
        // updates in place.
        int i = currentMenu;
        if(i == MAIN_MENU) {
            showSubmenu(currentMenu);
        }
    }

    @Override
    public void onActiveChanged(boolean active) {
        showSubmenu(currentMenu);
    }

    @Override
    public void onSerial(String serial) {
        showSubmenu(currentMenu);
    }

    private void showSubmenu(int index) {

        // While the engine is not ready, every request is redirected to the main menu.
        boolean supported = MainApp.getInstance().isEngineReady();

        if(!supported)
            index = MAIN_MENU;

        BaseMikeSettingsFragment fragment = null;
        String tag = null;
        String title = "ZenbeVel";

        // Sections map as 0 main, 1 keys, 2 language, 3 LED, 4 audio and 5 dual PTT. Any other
        // index leaves tag null, so nothing is shown and currentMenu keeps its old value.
        if(index == MAIN_MENU) {
            fragment = new ZenbeVelMainFragment();
            tag = "dms_main";
        } else if (index == 2) {
            fragment = new ZenbeVelLanguageFragment();
            tag = "dms_language";
            title = "ZenbeVel" + String.format(" - %s", getString(R.string.settings_zenbevel_language_title));
        } else if (index == 1) {
            fragment = new ZenbeVelKeysFragment();
            tag = "dms_keys";
            title = "ZenbeVel" + String.format(" - %s", getString(R.string.settings_zenbevel_keys_title));
        } else if(index == 4) {
            fragment = new ZenbeVelAudioFragment();
            tag = "dms_audio";
            title = "ZenbeVel" + String.format(" - %s", getString(R.string.settings_zenbevel_audio_title));
        } else if(index == 3) {
            fragment = new ZenbeVelLedFragment();
            tag = "dms_led";
            title = "ZenbeVel" + String.format(" - %s", getString(R.string.settings_zenbevel_led_title));
        } else if(index == 5) {
            fragment = new ZenbeVelPttDualFragment();
            tag = "dms_pttdual";
            title = "ZenbeVel" + String.format(" - %s", getString(R.string.pttdual_name));
        }

        if(tag != null) {
            currentMenu = index;
            currentSection = index;
            setTitle(title);

            Fragment frag = getFragmentManager().findFragmentByTag(tag);
            // An existing main fragment is refreshed in place. A section fragment already present
            // under its tag is replaced by a new instance.
            if(frag != null && frag instanceof ZenbeVelMainFragment) {
                ((ZenbeVelMainFragment)frag).refresh();
            } else {
                getFragmentManager().beginTransaction()
                        .replace(R.id.fragmentContainer, fragment, tag)
                        .commit();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_zenbevel_settings);

        setupActionBar(false);

        if(savedInstanceState == null) {
            // On first start the section comes from the "submenu" extra, with 0 (main) as the
            // default. A restore reopens the section that was saved.
            showSubmenu(getIntent().getIntExtra("submenu", 0));
        } else {
            showSubmenu(savedInstanceState.getInt("submenu", MAIN_MENU));
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // From a section, back returns to the main menu, and only from the main menu does it leave
        // the screen.
        if(currentMenu == MAIN_MENU) {
            super.onBackPressed();
        } else {
            showSubmenu(MAIN_MENU);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismisses the dual PTT connection dialog, if it is showing, before the listeners are
        // removed. onResume registers both listeners again.
        BluetoothPairDialog dialog = (BluetoothPairDialog)getFragmentManager().findFragmentByTag("pttdual_connection_dialog");
        if(dialog != null)
            dialog.dismiss();

        // MainApp holds a single listener here: this activity while resumed, and null while
        // paused.
        MainApp.getInstance().setListener(null);
        DualWatchManager.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        MainApp.getInstance().setListener(this);
        DualWatchManager.getInstance().addListener(this);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {

        // Saves -1 if no section was ever shown. onCreate then passes -1 to showSubmenu, which
        // shows nothing unless the engine is not ready.
        outState.putInt("submenu", currentMenu);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDevicesFound(List<BluetoothDevice> devices) {
        // Shows the devices that were found in the dual devices dialog. Connecting to a chosen
        // device goes through isConnectable and onConfirm.
        showDualDevicesDialog(this, devices);
    }
}
