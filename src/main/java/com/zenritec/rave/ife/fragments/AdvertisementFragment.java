/*
 * Shows a splash advertisement image and, once it has loaded, counts down from the configured
 * splash duration before switching to the main activity. The countdown runnable is first posted
 * from onResume and keeps re-posting itself every second while countdownReady is false. The
 * image-load success callback fills in the counter's text, color and visibility, then sets that
 * flag so the ticks start decrementing. A load failure goes straight to the main activity without
 * a countdown. onPause and onDestroyView remove any pending tick.
 */
package com.zenritec.rave.ife.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenritec.rave.ife.activity.MainActivity;
import com.zenritec.rave.ife.activity.SplashActivity;
import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.models.SplashImages;
import com.zenritec.rave.ife.utils.ImageLoader;
import com.zenritec.rave.ife.utils.ThemeHelper;
import com.zenritec.rave.ife.views.ProgressImageTarget;
import com.zenritec.s7.ife.R;

public class AdvertisementFragment extends android.support.v4.app.Fragment {

    private Handler handler = new Handler();
    /**
     * Remaining seconds. It is set once from ThemeHelper.getSplashDuration() in onCreate and
     * lowered by one per tick, so a pause and resume continues from the current value.
     */
    private int secondsLeft;
    private TextView counterView;
    /**
     * Set to true only in the image-load success callback, and never reset afterwards.
     */
    private boolean countdownReady = false;

    // waits until the image is shown, then counts down once per second
    private final Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (!countdownReady) {
                handler.postDelayed(countdownTask, 1000);
                return;
            }
            // Trace with a duration of 3: onSuccess shows 3, then the ticks show 2, 1 and 0, and
            // the tick that reaches 0 navigates. A duration of 0 or less shows that value first,
            // and the first tick then navigates.
            secondsLeft--;
            counterView.setText(String.valueOf(secondsLeft));

            if (secondsLeft > 0) {
                handler.postDelayed(countdownTask, 1000);
            } else {
                navigateToMain();
            }
        }
    };

    private void navigateToMain() {
        // The AppCore flag is cleared before MainActivity is started.
        AppCore.getInstance().splashAdEnabled = false;
        Intent intent = new Intent(getActivity(), MainActivity.class);
        // The no-animation flag and overridePendingTransition(0, 0) together suppress the
        // transition on both sides. finish() takes the splash activity off the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        getActivity().overridePendingTransition(0, 0);
        getActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rw_fragment_advertisement, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance is kept across configuration changes, so secondsLeft and
        // countdownReady keep their values.
        setRetainInstance(true);
        secondsLeft = ThemeHelper.getSplashDuration();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ImageView advertisementImage = (ImageView) view.findViewById(R.id.rw_splash_advertisement_image);
        // The counter is looked up through getActivity(), not in this fragment's own view.
        counterView = (TextView) getActivity().findViewById(R.id.rw_splash_progress_counter);

        final SplashImages splashImages = ThemeHelper.getSplashImages();
        ImageLoader.load(advertisementImage, splashImages.getImage(AppCore.getInstance().language.apiLanguage),
                new ProgressImageTarget.ImageLoadCallback() {
                    @Override
                    public void onLoading() {
                    }

                    @Override
                    public void onSuccess(Drawable drawable) {
                        // Shows the starting value before the first decrement.
                        counterView.setText(String.valueOf(secondsLeft));
                        if (!TextUtils.isEmpty(splashImages.counterColor)) {
                            // Color.parseColor throws IllegalArgumentException for a string it
                            // cannot parse.
                            counterView.setTextColor(Color.parseColor(splashImages.counterColor));
                        }
                        counterView.setVisibility(splashImages.counterEnabled ? View.VISIBLE : View.GONE);

                        ((SplashActivity) getActivity()).setLoadingVisible(false);
                        if (!TextUtils.isEmpty(splashImages.backgroundColor)) {
                            view.setBackgroundColor(Color.parseColor(splashImages.backgroundColor));
                        }
                        countdownReady = true;
                    }

                    @Override
                    public void onFailure() {
                        // A failed image load leaves at once and skips the countdown entirely.
                        navigateToMain();
                    }
                }
        );
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the tick chain when the view is gone, because the ticks write to counterView.
        if (handler != null) {
            handler.removeCallbacks(countdownTask);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each onResume starts one tick chain and onPause and onDestroyView remove it. The count
        // resumes from the remaining secondsLeft.
        handler.postDelayed(countdownTask, 1000);
    }

    @Override
    public void onPause() {
        handler.removeCallbacks(countdownTask);
        super.onPause();
    }
}
