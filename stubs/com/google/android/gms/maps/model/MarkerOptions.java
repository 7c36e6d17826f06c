/*
 * Stand-in for Google Play services, which cannot run here (no maps renderer, ad, location or
 * Play services APK on this host): only the members this app calls.
 */
package com.google.android.gms.maps.model;

import unnamed.MarkerIcons;

public final class MarkerOptions {
    private LatLng position;
    private MarkerIcons icon;
    private String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(MarkerIcons icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public MarkerIcons getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }
}
