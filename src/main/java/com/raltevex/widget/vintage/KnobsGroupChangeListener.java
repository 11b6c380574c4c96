package com.raltevex.widget.vintage;

import com.raltevex.activity.MainActivity;
import com.raltevex.mainapp.dualwatch.DualWatchManager;

/**
 * Applies the selected volume index and notifies the main activity.
 */
class KnobsGroupChangeListener implements Knob.KnobPositionListener {

    final KnobsGroup group;

    KnobsGroupChangeListener(KnobsGroup group) {
        this.group = group;
    }



    @Override
    public void onIndexChanged(int index, float position) {
        // Only the index is applied; position is ignored.
        DualWatchManager.getInstance().setVolumeIndex(index, true);

        // The group listener must be a MainActivity, or this cast throws ClassCastException.
        if(group.listener != null) ((MainActivity) group.listener).onKnobIndexChanged();
    }

    @Override
    public void onFractionChanged(float fraction) {
        // dummy
    }
}
