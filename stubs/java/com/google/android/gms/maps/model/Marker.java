// Stand-in for the Google Maps SDK for Android: the real one draws through Google Play services,
// which can't run here. Written from this app's calls only; it keeps what the code sets so it can be
// read back.
package com.google.android.gms.maps.model;

import java.util.Collection;

/** A marker on a map: a copy of the options it was added with. remove() takes it off the map. */
public final class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private final float anchorU, anchorV, rotation;
    private final Collection<Marker> map;

    public Marker(MarkerOptions options, Collection<Marker> map) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        rotation = options.rotation;
        this.map = map;
    }

    public void remove() {
        map.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public float getRotation() {
        return rotation;
    }
}
