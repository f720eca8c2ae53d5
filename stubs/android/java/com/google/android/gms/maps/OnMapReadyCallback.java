/*
 * Stand-in for Google Play services maps (not served by a registry here).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
