// Stand-in for Google Maps (map renderer): a marker to add.
package com.google.android.gms.maps.model;

/**
 * Title, snippet and position of a marker; the setters chain.
 */
public final class MarkerOptions {
    private String title;
    private String snippet;
    private LatLng position;

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        // A null position is kept here, unlike Google Maps, which throws for a null marker
        // position.
        this.position = position;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLng getPosition() {
        return position;
    }
}
