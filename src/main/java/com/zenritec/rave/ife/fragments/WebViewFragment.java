/*
 * Hosts a WebView inside a placeholder layout, with a close button that triggers the activity's
 * back handling. onActivityCreated loads the url either right away or, when waitForAnimation is
 * set, after the medium animation time plus 100 ms. An empty url shows a toast instead of loading.
 * The WebView is built once per fragment instance, added to the container on each load and removed
 * in onDestroyView, then destroyed in onDestroy. onPause records the current page and blanks the
 * view, and onResume loads that page again.
 */
package com.zenritec.rave.ife.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.constants.StringKey;
import com.zenritec.rave.ife.utils.ThemeHelper;
import com.zenritec.s7.ife.R;
import timber.log.Timber;

public class WebViewFragment extends android.support.v4.app.Fragment implements View.OnTouchListener {

	private static final String TAG = WebViewFragment.class.getSimpleName();

    /**
     * Subclasses set waitForAnimation and url; both must be in place before onActivityCreated
     * runs.
     */
    protected boolean waitForAnimation = false;
	protected String url;
	private FrameLayout container;
	private ProgressBar progressBar;
	private WebView webView;
	private Handler handler = new Handler();
    private Runnable pendingLoad;
    private ImageButton closeButton;
    private Rect closeTouchBounds;
    private boolean showCloseButton = true;

    @SuppressLint({ "SetJavaScriptEnabled", "SdCardPath" })
	@TargetApi(Build.VERSION_CODES.KITKAT)
    private void loadWebView(Bundle savedInstanceState) {
		Timber.d("Start loading url, mWebView = " + webView);
		progressBar.setVisibility(View.GONE);
		// A WebView that survived view recreation is not loaded again. It only takes back its
		// history from the bundle, if there is one.
		if (webView == null) {
            // Created from the application context, so the kept WebView holds no reference to the
            // context returned by getActivity().
            webView = new WebView(getActivity().getApplicationContext());
            webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webView.setBackgroundColor(getResources().getColor(R.color.rw_details_background));
            webView.setWebViewClient(new WebViewClient());
            webView.setWebChromeClient(new WebChromeClient());
            webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            webView.setScrollbarFadingEnabled(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setDatabaseEnabled(true);
            webView.getSettings().setAllowFileAccess(true);

            // Below KitKat the database path is set by hand. On KitKat and later, debuggable
            // builds enable remote WebView debugging instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                webView.getSettings().setDatabasePath("/data/data/" + getActivity().getPackageName() + "/databases/");
            } else if ((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }

            webView.loadUrl(url);
        } else {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            }
        }
        // A view can have only one parent, so onDestroyView must remove the WebView before a new
        // container can take it.
        container.addView(webView);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.rw_fragment_web_view, container, false);
		this.container = (FrameLayout) view.findViewById(R.id.rw_placeholder);
		progressBar = (ProgressBar) view.findViewById(R.id.rw_web_view_progress);

        if (showCloseButton) {
            closeButton = (ImageButton) view.findViewById(R.id.rw_web_view_close_button_ereader);
            closeButton.setImageDrawable(ThemeHelper.getDrawable(getActivity(), StringKey.DETAILS_CLOSE_BUTTON));
            closeButton.setVisibility(View.VISIBLE);
        }
		return view;
	}

    protected void goBack() {
        getActivity().onBackPressed();
    }

    public void loadContent(Bundle bundle) {
		if (!TextUtils.isEmpty(url)){
			loadWebView(bundle);
		} else {
			Timber.w("empty mUrl could not be loaded.");
			Toast.makeText(getActivity(), "Page info could not be loaded.", Toast.LENGTH_LONG).show();
			// Hides the spinner that onActivityCreated showed, since nothing will load.
			progressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityCreated(final Bundle bundle) {
		super.onActivityCreated(bundle);
		// Visible until loadWebView or loadContent hides it. That happens when loading starts, not
		// when the page finishes.
		progressBar.setVisibility(View.VISIBLE);

        if (waitForAnimation) {
            pendingLoad = new Runnable() {
                @Override
                public void run() {
                    loadContent(bundle);

                }
            };
            // If config_mediumAnimTime is 400 ms, the load runs after 500 ms. The runnable is kept
            // so onDestroyView can cancel it.
            handler.postDelayed(pendingLoad, getResources().getInteger(android.R.integer.config_mediumAnimTime) + 100);
        } else {
            loadContent(bundle);
        }
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
        if (webView != null) {
            // The WebView state is written before the superclass saves, so it goes into the same
            // bundle that loadWebView later restores from.
            webView.saveState(outState);
        }
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView() {
		// Detaches the kept WebView and cancels a delayed load that has not run yet.
		container.removeView(webView);
		container = null;
        if(pendingLoad!= null) {
            handler.removeCallbacks(pendingLoad);
        }
		super.onDestroyView();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (webView != null) {
			// Reloads the current page when a configuration change reaches this fragment.
			webView.reload();
		}
	}

    @SuppressWarnings("deprecation")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Press dims the button to 0.5 and records its bounds in parent coordinates. Release
        // restores full opacity and goes back only if the release point, shifted by the button's
        // left and top, is inside those bounds. Example: bounds 10,20 to 60,70 and a release at
        // event 30,30 gives 40,50, which is inside, so goBack runs. A release at 70,30 gives
        // 80,50, which is outside, so nothing happens. Other actions return false.
        if (v.getId() == R.id.rw_web_view_close_button_ereader) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    closeButton.setAlpha(0.5f);
                    closeTouchBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    break;
                case MotionEvent.ACTION_UP:
                    closeButton.setAlpha(1f);
                    if (closeTouchBounds == null || closeTouchBounds.contains(v.getLeft() + (int) event.getX(),
                                                        v.getTop() + (int) event.getY())) {
                        goBack();
                    }
                    break;
                default:
                    return false;
            }
            return true;
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads the URL that onPause recorded, or the starting url on the first resume.
        if (webView != null && !TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }

        if (closeButton != null) {
            closeButton.setOnTouchListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null){
            // Keeps the page the user reached so onResume reloads it. Blank content then stops the
            // current page. If getUrl returns null, onResume skips the reload.
            url = webView.getUrl();
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        }
        if (closeButton != null) {
            closeButton.setOnTouchListener(null);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels AppCore requests registered under this class's simple name.
        AppCore.getInstance().cancelRequests(TAG);
        if (webView != null) {
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            // Destroyed and dropped, so the next load builds a new WebView.
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
