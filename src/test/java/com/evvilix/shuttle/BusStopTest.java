/*
 * Robolectric tests of the home screen's bus-stop flow, driven through ShuttleRun helpers. Each
 * test launches the screen, chooses a route, feeds a bus position along the MQTT message path, and
 * checks the chosen stop's info window. The expected ETA is recomputed from the route's speed
 * bracket for the current hour and the straight-line distance from the bus to the stop. A break
 * message makes the expected minutes include the stored breakfast_time seconds. The reminder test
 * taps the info-window button through MapWrapperLayout's touch forwarding, then checks the
 * dialogs, the toast and the alert sound, and finally sets and removes the reminder.
 */
package com.evvilix.shuttle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvilix.shuttle.util.MapWrapperLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import unnamed.MapController;
import unnamed.MapMarker;

public class BusStopTest extends ShuttleRun {
    /**
     * Picks the first route's bracket where start_hour <= hour < end_hour, so a bracket from 8 to
     * 11 covers 8:00 to 10:59. The test fails when no bracket covers the current hour.
     */
    private int speedNow() throws Exception {
        JSONArray brackets = new JSONArray(app.getValue("routesArray")).getJSONObject(0).getJSONArray("routeSpeedDetails");
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        for (int i = 0; i < brackets.length(); i++) {
            JSONObject bracket = brackets.getJSONObject(i);
            if (bracket.getInt("start_hour") <= hour && hour < bracket.getInt("end_hour")) {
                return bracket.getInt("speed");
            }
        }
        throw new AssertionError("no speed bracket for hour " + hour);
    }

    private MapController map() {
        // Reads the map through a static field of the home activity.
        return VTShuttleHomeActivity.googleMap;
    }

    private MapMarker stopMarker(String name) {
        // Finds the first marker with exactly this title; get() throws when none has it.
        return map().markers.stream().filter(m -> name.equals(m.getTitle())).findFirst().get();
    }

    private String infoText(int id) {
        return ((TextView) map().getInfoWindow().findViewById(id)).getText().toString();
    }

    /** A tap on the info window's reminder button, where the map shows it. */
    private void tapReminderButton() {
        View window = map().getInfoWindow();
        View button = window.findViewById(R.id.reminderAboutBusStop);
        Point point = map().getProjection().toScreenLocation(map().getInfoWindowMarker().getPosition());
        // Reverses MapWrapperLayout's offset: the window's left edge is the marker's x minus half
        // the window width, and the button's left plus half its width gives the button's centre.
        float x = point.x - window.getWidth() / 2f + button.getLeft() + button.getWidth() / 2f;
        // The 59 dp must equal the offset given to MapWrapperLayout.init, otherwise the forwarded
        // tap lands beside the button.
        float y = point.y - window.getHeight() - VTShuttleHomeActivity.dpToPx(activity, 59) + button.getTop() + button.getHeight() / 2f;
        MapWrapperLayout wrapper = (MapWrapperLayout) activity.findViewById(R.id.map_wrapper_layout);
        long now = SystemClock.uptimeMillis();
        // A DOWN followed 50 ms later by an UP at the same point, so InfoWindowButtonListener sees
        // the UP over the button.
        wrapper.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        wrapper.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the work posted by the tap run before the caller checks the dialog.
        idle(100);
    }

    private String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString();
    }

    @Test
    public void choosingAStopShowsTheEtaOfEachRunningBusWithItsBreak() throws Exception {
        launch();
        chooseRoute(1);
        // One bus on Route A, at 12.909, 77.600.
        deliver("sheshuttle/Route A/bus1", busMessage("0", 12.909, 77.600));

        ((Spinner) activity.findViewById(R.id.bus_stop_spinner)).setSelection(3);
        idle(100);

        float[] meters = new float[1];
        // Distance from the bus to 12.927, 77.600, the point the test uses as Stop 3, which is
        // about 2 km due north.
        Location.distanceBetween(12.909, 77.600, 12.927, 77.600, meters);
        // For example, at 20 km/h (about 5.56 m/s), roughly 2000 m takes about 360 s, which shows
        // as 6 mins.
        float seconds = meters[0] / (speedNow() / 3.6F);
        assertEquals("Stop 3", map().getInfoWindowMarker().getTitle());
        assertEquals("Bus Stop : Stop 3", infoText(R.id.busStopName));
        // The int cast truncates the minutes in the same way formatDuration does.
        assertEquals("KA01AB1234\t\t" + (int) (seconds / 60) + " mins", infoText(R.id.marke_info));

        // The break message's clientTime is the current time in milliseconds.
        deliver("break/Route A/bus1", "{\"clientTime\":\"" + System.currentTimeMillis() + "\",\"breakType\":\"5\"}");
        // Tapping the marker again rebuilds the info window after the break.
        map().tapMarker(stopMarker("Stop 3"));
        int breakfastSeconds = Integer.parseInt(app.getValue("breakfast_time"));
        // The break seconds are added before dividing, so truncation applies to the sum.
        assertEquals("KA01AB1234\t\t" + (int) ((seconds + breakfastSeconds) / 60) + " mins", infoText(R.id.marke_info));
    }

    @Test
    public void aReminderBeepsWhenTheBusReachesTheStopAndCanBeRemoved() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Every media source reports a 300 ms duration and no preparation delay, so prepare
        // succeeds under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Collects each player as it is created, so the newest one can be checked later.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        launch();
        chooseRoute(1);
        deliver("sheshuttle/Route A/bus1", busMessage("0", 12.909, 77.600));
        map().tapMarker(stopMarker("Stop 3"));

        tapReminderButton();
        assertEquals("Would you like to set a reminder when the bus reaches to this busstop?", dialogMessage());
        clickInLatestDialog(R.id.dialog_ok);
        assertEquals("Reminder set for Stop 3", ShadowToast.getTextOfLatestToast());

        // Moves the bus to about 55 m south of the Stop 3 point, which the test expects to count
        // as reaching the stop.
        deliver("sheshuttle/Route A/bus1", busMessage("0", 12.9265, 77.600));
        assertEquals("Bus is at Stop 3 stop", dialogMessage());
        // The newest player is the alert sound started by the arrival.
        assertTrue(players.get(players.size() - 1).isPlaying());
        clickInLatestDialog(R.id.dialog_ok);

        // Once the reminder has fired, this tap and OK set it again, so the next button tap offers
        // removal instead.
        map().tapMarker(stopMarker("Stop 3"));
        tapReminderButton();
        clickInLatestDialog(R.id.dialog_ok);
        map().tapMarker(stopMarker("Stop 3"));
        tapReminderButton();
        assertEquals("Would you like to remove the Bus Stop reminder?", dialogMessage());
    }
}
