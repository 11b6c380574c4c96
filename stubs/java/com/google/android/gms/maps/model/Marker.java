// Stand-in for the Google Maps API: a marker kept in its map's list with the values set on it; draws nothing.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private LatLng position;
    private final String title;
    private BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private final float zIndex;
    private boolean flat;
    private float rotation;
    private Object tag;

    /** Made by the map, which passes the list that holds its markers. */
    public Marker(MarkerOptions options, List<Marker> owner) {
        this.owner = owner;
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.zIndex = options.zIndex;
        this.flat = options.flat;
        this.rotation = options.rotation;
        owner.add(this);
    }

    public void remove() {
        owner.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public float getZIndex() {
        return zIndex;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setFlat(boolean flat) {
        this.flat = flat;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }
}
