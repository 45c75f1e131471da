// Stand-in for the Google Maps SDK for Android: the real one draws through Google Play services,
// which can't run here. Written from this app's calls only; it keeps what the code sets so it can be
// read back.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControlsEnabled;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }
}
