package com.raltevex.widget.vintage;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class BaseToggleLayout extends RelativeLayout {

    /**
     * powered starts false and active starts true, so a toggle is not ready until
     * setPowered(true).
     */
    protected boolean powered;
    protected boolean active = true;

    public BaseToggleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Sets whether the toggle is available.
     * @param active The active state.
     */
    public void setActive(boolean active) {
        this.active = active;
        // Redraw so highlights reflect the new state.
        invalidate();
    }

    /**
     * Sets the power state.
     * @param powered The powered state.
     */
    public void setPowered(boolean powered) {
        this.powered = powered;
        invalidate();
    }

    protected boolean isReady() {
        // Both power and availability are needed before highlights are drawn.
        return powered && active;
    }
}
