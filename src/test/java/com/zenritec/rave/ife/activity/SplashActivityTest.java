/*
 * Robolectric tests of startup, from the splash screen to the main screen. Each launches through
 * Host, may change the server before agreeing to the terms, then waits for MainActivity or a given
 * dialog. The cases cover the theme load, the fallback server, a rotation mid-request, the update
 * offer, the password prompt, the restart after a server error and the wait for a network.
 */
package com.zenritec.rave.ife.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.zenritec.rave.ife.TestApp;
import com.zenritec.rave.ife.config.ServerUrls;
import com.zenritec.rave.ife.constants.StringKey;
import com.zenritec.rave.ife.dialogs.ExternalLinkDialog;
import com.zenritec.rave.ife.dialogs.LoadingDialog;
import com.zenritec.rave.ife.dialogs.NoConnectionDialog;
import com.zenritec.rave.ife.dialogs.RestartDialog;
import com.zenritec.rave.ife.utils.ThemeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import standin.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SplashActivityTest {

    @Test
    public void startupLoadsTheServersThemeAndOpensTheMainScreen() {
        startSplash();
        awaitMainScreen();

        // The color must come from the server's manifest, not from the local default.
        assertTrue(ThemeHelper.isManifestLoaded());
        // manifest.json maps colorActionBarBackground to #0B2545; the local default is #081A33
        assertEquals(0xFF0B2545, ThemeHelper.getColor(RuntimeEnvironment.getApplication(), StringKey.COLOR_ACTION_BAR_BACKGROUND));
        // The server records the language the app chose during startup.
        assertEquals("eng", Host.server().currentLanguage());
    }

    @Test
    public void theFallbackServerIsUsedWhenThePrimaryFails() throws Exception {
        // Launch comes before writing the config, so the terms page is up; the startup that reads
        // the config only begins with the tap below.
        Host.launch();
        // a dead primary server and the stand-in as the fallback; ServerUrls read rave.config at launch
        Host.writeRaveConfig("127.0.0.1:1/api", Host.serverUrl());
        // ServerUrls keeps the parsed config in a private static field; nulling it makes the next
        // read use the file just written.
        Field cached = ServerUrls.class.getDeclaredField("cachedConfig");
        cached.setAccessible(true);
        cached.set(null, null);
        Host.tap("rw_terms_agree_button");

        awaitMainScreen();
        // serverPath ends on the fallback once the primary failed.
        assertEquals(Host.serverUrl(), ServerUrls.serverPath);
    }

    @Test
    public void aRotationWhileTheConfigurationLoadsStillOpensTheMainScreen() throws Exception {
        startSplash();
        Activity splash = Host.current();
        // Private flag read by reflection; it is true while the configuration request is
        // outstanding.
        Field pending = SplashActivity.class.getDeclaredField("configRequestInProgress");
        pending.setAccessible(true);
        // the app runs one step at a time until its configuration request is on the way
        for (int step = 0; step < 100000 && !pending.getBoolean(splash); step++) {
            // An idle looper means the awaited work is elsewhere, so the test sleeps briefly to
            // let it post back.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(1);
            } else {
                // Runs exactly one main-thread task, so the loop stops right after the flag turns
                // true.
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        assertTrue("configuration requested", pending.getBoolean(splash));
        // Recreating the activity while the request is in flight acts like a rotation; the new
        // instance must still reach the main screen.
        splash.recreate();
        awaitMainScreen();
    }

    @Test
    public void aNewerAppVersionOffersTheUpdatePage() {
        // The server reports this version as the latest app version, which leads to the update
        // offer.
        startSplash(() -> Host.server().setAppVersion("2.0.90.0"));
        ExternalLinkDialog dialog = awaitDialog(ExternalLinkDialog.class);

        TestApp.press(dialog, DialogInterface.BUTTON_POSITIVE);
        Host.pump();
        // The last outside intent is the one the positive button just sent.
        Intent browser = Host.intentsToOtherApps().get(Host.intentsToOtherApps().size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:" + Host.server().port() + "/webclient/", browser.getDataString());
        // Following the update link leaves neither the splash nor the main screen on top.
        assertFalse(Host.current() instanceof SplashActivity);
        assertFalse(Host.current() instanceof MainActivity);
    }

    @Test
    public void thePasswordPromptRefusesAWrongPasswordAndAcceptsTheRightOne() {
        startSplash(() -> Host.server().setPasswordRequired(true));
        LoadingDialog prompt = awaitDialog(LoadingDialog.class);

        // A wrong password first: the prompt must come back as a new dialog while the splash
        // stays.
        Host.type("takeoff");
        TestApp.press(prompt, DialogInterface.BUTTON_POSITIVE);
        LoadingDialog again = awaitDialog(LoadingDialog.class);
        assertNotSame(prompt, again);
        assertTrue(Host.current() instanceof SplashActivity);

        Host.type("boarding");
        TestApp.press(again, DialogInterface.BUTTON_POSITIVE);
        awaitMainScreen();
    }

    @Test
    public void aServerErrorShowsTheRestartDialogWhoseActionRerunsStartup() {
        startSplash(() -> Host.server().setConfigurationStatus("NOT_READY"));
        RestartDialog dialog = awaitDialog(RestartDialog.class);

        // Set ready before pressing, so the rerun startup succeeds.
        Host.server().setConfigurationStatus("READY");
        TestApp.press(dialog, DialogInterface.BUTTON_POSITIVE);
        awaitMainScreen();
    }

    @Test
    public void withoutANetworkTheNoConnectionDialogWaitsUntilTheNetworkReturns() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept to restore the network once the dialog shows.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The network is removed before agreeing, so startup finds none.
        startSplash(() -> shadowOf(connectivity).setActiveNetworkInfo(null));
        awaitDialog(NoConnectionDialog.class);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Restoring the shadow alone tells the app nothing; the broadcast reports that the network
        // changed.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitMainScreen();
    }

    private static void startSplash() {
        startSplash(() -> { });
    }

    /** Launches, lets the server change its data, then agrees to the terms. */
    private static void startSplash(Runnable serverChange) {
        Host.launch();
        // The change runs between launch and agreement, so the startup begun by the tap already
        // sees it.
        serverChange.run();
        Host.tap("rw_terms_agree_button");
    }

    private static void awaitMainScreen() {
        boolean done = Host.runUntil(() -> Host.current() instanceof MainActivity, 30000);
        assertTrue("MainActivity expected on " + Host.describe(), done);
    }

    private static <T extends DialogFragment> T awaitDialog(final Class<T> type) {
        boolean done = Host.runUntil(() -> TestApp.dialog(type) != null, 30000);
        assertTrue(type.getSimpleName() + " expected on " + Host.describe(), done);
        // Looked up again once the wait succeeded.
        return TestApp.dialog(type);
    }
}
