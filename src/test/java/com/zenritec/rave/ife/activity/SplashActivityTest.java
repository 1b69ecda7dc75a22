package com.zenritec.rave.ife.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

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
import static org.junit.Assert.assertNotNull;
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

        assertTrue(ThemeHelper.isManifestLoaded());
        // manifest.json maps colorActionBarBackground to #0B2545; the local default is #081A33
        assertEquals(0xFF0B2545, ThemeHelper.getColor(RuntimeEnvironment.getApplication(), StringKey.COLOR_ACTION_BAR_BACKGROUND));
        assertEquals("eng", Host.server().currentLanguage());
    }

    @Test
    public void theFallbackServerIsUsedWhenThePrimaryFails() throws Exception {
        Host.launch();
        // a dead primary server and the stand-in as the fallback; ServerUrls read rave.config at launch
        Host.writeRaveConfig("127.0.0.1:1/api", Host.serverUrl());
        Field cached = ServerUrls.class.getDeclaredField("cachedConfig");
        cached.setAccessible(true);
        cached.set(null, null);
        Host.tap("rw_terms_agree_button");

        awaitMainScreen();
        assertEquals(Host.serverUrl(), ServerUrls.serverPath);
    }

    @Test
    public void aNewerAppVersionOffersTheUpdatePage() {
        startSplash(() -> Host.server().setAppVersion("2.0.90.0"));
        ExternalLinkDialog dialog = awaitDialog(ExternalLinkDialog.class);

        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent browser = Host.intentsToOtherApps().get(Host.intentsToOtherApps().size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:" + Host.server().port() + "/webclient/", browser.getDataString());
        assertFalse(Host.current() instanceof SplashActivity);
        assertFalse(Host.current() instanceof MainActivity);
    }

    @Test
    public void thePasswordPromptRefusesAWrongPasswordAndAcceptsTheRightOne() {
        startSplash(() -> Host.server().setPasswordRequired(true));
        LoadingDialog prompt = awaitDialog(LoadingDialog.class);

        type(prompt, "takeoff");
        press(prompt, DialogInterface.BUTTON_POSITIVE);
        LoadingDialog again = awaitDialog(LoadingDialog.class);
        assertNotSame(prompt, again);
        assertTrue(Host.current() instanceof SplashActivity);

        type(again, "boarding");
        press(again, DialogInterface.BUTTON_POSITIVE);
        awaitMainScreen();
    }

    @Test
    public void aServerErrorShowsTheRestartDialogWhoseActionRerunsStartup() {
        startSplash(() -> Host.server().setConfigurationStatus("NOT_READY"));
        RestartDialog dialog = awaitDialog(RestartDialog.class);

        Host.server().setConfigurationStatus("READY");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        awaitMainScreen();
    }

    @Test
    public void withoutANetworkTheNoConnectionDialogWaitsUntilTheNetworkReturns() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        startSplash(() -> shadowOf(connectivity).setActiveNetworkInfo(null));
        awaitDialog(NoConnectionDialog.class);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitMainScreen();
    }

    private static void startSplash() {
        startSplash(() -> { });
    }

    /** Launches, lets the server change its data, then agrees to the terms. */
    private static void startSplash(Runnable serverChange) {
        Host.launch();
        serverChange.run();
        Host.tap("rw_terms_agree_button");
    }

    private static void awaitMainScreen() {
        boolean done = Host.runUntil(() -> Host.current() instanceof MainActivity, 30000);
        assertTrue("MainActivity expected on " + Host.describe(), done);
    }

    private static <T extends DialogFragment> T awaitDialog(final Class<T> type) {
        boolean done = Host.runUntil(() -> shown(type) != null, 30000);
        assertTrue(type.getSimpleName() + " expected on " + Host.describe(), done);
        return shown(type);
    }

    private static <T extends DialogFragment> T shown(Class<T> type) {
        if (!(Host.current() instanceof SplashActivity)) {
            return null;
        }
        T dialog = ((SplashActivity) Host.current()).findFragment(type);
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }

    private static void press(DialogFragment dialog, int button) {
        assertTrue(((AlertDialog) dialog.getDialog()).getButton(button).performClick());
        Host.pump();
    }

    private static void type(DialogFragment dialog, String text) {
        EditText input = find(EditText.class, dialog.getDialog().getWindow().getDecorView());
        assertNotNull(input);
        input.setText(text);
    }

    private static <T extends View> T find(Class<T> type, View view) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(type, ((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
