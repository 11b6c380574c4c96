/*
 * Lazily creates the single bridge to the native engine. The constructor builds a PttWrapper with
 * itself as the receiver and initialises the engine. Every update then passes through onUpdate,
 * which updates the connection flag before fanning the update out to the active listeners. All
 * outgoing send variants end in the same wrapper.Set call.
 */
package it.dravelia.midland;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's one link to the native engine: commands go down through PttWrapper.Set and updates
 * come back on the main thread to every listener that is switched on.
 */
public final class MidlandClient implements PttWrapperListener {

    private static MidlandClient instance;

    // Created on the main thread: the wrapper's Handler binds to the constructing thread's looper.
    public static synchronized MidlandClient getInstance() {
        if (instance == null) {
            instance = new MidlandClient();
        }
        return instance;
    }

    private final PttWrapper wrapper;
    private final List<MidlandListener> listeners = new ArrayList<>();
    /**
     * False until the first 104 arrives. After that it follows the latest of 104 (true) or 103,
     * 105 and 1604 (false).
     */
    private boolean connected;

    private MidlandClient() {
        wrapper = new PttWrapper(this);
        // Initialised once, inside the first getInstance, so this runs only once per process.
        wrapper.InitJniEngine();
    }

    public void addListener(MidlandListener listener) {
        // Screens add their listener again whenever their view is recreated; each is kept once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(MidlandListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onUpdate(int command, int param1, int param2, String param3) {
        // The flag is updated before any listener runs, so a listener reacting to 104 already sees
        // isConnected return true.
        switch (command) {
            case 104:
                connected = true;
                break;
            case 103:
            case 105:
            case 1604:
                connected = false;
                break;
        }
        // A snapshot: listeners may be added while this update is handled.
        for (MidlandListener listener : new ArrayList<>(listeners)) {
            // Inactive listeners stay registered and are only skipped; removeListener is what
            // drops them.
            if (listener.isActive()) {
                listener.onUpdate(command, param1, param2, param3);
            }
        }
    }

    public void send(int command, int param1, int param2, String param3) {
        wrapper.Set(command, param1, param2, param3);
    }

    /**
     * Shorthand with both ints set to 0 and a null string. request, sendCommand, sendMessage and
     * sendRequest are further names for the same send.
     */
    public void send(int command) {
        send(command, 0, 0, null);
    }

    public void request(int command) {
        send(command, 0, 0, null);
    }

    public void sendCommand(int command, int param1, int param2, String param3) {
        send(command, param1, param2, param3);
    }

    public void sendMessage(int command, int param1, int param2, String param3) {
        send(command, param1, param2, param3);
    }

    public void sendRequest(int command, int param1, int param2, String param3) {
        send(command, param1, param2, param3);
    }

    public float getAudioLevel() {
        return wrapper.GetAudioLevel();
    }

    public void setInBackground(boolean background) {
        // Command 5920 carries 1 when the app goes to the background and 0 when it returns.
        send(5920, background ? 1 : 0, 0, null);
    }

    public boolean isConnected() {
        return connected;
    }
}
