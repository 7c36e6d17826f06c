/*
 * Stand-in for Google Play services, which cannot run here (no maps renderer, ad, location or
 * Play services APK on this host): only the members this app calls.
 */
package unnamed;

import android.app.PendingIntent;

import com.google.android.gms.common.api.Status;

import java.util.List;

public final class LocationApis {
    public static final LocationApis geofencingApi = new LocationApis();

    public PendingResult addGeofences(ApiClient client, List<GeofenceEntry> geofences, PendingIntent intent) {
        return new PendingResult();
    }

    public static final class PendingResult {
        public void setResultListener(ResultListener<Status> listener) {
            listener.onResult(new Status());
        }
    }
}
