/*
 * Stand-in for Google Maps' CameraUpdate: where the camera is to look.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    /**
     * Zoom is log2(360 / larger span in degrees), not fitted to the view as in Maps.
     */
    CameraUpdate(LatLngBounds bounds) {
        this(bounds.getCenter(), (float) (Math.log(360.0 / Math.max(Math.max(
                bounds.northeast.latitude - bounds.southwest.latitude,
                bounds.northeast.longitude - bounds.southwest.longitude), 1e-4)) / Math.log(2)));
    }
}
