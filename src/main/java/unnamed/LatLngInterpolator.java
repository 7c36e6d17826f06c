/*
 * Strategy that gives the position a fraction of the way from a to b.
 */
package unnamed;

import com.google.android.gms.maps.model.LatLng;

public interface LatLngInterpolator {
    LatLng interpolate(float fraction, LatLng a, LatLng b);

    /**
     * Straight-line interpolation.
     */
    class Default implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            // Linear in degrees: a fraction of 0.5 between (12.90, 77.60) and (12.92, 77.60) gives
            // (12.91, 77.60).
            return new LatLng((b.latitude - a.latitude) * fraction + a.latitude,
                    (b.longitude - a.longitude) * fraction + a.longitude);
        }
    }
}
