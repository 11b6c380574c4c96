// Stand-in for the Google Maps API: receives the map once the MapView has it.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
