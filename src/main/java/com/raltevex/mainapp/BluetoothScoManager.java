/*
 * Keeps Bluetooth SCO voice audio open or closed as the headset and A2DP profiles, the SCO link
 * and the adapter change state, and as talk starts and ends. One lazily built instance owns a
 * broadcast receiver, fed through registerReceivers, and a MidlandClient listener. Both lead into
 * startSco and stopSco, which are the only methods here that change scoOn after construction.
 * While no A2DP device is connected, a repeating poller watches whether music plays and reopens
 * SCO when the system has dropped it. After each broadcast, the current state is sent out again as
 * a "bt_headset_action" intent.
 */
package com.raltevex.mainapp;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import app.media.util.RepeatingTask;
import it.dravelia.midland.MidlandClient;
import it.dravelia.midland.MidlandListener;

public final class BluetoothScoManager implements RepeatingTask.Callback {
  private static BluetoothScoManager instance;
  private boolean talkActive;
  /**
   * Set when A2DP connects while SCO is on. The next SCO-disconnected broadcast with A2DP still
   * connected clears it and refreshes the route once.
   */
  private boolean resumeScoPending;
  BluetoothDevice headsetDevice;
  BluetoothHeadset headset;
  /**
   * Stored by routeCallToHeadset and resolved by the next SCO-connected broadcast with A2DP.
   * awaitingSco decides whether that resolution sends command 300 or closes SCO again.
   */
  private PendingCall pendingCall;
  private boolean awaitingSco;
  /**
   * True from a successful startSco until stopSco. HeadsetProfileListener also checks it before
   * starting voice recognition.
   */
  boolean scoOn;
  private boolean headsetConnected;
  private final BroadcastReceiver stateReceiver;
  private MidlandListener updateListener;
  private AppPreferences settings;
  private AudioManager audioManager;
  private BluetoothAdapter bluetoothAdapter;
  private RepeatingTask poller;
  private boolean a2dpConnected;
  private boolean scoEnabled;
  private boolean musicWasActive;

  static void refreshSettings(BluetoothScoManager bluetoothScoManager) {
    bluetoothScoManager.settings.getClass();
  }

  /**
   * The listener gets the proxy asynchronously, so by then SCO may already be closed, and it
   * checks for that.
   */
  static void requestHeadsetProxy(BluetoothScoManager bluetoothScoManager) {
    bluetoothScoManager.bluetoothAdapter.getProfileProxy(MainApp.getInstance(), new HeadsetProfileListener(bluetoothScoManager), BluetoothProfile.HEADSET);
  }

  /**
   * Headset state is 0 with no profile connected, 1 when connected with SCO closed, and 2 with SCO
   * open. For example, an A2DP device with SCO on sends 2 and volume mode 102.
   */
  static void broadcastState(BluetoothScoManager bluetoothScoManager) {
    int state;
    Intent intent = new Intent();
    intent.setAction("bt_headset_action");
    if (bluetoothScoManager.isConnected()) {
      state = bluetoothScoManager.scoOn ? 2 : 1;
    } else {
      state = 0;
    }
    intent.putExtra("stateheadset", state);
    intent.putExtra("volume_mode", bluetoothScoManager.getHeadsetMode());
    intent.putExtra("state_a2dp", bluetoothScoManager.a2dpConnected);
    MainApp.getInstance().sendBroadcast(intent);
  }

  /**
   * The first call builds the instance, and its constructor needs MainApp.getInstance() to be
   * ready.
   */
  public static BluetoothScoManager getInstance() {
    if (instance == null) {
      instance = new BluetoothScoManager();
    }
    return instance;
  }

  private BluetoothScoManager() {
    this.scoOn = false;
    this.headsetConnected = false;
    // Every branch falls through to the state broadcast and, when neither profile is connected, to
    // a forced stopSco.
    this.stateReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
          BluetoothScoManager.this.headsetConnected = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0) == BluetoothProfile.STATE_CONNECTED;
          BluetoothScoManager.this.notifyHeadsetState();
          if (BluetoothScoManager.this.headsetConnected) {
            try {
              // Blocks the receiving thread for half a second before rerouting after a headset
              // connects.
              Thread.sleep(500);
            } catch (InterruptedException unused) {
            }
            BluetoothScoManager.this.refreshRoute();
            BluetoothScoManager.refreshSettings(BluetoothScoManager.this);
          }
        } else if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
          BluetoothScoManager.this.a2dpConnected = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0) == BluetoothProfile.STATE_CONNECTED;
          BluetoothScoManager.this.notifyHeadsetState();
          if (BluetoothScoManager.this.a2dpConnected) {
            if (BluetoothScoManager.this.scoOn) {
              // SCO is closed when A2DP connects and is marked to come back once the
              // SCO-disconnected broadcast confirms it is down.
              BluetoothScoManager.this.stopSco(true);
              BluetoothScoManager.this.resumeScoPending = true;
            }
            MainApp.getInstance().setEngineEnabledFlag(true);
            BluetoothScoManager.refreshSettings(BluetoothScoManager.this);
          }
        } else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
          // A missing extra counts as disconnected.
          int scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
          if (scoState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
            if (BluetoothScoManager.this.a2dpConnected) {
              if (BluetoothScoManager.this.scoOn) {
                BluetoothScoManager.this.stopSco(true);
              }
              if (BluetoothScoManager.this.resumeScoPending) {
                BluetoothScoManager.this.resumeScoPending = false;
                BluetoothScoManager.this.refreshRoute();
              }
            }
          } else if (scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED && BluetoothScoManager.this.a2dpConnected) {
            BluetoothScoManager.requestHeadsetProxy(BluetoothScoManager.this);
            // A pending call that is still awaited gets command 300 with its request code and 1 or
            // 0 for playTone; the cast requires it to be a PendingRequest. A call cleared by
            // clearPendingCall closes SCO instead, and with A2DP connected that stop is always
            // forced.
            if (BluetoothScoManager.this.pendingCall != null) {
              if (BluetoothScoManager.this.awaitingSco) {
                PendingRequest pendingRequest = (PendingRequest) BluetoothScoManager.this.pendingCall;
                MidlandClient.getInstance().sendCommand(300, pendingRequest.requestCode, pendingRequest.playTone ? 1 : 0, null);
              } else {
                BluetoothScoManager.this.stopSco(false);
              }
            }
            BluetoothScoManager.this.awaitingSco = false;
            BluetoothScoManager.this.pendingCall = null;
          }
        } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
          // Only the OFF state is handled; a missing extra reads as -1 and is ignored.
          if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
            BluetoothScoManager.this.headsetConnected = false;
            BluetoothScoManager.this.a2dpConnected = false;
            BluetoothScoManager.this.notifyHeadsetState();
          }
        }
        BluetoothScoManager.broadcastState(BluetoothScoManager.this);
        if (!BluetoothScoManager.this.isConnected()) {
          BluetoothScoManager.this.stopSco(true);
        }
      }
    };
    this.updateListener = new MidlandListener() {
      public void onUpdate(int code, int state, int arg2, String payload) {
        // state == 1 means talk started and 0 means talk ended. With keep-open set, SCO is left
        // untouched here.
        if (code == 6782) {
          // Recorded even when keep-open is set, because refreshRoute reads it with A2DP to reopen
          // SCO during a talk.
          BluetoothScoManager.this.talkActive = state == 1;
          if (!BluetoothScoManager.this.settings.isAudioBluetoothKeepOpen()) {
            // Without A2DP, a talk start that opens SCO then blocks this listener for the
            // configured audio Bluetooth time. A talk end waits 100 ms when a device is connected
            // and then asks for an unforced stop, which stopSco skips while music plays or the
            // talk state is LISTEN.
            if (!BluetoothScoManager.this.a2dpConnected) {
              if (state != 0) {
                if (state == 1 && BluetoothScoManager.this.startSco()) {
                  BluetoothScoManager bluetoothScoManager = BluetoothScoManager.this;
                  long audioBluetoothTime = bluetoothScoManager.settings.getAudioBluetoothTime();
                  try {
                    Thread.sleep(audioBluetoothTime);
                  } catch (InterruptedException unused) {
                  }
                }
              } else {
                if (BluetoothScoManager.this.isConnected()) {
                  try {
                    Thread.sleep(100);
                  } catch (InterruptedException unused2) {
                  }
                }
                BluetoothScoManager.this.stopSco(false);
              }
            } else if (state == 0) {
              BluetoothScoManager.this.stopSco(true);
            } else if (state == 1) {
              BluetoothScoManager.this.startSco();
            }
          }
        }
      }
    };
    Context context = MainApp.getInstance();
    this.settings = new AppPreferences(context);
    this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    // Null on devices without Bluetooth; in that case both profile flags stay false and no 9001
    // command is sent here.
    this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    // Created without being started. refreshRoute starts it, and A2DP or disabling SCO stops it.
    this.poller = RepeatingTask.create(this, 5000);
    BluetoothAdapter adapter = this.bluetoothAdapter;
    if (adapter != null) {
      this.a2dpConnected = adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED;
      this.headsetConnected = this.bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
      notifyHeadsetState();
    }
    this.scoEnabled = this.settings.isAudioBluetooth();
    this.musicWasActive = this.audioManager.isMusicActive();
    // Picks up an SCO link the system already has open instead of assuming it is closed.
    this.scoOn = this.audioManager.isBluetoothScoOn();
    if (isConnected()) {
      this.settings.getClass();
    }
    MidlandClient client = MidlandClient.getInstance();
    MidlandListener midlandListener = this.updateListener;
    // The listener is reset before it is added to the client.
    midlandListener.reset();
    client.addListener(midlandListener);
  }

  /**
   * Returns 100 with nothing connected, 101 with only the headset profile, and 102 whenever A2DP
   * is connected.
   */
  public int getHeadsetMode() {
    if (isConnected()) {
      return this.a2dpConnected ? 102 : 101;
    }
    return 100;
  }

  public boolean isConnected() {
    return this.headsetConnected || this.a2dpConnected;
  }

  /**
   * Without A2DP, the poller runs and SCO opens if it is enabled and either keep-open or music is
   * active. With A2DP, the poller stops and SCO opens for keep-open or an active talk. startSco
   * ignores calls while SCO is already on.
   */
  public void refreshRoute() {
    boolean isAudioBluetoothKeepOpen = this.settings.isAudioBluetoothKeepOpen();
    if (!this.a2dpConnected) {
      this.poller.start();
      if (this.scoEnabled && (isAudioBluetoothKeepOpen || this.musicWasActive)) {
        startSco();
      }
    } else {
      RepeatingTask repeatingTask = this.poller;
      if (repeatingTask != null) {
        repeatingTask.stop();
      }
      if (isAudioBluetoothKeepOpen || this.talkActive) {
        startSco();
      }
    }
  }

  /**
   * Only A2DP routes go through here: the call is parked until SCO connects, and the result is
   * whether startSco began opening SCO. Without A2DP, any pending call is dropped and false is
   * returned.
   */
  public boolean routeCallToHeadset(PendingCall pendingCall) {
    if (this.a2dpConnected) {
      this.awaitingSco = true;
      this.pendingCall = pendingCall;
      return startSco();
    }
    this.awaitingSco = false;
    this.pendingCall = null;
    return false;
  }

  /**
   * The same receiver is registered once for each action; the string filters match the constants
   * tested in onReceive.
   */
  public void registerReceivers(Context context) {
    context.registerReceiver(this.stateReceiver, new IntentFilter("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED"));
    context.registerReceiver(this.stateReceiver, new IntentFilter("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED"));
    context.registerReceiver(this.stateReceiver, new IntentFilter("android.media.ACTION_SCO_AUDIO_STATE_UPDATED"));
    context.registerReceiver(this.stateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"));
  }

  /**
   * Enabling refreshes the route only without A2DP. Disabling always stops the poller but forces
   * SCO off only without A2DP, since with A2DP startSco does not consult this flag.
   */
  public void setScoEnabled(boolean enabled) {
    this.scoEnabled = enabled;
    if (enabled) {
      if (!this.a2dpConnected) {
        refreshRoute();
      }
      return;
    }
    this.poller.stop();
    if (!this.a2dpConnected) {
      stopSco(true);
    }
  }

  /**
   * Sends command 9001. When a profile is connected, the value is 1 with the stream fix and 2
   * without it. Otherwise it is 3 on devices whose manufacturer contains "samsung" and 0
   * elsewhere.
   */
  public void notifyHeadsetState() {
    int i;
    if (isConnected()) {
      if (this.settings.isAudioBluetoothStreamFix()) {
        MidlandClient.getInstance().sendCommand(9001, 1, 0, null);
      } else {
        MidlandClient.getInstance().sendCommand(9001, 2, 0, null);
      }
      return;
    }
    if (Build.MANUFACTURER.toLowerCase().contains("samsung")) {
      i = 3;
    } else {
      i = 0;
    }
    MidlandClient.getInstance().sendCommand(9001, i, 0, null);
  }

  /**
   * Runs on each poller tick and does nothing with A2DP connected. Music starting opens SCO, or
   * reopens a link the system dropped; music stopping closes it unless keep-open is set. With
   * music unchanged, an SCO link the system dropped is restarted.
   */
  @Override
  public void onTick() {
    if (!this.a2dpConnected) {
      boolean isMusicActive = this.audioManager.isMusicActive();
      if (this.musicWasActive != isMusicActive) {
        this.musicWasActive = isMusicActive;
        if (isMusicActive) {
          if (!this.scoOn) {
            startSco();
          } else if (!this.audioManager.isBluetoothScoOn()) {
            stopSco(true);
            startSco();
          }
        } else if (!this.settings.isAudioBluetoothKeepOpen()) {
          stopSco(true);
        }
      } else if (this.scoOn && !this.audioManager.isBluetoothScoOn()) {
        stopSco(true);
        startSco();
      }
    }
  }

  /**
   * Leaves pendingCall set, so the next SCO connect closes SCO instead of sending command 300.
   */
  public void clearPendingCall() {
    this.awaitingSco = false;
  }

  /**
   * force forces the stop, and a connected A2DP device always forces it. An unforced stop is skipped
   * while music is active or the talk state is LISTEN. Does nothing while scoOn is false.
   */
  public void stopSco(boolean force) {
    boolean forced;
    if (this.a2dpConnected) {
      forced = true;
    } else {
      forced = force;
    }
    boolean isMusicActive = this.audioManager.isMusicActive();
    if (this.scoOn && (forced || (!isMusicActive && TalkManager.getInstance().getState() != TalkManager.TalkState.LISTEN))) {
      this.scoOn = false;
      this.awaitingSco = false;
      this.pendingCall = null;
      if (this.audioManager != null) {
        this.audioManager.setBluetoothScoOn(false);
        this.audioManager.stopBluetoothSco();
        this.audioManager.setMode(AudioManager.MODE_NORMAL);
        // Ends the voice recognition started by HeadsetProfileListener and closes the proxy.
        // Errors are ignored, and both fields are cleared either way.
        if (this.headset != null && this.headsetDevice != null) {
          try {
            this.headset.stopVoiceRecognition(this.headsetDevice);
            this.bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, this.headset);
          } catch (Exception unused) {
          }
          this.headset = null;
          this.headsetDevice = null;
        }
      }
    }
  }

  /**
   * Returns true only when this call opened SCO. It returns false when no profile is connected,
   * the adapter is missing or off, SCO is already on, or the start throws. With A2DP, it opens SCO
   * only while no headset proxy is held and leaves the audio mode alone.
   */
  public boolean startSco() {
    if (isConnected()) {
      BluetoothAdapter adapter = this.bluetoothAdapter;
      if (adapter != null && adapter.isEnabled() && !this.scoOn) {
        if (this.a2dpConnected) {
          if (this.headset == null) {
            try {
              this.audioManager.setBluetoothScoOn(true);
              this.audioManager.startBluetoothSco();
              this.scoOn = true;
              MainApp.getInstance().sendFeedbackSettings();
              return true;
            } catch (Exception unused) {
              return false;
            }
          }
        } else if (this.scoEnabled) {
          try {
            if (this.audioManager != null) {
              if (this.settings.isAudioBluetoothNarrowband()) {
                MidlandClient.getInstance().sendCommand(9000, 8000, 0, null);
              } else {
                MidlandClient.getInstance().sendCommand(9000, 44100, 0, null);
              }
              this.audioManager.setBluetoothScoOn(true);
              this.audioManager.startBluetoothSco();
              this.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
              this.scoOn = true;
              MainApp.getInstance().sendFeedbackSettings();
              return true;
            }
          } catch (Exception e) {
            this.scoOn = false;
          }
        }
      }
    }
    return false;
  }

  /**
   * Marks a call waiting on SCO; the receiver casts it to PendingRequest.
   */
  public interface PendingCall {
  }
}
