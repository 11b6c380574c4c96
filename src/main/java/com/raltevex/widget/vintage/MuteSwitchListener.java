/*
 * Passes each requested mute switch state to DualWatchManager; the switch shows it only once
 * onMutedChanged calls setChecked.
 */
package com.raltevex.widget.vintage;

import com.raltevex.mainapp.dualwatch.DualWatchManager;

class MuteSwitchListener implements Switch.SwitchCheckListener {

    MuteSwitchListener(SwitchesGroup group) {

    }

    @Override
    public void onCheckedChanged(boolean isChecked) {
        DualWatchManager.getInstance().setMuted(isChecked);
    }

}
