package com.raltevex.widget.vintage;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

public abstract class SwitchGroupBase extends LinearLayout {

    /**
     * Protected so listeners in this package can read it.
     */
    protected GroupListener listener;


    public SwitchGroupBase(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(GroupListener listener) {
        this.listener = listener;
    }

    /**
     * Has no methods; callers cast the listener to MainActivity.
     */
    public interface GroupListener {
        // dummy
    }
}
