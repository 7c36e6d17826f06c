/*
 * Base class for every test here. Before each test it runs AsyncTasks inline, copies the
 * registered user's JSON into the app's preferences as strings, grants fine location and starts a
 * ControlDesk on port 80. After each test it stops the desk and destroys the MqttService if one
 * was built. launch must come before the helpers that read activity. The main looper is driven by
 * idle rather than real time. playHost acts as the system for services: it drains recorded service
 * starts and hands each MqttService start to one instance kept for the whole test.
 */
package com.evvilix.shuttle;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvilix.shuttle.util.MqttService;

import controldesk.ControlDesk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as a phone would after registration: the registered user's preferences, the
 * control desk stand-in on this machine, and the host's part for the services that the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShuttleRun {
    /**
     * A path relative to the working directory. The same file seeds the preferences and is handed
     * to the desk.
     */
    static final File REGISTERED_USER = new File("stubs/registered_user.json");
    protected VTShuttleApplication app;
    protected ControlDesk desk;
    protected VTShuttleHomeActivity activity;
    protected ActivityController<VTShuttleHomeActivity> controller;
    /**
     * Null until playHost first meets an MqttService start, then reused so every later start
     * reaches the same instance.
     */
    private ServiceController<MqttService> mqttService;

    @Before
    public void registerUser() throws Exception {
        // AsyncTask work runs on the calling thread, so a request finishes within the click or
        // idle that triggered it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = (VTShuttleApplication) RuntimeEnvironment.getApplication();
        JSONObject user = new JSONObject(new String(Files.readAllBytes(REGISTERED_USER.toPath()), StandardCharsets.UTF_8));
        for (Iterator<String> keys = user.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Every value is stored as its string form, so a JSON number 7 becomes "7" and nested
            // objects become JSON text.
            app.putValue(key, user.get(key).toString());
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        desk = new ControlDesk(REGISTERED_USER, 80);
    }

    @After
    public void stopDesk() {
        desk.stop();
        if (mqttService != null) {
            mqttService.destroy();
        }
    }

    protected VTShuttleHomeActivity launch() {
        // setup runs create, start, resume and visible, so the menu and views exist afterwards.
        controller = Robolectric.buildActivity(VTShuttleHomeActivity.class).setup();
        activity = controller.get();
        // Runs main-looper work that startup posted within its first 100 ms.
        idle(100);
        return activity;
    }

    protected void idle(long millis) {
        // Advances the paused main looper's clock and runs whatever falls due, so timers fire
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Chooses the route in the spinner and lets the route load and its topic be subscribed. */
    protected void chooseRoute(int position) {
        routeSpinner().setSelection(position);
        // Three seconds of looper time, not real time, for the route to load and its subscribe to
        // be queued.
        idle(3000);
    }

    protected Spinner routeSpinner() {
        return (Spinner) activity.findViewById(R.id.route_change_dialog_spinner);
    }

    protected List<String> entries(Spinner spinner) {
        List<String> entries = new ArrayList<>();
        // Reads from the adapter rather than the shown selection, so prompt entries are included.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            entries.add(spinner.getAdapter().getItem(i).toString());
        }
        return entries;
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The host's part: runs each service that the app started, keeping one MqttService as Android does. */
    protected List<Intent> playHost() {
        List<Intent> started = new ArrayList<>();
        // Takes each recorded start in order until none remain, so a second call returns only the
        // starts made since the first.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
            if (intent.getComponent().getClassName().equals(MqttService.class.getName())) {
                if (mqttService == null) {
                    // create runs only once, as the system does for a service that is already
                    // running.
                    mqttService = Robolectric.buildService(MqttService.class, intent).create();
                }
                // The startId is the intent's 1-based position in this batch.
                mqttService.withIntent(intent).startCommand(0, started.size());
            }
        }
        return started;
    }

    /**
     * Polls in real time for work on other threads. Each round sleeps 20 ms and then runs
     * main-looper tasks already due, without moving the clock. It fails after 15 s.
     */
    protected void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A message as MqttService hands it on from the broker. */
    protected void deliver(String topic, String json) {
        // Skips the broker by sending the broadcast that MqttService sends, with the payload as
        // bytes, then gives the receiver a second of looper time.
        app.sendBroadcast(new Intent(MqttService.MESSAGE_RECEIVED).putExtra("topic", topic).putExtra("message", json.getBytes()));
        idle(1000);
    }

    protected static String busMessage(String alertType, double lat, double lng) {
        // Latitude and longitude appear twice, once on their own and once joined in
        // onpathbuslocation. For example, busMessage("0", 12.909, 77.600) gives "12.909", "77.6"
        // and "12.909,77.6".
        return "{\"alerttype\":\"" + alertType + "\",\"isTripStarted\":\"YES\",\"latitude\":\"" + lat + "\",\"longitude\":\"" + lng
                + "\",\"msisdn\":\"9000000001\",\"direction\":\"F\",\"onpathbuslocation\":\"" + lat + "," + lng + "\"}";
    }

    protected Dialog clickInLatestDialog(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // findViewById returns null when the id is not in the newest dialog, so the test fails
        // there. The idle afterwards runs whatever the click posted.
        dialog.findViewById(id).performClick();
        idle(100);
        return dialog;
    }
}
