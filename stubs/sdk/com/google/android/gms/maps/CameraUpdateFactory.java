// Stand-in for Google Maps (map renderer): makes camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Makes camera moves.
 */
public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        // Google Maps throws here until its SDK is initialized, as creating a map does; this stub
        // never throws.
        return new CameraUpdate(new CameraPosition(latLng, zoom));
    }
}
