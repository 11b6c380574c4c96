/*
 * Plots RadarItems as icons and maps taps back to them. Radar passes in sorted items and a
 * rotation through setItems. updatePoints converts each item's unit offset into pixels in
 * screenPoints, a parallel array with x at 2i and y at 2i+1, which onDraw and handleTap both read
 * by index. Points can only be computed once onLayout has set the size, so setItems leaves that to
 * the next layout while size is 0. Taps arrive through RadarTouchListener at handleTap, which
 * reports the hit item to the Radar's click listener.
 */
package com.raltevex.widget.vintage.radar;

import app.group.markers.MarkerIcons;

import com.raltevex.mainapp.dualwatch.DualWatchManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class RadarMap extends View {
    private Paint paint = new Paint();
    private List<RadarItem> items = new ArrayList<>();
    private float[] screenPoints;
    private int width;
    private int height;
    private int size;
    private int rotation;
    /**
     * Half-width of the square tap area: 5% of the shorter side, for example 20 px in a 400 px
     * view.
     */
    private int hitRadius;

    private MapListener listener;

    public RadarMap( Context context, AttributeSet attrs ) {
        super(context, attrs);

        paint.setAntiAlias( true );

        setOnTouchListener( new RadarTouchListener(this) );
    }

    static boolean handleTap(RadarMap map, float x, float y) {
        boolean handled = false;
        // Scans from the last item, which has the highest priority and is drawn on top, so the
        // topmost icon wins; the loop stops at the first hit.
        for( int i = map.items.size()-1; i >= 0; i-- ) {
            float dx = map.screenPoints[i*2] - x;
            float dy = map.screenPoints[i*2+1] - y;

            if (Math.abs(dx) < map.hitRadius && Math.abs(dy) < map.hitRadius) {

                if (map.listener != null)
                {
                    RadarItem item = map.items.get(i);
                    // The cast relies on the listener being the RadarMapListener that Radar sets.
                    RadarMapListener mapListener = (RadarMapListener)map.listener;
                    if (mapListener.radar.clickListener != null) {
                        if (item.marker != null) {
                            mapListener.radar.clickListener.onUserSelected(item.marker.getContactId(), item.marker.getGroupId());
                        } else {
                            mapListener.radar.clickListener.onEmergencyReceived(item.place);
                        }
                    }

                    // The tap counts as handled whenever a map listener is set, even if Radar has
                    // no click listener.
                    handled = true;
                }

                break;
            }
        }

        return handled;
    }

    private void updatePoints() {
        float[] tempPoints = new float[items.size()*2];

        for( int i = 0; i < items.size(); i++ ) {
            RadarItem ri = items.get(i);
            // Offsets scale to 91% of half the shorter side, just inside the 97% outer ring, and y
            // is subtracted so north is up. For example, offset (0, 0.5) in a 400x400 view gives
            // (200, 109).
            tempPoints[i*2] = (float) ((width/2 + (ri.offsetX * size/2) * 0.91f));
            tempPoints[i*2+1] = (float) ((height/2 - (ri.offsetY * size/2) * 0.91f));
        }

        // Matrix.setRotate turns the points clockwise by rotation degrees around the view center.
        if( rotation == 0 )
            screenPoints = tempPoints;
        else {
            screenPoints = new float[tempPoints.length];
            Matrix matrix = new Matrix();
            matrix.setRotate( rotation, width/2, height/2 );
            matrix.mapPoints(screenPoints, tempPoints);
        }
    }

    public void setListener(MapListener mapListener) {
        listener = mapListener;
    }

    public void setItems( List<RadarItem> newItems, int mapRotation ) {
        // While a dual-watch partner is present the map stays unrotated, with north up.
        rotation = DualWatchManager.getInstance().isPartnerPresent() ? 0 : mapRotation;

        items = newItems;

        if( size > 0 ) {
            updatePoints();
            invalidate();
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        for( int i = 0; i < items.size(); i++ ) {
            RadarItem ri = items.get(i);
            float x = screenPoints[i*2];
            float y = screenPoints[i*2+1];
            if( x == 0 || y == 0 ) continue;
            if (ri.marker != null)
            {
                Bitmap icon = MarkerIcons.getMarkerIcon( ri.marker );
                if( icon != null ) {
                    // Icons are centered on their point, using half the bitmap width for both
                    // axes.
                    float offset = icon.getWidth() / 2;
                    canvas.drawBitmap( icon, x - offset, y - offset, paint );
                }
            }
            else if (ri.place != null)
            {
                Bitmap icon = MarkerIcons.getEmergencyIcon(ri.place.name);
                if( icon != null ) {
                    float offset = icon.getWidth() / 2;
                    canvas.drawBitmap( icon, x - offset, y - offset, paint );
                }
            }
        }
    }

    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
        width = right - left;
        height = bottom - top;

        // Points are first computed here, because setItems skips updatePoints until the size is
        // known.
        size = Math.min(width, height);
        hitRadius = (int)(size * 0.05);

        updatePoints();

        invalidate();
    }

    public interface MapListener
    {
    }
}
