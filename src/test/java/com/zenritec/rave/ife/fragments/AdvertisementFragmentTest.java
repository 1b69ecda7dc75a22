/*
 * Follows the splash after the terms are accepted and records each distinct value the countdown
 * counter shows while visible, until MainActivity appears. The recorded sequence must begin 3, 2,
 * 1.
 */
package com.zenritec.rave.ife.fragments;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.zenritec.rave.ife.activity.MainActivity;
import com.zenritec.rave.ife.activity.SplashActivity;
import com.zenritec.s7.ife.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AdvertisementFragmentTest {

    @Test
    public void theAdCountsDownFromTheSplashDurationThenOpensTheMainScreen() {
        Host.launch();
        Host.tap("rw_terms_agree_button");

        // Filled from inside the runUntil condition, so it holds every value seen across all
        // polls.
        final List<String> counts = new ArrayList<>();
        boolean reached = Host.runUntil(() -> {
            Activity activity = Host.current();
            if (activity instanceof SplashActivity) {
                TextView counter = (TextView) activity.findViewById(R.id.rw_splash_progress_counter);
                // A hidden counter counts as empty text and is never recorded.
                String text = counter.getVisibility() == View.VISIBLE ? counter.getText().toString() : "";
                // The same number is seen on many polls, so a value is added only when it differs
                // from the last one recorded.
                if (!text.isEmpty() && (counts.isEmpty() || !counts.get(counts.size() - 1).equals(text))) {
                    counts.add(text);
                }
            }
            return activity instanceof MainActivity;
        }, 30000);
        assertTrue("MainActivity expected on " + Host.describe(), reached);

        // the stand-in's splash.json gives a duration of 3 seconds
        assertEquals(Arrays.asList("3", "2", "1"), counts.subList(0, Math.min(3, counts.size())));
    }
}
