/*
 * Shows flight progress to the destination: remaining time as hours-and-minutes text, and distance
 * covered as the progress of two stacked seek bars that the user cannot move. The values come from
 * the app configuration, or from setFlightData, and are held in three int fields that
 * updateProgress reads. The constructor looks up the views and themes them. onResume then applies
 * colours, reloads the configuration values, redraws, and attaches the overlay click, which is
 * forwarded to the callback. clearClickListener detaches that click again. In detail mode the text
 * and icons are white, and other screens use theme colours.
 */
package com.zenritec.rave.ife.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import timber.log.Timber;
import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.config.ServerUrls;
import com.zenritec.rave.ife.constants.StringKey;
import com.zenritec.rave.ife.utils.ThemeHelper;
import com.zenritec.rave.ife.utils.ViewUtils;
import com.zenritec.s7.ife.R;

public class FlightProgress implements View.OnClickListener {

    private int timeToDestination = 0;
    private int distanceToDestination = 0;
    /**
     * The full route length, used as the seek bars' maximum; covered distance is this minus
     * distanceToDestination.
     */
    private int cityPairDistance = 0;
    /**
     * When null, onResume clears any filter on the thumb and icons instead of tinting them.
     */
    private ColorFilter colorFilter;
    private int textColor;
    private TextView durationText;
    private View ttdOverlay;
    private SeekBar bottomSeekBar;
    private SeekBar topSeekBar;
    private ImageView icon;
    private ImageView leftIcon;
    private ImageView rightIcon;
    /**
     * The bottom bar's track for this mode; onResume applies it, replacing the track set in the
     * constructor.
     */
    private Drawable progressDrawable;
    private FlightProgressCallback callback;

    public FlightProgress(View mainView, Context context) {
        // Non-detail mode, so colours come from theme keys rather than white.
        this(mainView, context, false);
    }

    public FlightProgress(View mainView, Context context, boolean forDetailView) {

        if (forDetailView) {
            colorFilter = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        } else {
            colorFilter = null;
        }
        textColor = forDetailView ? Color.WHITE :  ThemeHelper.getColor(context, StringKey.COLOR_ACTION_BAR_TEXT);

        durationText = (TextView) mainView.findViewById(R.id.rw_flight_duration_text);
        ViewUtils.setFont(durationText, ServerUrls.regularFontName);

        Timber.i("FlightProgress constructor called with " + forDetailView);

        ttdOverlay = mainView.findViewById(R.id.rw_ttd_overlay);

        leftIcon = (ImageView) mainView.findViewById(R.id.rw_flight_duration_left_icon);
        rightIcon = (ImageView) mainView.findViewById(R.id.rw_flight_duration_right_icon);

        if (leftIcon != null) {
            ThemeHelper.setImageBackground(leftIcon, StringKey.TTD_START_POINT_ICON);
        }
        if (rightIcon != null) {
            ThemeHelper.setImageBackground(rightIcon, StringKey.TTD_END_POINT_ICON);
        }

        // The top bar gets a fully transparent track, so only its airplane thumb shows, drawn over
        // the bottom bar's coloured track.
        int colorTransparent = ContextCompat.getColor(mainView.getContext(), android.R.color.transparent);
        if (forDetailView) {
            progressDrawable = ThemeHelper.createProgressBarDrawable(mainView.getContext(), Color.GRAY, Color.WHITE);
        } else {
            progressDrawable = ThemeHelper
                .createProgressDrawableFromKeys(mainView.getContext(), StringKey.COLOR_TTD_FLIGHT_NORMAL, StringKey.COLOR_TTD_FLIGHT_ACTIVE);
        }
        bottomSeekBar = (SeekBar) mainView.findViewById(R.id.rw_flight_duration_seek_bar_bottom);
        topSeekBar = (SeekBar) mainView.findViewById(R.id.rw_flight_duration_seek_bar_top);

        if (bottomSeekBar != null) {
            bottomSeekBar.setProgressDrawable(ThemeHelper
                .createProgressDrawableFromKeys(mainView.getContext(), StringKey.COLOR_TTD_FLIGHT_NORMAL, StringKey.COLOR_TTD_FLIGHT_ACTIVE));
            // consume all touches so the user cannot move the seek bar
            bottomSeekBar.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true consumes every touch event, so dragging never changes the
                    // shown progress.
                    return true;
                }
            });
        }
        if (topSeekBar != null) {
            topSeekBar.setProgressDrawable(
                ThemeHelper.createProgressBarDrawable(mainView.getContext(), colorTransparent, colorTransparent));
            topSeekBar.setThumb(ThemeHelper.getDrawable(mainView.getContext(), StringKey.TTD_AIRPLANE_ICON));

            // Consumes touches like the bottom bar, so the airplane thumb stays where
            // updateProgress puts it.
            topSeekBar.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }

            });
        } else {

            // Layouts without a top seek bar show a static airplane icon instead; when a top bar
            // exists, icon stays null and onResume skips it.
            icon = (ImageView) mainView.findViewById(R.id.rw_flight_duration_icon);
            if (icon != null) {
                ThemeHelper.setImageBackground(icon, StringKey.TTD_AIRPLANE_ICON);
            }
        }
        // Seeds the fields from the configuration if present; nothing is drawn until onResume or
        // setFlightData calls updateProgress.
        loadModel();
        mainView.setVisibility(View.VISIBLE);
    }


    private void loadModel() {
        // If there is no configuration, the current field values are kept as they are. When one
        // exists, all three fields are overwritten, including values passed earlier to
        // setFlightData.
        if (AppCore.getInstance().configuration != null) {
            this.timeToDestination = AppCore.getInstance().configuration.timeToDestination;
            this.cityPairDistance = AppCore.getInstance().configuration.cityPairDistance;
            this.distanceToDestination = AppCore.getInstance().configuration.distanceToDestination;
        }
    }

    private void updateProgress() {
        // While the configuration is null nothing is drawn, even if setFlightData supplied values.
        if (AppCore.getInstance().configuration == null) {
            Timber.w("model not available, nothing to update in TTD view");
            return;
        }
        // remaining distance becomes covered distance; the stored remaining distance stays
        int covered = (cityPairDistance - distanceToDestination);
        durationText.setText(com.axinom.axdroid.library.time.TimeFormatter.formatHoursMinutes(timeToDestination));
        if (bottomSeekBar != null && topSeekBar != null) {
            // The maximum is reset only when the route length changed, before progress is set, so
            // progress is measured against the current length.
            if (bottomSeekBar.getMax() != cityPairDistance) {
                bottomSeekBar.setMax(cityPairDistance);
            }
            if (topSeekBar.getMax() != cityPairDistance) {
                topSeekBar.setMax(cityPairDistance);
            }
            bottomSeekBar.setProgress(covered);
            topSeekBar.setProgress(covered);
        }
    }

    public void onResume() {
        Timber.i("FlightProgress onResume called");
        if (topSeekBar != null) {
            // Swaps in the mode-specific track built in the constructor (gray/white in detail
            // mode, theme keys otherwise).
            bottomSeekBar.setProgressDrawable(progressDrawable);
        }
        durationText.setTextColor(textColor);
        if (colorFilter != null) {

            if (topSeekBar != null) {
                topSeekBar.getThumb().setColorFilter(colorFilter);
            }
            if (leftIcon != null) {
                leftIcon.getDrawable().setColorFilter(colorFilter);
            }
            if (rightIcon != null) {
                rightIcon.getDrawable().setColorFilter(colorFilter);
            }
            if (icon != null) {
                icon.getDrawable().setColorFilter(colorFilter);
            }

        } else {
            if (topSeekBar != null) {
                topSeekBar.getThumb().clearColorFilter();
            }
            if (leftIcon != null) {
                leftIcon.getDrawable().clearColorFilter();
            }
            if (rightIcon != null) {
                rightIcon.getDrawable().clearColorFilter();
            }
            if (icon != null) {
                icon.getDrawable().clearColorFilter();
            }
        }
        // Reloading before the update means configuration values replace those from setFlightData
        // on every resume.
        loadModel();
        updateProgress();
        // Attached on each resume; clearClickListener removes it, so the pair should bracket the
        // visible period.
        ttdOverlay.setOnClickListener(this);
    }

    /**
     * Any negative argument keeps the stored value.
     */
    public void setFlightData(int timeToDestination, int distanceToDestination, int cityPairDistance) {
        // Zero counts as a valid value. For example, setFlightData(-1, 800, -1) changes only the
        // remaining distance, then redraws with the other two values kept.
        if (timeToDestination > -1) {
            this.timeToDestination = timeToDestination;
        }

        if (distanceToDestination > -1) {
            this.distanceToDestination = distanceToDestination;
        }
        if (cityPairDistance > -1) {
            this.cityPairDistance = cityPairDistance;
        }
        updateProgress();
    }

    public void setCallback(FlightProgressCallback callback) {
        this.callback = callback;
    }

    public void clearClickListener() {
        ttdOverlay.setOnClickListener(null);
    }

    @Override
    public void onClick(View v) {
        // With no callback set, clicks on the overlay are ignored.
        if (callback != null) {
            callback.onFlightProgressClick();
        }
    }

    public interface FlightProgressCallback {

        void onFlightProgressClick();

    }

}
