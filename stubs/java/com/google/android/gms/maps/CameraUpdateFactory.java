// Stand-in for the Google Maps SDK for Android: the real one draws through Google Play services,
// which can't run here. Written from this app's calls only; it keeps what the code sets so it can be
// read back.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /** Nothing is drawn, so the view size and padding don't change the area shown. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(bounds);
    }
}
