// Stand-in for Google Maps (map renderer): map ready callback.
package com.google.android.gms.maps;

/**
 * Receives the map once it can be used.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
