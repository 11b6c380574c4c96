package com.raltevex.widget.vintage;

import com.raltevex.mainapp.dualwatch.DualWatchManager;

/**
 * Level knob listener. Sets the secondary gain value whenever a change occurs.
 */
class KnobLevelListener implements Knob.KnobPositionListener {

    KnobLevelListener(KnobsGroup group) {

    }

    @Override
    public void onIndexChanged(int index, float position) {
        // dummy
    }

    @Override
    public void onFractionChanged(float fraction) {
        // Every fraction change goes to the secondary gain; index changes are ignored.
        DualWatchManager.getInstance().setSecondaryGain(fraction);
    }
}
