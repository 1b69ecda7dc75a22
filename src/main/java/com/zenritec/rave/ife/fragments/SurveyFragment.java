/*
 * Builds the survey page URL from the branding view's additionalData by appending the current API
 * language as a "?language=" query parameter. When there is no branding view the base class
 * receives null. When additionalData is null or empty it receives that value unchanged. A fixed
 * message is supplied for load errors.
 */
package com.zenritec.rave.ife.fragments;

import android.text.TextUtils;

import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.models.BrandingView;

public class SurveyFragment extends BasePageFragment {

    @Override
    protected String getPageUrl() {
        String newUrl = null;
        BrandingView brandingView = getBrandingView();
        if (brandingView != null) {
             newUrl = brandingView.additionalData;
            if (!TextUtils.isEmpty(newUrl)) {
                try {
                    // For example, a language code of "en" adds "?language=en" to the end of the
                    // stored address.
                    return newUrl + "?language=" + AppCore.getInstance().language.apiLanguage;
                } catch (Exception e) {}
            }
        }
        return newUrl;
    }

    @Override
    protected String getErrorMessage() {
        return "Survey could not be loaded.";
    }


}
