package com.zenritec.rave.ife;

import android.app.Activity;
import android.view.View;

import com.zenritec.rave.ife.activity.MainActivity;
import com.zenritec.rave.ife.activity.TermsActivity;
import com.zenritec.s7.ife.R;

import standin.host.Host;

import static org.junit.Assert.assertTrue;

/** Brings a test to a screen the way a passenger gets there: launch, agree to the terms, startup. */
public final class TestApp {

    private TestApp() {
    }

    /** Launches the app, agrees to the terms and waits until MainActivity is on top. */
    public static MainActivity toMainScreen() {
        Activity activity = Host.launch();
        if (activity instanceof TermsActivity) {
            View agree = activity.findViewById(R.id.rw_terms_agree_button);
            assertTrue("terms page has its agree button", agree.performClick());
        }
        boolean reached = Host.runUntil(() -> Host.current() instanceof MainActivity, 30000);
        assertTrue("main screen reached: " + Host.describe(), reached);
        return (MainActivity) Host.current();
    }
}
