/*
 * Forwards each requested CB switch state from a Switch click to DualWatchManager as the
 * dual-watch enabled flag.
 */
package com.raltevex.widget.vintage;

import com.raltevex.mainapp.dualwatch.DualWatchManager;

class CbSwitchListener implements Switch.SwitchCheckListener {

    CbSwitchListener(SwitchesGroup group) {

    }

    @Override
    public void onCheckedChanged(boolean isChecked) {
        DualWatchManager.getInstance().setDualWatchEnabled(isChecked);
    }
}
