/*
 * Builds a web view with an error text beside it, and each onResume shows one or the other.
 * getPageUrl is asked every time: a URL is loaded, while no URL or a load error switches to the
 * text from getErrorMessage.
 */
package com.zenritec.rave.ife.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.models.BrandingView;
import com.zenritec.rave.ife.models.Category;
import com.zenritec.rave.ife.utils.UrlHelper;
import com.zenritec.s7.ife.R;

/**
 * A menu category shown as a web page. Subclasses give the page URL, or only a page name (served
 * at &lt;server&gt;/api/pages/&lt;name&gt;.html), and the text shown instead when there is no URL
 * or the page fails to load. The page is loaded on every onResume.
 */
public abstract class BasePageFragment extends CategoryFragment {

    private WebView webView;
    private TextView errorText;

    /**
     * The page's category; map and survey pages carry their URL in additionalData.
     */
    protected Category getPage() {
        return category;
    }

    /**
     * The branding view of the page's category, carrying the category's additionalData.
     */
    protected BrandingView getBrandingView() {
        // Null without a category.
        if (category == null) {
            return null;
        }
        // The branding registered for the view is merged with its defaults, and the category's
        // additionalData is then attached to the result.
        BrandingView brandingView = BrandingView.initBrandingViewWithDefault(category.view, AppCore.getInstance().getBrandingView(category.view));
        brandingView.additionalData = category.additionalData;
        return brandingView;
    }

    protected String getPageName() {
        return null;
    }

    /**
     * The named page on the server, e.g. "seat-control" gives http://&lt;server&gt;/api/pages/seat-control.html;
     * null without a name.
     */
    protected String getPageUrl() {
        String pageName = getPageName();
        // An empty or null name gives null, which onResume shows as the error text.
        return TextUtils.isEmpty(pageName) ? null : UrlHelper.normalizeUrl("/pages/" + pageName + ".html");
    }

    protected abstract String getErrorMessage();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rw_fragment_page, container, false);
        errorText = (TextView) view.findViewById(R.id.rw_page_error_text);
        webView = (WebView) view.findViewById(R.id.rw_page_web_view);
        // The settings and the error client are in place before any load, because loading only
        // starts in onResume.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A reported load error replaces the page with the error message until the next
                // onResume.
                showError();
            }
        });
        return view;
    }

    private void showError() {
        webView.setVisibility(View.GONE);
        errorText.setText(getErrorMessage());
        errorText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        String url = getPageUrl();
        if (TextUtils.isEmpty(url)) {
            showError();
        } else {
            // A previous error is cleared, so a page that failed can load again on a later resume.
            errorText.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(url);
        }
    }
}
