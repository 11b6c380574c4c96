/*
 * Attached to the wheel switch by SwitchesGroup; its handler only obtains the DualWatchManager
 * instance, while the shown state follows onNotified.
 */
package com.raltevex.widget.vintage;

import com.raltevex.mainapp.dualwatch.DualWatchManager;

class WheelSwitchListener implements Switch.SwitchCheckListener {

    WheelSwitchListener(SwitchesGroup group) {
        //dummy
    }

    @Override
    public void onCheckedChanged(boolean isChecked) {
        DualWatchManager.getInstance();
    }
}
