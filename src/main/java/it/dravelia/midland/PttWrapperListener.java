/*
 * Implemented by MidlandClient, which fans each update out to its own listeners.
 */
package it.dravelia.midland;

/**
 * Receives the engine's updates from PttWrapper on the main thread.
 */
public interface PttWrapperListener {

    void onUpdate(int command, int param1, int param2, String param3);
}
