/*
 * Gives RadarMap a back-reference to its Radar so that taps can reach the Radar's click listener.
 */
package com.raltevex.widget.vintage.radar;

class RadarMapListener implements RadarMap.MapListener
{
    final Radar radar;

    RadarMapListener(Radar radar) {
        this.radar = radar;
    }
}
