/*
 * Passes only the touch-down position to RadarMap.handleTap; returning true when an item is hit
 * consumes the gesture, and a miss returns false so the event is not consumed.
 */
package com.raltevex.widget.vintage.radar;

import android.view.MotionEvent;
import android.view.View;

class RadarTouchListener implements View.OnTouchListener {
    final RadarMap map;

    RadarTouchListener(RadarMap map) {
        this.map = map;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean handled = false;
        int action = event.getAction();
        if( action == MotionEvent.ACTION_DOWN ) {
            handled = RadarMap.handleTap(map, event.getX(), event.getY());
        }
        return handled;
    }
}
