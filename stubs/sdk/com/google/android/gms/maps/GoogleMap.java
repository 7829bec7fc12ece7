// Stand-in for Google Maps (map renderer): keeps the camera and markers it is given.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A map. Nothing is drawn; the camera position and the markers are kept to be read back.
 */
public class GoogleMap {
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
    }

    /**
     * @return where the camera was last moved, or null before any move
     */
    public CameraPosition getCameraPosition() {
        // Google Maps never returns null here but the map's current camera position.
        return cameraPosition;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /**
     * @return the markers added so far, oldest first
     */
    public List<Marker> getMarkers() {
        // Google Maps has no such getter.
        return markers;
    }
}
