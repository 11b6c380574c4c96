/*
 * Hands engine updates to SubscribeActivity and reacts only to the verified-number reply, which
 * opens the completion of the registration.
 */
package com.raltevex.activity;

import it.dravelia.midland.MidlandListener;

/**
 * Engine updates for the subscription flow: once the number is verified (102 with 107, the same
 * reply that moves registration to the profile step), the registration is completed.
 */
class SubscribePttListener extends MidlandListener {

    final SubscribeActivity activity;

    SubscribePttListener(SubscribeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onUpdate(int code, int param1, int param2, String param3) {
        // Every other code is ignored, and so is 102 with any other param1. Updates arrive only
        // after the listener has been switched on through MidlandListener, because it starts off.
        if (code == 102 && param1 == 107) {
            activity.openCompleteRegistration();
        }
    }
}
