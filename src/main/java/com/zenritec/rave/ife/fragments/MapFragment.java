/*
 * Gives BasePageFragment a map URL made from the page's additionalData plus a maplang query
 * parameter set to the current API language, and a map error message. A missing page gives a null
 * URL; an empty additionalData is returned unchanged, with no parameter.
 */
package com.zenritec.rave.ife.fragments;

import android.text.TextUtils;

import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.s7.ife.R;

public class MapFragment extends BasePageFragment {

    @Override
    protected String getPageUrl() {
        if (getPage() == null) {
            return null;
        }
        String url = getPage().additionalData;
        if (!TextUtils.isEmpty(url)) {
            try {
                url = url + "?maplang=" + AppCore.getInstance().language.apiLanguage;
            } catch (Exception ex) {
            }
        }

        return url;
    }

    @Override
    protected String getErrorMessage() {
        String message = getString(R.string.rw_map_load_failed);
        // Falls back to a fixed English text when the string resource is empty.
        if (TextUtils.isEmpty(message))
            message = "Map not available";

        return message;
    }
}
