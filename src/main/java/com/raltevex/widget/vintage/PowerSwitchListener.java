/*
 * Asks DualWatchManager to enable or disable with the requested state and, when that call returns
 * false, tells the group's listener, which must then be a MainActivity, that enabling failed.
 */
package com.raltevex.widget.vintage;

import com.raltevex.activity.MainActivity;
import com.raltevex.mainapp.dualwatch.DualWatchManager;

class PowerSwitchListener implements Switch.SwitchCheckListener {

    final SwitchesGroup group;

    PowerSwitchListener(SwitchesGroup group) {
        this.group = group;

    }

    @Override
    public void onCheckedChanged(boolean isChecked) {
        if(!DualWatchManager.getInstance().setEnabled(isChecked)) {
            if(group.listener != null) {
                ((MainActivity) group.listener).onEnableFailed();
            }
        }
    }
}
