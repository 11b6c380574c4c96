package com.raltevex.widget.vintage;

import com.raltevex.mainapp.dualwatch.DualWatchManager;

/**
 * Gain knob listener. Sets the primary gain value whenever a change occurs.
 */
class KnobGainListener implements Knob.KnobPositionListener {

    KnobGainListener(KnobsGroup group) {

    }

    @Override
    public void onIndexChanged(int index, float position) {
        // dummy
    }

    @Override
    public void onFractionChanged(float fraction) {
        // Every fraction change goes to the primary gain; index changes are ignored.
        DualWatchManager.getInstance().setPrimaryGain(fraction);
    }
}
