/*
 * Shows the details of one media item (title, publisher, volume and date, synopsis, page count,
 * poster) and acts on presses of its read button. A press, optionally gated by an email prompt,
 * either slides a MediaPlayerFragment into a child container or, for a native PDF, queues a
 * TimedHeadRequest whose success downloads the file on a background task and hands it to an
 * external viewer through a FileProvider URI. Progress and cancel are shown in an indefinite
 * snackbar. The downloading and pdfOpenedExternally flags block repeat presses, and resetPdfState
 * undoes a download by cancelling the tagged request and the task and deleting the file. The
 * lifecycle methods attach and detach the touch listener and reset this state.
 */
package com.zenritec.rave.ife.fragments;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.application.BrandingConfig;
import com.zenritec.rave.ife.config.ServerUrls;
import com.zenritec.rave.ife.constants.PlayerState;
import com.zenritec.rave.ife.constants.StringKey;
import com.zenritec.rave.ife.dialogs.EmailDialogFragment;
import com.zenritec.rave.ife.models.BrandingView;
import com.zenritec.rave.ife.models.Media;
import com.zenritec.rave.ife.models.MediaAsset;
import com.zenritec.rave.ife.request.TimedHeadRequest;
import com.zenritec.rave.ife.utils.AnalyticsTracker;
import com.zenritec.rave.ife.utils.ImageLoader;
import com.zenritec.rave.ife.utils.TextFormatter;
import com.zenritec.rave.ife.utils.ThemeHelper;
import com.zenritec.rave.ife.utils.ViewUtils;
import com.zenritec.rave.ife.views.ProgressImageTarget;
import com.zenritec.s7.ife.R;

import timber.log.Timber;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Receives poster load results through the ImageLoadCallback methods and read-button touches
 * through onTouch, which it registers on the button itself in onResume.
 */
public class OverlayFragment extends BaseFragment implements View.OnClickListener, ProgressImageTarget.ImageLoadCallback
{
    /**
     * Used both as the tag of queued Volley requests and as the key passed to cancelRequests, so
     * every PDF check can be cancelled in one call.
     */
    private static final String logTag = OverlayFragment.class.getSimpleName();
    private ImageView posterImage;
    private ProgressBar imageProgress;
    private ImageButton readButton;
    private ImageView imageMirror;
    /**
     * Set once the reader child fragment is committed and cleared by hideDetails; dismissIfShown
     * and isDetailsShown read it.
     */
    private boolean detailsShown;
    /**
     * Cast from mediaItem in onCreateView; showReader dereferences it without a null check.
     */
    private Media media;

    /**
     * Both flags are cleared together in resetPdfState. pdfOpenedExternally is also cleared when
     * request code 100 comes back and in onResume, downloading when the download ends or fails.
     */
    private boolean downloading;
    private boolean pdfOpenedExternally;

    /**
     * Set from the PDF asset before the download starts; it prefixes the saved file name and
     * identifies the asset in the analytics event.
     */
    private String assetId;

    private CoordinatorLayout snackbarLayout;
    private Snackbar snackbar;
    /**
     * At most one download runs at a time: downloadPdf starts a task only while this is null, and
     * openDownloadedPdf and resetPdfState set it back to null.
     */
    private AsyncTask<String, Integer, String> downloadTask;
    /**
     * Built in downloadPdf and kept after the download, so resetPdfState deletes the file at this
     * path whenever it exists, including a completed file from an earlier read.
     */
    private String downloadedPath;

    /**
     * Captured on ACTION_DOWN in parent coordinates; ACTION_UP tests the release point against it.
     */
    private Rect readButtonBounds;

    /**
     * Called only from onTouch when a touch is released inside the read button.
     */
    private void onReadPressed()
    {
        Timber.d("Read button pressed!");

        // do nothing while a download is in progress or the pdf is already opened
        if (downloading || pdfOpenedExternally)
        {
            return;
        }

        // With the email overlay enabled, the stored flag records an earlier valid email; without
        // it the dialog is shown and the reader opens only later through onEmailSubmitted.
        if (getResources().getBoolean(R.bool.rw_email_overlay_enabled)) {
            boolean emailProvided = com.axinom.axdroid.library.util.PreferenceUtils.getPreferences(getActivity()).getBoolean("com.zenritec.rave.ife.email.request", false);
            if (emailProvided) {
                showReader();
            } else {
                new EmailDialogFragment().show(getActivity().getSupportFragmentManager(), EmailDialogFragment.class.getSimpleName());
            }
        } else {
            showReader();
        }
    }

    /**
     * Picks the PDF download path or the in-app reader path depending on media.isNativePdf.
     */
    private void showReader()
    {
        if (media.isNativePdf())
        {
            // Clears leftover flags, cancels any earlier request and task, deletes the file at the
            // previous downloadedPath and dismisses an old snackbar before the new one appears.
            resetPdfState(true);
            // Set after the reset, which clears it, and before the request, so further presses
            // return early in onReadPressed until the download ends or fails.
            downloading = true;
            showDownloadSnackbar();
            MediaAsset pdfAsset = media.getPDFAsset();
            if (pdfAsset != null && !TextUtils.isEmpty(pdfAsset.playUrl))
            {
                final String pdfUrl = pdfAsset.playUrl;
                assetId = pdfAsset.assetId;
                TimedHeadRequest timedHeadRequest = new TimedHeadRequest(pdfUrl,
                        new Response.Listener<Boolean>()
                        {
                            @Override
                            public void onResponse(Boolean response)
                            {
                                downloadPdf(pdfUrl);
                            }
                        }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        showPdfError(pdfUrl);
                    }
                });
                // Tagging with logTag lets resetPdfState and onDestroy cancel this request through
                // cancelRequests(logTag).
                timedHeadRequest.setTag(logTag);
                AppCore.getInstance().requestQueue.add(timedHeadRequest);
            }
            else
            {
                // A null asset or an empty playUrl ends here; the error clears the download state.
                showPdfError(pdfAsset != null ? pdfAsset.playUrl : "");
            }
        }
        else
        {
            // Replaces whatever is in rw_details_web_view_holder; hideDetails later looks up and
            // removes the fragment from this same container.
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.rw_slide_in_from_bottom_to_top, R.anim.rw_slide_out_from_top_to_bottom);
            fragmentTransaction.replace(R.id.rw_details_web_view_holder, MediaPlayerFragment.newInstance(media.getPublication())).commit();
            detailsShown = true;
        }
    }

    /**
     * Builds the started and cancelled messages up front, each tinted with rw_snackbar_text over
     * its whole length, and shows the started one with a cancel action.
     */
    private void showDownloadSnackbar()
    {
        SpannableStringBuilder startedText = new SpannableStringBuilder();
        final SpannableStringBuilder cancelledText = new SpannableStringBuilder();
        startedText.append(getString(R.string.rw_download_snack_started));
        cancelledText.append(getString(R.string.rw_download_snack_cancelled));

        int textColor = ContextCompat.getColor(getContext(), R.color.rw_snackbar_text);

        startedText.setSpan(new ForegroundColorSpan(textColor), 0, startedText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        cancelledText.setSpan(new ForegroundColorSpan(textColor), 0, cancelledText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The cancel action clears itself, swaps in the cancelled text and resets with false, so
        // the snackbar stays visible to show that text.
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (snackbar != null)
                {
                    snackbar.setAction("", null);
                    snackbar.setText(cancelledText);
                    resetPdfState(false);
                }
            }
        };
        // LENGTH_INDEFINITE keeps the snackbar until dismissSnackbar runs from an error, a
        // successful open, a reset with true or onPause.
        snackbar = Snackbar.make(snackbarLayout, startedText, Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.rw_download_snack_cancel_button), onClickListener);

        snackbar.setActionTextColor(textColor);
        snackbar.show();
    }

    /**
     * Nulling the field makes progress updates and the cancel listener skip a snackbar that is no
     * longer shown.
     */
    private void dismissSnackbar()
    {
        if (snackbar != null)
        {
            snackbar.dismiss();
        }
        snackbar = null;
    }

    /**
     * Takes the source URL as the first parameter and the destination path as the second; returns
     * the destination on success and null on a non-200 response, on cancel or on any exception.
     */
    private class PdfDownloadTask extends AsyncTask<String, Integer, String>
    {
        @Override
        protected String doInBackground(String... sUrl)
        {
            String urlToDownload = sUrl[0];
            String resultUrl = sUrl[1];
            Timber.d("download url: " + urlToDownload + " result url: " + resultUrl);
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try
            {
                URL url = new URL(urlToDownload);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    return null;
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(resultUrl);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1)
                {
                    // stop when the task was cancelled
                    if (isCancelled())
                    {
                        input.close();
                        // The finally block still closes the output and disconnects; the partly
                        // written file stays at the path for resetPdfState to delete.
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                    {
                        // Total is a long, so the multiplication cannot overflow; for example 2048
                        // bytes of 8192 gives 2048 * 100 / 8192 = 25.
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    output.write(data, 0, count);
                }
            }
            catch (Exception e)
            {
                Timber.e("pdf download failed with error:" + e.getMessage());
                return null;
            }
            finally
            {
                try
                {
                    if (output != null)
                    {
                        output.close();
                    }
                    if (input != null)
                    {
                        input.close();
                    }
                }
                catch (IOException ignored)
                {
                }

                if (connection != null)
                {
                    connection.disconnect();
                }
            }
            // Reached only after the stream was read to its end without a cancel.
            return resultUrl;
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            super.onProgressUpdate(progress);
            // if we get here, progress is reported by download in progress
            Integer downloadProgress = progress[0];
            if (snackbar != null)
            {
                // Using a SpannableStringBuilder to keep on the same format
                SpannableStringBuilder progressText = new SpannableStringBuilder();
                // The percentage is the format argument of rw_download_snack_progress, and the
                // text is rebuilt with the same color span as the started message.
                progressText.append(OverlayFragment.this.getString(R.string.rw_download_snack_progress, downloadProgress));

                int textColor = ContextCompat.getColor(getContext(), R.color.rw_snackbar_text);
                progressText.setSpan(new ForegroundColorSpan(textColor), 0, progressText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                snackbar.setText(progressText);
            }
        }

        @Override
        protected void onPostExecute(String pdfLocation)
        {
            super.onPostExecute(pdfLocation);
            // pdfLocation is the downloaded file's location on success or null on failure
            if (pdfLocation != null)
            {
                Timber.d("pdf downloaded to location: " + pdfLocation);
                openDownloadedPdf(pdfLocation);
            }
            else
            {
                showPdfError(null);
                Timber.w("pdf download failed for url: " + downloadedPath);
            }
        }
    }

    /**
     * Reached from the task result or directly when the file already exists; it records the start
     * event, releases the download state and launches a viewer.
     */
    private void openDownloadedPdf(String url)
    {
        AnalyticsTracker.trackEvent(PlayerState.STARTED, assetId, 0);
        downloading = false;
        // Clearing the field lets a later downloadPdf start a new task.
        if (downloadTask != null)
        {
            downloadTask.cancel(true);
            downloadTask = null;
        }

        Timber.d("filePath: " + url + " and downloaded path: " + downloadedPath);
        // The file comes from downloadedPath, not from the parameter; the authority string has to
        // match a FileProvider declared for the app, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(getContext(), "com.zenritec.s7.ife.FileProvider", new File(downloadedPath));

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        // The read grant lets the viewer open the content URI, and NO_HISTORY keeps the viewer out
        // of the activity history.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);

        dismissSnackbar();

        // resolveActivity returns null when no installed app handles application/pdf, which sends
        // the flow to the error toast.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null)
        {
            // Request code 100 is matched in onActivityResult to clear pdfOpenedExternally.
            getActivity().startActivityForResult(intent, 100);
            pdfOpenedExternally = true;
        }
        else
        {
            Timber.w("No activity found that can open .pdf file");
            pdfOpenedExternally = false;
            showPdfError(downloadedPath);
        }
    }

    /**
     * Derives the local path from the URL: for a URL ending in /files/book.pdf and assetId a1 the
     * name is a1_book.pdf, appended directly to the folder path, so that path needs its trailing
     * separator.
     */
    private void downloadPdf(String pdfUrl)
    {
        // prepend assetId to the file name
        String fileName = pdfUrl.substring(pdfUrl.lastIndexOf("/") + 1);
        fileName = assetId + "_" + fileName;

        String folderPath = BrandingConfig.getInstance().getPdfDirectory();
        downloadedPath = folderPath + fileName;
        File file = new File(downloadedPath);
        // A file already at the path is opened at once without downloading again.
        if (file.isFile() && file.exists())
        {
            openDownloadedPdf(downloadedPath);
        }
        else
        {
            File folder = new File(folderPath);
            if (!folder.exists())
            {
                // mkdir creates only the last directory level and needs the parent to exist; its
                // result is only logged.
                boolean folderCreated = folder.mkdir();

                Timber.d("folders created: " + folderCreated + " at path: " + folder.getAbsolutePath());
            }
            // A second call while a task runs only logs a warning.
            if (downloadTask == null)
            {
                downloadTask = new PdfDownloadTask();
                downloadTask.execute(pdfUrl, downloadedPath);
            }
            else
            {
                Timber.w("download task already running");
            }
        }
    }

    /**
     * The URL is used only in the log message and may be null or empty.
     */
    private void showPdfError(String pdfUrl)
    {
        Timber.w("pdfUrl[" + pdfUrl + "] could not be loaded.");
        // A failed download no longer blocks the read button, and its snackbar goes.
        downloading = false;
        dismissSnackbar();
        Toast.makeText(getActivity(), getResources().getText(R.string.rw_pdf_playback_error_dialog_message), Toast.LENGTH_LONG).show();
    }

    /**
     * Removes the reader child fragment if present, and clears detailsShown even when none was
     * found.
     */
    public void hideDetails()
    {
        FragmentTransaction fragmentTransaction;
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.rw_details_web_view_holder);
        if (fragment != null)
        {
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.rw_slide_in_from_bottom_to_top,  R.anim.rw_slide_out_from_top_to_bottom);
            fragmentTransaction.remove(fragment).commit();
        }
        detailsShown = false;
    }

    /**
     * Closes the reader shown over the details; false when none was shown.
     */
    public boolean dismissIfShown()
    {
        if (!detailsShown)
        {
            return false;
        }
        hideDetails();
        return true;
    }

    /**
     * Reports whether an external viewer launch is still outstanding; onActivityResult with code
     * 100 and onResume clear it.
     */
    public synchronized boolean isPdfOpened()
    {
        return pdfOpenedExternally;
    }

    /**
     * Binds the views, applies fonts and branding colors, then fills each text field from the
     * media item and hides those with nothing to show.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.rw_fragment_ereader_details, container, false);

        posterImage = (ImageView) view.findViewById(R.id.rw_details_image);
        imageProgress = (ProgressBar) view.findViewById(R.id.rw_details_image_progress);
        readButton = (ImageButton) view.findViewById(R.id.rw_details_read_button);
        imageMirror = (ImageView) view.findViewById(R.id.rw_details_image_mirror);
        snackbarLayout = (CoordinatorLayout) view.findViewById(R.id.rw_details_snackbar_layout);

        TextView tvMediaTitle = (TextView) view.findViewById(R.id.rw_details_title);
        ViewUtils.setFont(tvMediaTitle, ServerUrls.regularFontName);

        TextView tvAuthor = (TextView) view.findViewById(R.id.rw_details_author);
        ViewUtils.setFont(tvAuthor, ServerUrls.lightFontName);

        TextView tvVolume = (TextView) view.findViewById(R.id.rw_details_volume_nr_prod_year);
        ViewUtils.setFont(tvVolume, ServerUrls.lightFontName);

        TextView tvSynopsis = (TextView) view.findViewById(R.id.rw_details_synopsis);
        ViewUtils.setFont(tvSynopsis, ServerUrls.regularFontName);

        TextView tvPages = (TextView) view.findViewById(R.id.rw_details_pages_count);
        ViewUtils.setFont(tvPages, ServerUrls.regularFontName);

        BrandingView brandingView = AppCore.getInstance().getBrandingView(getBrandingKey());
        // Colors come from the branding view for this fragment's branding key, each parsed from a
        // remote value and a local one; the two color fields are inherited.
        primaryTextColor = ThemeHelper.parseColor(getActivity(), brandingView.detailPagePrimaryColor, brandingView.localDetailPagePrimaryColor);
        secondaryTextColor = ThemeHelper.parseColor(getActivity(), brandingView.detailPageSecondaryColor, brandingView.localDetailPageSecondaryColor);
        tvMediaTitle.setTextColor(primaryTextColor);
        tvAuthor.setTextColor(secondaryTextColor);
        tvVolume.setTextColor(secondaryTextColor);
        tvSynopsis.setTextColor(secondaryTextColor);
        tvPages.setTextColor(secondaryTextColor);

        ThemeHelper.setImageBackground(readButton, StringKey.DETAILS_READ_BUTTON);

        SpannableStringBuilder volumeText;
        // If mediaItem is null, the text views keep their layout defaults and the read button
        // still gets its background.
        media = (Media) mediaItem;
        if (media != null)
        {

            View separator = view.findViewById(R.id.rw_details_separator_2);
            if (separator != null)
            {
                separator.setVisibility(getResources().getBoolean(R.bool.rw_show_details_separator) ? View.VISIBLE : View.GONE);
            }
            
            if (mediaItem.title != null)
            {
                tvMediaTitle.setText(TextFormatter.format(mediaItem.title));
            }
            if (TextUtils.isEmpty(media.publisher))
            {
                tvAuthor.setVisibility(View.GONE);
            }
            else
            {
                tvAuthor.setVisibility(View.VISIBLE);
                tvAuthor.setText(TextFormatter.format(media.publisher));
            }

            volumeText = new SpannableStringBuilder();
            // A volume of 3 with a date gives 3, a separator and the formatted date; only a date
            // gives the date alone; neither gives empty text, and the view is hidden.
            if (!TextUtils.isEmpty(media.volumeNumber))
            {
                volumeText.append(media.volumeNumber);
            }

            if (!TextUtils.isEmpty(media.publicationDate))
            {
                if (!TextUtils.isEmpty(media.volumeNumber))
                {
                    ViewUtils.appendSeparator(volumeText);
                }
                volumeText.append(TextFormatter.format(media.publicationDate));
            }

            tvVolume.setText(volumeText);
            tvVolume.setVisibility(volumeText.length() == 0 ? View.GONE : View.VISIBLE);

            if (TextUtils.isEmpty(media.synopsis))
            {
                tvSynopsis.setVisibility(View.GONE);
            }
            else
            {
                tvSynopsis.setVisibility(View.VISIBLE);
                tvSynopsis.setText(TextFormatter.format(media.synopsis));
            }

            // initialize the pages count
            if (media.pages > 0)
            {
                tvPages.setVisibility(View.VISIBLE);
                // The page count fills the themed STR_DETAILS_PAGES_COUNT format; zero or a
                // negative count hides the view.
                tvPages.setText(String.format(ThemeHelper.getString(getActivity(), StringKey.STR_DETAILS_PAGES_COUNT), media.pages));
            }
            else
            {
                tvPages.setVisibility(View.GONE);
            }
        }

        return view;
    }

    /**
     * Loading needs no action here, since the progress bar was handed to ImageLoader.
     */
    @Override
    public void onLoading()
    {

    }

    /**
     * Request code 100 is the PDF viewer launched in openDownloadedPdf and is consumed here; any
     * other code goes to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 100)
        {
            pdfOpenedExternally = false;
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A null drawable is ignored; otherwise the loaded poster also feeds the mirror image view.
     */
    @Override
    public void onSuccess(Drawable result)
    {
        if (result != null)
        {
            setMirrorDrawable(result, imageMirror);
        }
    }

    /**
     * Poster loading starts only after the views exist, with this fragment as the callback for
     * onSuccess and onFailure.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (mediaItem != null)
        {
            String imageUrl = mediaItem.getPosterUrl();

            if (!TextUtils.isEmpty(imageUrl))
            {
                ImageLoader.load(imageUrl, posterImage, imageProgress, OverlayFragment.this);
            }
        }
    }

    /**
     * Order matters: the flags are cleared, queued requests and the task are cancelled, and only
     * then is the file deleted; the argument decides whether the snackbar goes too.
     */
    public void resetPdfState(boolean dismissSnackbar)
    {
        downloading = false;
        pdfOpenedExternally = false;
        AppCore.getInstance().cancelRequests(logTag);
        if (downloadTask != null)
        {
            downloadTask.cancel(true);
            downloadTask = null;
        }

        // delete last intermediately downloaded file
        if (downloadedPath != null)
        {
            File file = new File(downloadedPath);
            if (file.exists())
            {
                boolean deleted = file.delete();
                Timber.d("intermediate downloaded pdf file deleted, because download task was canceled " + deleted);
            }
        }

        if (dismissSnackbar)
        {
            dismissSnackbar();
        }
    }

    /**
     * Called only after loading started, which needed a non-null mediaItem, so the call here has
     * an item to read.
     */
    @Override
    public void onFailure()
    {
        Timber.w("image[" + mediaItem.getPosterUrl() + "] loading failed.");
    }

    /**
     * A valid email is remembered in preferences so later presses skip the dialog, and the reader
     * opens; an invalid one shows a toast and the dialog again.
     */
    protected void onEmailSubmitted() {
        if (EmailDialogFragment.isValid(EmailDialogFragment.EMAIL_KEY)) {
            com.axinom.axdroid.library.util.PreferenceUtils.putBoolean(getActivity(), "com.zenritec.rave.ife.email.request", true);
            showReader();
        } else {
            Toast.makeText(getActivity(), getString(R.string.rw_email_request_invalid_email), Toast.LENGTH_SHORT).show();
            new EmailDialogFragment().show(getActivity().getSupportFragmentManager(), EmailDialogFragment.class.getSimpleName());
        }
    }

    public boolean isDetailsShown()
    {
        return detailsShown;
    }

    /**
     * Acts as a button of its own: dims on press, restores on release or cancel, and fires
     * onReadPressed only when the release lands inside the bounds taken at press time.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        if (view.getId() == R.id.rw_details_read_button)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    view.setAlpha(0.5f);
                    // Bounds are in the parent's coordinates, the same frame as the release point
                    // computed below.
                    readButtonBounds = new Rect(view.getLeft(),view.getTop(),view.getRight(),view.getBottom());
                    return true;
                case MotionEvent.ACTION_UP:
                    view.setAlpha(1.0f);
                    // Event coordinates are relative to the view, so adding left and top converts
                    // them; with the button at left 100, top 200, a release at 30, 40 tests 130,
                    // 240.
                    int x = view.getLeft() + (int) event.getX();
                    int y = view.getTop() + (int) event.getY();
                    if(readButtonBounds.contains(x,y))
                    {
                        onReadPressed();
                    }
                    return true;
                case android.view.MotionEvent.ACTION_CANCEL:
                    view.setAlpha(1.0f);
                    return true;
            }
        }
        // Other views and actions such as ACTION_MOVE fall through to the base class.
        return super.onTouch(view, event);
    }

    /**
     * The touch listener is active only while resumed; clearing pdfOpenedExternally re-enables the
     * button when the viewer returns without a result.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        readButton.setOnTouchListener(this);
        pdfOpenedExternally = false;
    }

    /**
     * The download task keeps running after pause; with the snackbar field null its progress
     * updates are skipped.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        readButton.setOnTouchListener(null);
        dismissSnackbar();
    }

    /**
     * Cancels tagged requests, the running task and the partial file, and dismisses the snackbar
     * before the base class tears down.
     */
    @Override
    public void onDestroy()
    {
        AppCore.getInstance().cancelRequests(logTag);
        resetPdfState(true);
        super.onDestroy();
    }
}
