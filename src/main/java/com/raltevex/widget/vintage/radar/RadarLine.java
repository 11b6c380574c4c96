/*
 * Draws the rotating radar sweep: an overlay bitmap scaled to a square around the center, and a
 * line from the center to the right edge of the circle. The view itself spins through a
 * RotateAnimation, so onDraw always draws the line at the same angle and the animation turns it.
 * Geometry and the animation are set up only on the first onLayout call, and later layouts keep
 * that first size.
 */
package com.raltevex.widget.vintage.radar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.raltevex.cbip.R;

public class RadarLine extends ImageView {
    private Paint linePaint = new Paint();
    private Paint imagePaint;

    private int viewWidth;
    private int viewHeight;
    private Rect bounds;
    private int radius;

    private Bitmap overlay;

    /**
     * Guards onLayout so the animation starts once rather than restarting on every layout pass.
     */
    private boolean started;

    public RadarLine( Context context, AttributeSet attrs ) {
        super(context, attrs);

        linePaint.setColor( Radar.LINE_COLOR );
        linePaint.setStrokeWidth( 5 );

        imagePaint = new Paint();
        imagePaint.setAntiAlias( true );

        overlay = BitmapFactory.decodeResource( context.getResources(), R.drawable.radar_overlay );
    }

    @Override
    protected void onDraw (Canvas canvas) {
        canvas.drawBitmap( overlay, null,  bounds, imagePaint );
        canvas.drawLine( viewWidth/2, viewHeight/2, viewWidth/2 + radius, viewHeight/2, linePaint );
    }

    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
         if( !started ) {
             started = true;

             viewWidth = right - left;
             viewHeight = bottom - top;

             // Same 97% of the shorter side as RadarBackground, truncated to an int before
             // halving.
             radius = (int) (Math.min(viewHeight, viewWidth) * 0.97f) / 2;
             int centerX = viewWidth/2;
             int centerY = viewHeight/2;

             bounds = new Rect( centerX-radius, centerY-radius, centerX+radius, centerY+radius );

             // Pivots at the view center in pixels and makes one full turn every 4000 ms, at
             // constant speed and without end.
             RotateAnimation rotate = new RotateAnimation( 0, 360, viewWidth/2, viewHeight/2 );
             rotate.setRepeatCount(Animation.INFINITE );
             rotate.setDuration(4000);
             rotate.setInterpolator( new LinearInterpolator() );

             startAnimation( rotate);
        }
    }

}
