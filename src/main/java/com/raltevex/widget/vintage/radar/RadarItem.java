/*
 * One point to plot on the radar, either a group marker or a nearby position record, held as an
 * offset from the user scaled to the range. Offsets lie inside the unit circle, with x pointing
 * east and y north, and RadarMap turns them into pixels. Items order by priority so that Radar can
 * sort them before drawing.
 */
package com.raltevex.widget.vintage.radar;

import android.location.Location;

import androidx.annotation.NonNull;

import app.contact.MapMarker;
import app.contact.PositionRecord;

import com.google.android.gms.maps.model.LatLng;

public class RadarItem implements Comparable {
    public double offsetX;
    public double offsetY;
    public MapMarker marker;
    public PositionRecord place;

    /**
     * The direction comes from the raw latitude and longitude differences, made unit length; the
     * length comes from the true distance divided by range. For example, a point 500 m due north
     * with range 1000 gives dx 0 and scale 0.5, so the offset is (0, 0.5). Returns null at or
     * beyond range.
     */
    public static RadarItem nearby( LatLng latLng, LatLng userLatLng, float range ) {
        float[] distance = new float[1];
        Location.distanceBetween( latLng.latitude, latLng.longitude, userLatLng.latitude, userLatLng.longitude, distance );
        if( distance[0] < range )
        {
            float dx = (float) (latLng.longitude - userLatLng.longitude);
            float dy = (float) ( latLng.latitude - userLatLng.latitude );
            double total = Math.sqrt(
                    Math.pow( dx, 2 ) + Math.pow( dy, 2 )
            );

            double scale = distance[0] / range;
            RadarItem item = new RadarItem();
            // A point at the user's own position has scale 0 and keeps offset (0, 0), which also
            // avoids dividing by a zero total.
            if( scale != 0 ) {
                item.offsetX = scale * dx / total;
                item.offsetY = scale * dy / total;
            }

            return item;
        }
        else
            return null;
    }

    /**
     * Markers use their marker scale, records rank 13, and an item with neither ranks 11; larger
     * values sort later.
     */
    public float getPriority() {
        if( marker != null )
            return marker.getMarkerScale();

        else if( place != null )
            return 13.0f;

        else
            return 11.0f;
    }

    @Override
    public int compareTo(@NonNull Object o) {
        RadarItem other = (RadarItem)o;

        float myPriority = getPriority();
        float otherPriority = other.getPriority();

        if( otherPriority == myPriority ) return 0;
        else if( otherPriority > myPriority ) return -1;
        else return 1;
    }
}
