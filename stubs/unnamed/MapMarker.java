/*
 * Stand-in for Google Play services, which cannot run here (no maps renderer, ad, location or
 * Play services APK on this host): only the members this app calls.
 */
package unnamed;

import com.google.android.gms.maps.model.LatLng;

public final class MapMarker {
    private final MapController map;
    private final String title;
    private LatLng position;
    private MarkerIcons icon;
    private float rotation;

    MapMarker(MapController map, LatLng position, MarkerIcons icon, String title) {
        this.map = map;
        this.position = position;
        this.icon = icon;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public MarkerIcons getIcon() {
        return icon;
    }

    public void setIcon(MarkerIcons icon) {
        this.icon = icon;
    }

    /**
     * Flat and anchor settings are dropped here, while the real marker draws flat or shifts its
     * icon by them.
     */
    public void setFlat(boolean flat) {
    }

    public void setAnchor(float u, float v) {
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        map.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return map.getInfoWindowMarker() == this;
    }

    public void remove() {
        hideInfoWindow();
        map.markers.remove(this);
    }
}
