package com.evvilix.shuttle.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Target of the home screen's geofence intent: logs the transition that it gets.
 */
public class GeofenceTransitionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("GeofenceTransition", "transition " + intent.getAction() + " " + intent.getExtras());
    }
}
