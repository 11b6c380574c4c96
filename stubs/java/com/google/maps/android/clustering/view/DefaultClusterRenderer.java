// Stand-in for the maps clustering library: renders every item as its own marker (no cluster markers), through the onBeforeClusterItemRendered hook.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private final GoogleMap map;
    private final Map<Marker, T> itemsByMarker = new IdentityHashMap<>();
    // Kept as set; with one marker per item neither changes what is drawn.
    private int minClusterSize = 4;
    private boolean animate = true;

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    public void setMinClusterSize(int minClusterSize) {
        this.minClusterSize = minClusterSize;
    }

    public void setAnimation(boolean animate) {
        this.animate = animate;
    }

    /** Colour of a cluster of the given size; no cluster markers are made here. */
    protected int getColor(int clusterSize) {
        return 0xFF3F51B5;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        if (item.getTitle() != null) {
            markerOptions.title(item.getTitle());
        }
    }

    public T getClusterItem(Marker marker) {
        return itemsByMarker.get(marker);
    }

    /** Called by ClusterManager.cluster(): replaces the markers of the previous items. */
    public void render(Collection<T> items) {
        for (Marker marker : itemsByMarker.keySet()) {
            marker.remove();
        }
        itemsByMarker.clear();
        for (T item : items) {
            MarkerOptions options = new MarkerOptions().position(item.getPosition());
            onBeforeClusterItemRendered(item, options);
            itemsByMarker.put(map.addMarker(options), item);
        }
    }
}
