/*
 * Callbacks for choosing a user in a group and receiving emergency records.
 */
package com.raltevex.activity;

import app.contact.PositionRecord;

public interface UserEventListener {
    void onUserSelected(long userId, long groupId);
    void onEmergencyReceived(PositionRecord rec);
}
