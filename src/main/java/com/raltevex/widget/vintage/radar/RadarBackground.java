/*
 * Draws the static radar face: five evenly spaced range rings, a horizontal and a vertical axis
 * through the center, and distance labels on the rings at the four compass points. onLayout sets
 * the center and radius, so it must run before onDraw. setRange only stores the range and asks for
 * a redraw. The outer ring uses the same 97% of the shorter side as the sweep line.
 */
package com.raltevex.widget.vintage.radar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.raltevex.cbip.R;

import static com.raltevex.widget.vintage.radar.Radar.TEXT_MARGIN;

public class RadarBackground extends ImageView {
    private int range;

    private int width;
    private int height;

    private int centerX;
    private int centerY;

    private float radius;

    private Paint ringPaint = new Paint();
    private Paint linePaint;
    private Paint textPaint;
    private Paint basePaint;

    public RadarBackground( Context context, AttributeSet attrs ) {
        super(context, attrs);

        ringPaint.setAntiAlias(true);
        ringPaint.setColor(Radar.LINE_COLOR);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(1.5f);

        linePaint = new Paint();
        linePaint.setAntiAlias( true );
        linePaint.setColor( Radar.LINE_COLOR );
        linePaint.setStrokeWidth(1);

        textPaint = new Paint();
        textPaint.setAntiAlias( true );
        textPaint.setColor( Radar.LINE_COLOR );
        textPaint.setStrokeWidth(0.5f);
        textPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.radar_text_size));

        basePaint = new Paint();
        basePaint.setAntiAlias( true );
    }

    /**
     * distance is a ring number from 1 to 5, and angle is clockwise from the top: 0 puts the point
     * at the top of that ring and 90 at its right. y is subtracted because canvas y grows
     * downward. The offsets move the text baseline off the ring; at 90 degrees, for example, the
     * text shifts left by its own width so it ends inside the ring.
     */
    private void drawLabel( String label, int distance, int angle, Canvas canvas,
                            int offsetX, int offsetY ) {
        double angleInRadians = Math.toRadians( angle );
        double dist = radius * distance / 5f;

        int x = (int) (centerX + dist * Math.sin( angleInRadians )) + offsetX;
        int y = (int) (centerY - dist * Math.cos( angleInRadians )) + offsetY;

        canvas.drawText( label, x, y, textPaint );
    }

    public void setRange( int range ) {
        this.range = range;

        invalidate();
    }

    @Override
    protected void onDraw (Canvas canvas) {

        // Integer kilometers: 10000 m gives labels 2, 4, 6, 8 and 10 on rings 1 to 5, while 3000 m
        // gives 0, 1, 1, 2 and 3 because of integer division.
        int rangeKm = range / 1000;
        boolean longRange = rangeKm > 1;
        Rect bounds;

        if( longRange ) {
            for( int i = 0; i < 5; i++ ) {
                String label = String.format( "%d", rangeKm * (i+1) / 5 );

                bounds = new Rect();
                textPaint.getTextBounds(label, 0, label.length(), bounds);

                drawLabel( label, i+1, 0, canvas, TEXT_MARGIN/2, bounds.height() + TEXT_MARGIN );
                drawLabel( label, i+1, 90, canvas, -bounds.width() - 3 * TEXT_MARGIN/2, bounds.height() + TEXT_MARGIN  );
                drawLabel( label, i+1, 180, canvas, TEXT_MARGIN/2, -TEXT_MARGIN );
                drawLabel( label, i+1, 270, canvas, TEXT_MARGIN, bounds.height() + TEXT_MARGIN );
            }
        }
        else {
            // Ranges under 2000 m draw only the label "1", on the outer ring at the four compass
            // points.
            bounds = new Rect();
            textPaint.getTextBounds("1", 0, 1, bounds);
            drawLabel( "1", 5, 0, canvas, TEXT_MARGIN/2, bounds.height() + TEXT_MARGIN );
            drawLabel( "1", 5,  90, canvas, -bounds.width() - 3 * TEXT_MARGIN/2, bounds.height() + TEXT_MARGIN  );
            drawLabel( "1", 5, 180, canvas, TEXT_MARGIN/2, -TEXT_MARGIN );
            drawLabel( "1", 5, 270, canvas, TEXT_MARGIN, bounds.height() + TEXT_MARGIN );
        }

        canvas.drawCircle( centerX, centerY, radius * 0.2f, ringPaint );
        canvas.drawCircle( centerX, centerY, radius * 0.4f, ringPaint );
        canvas.drawCircle( centerX, centerY, radius * 0.6f, ringPaint );
        canvas.drawCircle( centerX, centerY, radius * 0.8f, ringPaint );
        canvas.drawCircle( centerX, centerY, radius, ringPaint );

        // The axes span the whole view, not just the outer ring.
        canvas.drawLine( 0, centerY, width, centerY, linePaint);
        canvas.drawLine( centerX, 0, centerX, height, linePaint);

    }

    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
        width = right - left;
        height = bottom - top;

        centerX = width/2;
        centerY = height/2;

        // Leaves a 3% margin of the shorter side around the outer ring.
        radius = Math.min( width, height ) * 0.97f / 2;
    }

    public void reset() {

    }
}
