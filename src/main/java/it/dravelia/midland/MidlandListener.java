/*
 * Base class for receivers of engine updates, reduced to one on/off flag that MidlandClient checks
 * before each delivery.
 */
package it.dravelia.midland;

/**
 * Receives the engine's updates from MidlandClient while switched on. The on/off pairs are the
 * same switch under the names the screens use.
 */
public abstract class MidlandListener {

    /**
     * Starts false, so a new listener gets nothing until one of the switch-on methods is called.
     * MainApp calls init before adding its own listener.
     */
    private boolean active;

    public abstract void onUpdate(int code, int param1, int param2, String param3);

    /**
     * Package-private and final, so subclasses cannot override the check that MidlandClient makes
     * before each delivery.
     */
    final boolean isActive() {
        return active;
    }

    public void init() {
        active = true;
    }

    public void reset() {
        active = true;
    }

    public void prepare() {
        active = true;
    }

    public void activate() {
        active = true;
    }

    public void deactivate() {
        active = false;
    }

    public void resume() {
        active = true;
    }

    public void pause() {
        active = false;
    }

    public void start() {
        active = true;
    }

    public void stop() {
        active = false;
    }

    public void register() {
        active = true;
    }

    public void unregister() {
        active = false;
    }
}
