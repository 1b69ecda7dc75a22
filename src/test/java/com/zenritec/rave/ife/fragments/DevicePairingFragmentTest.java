/*
 * Drives device pairing through the pairing screen and the slide menu, against the Host server
 * that records which device ids are paired. pair opens the pairing item, types a code and taps
 * Pair. The tests then check the layouts, the seat texts, the server's pairing state, and whether
 * the menu lists the control page, which appears only while paired. One test unpairs from the seat
 * side with a direct HTTP POST and checks that the app then sends a control-page tap home.
 */
package com.zenritec.rave.ife.fragments;

import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.zenritec.rave.ife.TestApp;
import com.zenritec.rave.ife.activity.MainActivity;
import com.zenritec.rave.ife.constants.CategoryType;
import com.zenritec.s7.ife.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Device pairing: pair with a code, the seat shown, the control page, unpair; the menu follows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DevicePairingFragmentTest {

    /**
     * The server is queried and posted to with this id, so it has to be the id the app pairs
     * under.
     */
    private static final String DEVICE = "5ea7d3v1ce0001";

    private MainActivity main;

    @Before
    public void setUp() {
        main = TestApp.toMainScreen();
    }

    @Test
    public void codePairsShowsTheSeatOpensTheControlPageAndUnpairs() {
        assertFalse("no control page before pairing", Passenger.menuLists(main, CategoryType.CONTROL_WEB_VIEW));
        // Code 1234 pairs with seat 23C; in the next test 9999 is refused and 5678 gives 14A.
        pair("1234");
        assertTrue("seat shown: " + Host.describe(), Host.runUntil(() -> shown(R.id.rw_device_pair_paired_layout), 10000));
        assertEquals("23C", text(R.id.rw_device_unpair_seat_nr_in_picture));
        assertEquals("Paired with seat 23C", text(R.id.rw_device_unpair_title));
        assertTrue(Host.server().isPaired(DEVICE));
        assertTrue("menu offers the control page", Passenger.menuLists(main, CategoryType.CONTROL_WEB_VIEW));

        Host.tap("rw_device_control_button");
        String controlPage = "http://127.0.0.1:" + Host.server().port() + "/api/pages/seat-control.html";
        // The page must come from the Host server's /api/pages path on its running port.
        assertTrue("control page loads: " + Host.describe(), Host.runUntil(() -> controlPage.equals(loadedUrl()), 10000));

        // while paired the pairing row offers to unpair
        Host.tap("rw_action_bar_menu_button_fl");
        assertTrue(Host.describe(), Host.describe().contains("\"Unpair device\"") && !Host.describe().contains("\"Pair device\""));
        Passenger.openMenuItem(main, CategoryType.DEVICE_PAIRING, DevicePairingFragment.class);
        assertTrue(Host.runUntil(() -> shown(R.id.rw_device_unpair_button), 5000));
        Host.tap("rw_device_unpair_button");
        // After unpairing, the keypad layout must return and the control page must leave the menu,
        // both within the same wait.
        assertTrue("keypad again: " + Host.describe(), Host.runUntil(() -> shown(R.id.rw_device_pair_unpaired_layout)
                && !Passenger.menuLists(main, CategoryType.CONTROL_WEB_VIEW), 10000));
        assertFalse(Host.server().isPaired(DEVICE));
    }

    @Test
    public void wrongCodeIsRefusedAndTheKeypadTakesAnotherCode() {
        pair("9999");
        assertTrue("keypad again: " + Host.describe(), Host.runUntil(() -> shown(R.id.rw_device_pair_unpaired_layout)
                && text(R.id.rw_device_pair_code).isEmpty(), 10000));
        assertFalse(Host.server().isPaired(DEVICE));
        assertFalse(Passenger.menuLists(main, CategoryType.CONTROL_WEB_VIEW));

        ((EditText) main.findViewById(R.id.rw_device_pair_code)).setText("5678");
        Host.tap("rw_device_pair_button");
        assertTrue("paired after all: " + Host.describe(), Host.runUntil(() -> shown(R.id.rw_device_pair_paired_layout)
                && "14A".equals(text(R.id.rw_device_unpair_seat_nr_in_picture)), 10000));
    }

    @Test
    public void controlPageOfAnUnpairedSeatSendsThePassengerHome() throws Exception {
        pair("1234");
        assertTrue(Host.runUntil(() -> shown(R.id.rw_device_pair_paired_layout), 10000));
        // Moving to the map first means the pairing screen is not shown when the seat unpairs.
        Passenger.openMenuItem(main, CategoryType.MAP_WEB_VIEW, MapFragment.class);
        unpairFromTheSeat();
        // The app's own PairingManager must report unpaired before the menu is checked.
        assertTrue("the app learns the seat was unpaired", Host.runUntil(() -> !com.zenritec.rave.ife.managers.PairingManager.getInstance().isPaired(), 5000));

        // The row is still offered after the app learns of the unpair; only tapping it leads to a
        // home fragment and removes the row.
        assertTrue("the menu still offers the control page", Passenger.menuLists(main, CategoryType.CONTROL_WEB_VIEW));
        Passenger.menuTap(main, CategoryType.CONTROL_WEB_VIEW);
        assertTrue("home again: " + Host.describe(), Host.runUntil(() -> {
            Fragment content = Passenger.shown(main, R.id.rw_content_fragment_holder);
            // Either home fragment counts, and the row must be gone in the same poll.
            return (content instanceof HomeSliderFragment || content instanceof HomeFragment) && content.isResumed()
                    && !Passenger.menuLists(main, CategoryType.CONTROL_WEB_VIEW);
        }, 10000));
    }

    private void pair(String code) {
        Passenger.openMenuItem(main, CategoryType.DEVICE_PAIRING, DevicePairingFragment.class);
        ((EditText) main.findViewById(R.id.rw_device_pair_code)).setText(code);
        Host.tap("rw_device_pair_button");
    }

    /** The seat's side unpairs this device (the pairing server unpairs a device that sends no code). */
    private static void unpairFromTheSeat() throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + Host.server().port() + "/pairing/pair").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/json");
        try (OutputStream body = post.getOutputStream()) {
            // The JSON is built by concatenation; DEVICE has no characters that need escaping.
            body.write(("{\"deviceId\":\"" + DEVICE + "\",\"pairingCode\":\"\"}").getBytes(StandardCharsets.UTF_8));
        }
        // The server must answer 200 and have dropped the pairing before anything in the app is
        // checked.
        assertEquals(200, post.getResponseCode());
        assertFalse(Host.server().isPaired(DEVICE));
    }

    private boolean shown(int id) {
        View view = main.findViewById(id);
        return view != null && view.isShown();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private String loadedUrl() {
        Fragment content = Passenger.shown(main, R.id.rw_content_fragment_holder);
        // Returns null until a PageFragment with a view is shown, so the poll keeps waiting.
        if (!(content instanceof PageFragment) || content.getView() == null) {
            return null;
        }
        return shadowOf(Passenger.find(content.getView(), WebView.class)).getLastLoadedUrl();
    }
}
