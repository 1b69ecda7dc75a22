/*
 * Shows the terms and conditions once, then hands off to SplashActivity. A stored boolean
 * preference records acceptance: if it is already set, onCreate forwards at once without building
 * the layout. Otherwise a terms HTML asset, filled with the rw_terms string, is shown in a
 * WebView, and the agree button stores the flag and forwards.
 */
package com.zenritec.rave.ife.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.config.ServerUrls;
import com.zenritec.rave.ife.constants.StringKey;
import com.zenritec.rave.ife.utils.ThemeHelper;
import com.zenritec.rave.ife.utils.ViewUtils;
import com.zenritec.s7.ife.R;

import timber.log.Timber;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TermsActivity extends FragmentActivity implements View.OnClickListener {

    private Button agreeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme and orientation are set before super.onCreate so they apply to the first window;
        // tablets get sensor landscape and phones portrait.
        super.setTheme(R.style.rw_AppThemeRave);
        setRequestedOrientation(AppCore.getInstance().isTablet() ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);

        // When a launcher or browser intent opens this activity in a task that already has other
        // activities, it finishes instead of starting a second flow.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intentAction) ||
                    intent.hasCategory(Intent.CATEGORY_BROWSABLE) && Intent.ACTION_VIEW.equals(intentAction)) {
                Timber.w("Main Activity is not the root.  Finishing Main Activity instead of launching.");
                finish();
                return;
            }
        }

        Boolean agree = com.axinom.axdroid.library.util.PreferenceUtils.getPreferences(getApplicationContext())
                .getBoolean("com.zenritec.rave.ife.terms.and.conditions", false);
        if (agree) {
            onTermsAccepted();
            return;
        }
        setContentView(R.layout.rw_activity_terms_and_conditions);

        this.agreeButton = (Button) findViewById(R.id.rw_terms_agree_button);
        agreeButton.setTransformationMethod(null);
        ViewUtils.setFont(agreeButton, ServerUrls.regularFontName);
        agreeButton.setText(ThemeHelper.getString(getApplicationContext(), StringKey.STR_TERMS_AGREE));

        WebView webView = (WebView) findViewById(R.id.rw_terms_text);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.setBackgroundColor(0x00000000);
        String htmlBody = readTermsHtml();
        // The asset holds a {{content}} placeholder that receives the localized terms text.
        htmlBody = htmlBody.replace("{{content}}", getResources().getString(R.string.rw_terms));
        // The asset base URL lets relative references in the HTML load from the app's assets.
        webView.loadDataWithBaseURL("file:///android_asset/", htmlBody, "text/html", "utf-8", null);

        FrameLayout agreeLayout = (FrameLayout) findViewById(R.id.rw_terms_agree_layout);
        agreeLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.rw_terms_agree_layout_bg));

        agreeLayout.getRootView().setBackgroundColor(ContextCompat.getColor(this, R.color.rw_app_background));
    }

    @Override
    protected void onPause(){
        super.onPause();
        // The listener is removed on pause and added again in onResume, so the button responds
        // only while the activity is in the foreground.
        this.agreeButton.setOnClickListener(null);
    }

    @Override
    protected void onResume(){
        super.onResume();
        this.agreeButton.setOnClickListener(this);
    }

    private void onTermsAccepted() {
        // Saving the flag first means later launches skip this screen even if the splash step
        // fails.
        com.axinom.axdroid.library.util.PreferenceUtils.putBoolean(getApplicationContext(), "com.zenritec.rave.ife.terms.and.conditions",
                Boolean.valueOf(true));

        Intent intent = new Intent(this, SplashActivity.class);
        startActivity(intent);

        finish();
    }

    /**
     * Reads the asset line by line. readLine strips line breaks, so the lines are joined without
     * them. On IOException it logs and returns the text read before the failure.
     */
    private String readTermsHtml() {
        StringBuilder buf = new StringBuilder();
        InputStream input = null;
        try {
            input = getAssets().open("terms.html");
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(input, "UTF-8"));
            String line;

            while ((line = in.readLine()) != null) {
                buf.append(line);
            }

            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return buf.toString();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rw_terms_agree_button) {
            onTermsAccepted();
        }
    }
}
