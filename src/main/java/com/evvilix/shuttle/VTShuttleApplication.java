/*
 * Application object that the app's components share through getApplication(). It holds the MQTT
 * connection flag, reads and writes string values in the private "shuttle_users" preferences, and
 * shows toasts.
 */
package com.evvilix.shuttle;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import unnamed.PreferenceUtils;

public class VTShuttleApplication extends Application {
    /**
     * MqttService sets this true once it has connected and subscribed, and false when the
     * connection is lost or the service is destroyed.
     */
    public boolean isMqttConnected = false;

    /**
     * A value of the "shuttle_users" preferences, "" when unset.
     */
    public String getValue(String key) {
        return PreferenceUtils.getInstance().getString(this, "shuttle_users", key);
    }

    /**
     * Writes to the same file that getValue reads; apply() saves in the background and does not
     * report failure.
     */
    public void putValue(String key, String value) {
        getSharedPreferences("shuttle_users", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public void showToast(String text, int duration) {
        Toast.makeText(this, text, duration).show();
    }
}
