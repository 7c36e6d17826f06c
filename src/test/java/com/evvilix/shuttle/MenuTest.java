/*
 * Covers the remaining menu features. These are the about dialog's version and page links, the
 * timetable screen, and the chat shortcut, which depends on whether its app is installed. They
 * also include exiting with the back button, the ad image's link and the reminder service's post
 * to the desk. Robolectric records started activities and services instead of running them, so
 * each test reads the recorded intents. Each test launches its own activity, except the reminder
 * test, which builds only the service.
 */
package com.evvilix.shuttle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvilix.shuttle.util.MqttService;
import com.torrovex.service.RemiderService;

import controldesk.ControlDesk;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.ReminderData;

public class MenuTest extends ShuttleRun {

    @Test
    public void aboutShowsTheVersionAndOpensPagesWhenOnline() {
        launch();
        shadowOf(activity).clickMenuItem(R.id.about);
        assertEquals("Version: 3.0.6",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.app_version)).getText().toString());
        clickInLatestDialog(R.id.facebook);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().startsWith("https://www.facebook.com/"));

        // Clearing the active network makes the next link press show the offline toast instead of
        // starting an activity.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        clickInLatestDialog(R.id.twitter);
        assertEquals("Please connect to a network, and try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timingsOpenTheTimetable() {
        launch();
        shadowOf(activity).clickMenuItem(R.id.shuttle_timings);
        Intent timetable = shadowOf(activity).getNextStartedActivity();
        // Builds the timetable screen from the recorded intent. Its first content child is
        // expected to be a text view that holds the hours.
        TimetableActivity screen = Robolectric.buildActivity(TimetableActivity.class, timetable).setup().get();
        String shown = ((TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
        assertTrue(shown, shown.contains("8:00 AM to 12:00 PM and 4:00 PM to 9:30 PM"));
    }

    @Test
    public void whatsAppOpensTheChatWhenInstalled() {
        launch();
        shadowOf(activity).clickMenuItem(R.id.sendToWhatApp);
        // Without the package installed, the app only shows a toast. Installing a PackageInfo with
        // that name is enough for the next press to build an SMS-to intent bound to that package.
        assertEquals("Please install whatsapp to send a message to whatsapp number", ShadowToast.getTextOfLatestToast());

        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        shadowOf(activity).clickMenuItem(R.id.sendToWhatApp);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, chat.getAction());
        assertEquals("smsto:+919000033333", chat.getDataString());
        assertEquals("com.whatsapp", chat.getPackage());
    }

    @Test
    public void exitUnsubscribesTheRouteClosesAndStopsMqtt() {
        // Registered before launch so it catches the local close broadcast that the exit sends.
        List<Intent> closes = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                closes.add(intent);
            }
        }, new IntentFilter("com.votarytech.shuttle.close"));
        launch();
        chooseRoute(1);
        playHost();

        // Back press shows a confirm dialog, and its OK button starts the unsubscribe, sends the
        // close broadcast and finishes the activity.
        activity.onBackPressed();
        clickInLatestDialog(R.id.dialog_ok);
        // chooseRoute's playHost already drained the earlier service starts, so the unsubscribe is
        // the first new one. currentTopic still holds the route's topic.
        assertEquals(MqttService.ACTION_UNSUBSCRIBE, playHost().get(0).getAction());
        assertEquals("sheshuttle/Route A/#", app.getValue("currentTopic"));
        assertEquals(1, closes.size());
        assertTrue(activity.isFinishing());
        // Destroying the activity stops MqttService, which Robolectric records as the next stopped
        // service.
        controller.destroy();
        assertEquals(MqttService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theAdImageOpensItsPage() {
        launch();
        activity.findViewById(R.id.ad_img_view).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://www.provider.example/", page.getDataString());
    }

    @Test
    public void theReminderServiceSendsTheReminderToTheDesk() throws Exception {
        // The constructor's values are checked one by one against the fields the desk receives, so
        // their order here matters.
        ReminderData reminder = new ReminderData(ControlDesk.REMINDER_URL, "9876543210", "T77", "3,4", "1,2", "10:15", "7");
        // Builds the service directly with the reminder as an extra. waitUntil polls in real time
        // in case the post finishes after startCommand returns.
        Robolectric.buildService(RemiderService.class, new Intent().putExtra("reminderData", reminder))
                .create().startCommand(0, 1);
        waitUntil("the reminder", () -> !desk.reminders.isEmpty());
        Map<String, String> sent = desk.reminders.get(0);
        assertEquals("9876543210", sent.get("MSISDN"));
        assertEquals("T77", sent.get("TRIPID"));
        assertEquals("3,4", sent.get("APPROACHINGINDEXES"));
        assertEquals("1,2", sent.get("CROSSEDINDEXES"));
        assertEquals("10:15", sent.get("CLIENTTIME"));
        assertEquals("7", sent.get("TENANTID"));
    }
}
