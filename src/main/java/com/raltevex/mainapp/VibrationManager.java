/*
 * Plays short haptic cues for connect, disconnect, free, and the start and end of a talk. Each cue
 * needs a device vibrator, a non-silent ringer and its own feedback setting. A single lazily built
 * instance on the app context holds the vibrator, the audio manager and the preferences.
 */
package com.raltevex.mainapp;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;

public class VibrationManager {
  private static VibrationManager instance;
  private AudioManager audioManager;
  private AppPreferences settings;
  private Vibrator vibrator;

  private VibrationManager(Context context) {
    this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    this.settings = new AppPreferences(context);
    // The audio manager is fetched only when a vibrator exists. The vibrate methods test
    // hasVibrator first, so they reach isRingerAudible only in that case.
    if (this.vibrator != null) {
      this.audioManager = (AudioManager) MainApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
    }
  }

  public static VibrationManager getInstance() {
    if (instance == null) {
      instance = new VibrationManager(MainApp.getInstance());
    }
    return instance;
  }

  public boolean isRingerAudible() {
    // True for the vibrate and normal ringer modes.
    return this.audioManager.getRingerMode() > AudioManager.RINGER_MODE_SILENT;
  }

  public void vibrateConnect() {
    if (hasVibrator() && isRingerAudible() && this.settings.isFeedbackHapticConnect()) {
      this.vibrator.vibrate(120);
    }
  }

  public void vibrateDisconnect() {
    if (hasVibrator() && isRingerAudible() && this.settings.isFeedbackHapticDisconnect()) {
      this.vibrator.vibrate(360);
    }
  }

  public void vibrateEndTalk() {
    if (hasVibrator() && isRingerAudible() && this.settings.isFeedbackHapticEndTalk()) {
      this.vibrator.vibrate(120);
    }
  }

  public boolean hasVibrator() {
    return this.vibrator != null && this.vibrator.hasVibrator();
  }

  public void vibrateFree() {
    if (hasVibrator() && isRingerAudible() && this.settings.isFeedbackHapticFree()) {
      this.vibrator.vibrate(360);
    }
  }

  public void vibrateStartTalk() {
    if (hasVibrator() && isRingerAudible() && this.settings.isFeedbackHapticStartTalk()) {
      // Starts with no delay and plays two 120 ms pulses 80 ms apart, once; -1 means no repeat.
      this.vibrator.vibrate(new long[]{0, 120, 80, 120}, -1);
    }
  }
}
