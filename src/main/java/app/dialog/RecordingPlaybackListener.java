/*
 * Each call names its recording, so start and stop can be paired by name.
 */
package app.dialog;

/**
 * Host of EmergencyRecDialog: starts and stops the playback of the emergency recording name.
 */
public interface RecordingPlaybackListener {
    void onPlayRecording(String name);

    void onStopRecording(String name);
}
