/*
 * Contract for the engine's raw updates: a command code, two ints and a string.
 */
package it.dravelia.midland;

/**
 * Called by the native engine, on its own thread, for every update.
 */
public interface PttUpdateListener {

    void onUpdate(int command, int param1, int param2, String param3);
}
