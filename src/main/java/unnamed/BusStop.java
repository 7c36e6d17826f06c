/*
 * Immutable pair of a stop's display name and map position. Both values are fixed at construction
 * and are null if passed as null.
 */
package unnamed;

import com.google.android.gms.maps.model.LatLng;

public class BusStop {
    private final String name;
    private final LatLng latLng;

    public BusStop(String name, LatLng latLng) {
        this.name = name;
        this.latLng = latLng;
    }

    public String getName() {
        return name;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
