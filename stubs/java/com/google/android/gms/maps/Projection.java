// Stand-in for the Google Maps API: maps lat/lng linearly to view points (256 * 2^zoom pixels per 360 degrees) around the camera target.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final LatLng target;
    private final double scale;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, int width, int height) {
        this.target = target;
        this.scale = pixelsPerDegree(zoom);
        this.width = width;
        this.height = height;
    }

    static double pixelsPerDegree(double zoom) {
        return 256 * Math.pow(2, zoom) / 360;
    }

    /**
     * Latitude maps to y linearly here, where Google Maps uses Web Mercator, so points away from
     * the equator land elsewhere than on a real map.
     */
    Point toScreenLocation(LatLng point) {
        return new Point((int) Math.round(width / 2.0 + (point.longitude - target.longitude) * scale),
                (int) Math.round(height / 2.0 - (point.latitude - target.latitude) * scale));
    }

    LatLng fromScreenLocation(float x, float y) {
        return new LatLng(target.latitude - (y - height / 2.0) / scale, target.longitude + (x - width / 2.0) / scale);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromScreenLocation(0, height);
        LatLng northeast = fromScreenLocation(width, 0);
        return new VisibleRegion(new LatLngBounds(
                new LatLng(Math.max(-90, southwest.latitude), Math.max(-180, southwest.longitude)),
                new LatLng(Math.min(90, northeast.latitude), Math.min(180, northeast.longitude))));
    }
}
