/*
 * Passes each requested channel switch state from a Switch click to DualWatchManager as the group
 * mode, without touching the switch itself.
 */
package com.raltevex.widget.vintage;

import com.raltevex.mainapp.dualwatch.DualWatchManager;

class ChannelSwitchListener implements Switch.SwitchCheckListener {

    ChannelSwitchListener(SwitchesGroup group) {
        //dummy
    }

    @Override
    public void onCheckedChanged(boolean isChecked) {
        //send to manager
        DualWatchManager.getInstance().setGroupMode(isChecked);
    }

}
