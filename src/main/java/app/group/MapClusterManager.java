/*
 * Groups MapMarker items into clusters on the fragment's GoogleMap and passes camera-idle events
 * back to the fragment, which rebuilds its station markers. The fragment hands itself in at
 * construction. These overrides run only while the manager is the map's camera-idle and
 * marker-click listener.
 */
package app.group;

import android.content.Context;

import app.contact.MapMarker;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterManager;

/**
 * Cluster manager of the map fragment.
 * Refreshes the fragment's markers whenever the camera stops moving.
 */
class MapClusterManager extends ClusterManager<MapMarker> {

    /**
     * Back-reference used to refresh the fragment's markers whenever the camera idles.
     */
    final MapFragment fragment;

    MapClusterManager(MapFragment fragment, Context context, GoogleMap map) {
        super(context, map);
        this.fragment = fragment;
    }

    // triggers at changing zoom and camera target
    @Override
    public void onCameraIdle() {
        // super is not called: the refresh ends in updateMarkers, which calls cluster() itself.
        fragment.refreshStationMarkers();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // The clustering library handles the click first and its result is ignored.
        super.onMarkerClick(marker);
        // Returning true consumes the click, so the map's default info window and camera move do
        // not happen.
        return true;
    }
}
