/*
 * Stand-in for Google Play services' GoogleCloudMessaging (push), which can't be had here. It gives
 * a new registration id and reads a message's type. Pushes that the backend replacement sends wait
 * in an outbox under the device's registration id; handing them to the app (an intent to
 * GcmBroadcastReceiver with the push's data as extras) is the host's part.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final Map<String, List<Map<String, String>>> outbox =
            new HashMap<String, List<Map<String, String>>>();

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        return "reg-" + UUID.randomUUID();
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }

    /** Queues a push for the device with this registration id. */
    public static synchronized void push(String registrationId, Map<String, String> data) {
        if (!outbox.containsKey(registrationId)) {
            outbox.put(registrationId, new ArrayList<Map<String, String>>());
        }
        outbox.get(registrationId).add(data);
    }

    /** Takes the pushes waiting for this registration id, oldest first. */
    public static synchronized List<Map<String, String>> takePushes(String registrationId) {
        List<Map<String, String>> pushes = outbox.remove(registrationId);
        return pushes == null ? new ArrayList<Map<String, String>>() : pushes;
    }
}
