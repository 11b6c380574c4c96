/*
 * Draws a two-image toggle whose image follows the checked flag and whose border highlight follows
 * the powered and active flags from BaseToggleLayout. A click never flips the state itself: while
 * powered, it hands the opposite of the current state to the SwitchCheckListener. The shown state
 * changes only when outside code calls setChecked. The checked flag survives instance-state saving
 * through a SwitchState parcel.
 */
package com.raltevex.widget.vintage;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltevex.cbip.R;

/**
 * Vintage-style toggle switch.
 */
public class Switch extends BaseToggleLayout {

    private ImageView switchView;
    private ImageView borderView;
    private ImageView backgroundView;

    private Drawable onDrawable;
    private Drawable offDrawable;

    private SwitchCheckListener listener;

    /**
     * Shown state, set only by setChecked or state restore and never by a click.
     */
    private boolean checked;

    /**
     * When true, an unchecked switch keeps its border dark even while ready, so only the checked
     * position is highlighted.
     */
    private boolean lockedOff = false;

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);

        //inflate view
        View inflated = LayoutInflater.from(context).inflate(R.layout.switch_layout, this);

        //extract view attributes
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.SwitchAttribute);

        // Styleable indexes 1 and 0 give the checked and unchecked images; index 2 is an optional
        // background that is applied only when set.
        onDrawable = styledAttributes.getDrawable(1);
        offDrawable = styledAttributes.getDrawable(0);

        Drawable bg = styledAttributes.getDrawable(2);

        // Recycled once all three drawables are read; the TypedArray must not be used after this.
        styledAttributes.recycle();


        borderView = inflated.findViewById(R.id.imageViewSwitchBorder);
        backgroundView = inflated.findViewById(R.id.imageSwitchBackground);
        if( bg != null ) {
            backgroundView.setImageDrawable(bg);
        }

        switchView = inflated.findViewById(R.id.imageSwitch);
        switchView.setAdjustViewBounds(true);
        TextView text = inflated.findViewById(R.id.textViewSwitchName);


        //report the requested state to the listener
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // An unpowered switch ignores clicks entirely; being inactive does not block a
                // click, it only dims the border.
                if(!powered) return;

                // Requests the opposite state: for example, an unchecked switch reports true and
                // stays unchecked until setChecked(true) arrives.
                if(listener != null) listener.onCheckedChanged(!checked);

                if(lockedOff) return;
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Images are chosen at draw time, which is why setChecked, setActive and setPowered each
        // call invalidate.
        switchView.setImageDrawable(checked ? onDrawable : offDrawable);

        // The border is lit when the switch is powered and active and either checked or not
        // lockedOff, so a ready, unchecked, locked-off switch stays dark.
        borderView.setImageResource(isReady() && (checked || !lockedOff) ? R.drawable.switch_hlight_on : R.drawable.switch_hlight_off);

    }
    /**
     * Only read at the next draw; this setter does not invalidate by itself.
     */
    public void setLockedOff(boolean isLocked) {
        this.lockedOff = isLocked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    public void setListener(SwitchCheckListener callback) {
        this.listener = callback;
    }

    public interface SwitchCheckListener {
        void onCheckedChanged(boolean isChecked);
    }

    // ========= Saving - restoring state =========

    static private class SwitchState extends BaseSavedState {

        public static final Parcelable.Creator<SwitchState> CREATOR = new Creator() {

            @Override
            public Object createFromParcel(Parcel source) {
                return new SwitchState(source);
            }

            @Override
            public Object[] newArray(int size) {
                return new SwitchState[size];
            }
        };

        boolean checked;

        SwitchState(Parcel source) {
            super(source);

            // Reads the flag in the same position writeToParcel wrote it, after the superclass
            // state: 1 means checked, and anything else means unchecked.
            checked = source.readInt() == 1;
        }

        SwitchState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            dest.writeInt(checked ? 1 : 0);
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {

        // States saved by other code are passed straight to the superclass.
        if (!(state instanceof SwitchState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SwitchState prevState = (SwitchState) state;
        super.onRestoreInstanceState(prevState.getSuperState());

        // The restored flag is picked up by the next draw.
        checked = prevState.checked;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SwitchState newState = new SwitchState(superState);
        newState.checked = checked;
        return newState;
    }
}
