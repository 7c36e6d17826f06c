/*
 * Checks the home screen just after launch. The route spinner shows a prompt plus only the routes
 * with active buses, and the ticker begins with the app_message preference. MqttService is the
 * first service started, and a receiver listens for its message broadcast. The ad image switches
 * to the second picture after ten seconds of main-looper time. A second launch with no active
 * buses shows the no-buses text instead.
 */
package com.evvilix.shuttle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.evvilix.shuttle.util.MqttService;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class HomeScreenTest extends ShuttleRun {

    @Test
    public void startShowsTheRoutesWithActiveBusesTheTickerAndStartsMqtt() {
        launch();

        assertEquals(Arrays.asList("Select a Route", "Route A", "Route B"), entries(routeSpinner()));
        assertTrue(text(R.id.tv_routedisplay_nextstop).startsWith(app.getValue("app_message")));
        List<Intent> started = playHost();
        assertEquals(MqttService.ACTION_START, started.get(0).getAction());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.getIntentFilter().hasAction(MqttService.MESSAGE_RECEIVED)));
        ImageView ad = (ImageView) activity.findViewById(R.id.ad_img_view);
        assertEquals(R.drawable.reachsafe_ad_one, shadowOf(ad.getDrawable()).getCreatedFromResId());
        idle(10000);
        assertEquals(R.drawable.reachsafe_ad_two, shadowOf(ad.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void noRouteWithActiveBuses() {
        // Overwrites the seeded routes before launch with a single route whose activeBuses is 0,
        // so no route qualifies for the spinner.
        app.putValue("routesArray", "[{\"routeId\":\"103\",\"routeName\":\"Route C\",\"activeBuses\":\"0\"}]");
        launch();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.nobusesalert).getVisibility());
        assertEquals("No buses are running at this moment.", text(R.id.nobusesalert));
    }
}
