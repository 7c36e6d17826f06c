package com.evvilix.shuttle.util;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import unnamed.MapController;
import unnamed.MapMarker;

/**
 * The layout around the map. The map draws an info window as a picture, so its views get no
 * touches: this layout passes a touch that falls on the open info window to that view.
 */
public class MapWrapperLayout extends RelativeLayout {
    private MapController map;
    private int bottomOffsetPixels;
    private MapMarker marker;
    private View infoWindow;

    public MapWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param bottomOffsetPixels the height of the marker's icon, between the window and the marker's point
     */
    public void init(MapController map, int bottomOffsetPixels) {
        this.map = map;
        this.bottomOffsetPixels = bottomOffsetPixels;
    }

    public void setMarkerWithInfoWindow(MapMarker marker, View infoWindow) {
        this.marker = marker;
        this.infoWindow = infoWindow;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = false;
        if (map != null && marker != null && marker.isInfoWindowShown() && infoWindow != null) {
            // The window stands centred above the marker's point, raised by the offset
            Point point = map.getProjection().toScreenLocation(marker.getPosition());
            MotionEvent windowEvent = MotionEvent.obtain(ev);
            windowEvent.offsetLocation(-point.x + infoWindow.getWidth() / 2f,
                    -point.y + infoWindow.getHeight() + bottomOffsetPixels);
            handled = infoWindow.dispatchTouchEvent(windowEvent);
            windowEvent.recycle();
        }
        return handled || super.dispatchTouchEvent(ev);
    }
}
