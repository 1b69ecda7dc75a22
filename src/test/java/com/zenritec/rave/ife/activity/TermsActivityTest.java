/*
 * Drives the first-launch flow through Host. The first launch must show TermsActivity with its
 * terms text filled in. Agreeing finishes that activity and opens SplashActivity, which must lead
 * on to MainActivity. A second launch then skips the terms, so the test depends on the acceptance
 * surviving into the later launch.
 */
package com.zenritec.rave.ife.activity;

import android.app.Activity;

import com.zenritec.s7.ife.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.host.Host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TermsActivityTest {

    @Test
    public void termsAreAcceptedOnceAndLaterLaunchesGoStraightToTheSplash() {
        Activity first = Host.launch();
        assertTrue(Host.describe(), first instanceof TermsActivity);
        String page = Host.describe();
        assertTrue(page, page.contains(first.getString(R.string.rw_terms)));
        // The raw placeholder must be gone, which shows the terms page was filled in before it was
        // displayed.
        assertFalse(page, page.contains("{{content}}"));

        Host.tap("rw_terms_agree_button");
        assertTrue(Host.describe(), Host.current() instanceof SplashActivity);
        assertTrue(first.isFinishing());
        // Waiting for MainActivity lets the splash run to its end before the relaunch. runUntil
        // gives false when its 30000 limit passes, so the result is asserted with a description of
        // the screen.
        boolean reached = Host.runUntil(() -> Host.current() instanceof MainActivity, 30000);
        assertTrue("MainActivity expected on " + Host.describe(), reached);

        // This launch runs in the same test after acceptance, so it must open the splash and not
        // the terms.
        Activity again = Host.launch();
        assertTrue(Host.describe(), again instanceof SplashActivity);
    }
}
