/*
 * Singleton of map and location helpers: finding the nearest route point, drawing a route and
 * fitting the camera to it, registering for location updates, and estimating and formatting travel
 * time. Distances come from Location.distanceBetween, in metres. estimateTravelSeconds takes
 * indices into the route list, such as findNearestIndex returns, and formatDuration turns its
 * result into text.
 */
package unnamed;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class MapUtils {
    private static final MapUtils instance = new MapUtils();

    public static MapUtils getInstance() {
        return instance;
    }

    /**
     * Not null, and not the 0,0 that a missing fix reports.
     */
    public boolean isValidLocation(Location location) {
        // Only an exact 0,0 is rejected; a nearby point such as 0.0001,0 passes.
        return location != null && !(location.getLatitude() == 0 && location.getLongitude() == 0);
    }

    /**
     * An empty list returns 0. Because the comparison is a strict "<", a tie keeps the earlier
     * index.
     */
    public int findNearestIndex(LatLng point, List<LatLng> points) {
        int nearest = 0;
        float nearestMeters = Float.MAX_VALUE;
        for (int i = 0; i < points.size(); i++) {
            float meters = distance(point, points.get(i));
            if (meters < nearestMeters) {
                nearestMeters = meters;
                nearest = i;
            }
        }
        return nearest;
    }

    public void drawRoute(MapController map, List<LatLng> points, boolean geodesic, boolean zoomToRoute,
                          int width, int color, int padding) {
        map.addPolyline(points, width, color, geodesic);
        if (zoomToRoute) {
            zoomToRoute(points, map, padding);
        }
    }

    public void zoomToRoute(List<LatLng> points, MapController map, int padding) {
        // Animates the camera to the bounds of all points, with padding pixels on every side.
        map.animateCamera(CameraUpdates.newLatLngBounds(points, padding));
    }

    public void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener,
                                       LocationManager locationManager) {
        locationManager.requestLocationUpdates(provider, minTime, minDistance, listener);
    }

    public void removeLocationUpdates(LocationManager locationManager, LocationListener listener) {
        locationManager.removeUpdates(listener);
    }

    /**
     * Seconds to travel the route from the bus's point to the stop's point at the speed; the route
     * is a loop, so a bus past the stop goes on round it.
     */
    public float estimateTravelSeconds(List<LatLng> routePoints, int busIndex, int stopIndex, int speedKmh) {
        float meters = 0;
        int size = routePoints.size();
        // Walks forward and wraps past the end. With size 5, busIndex 3 and stopIndex 1, it sums
        // the segments 3→4, 4→0 and 0→1. Equal indices give 0 metres.
        for (int i = busIndex; i != stopIndex; i = (i + 1) % size) {
            meters += distance(routePoints.get(i), routePoints.get((i + 1) % size));
        }
        // km/h divided by 3.6 gives m/s: 36 km/h is 10 m/s, so 1500 m takes 150 s. A speed of 0
        // gives Infinity, or NaN when the distance is also 0.
        return meters / (speedKmh / 3.6F);
    }

    /**
     * "N mins", with hours "H hrs N mins", "" under a minute unless the seconds are shown too.
     */
    public String formatDuration(float seconds, boolean withSeconds) {
        // The cast truncates the fraction of a second.
        int total = (int) seconds;
        int hours = total / 3600;
        int minutes = total % 3600 / 60;
        // 3725 s gives "1 hrs 2 mins", and 45 s gives "".
        String text = hours > 0 ? hours + " hrs " + minutes + " mins" : minutes > 0 ? minutes + " mins" : "";
        if (withSeconds) {
            // With seconds shown, 3725 gives "1 hrs 2 mins 5 secs". For 45, trim removes the
            // leading space and leaves "45 secs".
            text = (text + " " + total % 60 + " secs").trim();
        }
        return text;
    }

    private float distance(LatLng from, LatLng to) {
        float[] results = new float[1];
        // results[0] receives the distance in metres.
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        return results[0];
    }
}
