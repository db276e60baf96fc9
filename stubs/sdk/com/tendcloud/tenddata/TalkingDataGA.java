// Stand-in for the TalkingData game analytics SDK (not the real SDK): keeps a device id and the event names.
package com.tendcloud.tenddata;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TalkingDataGA {
    private static final String TAG = "TalkingDataGA";
    private static final List<String> events = new ArrayList<>();

    public static void init(Context context, String appId, String channelId) {
        Log.i(TAG, "init appId=" + appId + " channelId=" + channelId);
    }

    /** A random id made on first use and kept in the app's preferences for the install. */
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("talkingdata_stand_in", Context.MODE_PRIVATE);
        String id = prefs.getString("deviceId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("deviceId", id).commit();
        }
        return id;
    }

    public static void onEvent(String eventId, Map<String, Object> values) {
        synchronized (events) {
            events.add(eventId);
        }
        Log.i(TAG, "onEvent " + eventId + " " + values);
    }

    /** For tests: the event names given since the last call, oldest first. */
    public static List<String> takeEvents() {
        synchronized (events) {
            List<String> taken = new ArrayList<>(events);
            events.clear();
            return taken;
        }
    }
}
