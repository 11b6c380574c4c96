/*
 * Manages up to three Bluetooth accessories, the ZenbeVel, PTT-Dual and DualHeadset slots, each
 * holding at most one DeviceLink, and maps every link back to its slot through the links map.
 * scanForDevices looks for bonded devices by name, or starts an LE scan for a PTT-Dual, and
 * connect probes candidates over GATT before connectZenbeVel or connectPttDual open a link with
 * this object as its listener. Link callbacks drive everything after that: onConnected asks for
 * the firmware version, and onResponse turns that reply into a chain of setting reads and stores
 * replies and acknowledged writes in AppPreferences. onEvent routes key presses, while
 * scheduleReconnect and onError lead to reconnect and a new scan. Each setter records the
 * requested value under its command code before sending, so that the matching acknowledgement can
 * persist it.
 */
package app.gaia;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.raltevex.activity.ZenbeVelSettingsActivity;
import com.raltevex.cbip.R;
import com.raltevex.mainapp.MainApp;
import com.raltevex.mainapp.AppPreferences;

import app.contact.GroupManager;
import app.zenbevel.audio.ZenbeVelAudioFragment;
import app.group.GroupDetailFragment;
import app.media.util.AppUtils;
import app.media.util.RepeatingTask;
import app.request.RequestDialogActions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import it.dravelia.midland.MidlandClient;

/**
 * Serves as the RepeatingTask callback for LED blinking through onTick, and as the DeviceLink
 * listener for all three slots.
 */
public class GaiaManager implements RepeatingTask.Callback, DeviceLink.Listener {

    /**
     * Used to create links, to show toasts and to send the key-event broadcasts.
     */
    private final Context context;
    /**
     * Persistent store for the ZenbeVel settings read back from the device or confirmed by an
     * acknowledgement.
     */
    private AppPreferences settings;
    private ScanCallback scanCallback;
    private BluetoothLeScanner scanner;

    /**
     * Each created link stays in this map even after disconnectLink frees its slot, so a late
     * callback from that link still resolves to its slot.
     */
    private Map<DeviceLink, DeviceSlot> links = new HashMap<>();
    /**
     * The slot type values 1, 2 and 4 are bit flags, so a single int mask passed to scanForDevices
     * or disableSlots can select several slots at once.
     */
    private final DeviceSlot zenbeVelSlot;
    private final DeviceSlot pttDualSlot;
    private final DeviceSlot headsetSlot;
    /**
     * Receives connection, battery, active-state and serial updates. It may be null, so every call
     * on it is guarded.
     */
    StatusListener listener;
    // Headsets found while no screen listened, handed to the next listener to choose from.
    List<BluetoothDevice> foundDevices;
    /**
     * onEvent casts this to GroupDetailFragment, so only that type can be set here.
     */
    private EventSink eventSink;
    /**
     * When set, receives the positive and negative key presses from onEvent instead of the
     * broadcast.
     */
    private RequestDialogActions callback;
    /**
     * Non-null only while blinking, which lets setBlinking avoid starting a second ticker.
     */
    private RepeatingTask ticker;
    /**
     * Flips on every tick and chooses whether the stored color or 0 is sent.
     */
    private boolean toggled;
    /**
     * Carries the GATT probe follow-ups, scan restarts and the scan timeout. stopScanning clears
     * all of these tasks together, and scanForDevices replaces the handler each time a scan
     * starts.
     */
    private Handler handler = new Handler();
    /**
     * True from the moment an LE scan starts until stopScanning runs.
     */
    boolean scanning = false;
    /**
     * Holds the addresses of devices whose unbonded probe failed or whose pairing was refused.
     */
    Set<String> ignoredAddresses = new HashSet<>();
    /**
     * Addresses whose bonded GATT probe failed. scanForDevices skips these when it picks a bonded
     * PTT-Dual.
     */
    private Set<String> failedAddresses = new HashSet<>();
    /**
     * The GATT probe that is still open, if any. It is closed either in its own callback or by
     * stopScanning.
     */
    BluetoothGatt gatt = null;
    /**
     * When true and no event sink is set, scroll and refresh keys are dropped instead of being
     * broadcast.
     */
    private boolean ignoreEvents;
    /**
     * Counts the LE scans that actually started. Only the first one gets the long timeout.
     */
    private int scanCount;
    /**
     * Once set, scanForDevices accepts only this device as a ZenbeVel or headset candidate.
     */
    private BluetoothDevice device;
    /**
     * Pending integer values keyed by command code. Each is written by a setter before sending and
     * read back when onResponse gets the acknowledgement.
     */
    private Map<Integer, Integer> intSettings = new HashMap<>();
    private Map<Integer, Boolean> boolSettings = new HashMap<>();
    private Map<Integer, String> stringSettings = new HashMap<>();

    /**
     * Implemented by the screen that shows device state. Through isConnectable it also decides
     * whether a successfully probed unbonded device ends the scan.
     */
    public interface StatusListener {
        boolean isConnectable(BluetoothDevice device);
        void onConnectionChanged(int which, boolean connected);
        void onBatteryLevel(int level);
        void onActiveChanged(boolean on);
        void onSerial(String serial);
        void onDevicesFound(List<BluetoothDevice> devices);
    }

    /**
     * Marker type for the screen that receives list scroll and refresh keys.
     */
    public interface EventSink {

    }

    /**
     * The three slots are created once with fixed type bits, so the final slot fields are never
     * null after construction.
     */
    public GaiaManager(Context context) {
        this.context = context;
        this.settings = new AppPreferences(context);
        this.zenbeVelSlot = new DeviceSlot(1);
        this.pttDualSlot = new DeviceSlot(2);
        this.headsetSlot = new DeviceSlot(4);
    }

    /**
     * Probes a device with a GATT connection that has autoConnect off. The first state change
     * closes the probe and hands the status to the bonded or unbonded handler. Below API 18
     * nothing happens, because connectGatt does not exist there.
     */
    final void connect(final BluetoothDevice device) {
        if (Build.VERSION.SDK_INT >= 18) {
            device.getAddress();
            this.gatt = device.connectGatt(context, false, new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    // The probe is closed on the first state change whatever its outcome, because
                    // it only tests reachability. The real link is opened later by connectPttDual.
                    gatt.close();
                    // The field is cleared only if it still refers to this probe, so a newer probe
                    // stored by a later connect call is kept.
                    if (GaiaManager.this.gatt == gatt) {
                        GaiaManager.this.gatt = null;
                    }
                    if (isBonded(GaiaManager.this, device)) {
                        handleBondedProbe(GaiaManager.this, status, device);
                    } else {
                        handleUnbondedProbe(GaiaManager.this, status, device);
                    }
                }
            });
        }
    }

    /**
     * Mode is taken from byte 12 of the ZenbeVel version reply, and 0 until that reply arrives.
     */
    private boolean isMode6() {
        return mode == 6;
    }

    /**
     * The first battery request is sent right away. Its reply reaches onResponse as command
     * 0x0302.
     */
    private void startBatteryPolling() {
        if (isZenbeVelConnected()) {
            zenbeVelSlot.link.sendCommand(0x0302, null);
            // Re-posts itself every 60 s on the slot handler. It stops once the ZenbeVel is no
            // longer connected or the handler's tasks are cleared.
            zenbeVelSlot.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startBatteryPolling();
                }
            }, 60000L);
        }
    }

    /**
     * Builds the JSON status message from the slot serials and versions and sends it through
     * MidlandClient with the connected flag as the second argument. Any JSON or send failure is
     * swallowed, so a status message can be lost without notice.
     */
    private void sendStatus() {
        try {
            JSONObject msg = new JSONObject();

            if (headsetSlot.serial != null && headsetSlot.version != null) {
                msg.put("dh_serial", headsetSlot.serial);
                msg.put("dh_version", headsetSlot.version);
            }
            if (pttDualSlot.serial != null && pttDualSlot.version != null) {
                msg.put("pd_serial", pttDualSlot.serial);
                msg.put("pd_version", pttDualSlot.version);
            }

            boolean connected = isZenbeVelConnected();

            msg.put("connected", connected ? 1 : 0);
            // The ZenbeVel serial and version are reported only while it is connected. Headset and
            // PTT-Dual data are included whenever both fields are known.
            if (zenbeVelSlot.serial != null && zenbeVelSlot.version != null && connected) {
                msg.put("serial", zenbeVelSlot.serial);
                msg.put("version", zenbeVelSlot.version);
            }

            MidlandClient.getInstance().sendMessage(20001, connected ? 1 : 0, -1, msg.toString());
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Handles the probe result for a device that is already bonded: on success the connection
     * continues, and on failure the device is blacklisted and a rescan is scheduled.
     */
    static void handleBondedProbe(GaiaManager gaiaManager, int status, BluetoothDevice device) {

        if (status == BluetoothGatt.GATT_SUCCESS) {
            device.getAddress();
            // A successful connection of a bonded device is followed up 2 s later by ConnectDeviceTask.
            gaiaManager.handler.postDelayed(new ConnectDeviceTask(gaiaManager, device), 2000L);
        } else {
            device.getAddress();
            // A failed address is added to failedAddresses so the next scanForDevices skips it.
            // The rescan follows after 100 ms.
            gaiaManager.failedAddresses.add(device.getAddress());
            gaiaManager.handler.postDelayed(new ScanRestart(gaiaManager), 100);
        }
    }

    /**
     * On success the listener decides through isConnectable whether to take the device. If it
     * does, scanning stops without a 30 s retry. A failed probe puts the address into
     * ignoredAddresses.
     */
    static void handleUnbondedProbe(GaiaManager gaiaManager, int status, BluetoothDevice device) {

        if (status == BluetoothGatt.GATT_SUCCESS) {
            device.getAddress();
            StatusListener listener = gaiaManager.listener;
            if (listener != null && listener.isConnectable(device)) {
                gaiaManager.stopScanning(false);
            }
        } else {
            device.getAddress();
            gaiaManager.ignoredAddresses.add(device.getAddress());
        }
    }

    /**
     * Compares addresses against the adapter's bonded set. A null device, a missing adapter or a
     * disabled adapter all give false.
     */
    static boolean isBonded(GaiaManager gaiaManager, BluetoothDevice device) {

        if (device != null) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null && adapter.isEnabled()) {
                for (BluetoothDevice bd : adapter.getBondedDevices()) {
                    if (bd != null && bd.getAddress().equals(device.getAddress())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Closes any open probe, cancels every scan timer and stops the LE scan. With retry set and no
     * PTT-Dual link present, it schedules a fresh ScanRestart in 30 s. Below API 21 the call does
     * nothing at all.
     */
    final void stopScanning(boolean retry) {

        if (Build.VERSION.SDK_INT >= 21) {
            if (gatt != null) {
                gatt.close();
                gatt = null;
            }
            // Clears every pending task on this handler, including scan timeouts, ConnectDeviceTask and
            // ScanRestart.
            handler.removeCallbacksAndMessages(null);
            scanning = false;
            if (scanner != null) {
                try {
                    // stopScan can throw when the adapter has been switched off, and any such
                    // error is ignored.
                    scanner.stopScan(scanCallback);
                } catch (Exception e) { /**/ }
            }
            // No retry is scheduled once a PTT-Dual link exists, because the scan only serves to
            // find that device.
            if (pttDualSlot.link == null && retry) {
                handler.postDelayed(new ScanRestart(this), 30000);
            }
        }
    }

    /**
     * Opens a serial link for a ZenbeVel or DualHeadset, chosen by a substring of the device name.
     * A null name, a name that matches neither pattern, or a slot that is already taken creates no
     * link.
     */
    final void connectZenbeVel(BluetoothDevice device) {
        String name;
        // The device is remembered even when no link is created, which limits later scanForDevices
        // candidates to this device until reset.
        this.device = device;
        name = device.getName();
        String.format("[GAIA] Connecting to %s...", name);
        DeviceLink link = null;
        if (name != null) {
            boolean zenbeVel = name.contains("ZENBEVEL") || name.contains("CBTalk");
            boolean dualHeadset = name.contains("DUALHEADSET");
            if (zenbeVel || dualHeadset) {
                // Each slot holds at most one link. A name matching both patterns goes to the
                // ZenbeVel slot if it is free, otherwise to the headset slot.
                if (zenbeVelSlot.link == null && zenbeVel) {
                    zenbeVelSlot.link = new SerialConnection(context);
                    links.put(zenbeVelSlot.link, zenbeVelSlot);
                    link = zenbeVelSlot.link;
                } else if (headsetSlot.link == null && dualHeadset) {
                    headsetSlot.link = new SerialConnection(context);
                    links.put(headsetSlot.link, headsetSlot);
                    link = headsetSlot.link;
                }
            }
        }
        // The listener must be set before connect, so the link's callbacks reach onConnected and
        // onResponse.
        if (link != null) {
            link.listener = this;
            link.connect(device);
        }
    }

    /**
     * Opens the GATT link for the PTT-Dual. If the slot already holds a link, nothing happens and
     * any scan in progress keeps running.
     */
    final void connectPttDual(BluetoothDevice device) {
        DeviceLink link = null;
        if (pttDualSlot.link == null) {
            pttDualSlot.link = new GattConnection(context);
            links.put(pttDualSlot.link, pttDualSlot);
            link = pttDualSlot.link;
        }
        if (link != null) {
            // Scanning stops without a retry before the link connects, which also cancels any
            // pending scan timeout or restart.
            stopScanning(false);
            link.listener = this;
            link.connect(device);
        }
    }

    /**
     * Disconnects the link and frees its slot so that a later connect can fill it again. A null
     * link is ignored.
     */
    private void disconnectLink(DeviceLink link) {
        if (link != null) {
            link.disconnect();
            links.get(link).link = null;
        }
    }

    /**
     * Same name test that connectZenbeVel uses for the ZenbeVel slot. The name must not be null.
     */
    public static boolean isZenbeVelName(String name) {
        return name.contains("ZENBEVEL") || name.contains("CBTalk");
    }

    private boolean isZenbeVelConnected() {
        return isConnected(1);
    }

    /**
     * Gives the last value reported by a 0x0F14 reply.
     */
    public boolean isActive() {
        // Reports false whenever the ZenbeVel is not connected, even if the last reported state
        // was on.
        return isZenbeVelConnected() ? active : false;
    }

    /**
     * Only matters when no event sink is set. See onEvent.
     */
    public void setIgnoreEvents(boolean flag) {
        ignoreEvents = flag;
    }

    /**
     * Marks the slot connected, which also sets connectTime and enables auto-reconnect, and
     * cancels the slot's pending reconnect and battery tasks. It then requests the firmware
     * version, and that reply starts the rest of the setup in onResponse.
     */
    @Override
    public void onConnected(DeviceLink deviceLink) {
        DeviceSlot slot = links.get(deviceLink);
        slot.getName();
        slot.setConnected(true);
        slot.handler.removeCallbacksAndMessages(null);
        if (slot.type == 1) {
            // The ZenbeVel battery level is reset so that a stale value is not reported before the
            // first poll returns.
            batteryLevel = 0;
            MainApp.getInstance().sendFeedbackSettings();
        }
        deviceLink.sendCommand(0x0304, null);
        if (listener != null) {
            listener.onConnectionChanged(slot.type, true);
        }
    }

    @Override
    public void scheduleReconnect(final DeviceLink deviceLink, boolean retry) {
        DeviceSlot slot = links.get(deviceLink);
        slot.setConnected(false);
        int delay = slot.getReconnectDelay();
        String.format("[GAIA] Reconnecting %s in %dms", slot.getName(), Integer.valueOf(delay));
        if (slot.type == 1) {
            // For the ZenbeVel, the status is re-sent with connected = 0 before the reconnect.
            sendStatus();
        }
        // This also cancels ZenbeVel battery polling, because it runs on the same slot handler.
        slot.handler.removeCallbacksAndMessages(null);
        slot.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                reconnect(deviceLink);
            }
        }, delay);
        if (listener != null) {
            listener.onConnectionChanged(slot.type, false);
        }
    }

    /**
     * Every found device goes through the ZenbeVel and headset name checks. Any other name creates
     * no link.
     */
    public void onDeviceFound(BluetoothDevice device) {
        connectZenbeVel(device);
    }

    /**
     * Any link error is treated like a disconnect and leads to a scheduled reconnect.
     */
    public void onError(DeviceLink deviceLink, String err) {
        DeviceSlot slot = links.get(deviceLink);
        String.format("[GAIA] Error (%s): %s", slot.getName(), err);
        scheduleReconnect(deviceLink, deviceLink.connected);
    }

    /**
     * The last ZenbeVel active state from a 0x0F14 reply.
     */
    private boolean active;
    /**
     * Mode byte from the ZenbeVel version reply, compared against 6 by isMode6.
     */
    private int mode;
    /**
     * Battery percentage from 0 to 100, derived from the 0x0302 reply.
     */
    private int batteryLevel;

    /**
     * Handles replies only when success is true and data[0] is 0. Read replies carry their value
     * in data[2] and are stored directly. Write acknowledgements persist the value that the
     * matching setter stashed under the same command. The version, battery and serial replies are
     * handled in the last block.
     */
    public void onResponse(DeviceLink link, boolean success, int command, byte[] data) {
        DeviceSlot slot = links.get(link);
        int type = slot.type;

        if (success && data[0] == 0) {

            boolean handled = true;

            // Each branch below is a read reply whose data[2] holds the current device value, for
            // example a 0x0F04 reply with data[2] = 3 stores color 3.
            if (command == 0x0F04) {
                int col = data[2];
                settings.setZenbeVelColor(col);
            } else if (command == 0x0F03) {
                int rpt = data[2];
                settings.setZenbeVelReversePtt(rpt == 1);
            } else if (command == 0x0F07) {
                int lang = data[2];
                settings.setZenbeVelLanguage(lang);
            } else if (command == 0x0F09) {
                int rb = data[2];
                settings.setZenbeVelRogerBeep(rb);
            } else if (command == 0x0F34) {
                int rb = data[2];
                settings.setZenbeVelRogerBeepVolume(rb);
            } else if (command == 0x0F14) {
                boolean on = data[2] == 1;
                active = on;
                if (listener != null) {
                    listener.onActiveChanged(active);
                }
            } else if (command == 0x0F12) {
                int led = data[2];
                settings.setZenbeVelLedStatus(led == 1);
            } else if (command == 0x0F22) {
                int eqa = data[2];
                settings.setZenbeVelEqOn(eqa == 1);
            } else if (command == 0x0F24) {
                // Stores reply bytes 1..4 as a hex string, which is the same form setEqChar
                // edits and sends back.
                settings.setZenbeVelEqSettings(AppUtils.bytesToHex(Arrays.copyOfRange(data, 1, 5)));
            } else if (command == 0x0F4A) {
                int gain1 = data[2];
                settings.setZenbeVelGainCb(gain1);
            } else if (command == 0x0F36) {
                int gain2 = data[2];
                settings.setZenbeVelGainPhone(gain2);
            } else if (command == 0x0F32) {
                int nr = data[2];
                settings.setZenbeVelNoiseReduction(nr);
            } else if (command == 0x0F26) {
                int echo = data[2];
                settings.setZenbeVelEcho(echo == 1);
            } else if (command == 0x0F28) {
                // Stores reply bytes 1..2 as a hex string, which setEchoDigit2 and
                // setEchoDigit3 later edit by character.
                settings.setZenbeVelEchoSettings(AppUtils.bytesToHex(Arrays.copyOfRange(data, 1, 3)));
            } else if (command == 0x0F1E) {
                int loop = data[2];
                settings.setZenbeVelLoopback(loop == 1);
            } else if (command == 0x0F1C) {
                int lg = data[2];
                settings.setZenbeVelLoopbackGain(lg);
            } else if (command == 0x0F4C) {
                int hf = data[2];
                settings.setZenbeVelHandsfree(hf == 1);
            } else if (command == 0x0F2E) {
                int toggleValue = data[2];
                settings.setZenbeVelPttDualToggle(toggleValue);
            } else {
                handled = false;
            }
            // Acknowledgements of writes. The commands ruled out by the != tests, 0x0F2D, 0x0F45,
            // 0x0F49 and 0x0F47, are companion sends and persist nothing.
            if (!handled) {
                if (command == 0x0F02) {
                    // 0xF02 is the same key as 0x0F02. setLedColor stores -1 for a write that
                    // should not persist, so blink ticks never overwrite the stored color.
                    int col = this.intSettings.get(0xF02).intValue();
                    if (col >= 0) {
                        settings.setZenbeVelColor(col);
                    }
                } else if (command == 0x0F01) {
                    // Reverse PTT is persisted on the 0x0F01 acknowledgement, not on the 0x0F2D
                    // one that setReversePtt may also send.
                    String.format("[GAIA] Persist ZenbeVel reverse PTT %b after ACK", boolSettings.get(command));
                    settings.setZenbeVelReversePtt(boolSettings.get(command).booleanValue());
                } else if (command != 0x0F2D) {
                    if (command == 0x0F06) {
                        String.format("[GAIA] Persist ZenbeVel language %d after ACK", intSettings.get(command));
                        settings.setZenbeVelLanguage(intSettings.get(command).intValue());
                    } else if (command == 0x0F08) {
                        String.format("[GAIA] Persist ZenbeVel roger beep %d after ACK", this.intSettings.get(command));
                        settings.setZenbeVelRogerBeep(intSettings.get(command).intValue());
                    } else if (command == 0x0F35) {
                        String.format("[GAIA] Persist ZenbeVel roger beep volume %d after ACK", this.intSettings.get(command));
                        settings.setZenbeVelRogerBeepVolume(intSettings.get(command).intValue());
                    } else if (command == 0x0F13) {
                        String.format("[GAIA] Persist ZenbeVel led status %b after ACK", boolSettings.get(command));
                        settings.setZenbeVelLedStatus(boolSettings.get(command).booleanValue());
                    } else if (command == 0x0F23) {
                        String.format("[GAIA] Persist ZenbeVel eq enabled %b after ACK", boolSettings.get(command));
                        settings.setZenbeVelEqOn(boolSettings.get(command).booleanValue());
                    } else if (command == 0x0F25) {
                        // The hex string that setEqChar built is stored exactly as it was sent.
                        settings.setZenbeVelEqSettings(stringSettings.get(command));
                    } else if (command != 0x0F45) {
                        if (command == 0x0F4B) {
                            String.format("[GAIA] Persist ZenbeVel gain CB %d after ACK", intSettings.get(command));
                            settings.setZenbeVelGainCb(intSettings.get(command).intValue());
                        } else if (command == 0x0F37) {
                            String.format("[GAIA] Persist ZenbeVel gain Phone %d after ACK", intSettings.get(command));
                            settings.setZenbeVelGainPhone(intSettings.get(command).intValue());
                        } else if (command == 0x0F33) {
                            String.format("[GAIA] Persist ZenbeVel Noise Reduction phone %d after ACK", intSettings.get(command));
                            settings.setZenbeVelNoiseReduction(intSettings.get(command).intValue());
                        } else if (command != 0x0F49) {
                            if (command == 0x0F27) {
                                String.format("[GAIA] Persist ZenbeVel echo enabled %b after ACK", boolSettings.get(command));
                                settings.setZenbeVelEcho(this.boolSettings.get(command).booleanValue());
                            } else if (command == 0x0F29) {
                                // The hex string from setEchoDigit2 or setEchoDigit3 is stored
                                // only once the device acknowledges it.
                                settings.setZenbeVelEchoSettings(stringSettings.get(command));
                            } else if (command != 0x0F47) {
                                if (command == 0x0F1F) {
                                    String.format("[GAIA] Persist ZenbeVel loopback %b after ACK", this.boolSettings.get(command));
                                    settings.setZenbeVelLoopback(this.boolSettings.get(command).booleanValue());
                                } else if (command == 0x0F4D) {
                                    String.format("[GAIA] Persist ZenbeVel handsfree %b after ACK", this.boolSettings.get(command));
                                    settings.setZenbeVelHandsfree(this.boolSettings.get(command).booleanValue());
                                } else if (command == 0x0F1D) {
                                    String.format("[GAIA] Persist ZenbeVel loopback gain %d after ACK", this.intSettings.get(command));
                                    settings.setZenbeVelLoopbackGain(this.intSettings.get(command).intValue());
                                } else if (command == 0x0F2F) {
                                    String.format("[GAIA] Persist ZenbeVel PTTDual toggle %d after ACK", this.intSettings.get(command));
                                    settings.setZenbeVelPttDualToggle(this.intSettings.get(command).intValue());
                                }
                            }
                        }
                    }
                }
            }
            // The handled flag is still false here only for commands that none of the read
            // branches matched. This block therefore sees the version, battery, mode and serial
            // replies, as well as the already processed write acknowledgements, which match
            // nothing below.
            if (!handled) {
                if (command == 0x0304) {
                    // Byte 8 holds the version as one number of three decimal digits. Since the
                    // byte is signed, only values from 100 to 127 pass the check.
                    int ver = data[8];
                    if (ver >= 100) {
                        // Splits the number into digits, so 102 becomes "1.0.2" and 115 becomes
                        // "1.1.5".
                        slot.version = String.format("%d.%d.%d", Integer.valueOf(ver / 100), Integer.valueOf((ver % 100) / 10), Integer.valueOf(ver % 10));
                        String.format("[GAIA] %s firmware version: %s", slot.getName(), slot.version);
                        // Only the ZenbeVel gets the full setup. The headset and PTT-Dual are only
                        // asked for the serial and registered for key events.
                        if (link == zenbeVelSlot.link) {
                            mode = data[12];
                            if (listener != null) {
                                // Reports the serial the slot holds at this moment. A new serial
                                // is requested just below and only arrives later through 0x0F0A.
                                listener.onSerial(slot.serial);
                            }
                            // Firmware older than 102, that is before "1.0.2", is not asked for a
                            // serial. It gets a dash placeholder and the status is sent right
                            // away.
                            if (ver < 102) {
                                slot.setSerial("--------");
                                sendStatus();
                            } else {
                                link.sendCommand(0x0F0A, null);
                            }
                            // The reads that follow are queued in order, and each reply comes back
                            // through the read branches above.
                            link.requestStatus();
                            // The reads for the extended settings are sent only when
                            // ZenbeVelSettingsActivity reports the feature set as supported.
                            if (ZenbeVelSettingsActivity.isFeature110Supported()) {
                                link.sendCommand(0x0F14, null);
                                link.sendCommand(0x0F09, null);
                                link.sendCommand(0x0F34, null);
                                link.sendCommand(0x0F22, null);
                                link.sendCommand(0x0F24, null);
                                link.sendCommand(0x0F4A, null);
                                link.sendCommand(0x0F36, null);
                                link.sendCommand(0x0F32, null);
                                link.sendCommand(0x0F26, null);
                                link.sendCommand(0x0F28, null);
                                link.sendCommand(0x0F2E, null);
                                // In mode 6 the loopback state and, through requestStatus, the
                                // loopback gain are read as well. Handsfree is read only from
                                // firmware "1.1.1" on.
                                if (isMode6()) {
                                    link.sendCommand(0x0F1E, null);
                                    requestStatus();
                                    if (ZenbeVelSettingsActivity.isVersionAtLeast("1.1.1")) {
                                        zenbeVelSlot.link.sendCommand(0x0F4C, null);
                                    }
                                }
                                // Stored phone and CB audio parameters are pushed to the device as
                                // bytes decoded from hex. An empty string is skipped.
                                if (isZenbeVelConnected()) {
                                    String phoneParam = GroupManager.getInstance().getAudioParamPhone();
                                    String cbParam = GroupManager.getInstance().getAudioParamCb();
                                    String.format("[GAIA] ZenbeVel audio params: Phone <%s> CB <%s>", phoneParam, cbParam);
                                    if (phoneParam.length() > 0) {
                                        zenbeVelSlot.link.sendCommand(0x0F41, AppUtils.hexToBytes(phoneParam));
                                    }
                                    if (cbParam.length() > 0) {
                                        zenbeVelSlot.link.sendCommand(0x0F43, AppUtils.hexToBytes(cbParam));
                                    }
                                }
                            }
                            // Battery polling starts only after the version is known, and then
                            // repeats every 60 s.
                            startBatteryPolling();
                            link.sendCommand(0x0F12, null);
                            link.sendCommand(0x0F04, null);
                            link.sendCommand(0x0F03, null);
                            link.sendCommand(0x0F07, null);
                        } else if (link == headsetSlot.link) {
                            link.sendCommand(0x0F0A, null);
                            link.requestStatus();
                        } else {
                            link.sendCommand(0x0F0A, null);
                            link.requestStatus();
                        }
                    } else {
                        String.format("Invalid %s version %d", slot.getName(), ver);
                    }
                } else if (command == 0x0302) {
                    // Bytes 1 and 2 form an unsigned big-endian value, for example 0x0E, 0x42
                    // gives 3650.
                    int code = ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
                    if (type == 1) {
                        // Maps the range 3300..4000 linearly onto 0..100 and clamps it. 3650 gives
                        // 50, 3200 gives 0 and 4100 gives 100. Only the ZenbeVel slot reports a
                        // battery level.
                        float bl = ((float)(code - 3300) / (4000 - 3300)) * 100.0f;
                        if (bl < 0.0f) {
                            bl = 0.0f;
                        } else if (bl > 100) {
                            bl = 100.0f;
                        }
                        batteryLevel = (int) bl;
                        if (listener != null) {
                            listener.onBatteryLevel(batteryLevel);
                        }
                    }
                } else if (command == 0x4001) {
                    int mode = data[1];
                } else if (command == 0x0F0A) {
                    StringBuilder builder = new StringBuilder();
                    // The reply needs at least nine bytes. Bytes 1 through 8 each become a
                    // two-digit decimal group, so 1, 2, 3, 4, 5, 6, 7, 8 gives "0102030405060708".
                    if (data.length > 8) {
                        for (int i = 1; i <= 8; i++) {
                            builder.append(String.format("%02d", data[i]));
                        }
                        slot.setSerial(builder.toString());
                        sendStatus();
                    }
                }
            }
        }
    }

    /**
     * A key event is acted on only if GroupManager holds the serial for that hardware type.
     * Otherwise a toast warns that the device is not unlocked. Accepted keys go to the event sink,
     * to the dialog callback or to a "gaia_event" broadcast.
     */
    public void onEvent(DeviceLink link, byte[] payload) {
        int hw = links.get(link).type;
        boolean unlocked;
        if (hw == 1) {
            unlocked = GroupManager.getInstance().hasDmSerial();
        } else if (hw == 2) {
            unlocked = GroupManager.getInstance().hasPdSerial();
        } else {
            unlocked = GroupManager.getInstance().hasDhSerial();
        }
        GroupDetailFragment gdf;
        boolean ok = true;
        if (unlocked) {
            // Only a three-byte payload of 0x0B, 0x40 and the key counts as a key event. Any other
            // payload is silently dropped.
            if (payload.length == 3 && payload[0] == 0xb && payload[1] == 0x40) {
                byte key = payload[2];
                if (hw == 1 && settings.isZenbeVelLock()) {
                    // With the ZenbeVel lock on, only keys 0x70..0x73 and 0x80..0x83 get through.
                    // Payload bytes are signed, so keys from 0x80 up must be compared as (byte)
                    // casts or they would never match.
                    ok = key == (byte) 0x80 || key == (byte) 0x81 || key == (byte) 0x82 || key == (byte) 0x83
                            || key == 0x70 || key == 0x71 || key == 0x72 || key == 0x73;
                }
                if (ok) {
                    // 0x74 and 0xB9 go to the dialog callback when one is set, as positive and
                    // negative. Without a callback, 0x74 from a ZenbeVel is dropped, and
                    // everything else falls through to the broadcast.
                    if (key != 0x74 && key != (byte) 0xb9) {
                        // These keys go to the event sink when one is set: 0xB8 and 0x77 refresh
                        // the list, 0x75 scrolls by -1 and 0x76 scrolls by +1.
                        if (key == (byte) 0xb8 || key == 0x76 || key == 0x77 || key == 0x75) {
                            if (eventSink != null) {
                                int delta = key == 0x75 ? -1 : 1;
                                gdf = (GroupDetailFragment) eventSink;
                                if (key == (byte) 0xb8 || key == 0x77) {
                                    gdf.refreshThrottled();
                                    return;
                                } else {
                                    gdf.scrollList(delta);
                                    return;
                                }
                            } else if (ignoreEvents) {
                                return;
                            }
                        }
                    } else if (callback != null) {
                        if (key == 0x74) {
                            callback.onPositive();
                            return;
                        } else if (key == (byte) 0xb9) {
                            callback.onNegative();
                            return;
                        }
                    } else if (hw == 1 && key == 0x74) {
                        return;
                    }
                    // The broadcast carries the raw key byte and the slot's type bit, so receivers
                    // can tell the hardware types apart.
                    Intent intent = new Intent();
                    intent.setAction("gaia_event");
                    intent.putExtra("gaia_event_byte", key);
                    intent.putExtra("gaia_hardware", hw);
                    context.sendBroadcast(intent);
                }
            }
        } else {
            // The slot is looked up again from the type bit, so its connectTime and name are
            // available.
            long now = System.currentTimeMillis();
            DeviceSlot dev = (hw == 1 ? zenbeVelSlot : (hw == 2 ? pttDualSlot : headsetSlot));
            int resid;
            if (dev.type == 1) {
                resid = R.string.zenbevel_not_unlocked;
            } else if (dev.type == 2) {
                resid = R.string.pttdual_not_unlocked;
            } else {
                resid = R.string.dualheadset_not_unlocked;
            }
            // No toast is shown in the first 2 s after the link connects, so key events arriving
            // right after connection produce only the log line.
            if (now > dev.connectTime + 2000L) {
                Toast.makeText(context, context.getString(resid), Toast.LENGTH_SHORT).show();
            }
            String.format("[GAIA] %s not unlocked!", dev.getName());
        }
    }

    @Override
    public void onPairingResult(BluetoothDevice device, boolean paired) {
        if (paired) {
            connectPttDual(device);
        } else {
            device.getAddress();
            ignoredAddresses.add(device.getAddress());
            handler.postDelayed(new ScanRestart(this), 30000);
        }
    }

    public void requestStatus() {
        // Loopback gain is requested only in mode 6 with the ZenbeVel connected.
        if (isMode6() && isZenbeVelConnected()) {
            zenbeVelSlot.link.sendCommand(0x0F1C, null);
        }
    }

    /**
     * type is the slot's bit value (1 ZenbeVel, 2 PTT-Dual, 4 headset), so it works directly with
     * matchesMask.
     */
    public class DeviceSlot {

        /**
         * Bit value 1, 2 or 4, as described above. It also selects the name, the reconnect delay
         * and the lock rules in onEvent.
         */
        private int type;
        /**
         * Becomes true on each connect and in scanForDevices for the PTT-Dual, and false in
         * disableSlots. When it is false, reconnect frees the slot without scanning again.
         */
        private boolean autoReconnect;
        public boolean connected;
        public String version;
        public String serial;
        public DeviceLink link;
        /**
         * Time of the last successful connection, used to hold back the not-unlocked toast for 2
         * s.
         */
        private long connectTime;
        /**
         * Bound to the main looper and separate for each slot. It holds that slot's reconnect task
         * and, for the ZenbeVel, the battery polling task.
         */
        private Handler handler;

        public DeviceSlot(int type) {
            this.type = type;
            this.handler = new Handler(Looper.getMainLooper());
        }

        public String getName() {
            if (type == 1) {
                return "ZenbeVel";
            } else if (type == 2) {
                return "PTT-Dual";
            } else {
                return "DualHeadset";
            }
        }

        /**
         * The PTT-Dual reconnects immediately. The others wait 2000 ms.
         */
        public int getReconnectDelay() {
            if (type == 2) {
                return 0;
            }
            return 2000;
        }

        /**
         * Connecting also sets auto-reconnect again and records connectTime. Disconnecting changes
         * neither value.
         */
        public void setConnected(boolean connected) {
            this.connected = connected;
            if (connected) {
                this.autoReconnect = true;
                this.connectTime = System.currentTimeMillis();
            }
        }

        public void setSerial(String serial) {
            this.serial = serial;
            String.format("[GAIA] %s serial number: %s", getName(), serial);
        }
    }

    /**
     * Frees the slot and, if auto-reconnect is still on, scans again for that slot type only.
     */
    public void reconnect(DeviceLink link) {
        DeviceSlot slot = links.get(link);
        disconnectLink(link);
        if (slot.autoReconnect) {
            String.format("[GAIA] Trying reconnect %s...", slot.getName());
            scanForDevices(slot.type);
        } else {
            String.format("[GAIA] Autoreconnection disabled for %s", slot.getName());
        }
    }

    /**
     * hwType is a mask of slot bits, and 0 selects all slots. The PTT-Dual part probes a bonded
     * device or starts a timed LE scan. The ZenbeVel and headset part picks among bonded devices
     * by name. Nothing happens while the adapter is missing or disabled.
     */
    public void scanForDevices(int hwType) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) {
            Set<BluetoothDevice> devices = adapter.getBondedDevices();
            boolean wantsZenbeVel = matchesMask(hwType, 1);
            boolean wantsPttDual = matchesMask(hwType, 2);
            boolean wantsHeadset = matchesMask(hwType, 4);
            // PTT-Dual first tries a bonded device whose name contains "PTT-Dual" through a GATT
            // connect. Addresses in failedAddresses are skipped, and only the first match is
            // tried.
            if (wantsPttDual) {
                boolean started = false;
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                if (btAdapter != null && btAdapter.isEnabled()) {
                    for (BluetoothDevice device : btAdapter.getBondedDevices()) {
                        if (device != null) {
                            String name = device.getName();
                            if (name != null && name.contains("PTT-Dual")) {
                                if (failedAddresses.contains(device.getAddress())) {
                                    continue;
                                }
                                device.getAddress();
                                connect(device);
                                started = true;
                                break;
                            }
                        }
                    }
                }
                // The LE scan runs only if no bonded PTT-Dual probe started and no PTT-Dual link
                // exists.
                if (!started && pttDualSlot.link == null) {
                    pttDualSlot.autoReconnect = true;
                    if (Build.VERSION.SDK_INT >= 21) {
                        stopScanning(false);
                        // stopScanning has just set scanning to false, so on API 21 and above this
                        // test passes every time.
                        if (!scanning) {

                            if (scanner == null) {
                                scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
                                scanCallback = new LeScanCallback(this);
                            }
                            if (scanner != null) {
                                // Timeout in ms before ScanTimeout runs: 120000 for the very first
                                // scan and 15000 for every later one.
                                int timeout = 15000;

                                // the first scan runs longer than the following retries
                                if (scanCount == 0) {
                                    timeout = 120000;
                                }
                                // A new handler on the calling thread's looper carries this scan's
                                // timeout.
                                handler = new Handler();
                                handler.postDelayed(new ScanTimeout(this), timeout);
                                scanning = true;
                                scanCount++;
                                scanner.startScan(scanCallback);
                            }
                        }
                    }
                }
            }
            // Collects the bonded devices whose names match the ZenbeVel or DualHeadset patterns,
            // limited to the remembered device if one is set.
            if (wantsHeadset || wantsZenbeVel) {
                List<BluetoothDevice> candidates = new ArrayList<>();
                for (BluetoothDevice device : devices) {
                    String name = device.getName();
                    if (name != null) {
                        boolean dmFound = isZenbeVelName(name);
                        boolean dhFound = name.contains("DUALHEADSET");
                        if (dmFound || dhFound) {
                            if (this.device == null || this.device.equals(device)) {
                                candidates.add(device);
                            }
                        }
                    }
                }
                // A single candidate is connected right away. When there are several, the choice
                // is passed to a ProfileListener through a headset profile proxy.
                if (candidates.size() > 0) {
                    if (candidates.size() == 1) {
                        connectZenbeVel(candidates.get(0));
                    } else {
                        ProfileListener listener = new ProfileListener(this, candidates, adapter);
                        adapter.getProfileProxy(context, listener, BluetoothProfile.HEADSET);
                    }
                }
            }
        }
    }

    /**
     * A mask of 0 matches everything. Otherwise every bit of hardwareType must be set, so mask 3
     * matches types 1 and 2 but not 4.
     */
    private boolean matchesMask(int deviceMask, int hardwareType) {
        return deviceMask == 0 || (deviceMask & hardwareType) == hardwareType;
    }

    /**
     * Sends a two-byte payload made of the fixed prefix 0x30 and the low byte of paramByte. Call
     * it only while the ZenbeVel slot has a link.
     */
    public void sendParamByte(int paramByte) {
        byte[] data = new byte[2];
        data[0] = 0x30;
        data[1] = (byte) paramByte;
        zenbeVelSlot.link.sendCommand(0x0F05, data);
    }

    /**
     * Sent only while the ZenbeVel is connected, and only if its version is still unknown or the
     * extended feature set is supported.
     */
    public void setEnabledFlag(boolean enabled) {
        if (isZenbeVelConnected() && (zenbeVelSlot.version == null || ZenbeVelSettingsActivity.isFeature110Supported())) {
            byte[] data = new byte[1];
            data[0] = (byte) (enabled ? 1 : 0);
            zenbeVelSlot.link.sendCommand(0x0F2B, data);
        }
    }

    /**
     * With persist false, the value -1 is stored, so the 0x0F02 acknowledgement leaves the stored
     * color unchanged. Blinking relies on this.
     */
    public void setLedColor(int value, boolean persist) {
        if (isZenbeVelConnected()) {
            intSettings.put(0xF02, persist ? value : -1);
            byte[] data = new byte[1];
            data[0] = (byte) value;
            zenbeVelSlot.link.sendCommand(0x0F02, data);
        }
    }

    /**
     * Returns 0 while no ZenbeVel is connected, whatever value was last stored.
     */
    public int getBatteryLevel() {
        if (isZenbeVelConnected()) {
            return batteryLevel;
        } else {
            return 0;
        }
    }

    public String getVersion() {
        if (isZenbeVelConnected()) {
            return zenbeVelSlot.version;
        } else {
            return null;
        }
    }

    public int getMode() {
        if (isZenbeVelConnected()) {
            return mode;
        } else {
            return 0;
        }
    }

    /**
     * Devices found while no listener was set are delivered once to the next non-null listener and
     * then dropped.
     */
    public void setListener(StatusListener listener) {
        this.listener = listener;
        if (listener != null && foundDevices != null) {
            listener.onDevicesFound(foundDevices);
            foundDevices = null;
        }
    }

    public void setEventSink(EventSink eventSink) {
        this.eventSink = eventSink;
    }

    public void setCallback(RequestDialogActions callback) {
        this.callback = callback;
    }

    /**
     * Like the other setters below, this one uses the ZenbeVel link without checking it, so it may
     * be called only while that slot has a link.
     */
    public void setEchoEnabled(boolean v) {
        boolSettings.put(0x0F27, v);
        byte[] data = new byte[1];
        data[0] = (byte) (v ? 1 : 0);
        zenbeVelSlot.link.sendCommand(0x0F27, data);
    }

    /**
     * Changes the character at index 2 of the stored 4-character echo hex string, which is the
     * high digit of its second byte. "0a1b" with digit 5 becomes "0a5b". The digit must be 0..15,
     * and the stored string must come from an earlier 0x0F28 reply.
     */
    public void setEchoDigit2(int digit) {
        String stored = settings.getZenbeVelEchoSettings();
        char[] fromSettings = stored.toCharArray();
        fromSettings[2] = Character.forDigit(digit, 16);
        String echo = String.valueOf(fromSettings);
        stringSettings.put(0x0F29, echo);
        byte[] data = AppUtils.hexToBytes(echo);
        zenbeVelSlot.link.sendCommand(0x0F29, data);
        // The same bytes also go out as 0x0F47. Only the 0x0F29 acknowledgement persists them.
        zenbeVelSlot.link.sendCommand(0x0F47, data);
    }

    public void setEchoDigit3(int digit) {
        String stored = settings.getZenbeVelEchoSettings();
        char[] fromSettings = stored.toCharArray();
        // Same as setEchoDigit2, but at index 3, so "0a1b" with digit 12 becomes "0a1c".
        fromSettings[3] = Character.forDigit(digit, 16);
        String echo = String.valueOf(fromSettings);
        stringSettings.put(0x0F29, echo);
        byte[] data = AppUtils.hexToBytes(echo);
        zenbeVelSlot.link.sendCommand(0x0F29, data);
        zenbeVelSlot.link.sendCommand(0x0F47, data);
    }

    public void setEqEnabled(boolean val) {
        this.boolSettings.put(0x0F23, val);
        byte[] data = new byte[1];
        data[0] = (byte) (val ? 1 : 0);
        zenbeVelSlot.link.sendCommand(0x0F23, data);
    }

    /**
     * Alternates between the stored color and 0 on each tick. The write is not persisted, so the
     * stored color survives.
     */
    @Override
    public void onTick() {
        toggled = !toggled;
        int value = toggled ? settings.getZenbeVelColor() : 0;
        setLedColor(value, false);
    }

    /**
     * index refers to the 8-character hex string stored from the 0x0F24 reply. chr must be a hex
     * digit, or hexToBytes cannot decode the result. It sends 0x0F25, which persists on
     * acknowledgement, and the companion 0x0F45.
     */
    public void setEqChar(int index, char chr) {
        String stored = settings.getZenbeVelEqSettings();
        char[] fromSettings = stored.toCharArray();
        fromSettings[index] = chr;
        String eq = String.valueOf(fromSettings);
        stringSettings.put(0x0F25, eq);
        byte[] data = AppUtils.hexToBytes(eq);
        zenbeVelSlot.link.sendCommand(0x0F25, data);
        zenbeVelSlot.link.sendCommand(0x0F45, data);
    }

    /**
     * Blinking needs a stored color above 0 and a connected ZenbeVel. Otherwise any running ticker
     * is stopped and the stored color is sent again.
     */
    public void setBlinking(boolean blink) {
        int color = settings.getZenbeVelColor();
        if (blink && color > 0 && isZenbeVelConnected()) {
            if (ticker == null) {
                // toggled starts as true, so the first tick flips it and sends 0, and the second
                // tick sends the color.
                toggled = true;
                ticker = RepeatingTask.create(this, 1000L);
                ticker.start();
            }
        } else {
            if (ticker != null) {
                ticker.stop();
            }
            ticker = null;
            if (color > 0) {
                setLedColor(color, false);
            }
        }
    }

    /**
     * The value is truncated to one byte. A gain above 255 wraps around, for example 256 is sent
     * as 0.
     */
    public void setCbGain(int val) {
        intSettings.put(0x0F4B, val);
        byte[] data = new byte[1];
        data[0] = (byte) val;
        zenbeVelSlot.link.sendCommand(0x0F4B, data);
    }

    public void setPhoneGain(int val) {
        intSettings.put(0x0F37, val);
        byte[] data = new byte[1];
        data[0] = (byte) val;
        zenbeVelSlot.link.sendCommand(0x0F37, data);
    }

    /**
     * Nothing is sent unless ZenbeVelAudioFragment reports support.
     */
    public void setHandsfree(boolean flag) {
        if (ZenbeVelAudioFragment.isZenbeVelSupported()) {
            boolSettings.put(0x0F4D, flag);
            byte[] data = new byte[1];
            data[0] = (byte) (flag ? 1 : 0);
            zenbeVelSlot.link.sendCommand(0x0F4D, data);
        }
    }

    public void setLanguage(int id) {
        intSettings.put(0x0F06, id);
        byte[] data = new byte[1];
        data[0] = (byte) id;
        zenbeVelSlot.link.sendCommand(0x0F06, data);
    }

    public void setLedStatus(boolean status) {
        boolSettings.put(0x0F13, status);
        byte[] data = new byte[1];
        data[0] = (byte) (status ? 1 : 0);
        zenbeVelSlot.link.sendCommand(0x0F13, data);
    }

    /**
     * Loopback is sent only in mode 6. In any other mode the call is ignored and nothing is
     * stashed.
     */
    public void setLoopback(boolean v) {
        if (isMode6()) {
            boolSettings.put(0x0F1F, v);
            byte[] data = new byte[1];
            data[0] = (byte) (v ? 1 : 0);
            zenbeVelSlot.link.sendCommand(0x0F1F, data);
        }
    }

    public void setLoopbackGain(int val) {
        intSettings.put(0x0F1D, val);
        byte[] data = new byte[1];
        data[0] = (byte) val;
        zenbeVelSlot.link.sendCommand(0x0F1D, data);
    }

    /**
     * Sends the same byte as 0x0F33, which persists on acknowledgement, and as the companion
     * 0x0F49.
     */
    public void setNoiseReduction(int val) {
        intSettings.put(0x0F33, val);
        byte[] data = new byte[1];
        data[0] = (byte) val;
        zenbeVelSlot.link.sendCommand(0x0F33, data);
        zenbeVelSlot.link.sendCommand(0x0F49, data);
    }

    public void setPttDualToggle(int n) {
        intSettings.put(0x0F2F, n);
        byte[] data = new byte[1];
        data[0] = (byte) n;
        zenbeVelSlot.link.sendCommand(0x0F2F, data);
    }

    /**
     * Sends the on or off byte as 0x0F01 and, when the extended feature set is supported, a
     * four-byte pattern as 0x0F2D. The pattern for on is 0,1,0,1 and for off 1,0,1,0.
     */
    public void setReversePtt(boolean on) {
        boolSettings.put(0x0F01, on);
        byte[] data1 = null;
        byte[] data2 = null;
        if (on) {
            data1 = new byte[1];
            data1[0] = 1;
            data2 = new byte[4];
            data2[0] = 0;
            data2[1] = 1;
            data2[2] = 0;
            data2[3] = 1;
        } else {
            data1 = new byte[1];
            data1[0] = 0;
            data2 = new byte[4];
            data2[0] = 1;
            data2[1] = 0;
            data2[2] = 1;
            data2[3] = 0;
        }
        zenbeVelSlot.link.sendCommand(0x0F01, data1);
        if (ZenbeVelSettingsActivity.isFeature110Supported()) {
            zenbeVelSlot.link.sendCommand(0x0F2D, data2);
        }
    }

    public void setRogerBeep(int value) {
        intSettings.put(0x0F08, value);
        byte[] data = new byte[1];
        data[0] = (byte) value;
        zenbeVelSlot.link.sendCommand(0x0F08, data);
    }

    public void setRogerBeepVolume(int value) {
        intSettings.put(0x0F35, value);
        byte[] data = new byte[1];
        data[0] = (byte) value;
        zenbeVelSlot.link.sendCommand(0x0F35, data);
    }

    public void reset() {
        // Forgetting the device lets the next scan accept any ZenbeVel or headset again.
        this.device = null;
        disableSlots(0);
    }

    /**
     * A mask of 0 disables all slots. Each selected slot loses auto-reconnect, its pending tasks
     * and its link, so no reconnect scan follows. Disabling the PTT-Dual also stops the LE scan
     * without a retry.
     */
    public void disableSlots(int mask) {

        if (matchesMask(mask, 1)) {
            zenbeVelSlot.autoReconnect = false;
            zenbeVelSlot.handler.removeCallbacksAndMessages(null);
            disconnectLink(zenbeVelSlot.link);
        }
        if (matchesMask(mask, 2)) {
            stopScanning(false);
            pttDualSlot.autoReconnect = false;
            pttDualSlot.handler.removeCallbacksAndMessages(null);
            disconnectLink(pttDualSlot.link);
        }
        if (matchesMask(mask, 4)) {
            headsetSlot.autoReconnect = false;
            headsetSlot.handler.removeCallbacksAndMessages(null);
            disconnectLink(headsetSlot.link);
        }
    }

    /**
     * Takes a single type bit, not a mask, so isConnected(3) or isConnected(0) gives false. A slot
     * counts as connected only when it has a link and its connected flag is set.
     */
    public boolean isConnected(int slot) {
        if (slot == 1) {
            return zenbeVelSlot != null && zenbeVelSlot.link != null && zenbeVelSlot.connected;
        }
        if (slot == 2) {
            return pttDualSlot != null && pttDualSlot.link != null && pttDualSlot.connected;
        }
        if (slot == 4) {
            return headsetSlot != null && headsetSlot.link != null && headsetSlot.connected;
        }
        return false;
    }
}
