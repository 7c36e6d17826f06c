/*
 * Stand-in for Google Play services, which cannot run here (no maps renderer, ad, location or
 * Play services APK on this host): only the members this app calls.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import unnamed.MapController;

/** A support Fragment holding the stand-in map; its view is a plain area where the map would render. */
public class SupportMapFragment extends Fragment {
    private final MapController map = new MapController();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new FrameLayout(inflater.getContext());
        map.setView(view);
        return view;
    }

    public MapController getMap() {
        return map;
    }
}
