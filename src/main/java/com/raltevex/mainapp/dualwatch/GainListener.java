/*
 * Receives gain fractions and volume index changes from DualWatchManager.
 */
package com.raltevex.mainapp.dualwatch;

public interface GainListener
{
    void onPrimaryGain (float value);
    void onSecondaryGain (float value);
    void onVolumeIndex (int index);
}
