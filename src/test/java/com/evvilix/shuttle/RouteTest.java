/*
 * Checks what choosing a route does on the home screen. The route is drawn as a six-point line,
 * and its four stops fill the stop spinner after a prompt entry. Each stop gets a marker, the
 * route's topic is subscribed through MqttService, and the ticker names the route. A stored route
 * that the desk does not know brings an alert asking to select again. A stopped desk and a missing
 * network each give their own toast.
 */
package com.evvilix.shuttle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Spinner;

import com.evvilix.shuttle.util.MqttService;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import unnamed.MapMarker;

public class RouteTest extends ShuttleRun {

    @Test
    public void choosingARouteDrawsItListsItsStopsAndSubscribesItsTopic() {
        launch();
        chooseRoute(1);

        List<LatLng> drawn = VTShuttleHomeActivity.googleMap.polylines.get(0).points;
        assertEquals(6, drawn.size());
        assertEquals(new LatLng(12.900, 77.600), drawn.get(0));
        assertEquals(new LatLng(12.945, 77.600), drawn.get(5));
        assertEquals(Arrays.asList("Select a Bus Stop", "Stop 1", "Stop 2", "Stop 3", "Stop 4"),
                entries((Spinner) activity.findViewById(R.id.bus_stop_spinner)));
        assertEquals(Arrays.asList("Stop 1", "Stop 2", "Stop 3", "Stop 4"),
                VTShuttleHomeActivity.googleMap.markers.stream().map(MapMarker::getTitle).collect(Collectors.toList()));
        List<Intent> started = playHost();
        // playHost returns starts in the order they were made, so the subscribe for the chosen
        // route comes last, after the start from launch.
        assertEquals(MqttService.ACTION_SUBSCRIBE, started.get(started.size() - 1).getAction());
        assertEquals("sheshuttle/Route A/#", app.getValue("subscribeTopic"));
        assertTrue(text(R.id.tv_routedisplay_nextstop).contains("Selected Route: Route A"));
    }

    @Test
    public void aRouteTheDeskDoesNotKnowAsksToSelectAgain() {
        // The seeded route list is replaced with a route id the desk has no data for, so loading
        // it fails with the reselect alert.
        app.putValue("routesArray", "[{\"routeId\":\"999\",\"routeName\":\"Route Z\",\"activeBuses\":\"1\"}]");
        launch();
        chooseRoute(1);

        assertEquals("Routes have been updated, please select the route again",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void deskDownOrOffline() {
        launch();
        // Stopping the desk makes the route request fail to connect.
        desk.stop();
        chooseRoute(1);
        assertEquals("Unable to connect server. ", ShadowToast.getTextOfLatestToast());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no network, the app refuses before trying the desk. A different position is chosen
        // because setting the current selection again does not fire the spinner's listener.
        chooseRoute(2);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }
}
