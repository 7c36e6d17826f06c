package unnamed;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for a button inside a marker's info window: a touch that ends over the button
 * confirms the click for the window's marker.
 */
public abstract class InfoWindowButtonListener implements View.OnTouchListener {
    private final View view;
    private MapMarker marker;

    public InfoWindowButtonListener(View view) {
        this.view = view;
    }

    public void setMarker(MapMarker marker) {
        this.marker = marker;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean over = event.getX() >= 0 && event.getX() < view.getWidth()
                && event.getY() >= 0 && event.getY() < view.getHeight();
        if (over && marker != null && event.getActionMasked() == MotionEvent.ACTION_UP) {
            onClickConfirmed(view, marker);
        }
        return over;
    }

    protected abstract void onClickConfirmed(View view, MapMarker marker);
}
