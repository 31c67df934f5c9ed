// Stand-in for the analytics SDK's EventReporter. A plain stand-in for this build: it only logs
// each call and sends nothing anywhere.
package com.analytics.agent;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Records page, activity and event calls in the log.
 */
public class EventReporter {

    private static final String TAG = "EventReporter";

    private EventReporter() {
    }

    /**
     * Called when an activity is paused.
     */
    public static void onActivityPause(Activity activity) {
        Log.i(TAG, "onActivityPause " + activity.getClass().getSimpleName());
    }

    /**
     * Called when an activity is resumed.
     */
    public static void onActivityResume(Activity activity) {
        Log.i(TAG, "onActivityResume " + activity.getClass().getSimpleName());
    }

    /**
     * Marks the start of a named page.
     */
    public static void onPageStart(String page) {
        Log.i(TAG, "onPageStart " + page);
    }

    /**
     * Marks the end of a named page.
     */
    public static void onPageEnd(String page) {
        Log.i(TAG, "onPageEnd " + page);
    }

    /**
     * Records an event by its id.
     */
    public static void onEvent(Context context, String eventId) {
        Log.i(TAG, "onEvent " + eventId);
    }

    /**
     * Records an event by its id, with parameters.
     */
    public static void onEvent(Context context, String eventId, Map<String, String> params) {
        Log.i(TAG, "onEvent " + eventId + " " + params);
    }
}
