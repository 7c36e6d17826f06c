/*
 * Delivers the MESSAGE_RECEIVED broadcast to code that registers a MessageReceiver. The receiver
 * unpacks the topic and payload extras and passes them to the most recently set listener.
 */
package com.evvilix.shuttle.servicedelegate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the messages that MqttService broadcasts to a listener.
 */
public class MqttServiceDelegate {

    public interface MessageListener {
        void onMessageReceived(String topic, byte[] msg);
    }

    public static class MessageReceiver extends BroadcastReceiver {
        private MessageListener messageListener;

        public void setMessageListener(MessageListener messageListener) {
            this.messageListener = messageListener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast that arrives before any listener is set is dropped.
            if (messageListener != null) {
                // These extra names are the ones MqttService.messageArrived puts on the intent.
                messageListener.onMessageReceived(intent.getStringExtra("topic"), intent.getByteArrayExtra("message"));
            }
        }
    }
}
