// Stand-in for the Google Maps SDK for Android: the real one draws through Google Play services,
// which can't run here. Written from this app's calls only; it keeps what the code sets so it can be
// read back.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final VisibleRegion visibleRegion;

    Projection(VisibleRegion visibleRegion) {
        this.visibleRegion = visibleRegion;
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }
}
