/*
 * Stand-in for Google Play services, which cannot run here (no maps renderer, ad, location or
 * Play services APK on this host): only the members this app calls.
 */
package unnamed;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/** A camera move: to a position, to a point, to a zoom level, or to the bounds of some points. */
public final class CameraUpdates {
    private final CameraPosition position;
    private final LatLng target;
    private final Float zoom;
    private final List<LatLng> bounds;

    private CameraUpdates(CameraPosition position, LatLng target, Float zoom, List<LatLng> bounds) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
    }

    public static CameraUpdates newCameraPosition(CameraPosition position) {
        return new CameraUpdates(position, null, null, null);
    }

    public static CameraUpdates newLatLng(LatLng target) {
        return new CameraUpdates(null, target, null, null);
    }

    public static CameraUpdates zoomTo(float zoom) {
        return new CameraUpdates(null, null, zoom, null);
    }

    public static CameraUpdates newLatLngBounds(List<LatLng> points, int padding) {
        return new CameraUpdates(null, null, null, points);
    }

    CameraPosition apply(CameraPosition current) {
        if (position != null) {
            return position;
        }
        if (target != null) {
            return new CameraPosition(target, current.zoom, current.tilt, current.bearing);
        }
        if (zoom != null) {
            return new CameraPosition(current.target, zoom, current.tilt, current.bearing);
        }
        double south = 90, north = -90, west = 180, east = -180;
        for (LatLng point : bounds) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            west = Math.min(west, point.longitude);
            east = Math.max(east, point.longitude);
        }
        double span = Math.max(Math.max(north - south, east - west), 1e-6);
        float fitZoom = (float) Math.min(21, Math.log(360 / span) / Math.log(2));
        return new CameraPosition(new LatLng((south + north) / 2, (west + east) / 2), fitZoom, 0, 0);
    }
}
