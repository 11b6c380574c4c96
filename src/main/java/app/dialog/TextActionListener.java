package app.dialog;

/**
 * Host of EmergencyRecDialog: starts and stops the playback of the emergency recording name.
 */
public interface TextActionListener {
    void onEmergencyConfirmed(String name);

    void onEmergencyRejected(String name);
}
