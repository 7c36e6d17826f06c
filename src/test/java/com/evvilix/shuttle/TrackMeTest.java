/*
 * Tests tracking. Confirming track-me with GPS on opens a track at the desk, changes the menu, and
 * sends accurate fixes through MqttService to the broker. The alert item publishes its alert
 * types, stopping closes the track, and destroying the screen stops its GPS updates and timers.
 * startTracking must run before move, because it sets gps. published drains playHost and keeps
 * only publish intents, so each call sees only messages made since the previous call.
 */
package com.evvilix.shuttle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.Menu;
import android.widget.TextView;

import com.evvilix.shuttle.util.MqttService;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class TrackMeTest extends ShuttleRun {
    /**
     * Set only by startTracking, so move may be used only after it.
     */
    private ShadowLocationManager gps;
    /**
     * Counts fixes delivered so far and offsets each new latitude.
     */
    private int fixes;

    private void startTracking() {
        launch();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        gps = shadowOf(locationManager);
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(activity).clickMenuItem(R.id.trackMe);
        clickInLatestDialog(R.id.dialog_ok);
    }

    /** A GPS fix, far enough from the last one to pass the update distance, delivered to the listener. */
    private void move(float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // fixes of 0, 1 and 2 give latitudes 12.931, 12.932 and 12.933, about 111 m apart, far
        // enough to pass the app's update distance.
        location.setLatitude(12.931 + 0.001 * fixes++);
        location.setLongitude(77.601);
        location.setAccuracy(accuracy);
        // A current timestamp, so the fix reads as fresh.
        location.setTime(System.currentTimeMillis());
        gps.simulateLocation(location);
        idle(100);
    }

    /** The messages that the app handed to MqttService to publish. */
    private List<JSONObject> published() {
        // An intent whose message extra is not valid JSON fails the test with that parse error.
        return playHost().stream().filter(i -> MqttService.ACTION_PUBLISH.equals(i.getAction())).map(i -> {
            try {
                return new JSONObject(i.getStringExtra("message"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }).collect(Collectors.toList());
    }

    @Test
    public void trackingPublishesAccurateFixesToTheBrokerAndStops() throws Exception {
        // Listens on the user's tracking topic, to check what actually reaches the broker rather
        // than only what the app queued.
        MqttClient watcher = new MqttClient("tcp://controldesk.provider.example:1883", "desk-watcher", new MemoryPersistence());
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        watcher.connect();
        watcher.subscribe("usertracking/9876543210", (topic, message) -> received.add(new String(message.getPayload())));
        try {
            startTracking();
            // The track id the desk opened for this number must equal the one the app saved under
            // TrackId.
            String trackId = desk.openTracks.get("9876543210");
            assertEquals(trackId, app.getValue("TrackId"));
            Menu menu = activity.optionsMenu;
            assertEquals("Stop Tracking", menu.findItem(R.id.trackMe).getTitle().toString());
            assertTrue(menu.findItem(R.id.alert).isVisible());
            playHost();
            // Waits in real time until the app's flag shows that the broker connection is up.
            waitUntil("the broker connection", () -> app.isMqttConnected);

            // A fix with 80 m accuracy is expected to be dropped and one with 20 m sent. The next
            // playHost hands the publish to MqttService, and poll waits up to ten seconds for the
            // watcher to receive it.
            move(80);
            assertTrue(published().isEmpty());
            move(20);
            playHost();
            JSONObject sent = new JSONObject(received.poll(10, TimeUnit.SECONDS));
            assertEquals("0", sent.getString("alerttype"));
            assertEquals(trackId, sent.getString("trackId"));
            // Tolerance covers the small latitude offsets that move adds.
            assertEquals(12.931, sent.getDouble("latitude"), 0.1);
            assertEquals("20", sent.getString("accuracy"));

            // Stopping asks for confirmation. Once confirmed, the track is closed at the desk, the
            // menu title is restored and the alert item is hidden again.
            shadowOf(activity).clickMenuItem(R.id.trackMe);
            clickInLatestDialog(R.id.dialog_ok);
            assertTrue(desk.openTracks.isEmpty());
            assertEquals("Start Tracking", menu.findItem(R.id.trackMe).getTitle().toString());
            assertFalse(menu.findItem(R.id.alert).isVisible());
        } finally {
            watcher.disconnect();
        }
    }

    @Test
    public void gpsOffOpensTheGpsDialog() {
        launch();
        // With GPS off, confirming track-me opens the location settings screen and no track is
        // opened at the desk.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(activity).clickMenuItem(R.id.trackMe);
        clickInLatestDialog(R.id.dialog_ok);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(desk.openTracks.isEmpty());
    }

    @Test
    public void theAlarmSendsAnAlertWhenItsCountdownEndsOrAtOnceAndClosingSendsTheLast() throws Exception {
        startTracking();
        move(20);
        // Drains the publishes so far, so the later calls see only the alert messages.
        published();

        // Leaving the alert unanswered for 12 s of looper time is expected to publish alert type 1
        // without a press.
        shadowOf(activity).clickMenuItem(R.id.alert);
        idle(12000);
        assertEquals("1", published().get(0).getString("alerttype"));

        shadowOf(activity).clickMenuItem(R.id.alert);
        // The police and hospital buttons publish at once.
        clickInLatestDialog(R.id.alarmPolice);
        assertEquals("3", published().get(0).getString("alerttype"));
        shadowOf(activity).clickMenuItem(R.id.alert);
        clickInLatestDialog(R.id.alarmHospital);
        assertEquals("2", published().get(0).getString("alerttype"));
        shadowOf(activity).clickMenuItem(R.id.alert);
        // Cancel publishes nothing, even after the countdown would have run out.
        clickInLatestDialog(R.id.cancelBtn);
        idle(12000);
        assertTrue(published().isEmpty());

        // Destroying the activity while tracking publishes a final alert of type 4.
        controller.destroy();
        assertEquals("4", published().get(0).getString("alerttype"));
    }

    @Test
    public void closingTheScreenWhileTrackingStopsItsGpsUpdatesTimersAndLoops() {
        startTracking();
        move(20);
        // The drawables are captured so the test can later check with assertSame that no ad
        // rotation or icon change ran after destroy.
        Drawable ad = activity.adImageView.getDrawable();
        Drawable trackIcon = activity.optionsMenu.findItem(R.id.trackMe).getIcon();
        controller.pause().stop().destroy();
        int dialogs = ShadowDialog.getShownDialogs().size();
        // An hour of looper time would fire any timer or loop still posted. Yet no listener, new
        // dialog or drawable change is allowed.
        idle(3_600_000);
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertSame(ad, activity.adImageView.getDrawable());
        assertSame(trackIcon, activity.optionsMenu.findItem(R.id.trackMe).getIcon());
    }

    @Test
    public void theAlertNeedsTrackMe() {
        launch();
        // Without tracking on, the alert item shows an error dialog instead of the alert.
        shadowOf(activity).clickMenuItem(R.id.alert);
        assertEquals("Please enable Track Me to use this service.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.error_dilog_message)).getText().toString());
    }
}
