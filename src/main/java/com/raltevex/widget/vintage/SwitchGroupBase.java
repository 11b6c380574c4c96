/*
 * Base layout for control groups: it holds a GroupListener for subclasses and their listeners to
 * call, and it can block every touch to its children.
 */
package com.raltevex.widget.vintage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

public abstract class SwitchGroupBase extends LinearLayout {

    /**
     * Empty marker type; PowerSwitchListener casts it to MainActivity, so a group using that
     * listener needs a MainActivity here.
     */
    protected GroupListener listener;
    private boolean interactive = true;


    public SwitchGroupBase(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(GroupListener listener) {
        this.listener = listener;
    }

    /**
     * While not interactive, touches never reach the switches or knobs.
     */
    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true while not interactive makes this group take the whole gesture without
        // consulting super; while interactive, the default interception decides.
        return !interactive || super.onInterceptTouchEvent(event);
    }

    public interface GroupListener {
        // dummy
    }
}
