/* Stand-in for Google Analytics, which no registry here serves: each hit goes to the log and nowhere else. */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final String name;
    private final Map<String, String> fields = new HashMap<String, String>();

    Tracker(String name) {
        this.name = name;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        fields.put("adid", String.valueOf(enabled));
    }

    public void enableAutoActivityTracking(boolean enabled) {
        fields.put("auto", String.valueOf(enabled));
    }

    public void setScreenName(String screenName) {
        fields.put("screen", screenName);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<String, String>(fields);
        all.putAll(hit);
        Log.i("Tracker", name + " " + all);
    }
}
