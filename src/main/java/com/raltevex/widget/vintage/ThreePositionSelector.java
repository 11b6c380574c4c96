/*
 * Three-state selector with positions 0, 1 and 2, drawn as the map-on, off and radar-on images.
 * Tapping either label steps one position toward that label. A press on the selector image steps
 * left or right from its outer quarters or returns to the middle. Every route goes through
 * setPosition, which range-checks the value, notifies the listener on a real change and redraws.
 */
package com.raltevex.widget.vintage;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.raltevex.cbip.R;

public class ThreePositionSelector extends RelativeLayout {

    private ImageView mapLabel;
    private ImageView radarLabel;
    private ImageView selectorView;

    /**
     * Starts at 0 without a listener callback; after that, only setPosition changes it.
     */
    private int position;

    /**
     * A third of the whole selector's width, refreshed on each layout and zero until the first
     * layout.
     */
    private int segmentWidth;

    private PositionListener listener;

    public interface PositionListener {
        void onPositionChanged(int position);
    }

    public ThreePositionSelector(Context context, AttributeSet attrs) {
        super(context, attrs);

        View mainView = LayoutInflater.from(context).inflate(R.layout.position_selector, this);

        mapLabel = mainView.findViewById(R.id.imageViewMapLabel);
        selectorView = mainView.findViewById(R.id.imageViewSelector);
        radarLabel = mainView.findViewById(R.id.imageViewRadarLabel);

        mapLabel.setImageResource(R.drawable.switch_radarmap_label_map);
        radarLabel.setImageResource(R.drawable.switch_radarmap_label_radar);

        mapLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Out-of-range steps are dropped by setPosition, so tapping the left label at
                // position 0 does nothing.
                setPosition(position - 1);
            }
        });

        radarLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setPosition(position + 1);
            }
        });

        selectorView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int x = (int) motionEvent.getX();

                if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) return true;
                // x is relative to the selector image. With segmentWidth 100, any x up to 25 steps
                // left, any x from 75 steps right, and anything between jumps straight to the
                // middle position 1; the 75 comes from integer division, 100 / 4 * 3 = 25 * 3.
                if( x <= segmentWidth / 4) setPosition(position - 1);
                else if(x >= segmentWidth / 4 * 3) setPosition(position + 1);
                else setPosition(1);

                // Only the press changes the position; the rest of the gesture is consumed.
                return true;
            }
        });


    }

    public int getPosition() {
        return position;
    }

    public void setListener(PositionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        switch (position) {
            case 0:
                selectorView.setImageResource(R.drawable.switch_radarmap_map_on);
                break;
            case 1:
                selectorView.setImageResource(R.drawable.switch_radarmap_off);
                break;
            case 2:
                selectorView.setImageResource(R.drawable.switch_radarmap_radar_on);
                break;
        }

    }

    public void setPosition(int position) {
        // Rejects values outside 0..2 and repeats, so the listener is called only on a real
        // change.
        if( position < 0 || position > 2) return;

        if( position == this.position) return;

        this.position = position;

        // The listener runs before the redraw with the field already updated, so getPosition
        // inside the callback returns the new value.
        if(listener != null) listener.onPositionChanged(position);

        invalidate();
    }


    @Override
    protected void onLayout (boolean changed, int l,int t,int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Example: a 300 px wide selector gives segmentWidth 100.
        segmentWidth = (r - l) / 3;
    }
}
