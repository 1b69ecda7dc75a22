/*
 * Test helpers for the cabin channel: one asserts, with a wait, that the server sees the app
 * subscribed to all three cabin topics; the other reports which cabin overlay text is showing.
 */
package com.zenritec.rave.ife.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenritec.s7.ife.R;

import java.util.Map;

import standin.host.Host;

import static org.junit.Assert.assertTrue;

/** The cabin side of the tests: waiting for the app's STOMP subscriptions and reading the cabin overlay. */
final class CabinEvents {

    private CabinEvents() {
    }

    /** Waits until the app's WebSocket subscribes the PA, status and flight-info topics. */
    static void awaitSubscriptions() {
        assertTrue("the app subscribes the cabin topics: " + Host.server().subscriptions(), Host.runUntil(() -> {
            boolean pa = false;
            boolean status = false;
            boolean flight = false;
            // Each session map is searched by value, and the topics may be spread over different
            // sessions; all three must turn up somewhere before the wait ends.
            for (Map<String, String> session : Host.server().subscriptions()) {
                pa |= session.containsValue("/topic/pa");
                status |= session.containsValue("/topic/status");
                flight |= session.containsValue("/topic/flightinfo");
            }
            return pa && status && flight;
        }, 15000));
    }

    /** The text of the cabin overlay shown over the activity, or "" when none shows. */
    static String overlayText(Activity activity) {
        // The overlay is recognized only by reading exactly one of these two localized strings.
        String pa = activity.getString(R.string.rw_cabin_public_announcement);
        String decompression = activity.getString(R.string.rw_cabin_decompression);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Only direct children of the content frame are checked, and only a shown TextView counts.
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof TextView && child.isShown()) {
                String text = ((TextView) child).getText().toString();
                if (text.equals(pa) || text.equals(decompression)) {
                    return text;
                }
            }
        }
        return "";
    }
}
