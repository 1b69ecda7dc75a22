/*
 * Robolectric tests of cabin events pushed by the server to the main screen. Each gets there with
 * TestApp.toMainScreen, waits for the cabin subscriptions, changes state through Host.server() and
 * then waits for the screen to follow. They cover the PA overlay and its receipt, reconnecting
 * after the channel dropped, flight progress, the service restart dialog and the deactivation
 * countdown.
 */
package com.zenritec.rave.ife.activity;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenritec.rave.ife.TestApp;
import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.config.ServerUrls;
import com.zenritec.rave.ife.dialogs.DeactivationDialog;
import com.zenritec.rave.ife.dialogs.ExitDialog;
import com.zenritec.rave.ife.dialogs.RestartDialog;
import com.zenritec.s7.ife.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import standin.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cabin events pushed by the server through WebSocketService, as the main screen shows them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayerActivityTest {

    @Test
    public void announcementCoversTheScreenIsAcknowledgedAndEnds() {
        MainActivity main = TestApp.toMainScreen();
        CabinEvents.awaitSubscriptions();

        Host.server().setPaInterrupt(true);
        // The overlay and exactly one receipt are waited for together, since the receipt may
        // arrive after the overlay shows.
        assertTrue(Host.describe(), Host.runUntil(() -> !CabinEvents.overlayText(main).isEmpty()
                && Host.server().paReceipts().size() == 1, 10000));
        assertEquals(main.getString(R.string.rw_cabin_public_announcement), CabinEvents.overlayText(main));
        String receipt = Host.server().paReceipts().get(0);
        // The receipt must carry the configuration's opaqueUserId as opaque_user_id.
        assertTrue(receipt, receipt.contains("\"opaque_user_id\":\"" + AppCore.getInstance().configuration.opaqueUserId + "\""));
        assertFalse("no back during a PA", main.isBackPressAllowed());

        Host.server().setPaInterrupt(false);
        assertTrue(Host.runUntil(() -> CabinEvents.overlayText(main).isEmpty(), 10000));
        assertTrue(main.isBackPressAllowed());
        // Checked after the PA ended, so ending it sent no second receipt.
        assertEquals("one receipt per announcement", 1, Host.server().paReceipts().size());
    }

    @Test
    public void theCabinChannelOpensAgainAfterTheServerClosedItAndWasUnreachable() {
        TestApp.toMainScreen();
        CabinEvents.awaitSubscriptions();
        // Kept so the reachable path can be put back below.
        String server = ServerUrls.serverPath;
        ServerUrls.serverPath = "127.0.0.1:1/api";
        // Resetting the server drops its sessions; the app's reconnect attempts then go to the
        // unreachable path set above.
        Host.server().reset();
        assertTrue(Host.runUntil(() -> Host.server().subscriptions().isEmpty(), 5000));

        // a minute without messages: the app tries again while the server cannot be reached
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // Lets the failing attempt run its course before the path is restored.
        Host.runFor(2000);
        ServerUrls.serverPath = server;
        // Another minute of idle time brings a new attempt, now to the real server, which must end
        // with all three topics subscribed again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        CabinEvents.awaitSubscriptions();
    }

    @Test
    public void flightInfoMovesTheFlightProgress() {
        MainActivity main = TestApp.toMainScreen();
        CabinEvents.awaitSubscriptions();
        TextView time = (TextView) main.findViewById(R.id.rw_flight_duration_text);
        SeekBar flown = (SeekBar) main.findViewById(R.id.rw_flight_duration_seek_bar_bottom);
        assertEquals("2:00", time.getText().toString());
        // Progress is total distance minus remaining distance: 5200 - 3100 = 2100.
        assertEquals(5200 - 3100, flown.getProgress());

        // As the asserts read it: 3600 shows as 1:00, a remaining 1000 gives progress 4200, and
        // the total stays 5200.
        Host.server().setFlightInfo(3600, 1000, 5200);
        assertTrue(Host.describe(), Host.runUntil(() -> "1:00".equals(time.getText().toString()), 10000));
        assertEquals(5200 - 1000, flown.getProgress());

        // -1: the distance is not known now, the last one stays
        Host.server().setFlightInfo(1800, -1, 5200);
        assertTrue(Host.describe(), Host.runUntil(() -> "0:30".equals(time.getText().toString()), 10000));
        // Still 5200 - 1000 = 4200, while only the time moved.
        assertEquals(5200 - 1000, flown.getProgress());
    }

    @Test
    public void serviceInterruptionOffersTheRestart() {
        MainActivity main = TestApp.toMainScreen();
        CabinEvents.awaitSubscriptions();

        Host.server().setServiceStatus("OFF");
        assertTrue(Host.describe(), Host.runUntil(() -> TestApp.dialog(RestartDialog.class) != null, 10000));

        Host.server().setServiceStatus("ON");
        // The restart is pressed only once the app has seen the service back, so it does not land
        // on a service that is still off.
        assertTrue("the app hears the service is back", Host.runUntil(() -> AppCore.getInstance().portalEnabled, 10000));
        TestApp.press(TestApp.dialog(RestartDialog.class), DialogInterface.BUTTON_POSITIVE);
        // A new MainActivity instance that allows back shows the restart finished; the old
        // instance does not count.
        assertTrue("the app starts again: " + Host.describe(), Host.runUntil(() -> Host.current() instanceof MainActivity
                && Host.current() != main && ((MainActivity) Host.current()).isBackPressAllowed(), 30000));
        assertNull(TestApp.dialog(RestartDialog.class));
    }

    @Test
    public void deactivationCountsDownThenLeavesTheApp() {
        MainActivity main = TestApp.toMainScreen();
        CabinEvents.awaitSubscriptions();

        // A three-step countdown; the dialog may show 3, 2 or 1 by the time it is read, so any of
        // the three passes.
        Host.server().deactivate(3);
        assertTrue(Host.describe(), Host.runUntil(() -> TestApp.dialog(DeactivationDialog.class) != null, 10000));
        String countdown = Host.describe();
        assertTrue(countdown, countdown.contains(main.getString(R.string.rw_dialog_deactivation_message, 3))
                || countdown.contains(main.getString(R.string.rw_dialog_deactivation_message, 2))
                || countdown.contains(main.getString(R.string.rw_dialog_deactivation_message, 1)));
        assertFalse("no back during the countdown", main.isBackPressAllowed());

        // 6000 leaves room past the countdown for the exit dialog to replace it.
        assertTrue(Host.describe(), Host.runUntil(() -> TestApp.dialog(ExitDialog.class) != null, 6000));
        assertNull(TestApp.dialog(DeactivationDialog.class));
        TestApp.press(TestApp.dialog(ExitDialog.class), DialogInterface.BUTTON_POSITIVE);
        // Confirming the exit finishes the app, leaving no activity.
        assertTrue(Host.runUntil(() -> Host.current() == null, 5000));
    }

}
