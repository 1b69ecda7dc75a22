/*
 * Covers the e-reader's read flow. A publication is opened from the e-reader grid, the read button
 * asks for an e-mail address, and the outcome depends on the publication. A PDF is downloaded into
 * the files directory and offered to another app through a view intent; a missing PDF shows an
 * error toast; a publication without a PDF loads the server's web reader. Each test gets a fresh
 * main screen from setUp. The pdf field says where a finished download lands, so its absence
 * proves that nothing was saved.
 */
package com.zenritec.rave.ife.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenritec.rave.ife.TestApp;
import com.zenritec.rave.ife.activity.MainActivity;
import com.zenritec.rave.ife.constants.CategoryType;
import com.zenritec.rave.ife.dialogs.EmailDialogFragment;
import com.zenritec.s7.ife.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import standin.host.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The e-reader: e-mail request, PDF download offered to a viewer, cancel, web reader. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OverlayFragmentTest {

    /**
     * Content URI the viewer must receive; its last path segment is the file name used in setUp.
     */
    private static final String PDF_URI = "content://com.zenritec.s7.ife.FileProvider/pdf/401-pdf_401-pdf.pdf";

    private MainActivity main;
    private File pdf;

    @Before
    public void setUp() throws Exception {
        main = TestApp.toMainScreen();
        // Expected location of the downloaded file inside the app's files directory.
        pdf = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pdf/401-pdf_401-pdf.pdf");
    }

    @Test
    public void pdfDownloadsAfterTheEmailAndIsOfferedToAViewer() throws Exception {
        openPublication("Sky Magazine");
        Host.tap("rw_details_read_button");
        submitEmail("ana@example.com");

        // Polls up to 15 s for an intent to another app, which appears only once the download
        // completes.
        assertTrue("PDF offered to a viewer: " + Host.describe(), Host.runUntil(() -> !Host.intentsToOtherApps().isEmpty(), 15000));
        Intent view = Host.intentsToOtherApps().get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(PDF_URI, String.valueOf(view.getData()));
        assertEquals("application/pdf", view.getType());
        // Without the read-grant flag, the outside viewer could not open the content URI.
        assertTrue("viewer may read the file", (view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The bytes must equal the server's file, so a partial or altered download fails the test.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/content/pdf/401-pdf.pdf")), Files.readAllBytes(pdf.toPath()));
    }

    @Test
    public void invalidEmailIsRefusedAndAskedAgain() {
        openPublication("Sky Magazine");
        Host.tap("rw_details_read_button");
        submitEmail("ana.example.com");

        // An invalid address shows a toast and reopens the e-mail dialog. After a further second,
        // still nothing has been offered or saved.
        assertTrue("asked again", Host.runUntil(() -> TestApp.dialog(EmailDialogFragment.class) != null, 5000));
        assertEquals("Please enter a valid e-mail address.", ShadowToast.getTextOfLatestToast());
        Host.runFor(1000);
        assertTrue(Host.intentsToOtherApps().isEmpty());
        assertFalse(pdf.exists());
    }

    @Test
    public void cancelledDownloadOffersNothingAndReadStartsAgain() {
        openPublication("Sky Magazine");
        Host.tap("rw_details_read_button");
        submitEmail("ana@example.com");
        // step the app only until the download snackbar offers Cancel, then cancel at once
        View details = Passenger.shown(main, R.id.rw_overlay_fragment_holder).getView();
        View cancel = null;
        // Cancel is offered only briefly, so the main looper runs one task at a time, at most
        // 1000, and the snackbar action is looked up after each. Cancel is clicked as soon as it
        // is shown.
        for (int step = 0; step < 1000 && (cancel == null || !cancel.isShown()); step++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            cancel = details.findViewById(android.support.design.R.id.snackbar_action);
        }
        assertTrue("download snackbar offers Cancel", cancel != null && cancel.isShown());
        cancel.performClick();
        TextView message = (TextView) details.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Download cancelled", message.getText().toString());

        // Two more seconds pass to show that the cancelled download neither lands on disk nor
        // reaches a viewer later.
        Host.runFor(2000);
        assertTrue(Host.intentsToOtherApps().isEmpty());
        assertFalse(pdf.exists());

        // No address is submitted this time, yet a download must again reach a viewer.
        Host.tap("rw_details_read_button");
        assertTrue("read after cancel downloads again", Host.runUntil(() -> !Host.intentsToOtherApps().isEmpty(), 15000));
    }

    @Test
    public void aPdfMissingOnTheServerShowsTheErrorAndReadTriesAgain() {
        openPublication("Route Atlas");
        Host.tap("rw_details_read_button");
        submitEmail("ana@example.com");
        // This publication has no PDF on the server, so the playback error message is expected as
        // a toast.
        String error = main.getString(R.string.rw_pdf_playback_error_dialog_message);
        assertTrue("error shown", Host.runUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The toast count, not its text, proves the second attempt, because the message repeats
        // unchanged.
        int shown = ShadowToast.shownToastCount();

        Host.tap("rw_details_read_button");
        assertTrue("read tried again", Host.runUntil(() -> ShadowToast.shownToastCount() == shown + 1, 10000));
        assertTrue(Host.intentsToOtherApps().isEmpty());
    }

    @Test
    public void publicationWithoutPdfOpensTheWebReader() {
        openPublication("City Guide");
        Host.tap("rw_details_read_button");
        submitEmail("ana@example.com");

        // The reader page is served by the local test server on the port it reports.
        String reader = "http://127.0.0.1:" + Host.server().port() + "/api/content/reader/402-web.html";
        assertTrue("web reader loads the publication", Host.runUntil(() -> {
            // The WebView sits somewhere inside the holder, so Passenger.find walks the tree. The
            // page must be shown, exist and have loaded the reader URL.
            OverlayFragment details = (OverlayFragment) Passenger.shown(main, R.id.rw_overlay_fragment_holder);
            WebView page = Passenger.find(details.getView().findViewById(R.id.rw_details_web_view_holder), WebView.class);
            return details.isDetailsShown() && page != null && reader.equals(shadowOf(page).getLastLoadedUrl());
        }, 10000));
        // A playback event for the publication's asset shows that reading was reported.
        assertTrue("reading reported", Host.runUntil(() -> !TestApp.events("402-web", 1, null).isEmpty(), 5000));
    }

    /**
     * Opens the e-reader menu item and waits for the grid to list the title, since items load
     * asynchronously. It then waits until the overlay fragment is resumed before pumping, so that
     * later taps reach a ready screen.
     */
    private void openPublication(String title) {
        Passenger.openMenuItem(main, CategoryType.EREADER, EreaderFragment.class);
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.rw_collection_view);
        assertTrue("publications listed", Host.runUntil(() -> itemTitled(grid, title) != null, 10000));
        itemTitled(grid, title).performClick();
        assertTrue("publication details shown", Host.runUntil(() -> {
            android.support.v4.app.Fragment details = Passenger.shown(main, R.id.rw_overlay_fragment_holder);
            return details instanceof OverlayFragment && details.isResumed();
        }, 10000));
        Host.pump();
    }

    /**
     * Scans only the grid's current child views and returns null until the item is laid out, so
     * callers poll.
     */
    private static View itemTitled(RecyclerView grid, String title) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView text = (TextView) grid.getChildAt(i).findViewById(R.id.rw_collection_item_title);
            if (text != null && title.equals(text.getText().toString())) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Waits for the e-mail dialog, enters the address and presses its positive button.
     */
    private void submitEmail(String address) {
        assertTrue("e-mail requested", Host.runUntil(() -> TestApp.dialog(EmailDialogFragment.class) != null, 5000));
        Host.type(address);
        TestApp.press(TestApp.dialog(EmailDialogFragment.class), DialogInterface.BUTTON_POSITIVE);
    }
}
