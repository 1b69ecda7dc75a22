/*
 * Changes the interface language through the main screen's action-bar drop-down. It checks that a
 * new MainActivity comes up in that language, that the server recorded the change and that AppCore
 * stores the new API language.
 */
package com.zenritec.rave.ife.fragments;

import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.zenritec.rave.ife.TestApp;
import com.zenritec.rave.ife.activity.MainActivity;
import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.s7.ife.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import standin.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The language drop-down of the main screen's action bar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainFragmentTest {

    @Test
    public void choosingALanguageRestartsTheAppInIt() {
        MainActivity main = TestApp.toMainScreen();
        TextView spinner = (TextView) main.findViewById(R.id.rw_action_bar_lang_spinner);
        assertEquals("English", spinner.getText().toString());

        spinner.performClick();
        // Clicking the drop-down opens a ListPopupWindow, and the application shadow hands back
        // the latest one. Item 1 is the second language offered.
        ListPopupWindow list = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        assertEquals("Deutsch", list.getListView().getAdapter().getItem(1));
        // A null view is passed, so only the position and id given reach the item-click listener.
        list.getListView().performItemClick(null, 1, 1);

        // Waits up to 30 s for a MainActivity that is not the old instance and already has its
        // action bar inflated. The restart creates a new activity whose views appear only after
        // its setup.
        assertTrue("the app comes back: " + Host.describe(), Host.runUntil(() -> Host.current() instanceof MainActivity
                && Host.current() != main && Host.current().findViewById(R.id.rw_action_bar_lang_spinner) != null, 30000));
        MainActivity restarted = (MainActivity) Host.current();
        // The server saw both the starting language and the switch, in that order.
        assertEquals(Arrays.asList("eng", "deu"), Host.server().languageChanges());
        assertEquals("deu", Host.server().currentLanguage());
        assertEquals("deu", AppCore.getInstance().language.apiLanguage);
        assertEquals("Deutsch", ((TextView) restarted.findViewById(R.id.rw_action_bar_lang_spinner)).getText().toString());
        // The first menu item comes back translated, which shows the content was reloaded after
        // the switch.
        assertEquals("the menu comes in German", "Startseite", AppCore.getInstance().getMenuItems()[0].text);
    }
}
