/*
 * Runs the app's single MQTT client as a started service. onCreate queues the connect on the
 * worker, and each later start intent queues a subscribe, unsubscribe or publish behind it. Each
 * queued task first checks that the client exists and is connected, so work queued after a failed
 * connect is skipped. Topic names and the client id come from the application's stored values
 * (msisdn, subscribeTopic, currentTopic), so those values must be saved before the matching call.
 * Incoming messages arrive on the client's callback thread and are rebroadcast, and
 * isMqttConnected on the application follows the connection state.
 */
package com.evvilix.shuttle.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.evvilix.shuttle.R;
import com.evvilix.shuttle.VTShuttleApplication;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the MQTT connection: bus positions, breaks and route status come in and are broadcast as
 * MESSAGE_RECEIVED; the user's tracking messages go out. All broker work runs in order on one
 * worker thread, so a subscribe or publish waits for the connection.
 */
public class MqttService extends Service implements MqttCallback {
    /**
     * start, subscribe and unsubscribe wrap these actions. ACTION_PUBLISH has no helper, and its
     * intent must carry a "message" string extra.
     */
    public static final String ACTION_START = "com.evvilix.mqttstart";
    public static final String ACTION_SUBSCRIBE = "com.evvilix.mqttsubscribe";
    public static final String ACTION_UNSUBSCRIBE = "com.evvilix.mqttunsubscribe";
    public static final String ACTION_PUBLISH = "com.evvilix.mqttpublish";
    /**
     * Broadcast action carrying a "topic" string extra and a "message" byte-array extra.
     */
    public static final String MESSAGE_RECEIVED = "com.vt.shutttle.services.mqtt.MSGRECVD";
    private static final String TAG = "MqttService";

    /**
     * A single thread runs tasks in submission order, so the connect from onCreate always runs
     * before any subscribe or publish queued later.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private VTShuttleApplication app;
    /**
     * Assigned by connect on the worker thread and used by the tasks that onBroker queues on that
     * same thread.
     */
    private MqttClient client;

    /**
     * onStartCommand does nothing for ACTION_START. The first startService creates the service,
     * and its onCreate does the connecting.
     */
    public static void start(Context context) {
        send(context, ACTION_START);
    }

    public static void subscribe(Context context) {
        send(context, ACTION_SUBSCRIBE);
    }

    public static void unsubscribe(Context context) {
        send(context, ACTION_UNSUBSCRIBE);
    }

    /**
     * startService creates the service on its first call, then delivers this intent to
     * onStartCommand.
     */
    private static void send(Context context, String action) {
        context.startService(new Intent(context, MqttService.class).setAction(action));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = (VTShuttleApplication) getApplication();
        final String brokerUri = getString(R.string.mqtt_broker_uri);
        // The client id is built from the stored msisdn, which is read only once, at creation.
        final String clientId = "shuttle_" + app.getValue("msisdn");
        // The connect is queued instead of run here so that onCreate returns without blocking on
        // the network.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                connect(brokerUri, clientId);
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts this sticky service.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_SUBSCRIBE.equals(action)) {
            // The topic is read when the intent arrives, not when the queued task runs.
            final String topic = app.getValue("subscribeTopic");
            onBroker("subscribe " + topic, client -> client.subscribe(topic));
        } else if (ACTION_UNSUBSCRIBE.equals(action)) {
            final String topic = app.getValue("currentTopic");
            onBroker("unsubscribe " + topic, client -> client.unsubscribe(topic));
        } else if (ACTION_PUBLISH.equals(action)) {
            final String topic = "usertracking/" + app.getValue("msisdn");
            // The payload is the bytes of the "message" extra in the platform's default charset.
            final byte[] message = intent.getStringExtra("message").getBytes();
            // Publishes with QoS 1 (at least once) and without the retained flag.
            onBroker("publish " + topic, client -> client.publish(topic, message, 1, false));
        }
        // START_STICKY makes the system recreate the service after it is killed, and it then
        // redelivers a null intent.
        return START_STICKY;
    }

    /**
     * Lets the lambdas throw MqttException, which Runnable.run cannot.
     */
    private interface BrokerWork {
        void run(MqttClient client) throws MqttException;
    }

    /**
     * Runs the work on the worker thread, once connected.
     */
    private void onBroker(final String what, final BrokerWork work) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // When the connect failed or the connection dropped, the work is skipped
                    // without a log entry. Only exceptions thrown by the work itself reach the
                    // catch.
                    if (client != null && client.isConnected()) {
                        work.run(client);
                    }
                } catch (MqttException e) {
                    // what names the operation in the log line, for example "subscribe" followed
                    // by its topic.
                    Log.e(TAG, what, e);
                }
            }
        });
    }

    private void connect(String brokerUri, String clientId) {
        try {
            client = new MqttClient(brokerUri, clientId, new MemoryPersistence());
            client.setCallback(this);
            MqttConnectOptions options = new MqttConnectOptions();
            // With a clean session the broker keeps no subscriptions, so the two fixed filters are
            // subscribed right after connecting.
            options.setCleanSession(true);
            client.connect(options);
            // "#" matches every subtopic under busstatus/ and break/. Route topics are added
            // separately through ACTION_SUBSCRIBE.
            client.subscribe(new String[]{"busstatus/#", "break/#"});
            // Set only after both the connect and the subscribe succeed; an exception from either
            // leaves it unchanged.
            app.isMqttConnected = true;
        } catch (MqttException e) {
            Log.e(TAG, "connect " + brokerUri, e);
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // Runs on the client's callback thread. The raw payload bytes are forwarded without
        // decoding.
        sendBroadcast(new Intent(MESSAGE_RECEIVED).putExtra("topic", topic).putExtra("message", message.getPayload()));
    }

    @Override
    public void connectionLost(Throwable cause) {
        // Only the flag is cleared; the client object remains assigned.
        app.isMqttConnected = false;
        Log.e(TAG, "connection lost", cause);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        app.isMqttConnected = false;
        // The disconnect is queued behind any pending work. shutdown then lets queued tasks finish
        // but accepts no new ones.
        onBroker("disconnect", client -> client.disconnect());
        worker.shutdown();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, so binding returns no interface.
        return null;
    }
}
