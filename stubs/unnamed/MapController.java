/*
 * Stand-in for Google Play services, which cannot run here (no maps renderer, ad, location or
 * Play services APK on this host): only the members this app calls.
 */
package unnamed;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map: keeps its markers, polylines, camera, padding, map type, UI settings and listeners,
 * opens a marker's info window through the adapter as the real map does, and lets a run play a
 * user's taps (tapMarker, tapMap).
 */
public final class MapController {
    public final List<MapMarker> markers = new ArrayList<>();
    public final List<Polyline> polylines = new ArrayList<>();
    public final UiSettings uiSettings = new UiSettings();
    public CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    public int[] padding = new int[4];
    public int mapType;
    public boolean myLocationEnabled;
    private View view;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener markerClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMapClickListener mapClickListener;
    private MapMarker infoWindowMarker;
    private View infoWindow;

    public interface InfoWindowAdapter {
        View getInfoWindow(MapMarker marker);

        View getInfoContents(MapMarker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(MapMarker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition cameraPosition);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public static final class UiSettings {
        public boolean zoomControls = true, myLocationButton, rotateGestures = true, zoomGestures = true, mapToolbar = true;

        public void setZoomControlsEnabled(boolean enabled) {
            zoomControls = enabled;
        }

        public void setMyLocationButtonEnabled(boolean enabled) {
            myLocationButton = enabled;
        }

        public void setRotateGesturesEnabled(boolean enabled) {
            rotateGestures = enabled;
        }

        public void setZoomGesturesEnabled(boolean enabled) {
            zoomGestures = enabled;
        }

        public void setMapToolbarEnabled(boolean enabled) {
            mapToolbar = enabled;
        }
    }

    public static final class Polyline {
        public final List<LatLng> points;
        public final float width;
        public final int color;
        public final boolean geodesic;

        Polyline(List<LatLng> points, float width, int color, boolean geodesic) {
            this.points = new ArrayList<>(points);
            this.width = width;
            this.color = color;
            this.geodesic = geodesic;
        }
    }

    /** Screen points from a plain linear projection around the camera target. */
    public final class Projection {
        public Point toScreenLocation(LatLng latLng) {
            // Linear in both axes and blind to the padding, unlike the real map's Mercator
            // projection, so points far from the target land off where the real map would draw
            // them.
            double pixelsPerDegree = 256 * Math.pow(2, camera.zoom) / 360;
            int width = view == null ? 0 : view.getWidth();
            int height = view == null ? 0 : view.getHeight();
            return new Point((int) Math.round(width / 2.0 + (latLng.longitude - camera.target.longitude) * pixelsPerDegree),
                    (int) Math.round(height / 2.0 - (latLng.latitude - camera.target.latitude) * pixelsPerDegree));
        }
    }

    public void setView(View view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return new Projection();
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        // Only stored here, while the real map also shifts its camera centre and controls inward
        // by this padding.
        padding = new int[]{left, top, right, bottom};
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /** The map is set up at once here; like the real one, it reports that after the caller returns. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    public MapMarker addMarker(MarkerOptions options) {
        MapMarker marker = new MapMarker(this, options.getPosition(), options.getIcon(), options.getTitle());
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(List<LatLng> points, float width, int color, boolean geodesic) {
        Polyline polyline = new Polyline(points, width, color, geodesic);
        polylines.add(polyline);
        return polyline;
    }

    public void animateCamera(CameraUpdates update) {
        // The camera jumps at once and the listener runs before this returns, whereas the real map
        // animates the move over time.
        camera = update.apply(camera);
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    /** A user's tap on a marker: the listener first; unless it consumes the tap, the info window opens. */
    public void tapMarker(MapMarker marker) {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            // The real map would also move the camera onto the marker here; this one leaves the
            // camera still.
            marker.showInfoWindow();
        }
    }

    public void tapMap(LatLng latLng) {
        if (infoWindowMarker != null) {
            hideInfoWindow(infoWindowMarker);
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(latLng);
        }
    }

    public MapMarker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    public View getInfoWindow() {
        return infoWindow;
    }

    void showInfoWindow(MapMarker marker) {
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        // With no adapter, or null from both methods, no window is made, where the real map falls
        // back to a default window with the title; a found view stays live instead of being drawn
        // to an image.
        if (window != null) {
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            window.measure(unspecified, unspecified);
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        }
        infoWindowMarker = marker;
        infoWindow = window;
    }

    void hideInfoWindow(MapMarker marker) {
        if (infoWindowMarker == marker) {
            infoWindowMarker = null;
            infoWindow = null;
        }
    }
}
