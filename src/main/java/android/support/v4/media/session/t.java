package android.support.v4.media.session;

/**
 * Receives the engine's updates from PttWrapper on the main thread.
 */
public interface t {

    void onUpdate(int command, int param1, int param2, String param3);
}
