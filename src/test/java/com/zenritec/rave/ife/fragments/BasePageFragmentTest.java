/*
 * Checks the web-page screens by reading, through Robolectric's shadow, the last URL their WebView
 * was asked to load. setUp reaches the main screen and builds the pages prefix from the Host
 * server's port. Each test then waits until the shown content fragment has the expected type, is
 * resumed, and has loaded a URL with the eng language parameter.
 */
package com.zenritec.rave.ife.fragments;

import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.zenritec.rave.ife.TestApp;
import com.zenritec.rave.ife.activity.MainActivity;
import com.zenritec.rave.ife.constants.CategoryType;
import com.zenritec.s7.ife.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.host.Host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Web pages: the flight map (from the flight progress) and the survey load their page in the passenger's language. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BasePageFragmentTest {

    private MainActivity main;
    private String pages;

    @Before
    public void setUp() {
        main = TestApp.toMainScreen();
        // The port is taken from the running Host server, so the prefix matches whatever port it
        // bound.
        pages = "http://127.0.0.1:" + Host.server().port() + "/api/pages/";
    }

    @Test
    public void flightProgressOpensTheMapInThePassengersLanguage() {
        Host.tap("rw_ttd_overlay");
        assertTrue("map loads: " + Host.describe(), Host.runUntil(
                () -> (pages + "map.html?maplang=eng").equals(loadedUrl(MapFragment.class)), 10000));
    }

    @Test
    public void surveyLoadsTheUrlItsMenuItemCarries() {
        Passenger.openMenuItem(main, CategoryType.SURVEY_WEB_VIEW, SurveyFragment.class);
        assertTrue("survey loads: " + Host.describe(), Host.runUntil(
                () -> (pages + "survey.html?language=eng").equals(loadedUrl(SurveyFragment.class)), 10000));
    }

    /**
     * Returns null while another screen is shown or the fragment is not yet resumed, so the poll
     * keeps waiting instead of reading an earlier WebView.
     */
    private String loadedUrl(Class<? extends BasePageFragment> screen) {
        Fragment content = Passenger.shown(main, R.id.rw_content_fragment_holder);
        if (!screen.isInstance(content) || !content.isResumed()) {
            return null;
        }
        return shadowOf(Passenger.find(content.getView(), WebView.class)).getLastLoadedUrl();
    }
}
