/*
 * Shows the home screen layout. When HomePageButtonModel.shouldShowLinkButton allows it, the
 * screen also shows a themed link button, with text translated to the current API language, that
 * opens the configured URL through an ACTION_VIEW intent. The button is set up in
 * onActivityCreated, once the view exists. Its touch listener is attached in onResume and removed
 * in onPause. A press dims the button, and only a release inside its recorded bounds opens the
 * link.
 */
package com.zenritec.rave.ife.fragments;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.config.ServerUrls;
import com.zenritec.rave.ife.models.HomePageButtonModel;
import com.zenritec.rave.ife.utils.ThemeHelper;
import com.zenritec.rave.ife.utils.ViewUtils;
import com.zenritec.s7.ife.R;

import timber.log.Timber;

public class HomeFragment extends CategoryFragment implements View.OnTouchListener {

    /**
     * Null until showLinkButton runs; onResume and onPause skip it while it is null.
     */
    private Button linkButton;

    /**
     * Button rectangle in parent coordinates, recorded on ACTION_DOWN for the release check.
     */
    private Rect touchBounds;

    private void showLinkButton() {

        // Without a view the button stays hidden and linkButton stays null.
        if (getView() != null) {
            linkButton = (Button) getView().findViewById(R.id.rw_link_button);
            linkButton.setVisibility(View.VISIBLE);
            linkButton.setText(AppCore.getInstance().homePageButton.getTranslationForLang(AppCore.getInstance().language.apiLanguage));
            ViewUtils.setFont(linkButton, ServerUrls.regularFontName);
            ThemeHelper.applyLinkButtonStyle(linkButton);
            ThemeHelper.applyTextColor(getActivity(), linkButton, AppCore.getInstance().homePageButton.textColor, R.color.rw_home_page_link_button_text_color);
        }

    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW for it. An empty or null URL is only
     * logged.
     */
    private void openLink() {
        String url = AppCore.getInstance().homePageButton.url;
        if (!TextUtils.isEmpty(url)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else {
            Timber.d("can't open url in browser, because it is empty or null");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rw_fragment_home_screen, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (HomePageButtonModel.shouldShowLinkButton(AppCore.getInstance().homePageButton)) {
            showLinkButton();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only the link button is handled; any other view returns false.
        if (view.getId() == R.id.rw_link_button) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    view.setAlpha(0.5f);
                    touchBounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                    return true;
                }

                case MotionEvent.ACTION_UP: {
                    view.setAlpha(1f);

                    // The release point is moved from button to parent coordinates to match
                    // touchBounds. A release that slid off the button only restores opacity.
                    if (touchBounds.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
                        openLink();
                    }
                    return true;
                }

                case MotionEvent.ACTION_CANCEL: {
                    view.setAlpha(1f);
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The button created in onActivityCreated exists before the first onResume, so it gets its
        // listener here.
        if (linkButton != null) {
            linkButton.setOnTouchListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (linkButton != null) {
            linkButton.setOnTouchListener(null);
        }
    }
}
