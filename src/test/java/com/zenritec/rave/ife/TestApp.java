/*
 * Shared test helpers that drive the app through Host the way a passenger would, then inspect
 * views, dialogs and the server's recorded playback events. toMainScreen gets past the terms page
 * and waits for MainActivity. dialog, press and the text finders work on whatever activity is on
 * top at the moment of the call.
 */
package com.zenritec.rave.ife;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenritec.rave.ife.activity.MainActivity;
import com.zenritec.rave.ife.activity.NetworkAwareActivity;
import com.zenritec.rave.ife.activity.TermsActivity;
import com.zenritec.s7.ife.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.host.Host;

import static org.junit.Assert.assertTrue;

/** Brings a test to a screen the way a passenger gets there, and reads what the screen and the server show. */
public final class TestApp {

    private TestApp() {
    }

    /** Launches the app, agrees to the terms and waits until MainActivity is on top. */
    public static MainActivity toMainScreen() {
        Activity activity = Host.launch();
        // The launch may land on the terms page or elsewhere; only the terms page needs its agree
        // button clicked.
        if (activity instanceof TermsActivity) {
            View agree = activity.findViewById(R.id.rw_terms_agree_button);
            assertTrue("terms page has its agree button", agree.performClick());
        }
        boolean reached = Host.runUntil(() -> Host.current() instanceof MainActivity, 30000);
        assertTrue("main screen reached: " + Host.describe(), reached);
        // The cast holds because the wait just proved a MainActivity is on top.
        return (MainActivity) Host.current();
    }

    /** The dialog of that class showing over the top activity, or null. */
    public static <T extends DialogFragment> T dialog(Class<T> type) {
        Activity top = Host.current();
        // Only a NetworkAwareActivity is searched for fragments; any other top activity gives
        // null.
        T dialog = top instanceof NetworkAwareActivity ? ((NetworkAwareActivity) top).findFragment(type) : null;
        // A fragment that exists but whose dialog is missing or dismissed counts as absent, so
        // callers can wait for a non-null result.
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }

    /** Presses the dialog's button (DialogInterface.BUTTON_POSITIVE, ...); what it starts runs when the test runs the app. */
    public static void press(DialogFragment dialog, int button) {
        // Assumes the fragment built an AlertDialog; the assertion fails when performClick reports
        // that no click handler ran.
        assertTrue(((AlertDialog) dialog.getDialog()).getButton(button).performClick());
    }

    /** The playback events the server recorded with that asset (any if null), state and language (any if null), oldest first. */
    public static List<Map<String, Object>> events(String assetId, int state, String language) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> event : Host.server().playbackEvents()) {
            // state is boxed and compared with equals, so only an event holding an Integer
            // matches; a Long with the same value would not.
            if ((assetId == null || assetId.equals(event.get("asset_id"))) && Integer.valueOf(state).equals(event.get("state"))
                    && (language == null || language.equals(event.get("language")))) {
                found.add(event);
            }
        }
        return found;
    }

    /** The cell of the shown collection that shows the text, or null. */
    public static View cellWithText(Activity activity, String text) {
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.rw_collection_view);
        return list == null ? null : childWithText(list, text);
    }

    /** The child of the group that shows the text, or null. */
    public static View childWithText(ViewGroup group, String text) {
        // Only direct children are returned, but showsText searches each one's whole subtree.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (showsText(group.getChildAt(i), text)) {
                return group.getChildAt(i);
            }
        }
        return null;
    }

    /** True when the view or one inside it is a shown text reading exactly that. */
    public static boolean showsText(View view, String text) {
        // isShown needs the view and all its ancestors to be visible, so hidden labels never
        // match; the text must be equal, not merely contained.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
