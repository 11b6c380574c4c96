/*
 * Moves the DualWatchManager selection one step per knob step or tap, and applies it when the knob
 * is released.
 */
package com.raltevex.activity;

import com.raltevex.mainapp.dualwatch.DualWatchManager;
import com.raltevex.widget.vintage.InfiniteKnob;

class VolumeKnobListener implements InfiniteKnob.KnobListener {

    /**
     * The activity argument is not kept; all work goes through the DualWatchManager singleton.
     */
    VolumeKnobListener(MainActivity activity) {

    }

    @Override
    public void onValueStepped(boolean up) {
        if (up) {
            DualWatchManager.getInstance().moveSelection(1, false);

        } else {
            DualWatchManager.getInstance().moveSelection(-1, false);
        }
    }

    @Override
    public void onTouchReleased() {
        DualWatchManager.getInstance().applyIfEnabled();

    }

    @Override
    public void onTapped() {
        // A tap always moves the selection one step forward.
        DualWatchManager.getInstance().moveSelection(1, false);
    }
}
