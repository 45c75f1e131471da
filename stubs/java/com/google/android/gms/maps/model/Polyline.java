// Stand-in for the Google Maps SDK for Android: the real one draws through Google Play services,
// which can't run here. Written from this app's calls only; it keeps what the code sets so it can be
// read back.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A line on a map: a copy of the options' points, colour and width at the time it was added.
 * remove() takes it off the map.
 */
public final class Polyline {
    private final List<LatLng> points;
    private final int color;
    private final float width;
    private final Collection<Polyline> map;

    public Polyline(PolylineOptions options, Collection<Polyline> map) {
        points = Collections.unmodifiableList(new ArrayList<>(options.points));
        color = options.color;
        width = options.width;
        this.map = map;
    }

    public void remove() {
        map.remove(this);
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}
