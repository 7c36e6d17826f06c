/*
 * Publishes bus, break and route-status messages with a real MQTT client to a broker on the
 * network. It waits for the home screen to show each change in the map markers, the no-buses text
 * and the route spinner. The app hears these messages only after playHost has run MqttService's
 * start and the service has subscribed the chosen route's topic. Because that may not have
 * happened yet, publishUntil repeats each message until its check passes or fifteen seconds of
 * real time run out.
 */
package com.evvilix.shuttle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;

import java.util.Optional;
import java.util.function.BooleanSupplier;

import unnamed.MapMarker;

/** Against the broker on this machine (mosquitto): messages reach the home screen through MqttService. */
public class LiveBusTest extends ShuttleRun {
    /**
     * Connected inside the test and disconnected in its finally block, even when a check fails.
     */
    private MqttClient bus;

    /**
     * The bus marker carries the route's name as its title, which is how it is told apart from the
     * stop markers.
     */
    private Optional<MapMarker> busMarker() {
        return VTShuttleHomeActivity.googleMap.markers.stream().filter(m -> "Route A".equals(m.getTitle())).findFirst();
    }

    /** Publishes until the app shows the change: the app's subscription may still be on its way. */
    private void publishUntil(String topic, String message, String what, BooleanSupplier shown) throws Exception {
        // Checks before publishing, so a change already shown sends nothing. Messages are not
        // retained, so any sent before the app subscribes are lost, hence the repeats.
        long end = System.currentTimeMillis() + 15000;
        while (!shown.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not shown: " + what);
            }
            bus.publish(topic, message.getBytes(), 1, false);
            waitFor(300);
        }
    }

    /**
     * Sleeps in 20 ms steps so network threads can run, and advances the main looper 50 ms per
     * step. For example, waitFor(300) makes at most about 15 rounds, or about 750 ms of looper
     * time.
     */
    private void waitFor(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            idle(50);
        }
    }

    @Test
    public void busMessagesAddMoveAndRemoveBusesAndRoutes() throws Exception {
        launch();
        chooseRoute(1);
        playHost();
        bus = new MqttClient("tcp://controldesk.provider.example:1883", "bus-9000000001", new MemoryPersistence());
        bus.connect();
        try {
            String topic = "sheshuttle/Route A/bus1";
            // Alert type 0 with a position is expected to add the marker at that spot and hide the
            // no-buses text; the next one with new coordinates moves it.
            publishUntil(topic, busMessage("0", 12.909, 77.600), "bus added", () -> busMarker().isPresent());
            assertEquals(new LatLng(12.909, 77.600), busMarker().get().getPosition());
            assertEquals(View.GONE, activity.findViewById(R.id.nobusesalert).getVisibility());

            publishUntil(topic, busMessage("0", 12.912, 77.600), "bus moved",
                    () -> busMarker().get().getPosition().equals(new LatLng(12.912, 77.600)));

            String now = String.valueOf(System.currentTimeMillis());
            // Both break messages use the same clientTime of now. breakType 5 is expected to swap
            // in the break icon, and 8 to bring back the bus icon.
            publishUntil("break/Route A/bus1", "{\"clientTime\":\"" + now + "\",\"breakType\":\"5\"}", "break icon",
                    () -> busMarker().get().getIcon().resourceId == R.drawable.bus_break_icon);
            publishUntil("break/Route A/bus1", "{\"clientTime\":\"" + now + "\",\"breakType\":\"8\"}", "bus icon",
                    () -> busMarker().get().getIcon().resourceId == R.drawable.ic_bus_icon);

            // Alert type 2 removes the marker, and the route-specific no-buses text appears.
            publishUntil(topic, busMessage("2", 12.912, 77.600), "bus removed", () -> !busMarker().isPresent());
            assertTrue(text(R.id.nobusesalert).startsWith("No buses are running in this route currently."));

            // A STARTED status with one active bus adds the route to the spinner, and a STOPPED
            // status with zero removes it again.
            publishUntil("busstatus/103", "{\"routeid\":\"103\",\"routename\":\"Route C\",\"activebuses\":\"1\",\"status\":\"STARTED\"}",
                    "route added", () -> entries(routeSpinner()).contains("Route C"));
            publishUntil("busstatus/103", "{\"routeid\":\"103\",\"routename\":\"Route C\",\"activebuses\":\"0\",\"status\":\"STOPPED\"}",
                    "route dropped", () -> !entries(routeSpinner()).contains("Route C"));
        } finally {
            bus.disconnect();
        }
    }
}
