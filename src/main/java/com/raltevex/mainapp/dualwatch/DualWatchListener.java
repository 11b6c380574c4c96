/*
 * Callback contract through which DualWatchManager pushes audio levels, group and wheel lists,
 * selections, connection and ping levels, partner and remote state, and call and start requests to
 * one registered listener. addListener replays much of the stored state to it.
 */
package com.raltevex.mainapp.dualwatch;

import app.contact.Group;

import java.util.List;

public interface DualWatchListener
{
    void onLevelChanged (float value);
    void onGroupsUpdated (List<DualWatchManager.GroupEntry> list, boolean hard);
    void onGroupSelected (int index, boolean notify);
    void onPartnerChanged (boolean present);
    void onPingLevel (int pingLevel);
    void onConnectionChanged (int level);
    void onOtherListLoaded (List<DualWatchManager.GroupEntry> list);
    void onWheelsLoaded (List<Group> wheels);
    void onWheelSelected (int index);
    void onRemoteStateChanged (boolean hasDualWatch, boolean save);
    void onCallRequested (int callId, int userId);
    void onRefreshRequested ();
    void onTalkRequested ();
    void onRecordingChanged (boolean hasAudio);
    void onStarted ();
    void onUserAllowed (boolean cmsAddressed, boolean isNext);
}
