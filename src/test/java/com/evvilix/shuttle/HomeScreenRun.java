package com.evvilix.shuttle;

import android.view.View;

import org.junit.Test;

/**
 * The start: launches the home screen as a phone would after registration (see ShuttleRun) and
 * prints what it shows. Run it with
 * mvn -q test -Dtest=HomeScreenRun
 */
public class HomeScreenRun extends ShuttleRun {

    @Test
    public void start() {
        launch();
        System.out.println("services started: " + playHost());
        idle(1000);
        System.out.println("route spinner: " + entries(routeSpinner()));
        System.out.println("ticker: " + text(R.id.tv_routedisplay_nextstop));
        View noBuses = activity.findViewById(R.id.nobusesalert);
        System.out.println("no-buses text: " + (noBuses.getVisibility() == View.VISIBLE ? text(R.id.nobusesalert) : "(hidden)"));
    }
}
