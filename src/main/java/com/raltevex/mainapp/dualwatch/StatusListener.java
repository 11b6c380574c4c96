/*
 * Receives DualWatchManager's enabled, group mode, mute, notification and dual watch group
 * updates.
 */
package com.raltevex.mainapp.dualwatch;

public interface StatusListener
{
    void onEnabledChanged (boolean enabled);
    void onGroupModeChanged (boolean active);
    void onMutedChanged (boolean muted);
    void onNotified (boolean manual);
    void onGroupUpdated (int value, boolean active, boolean loaded);
}
