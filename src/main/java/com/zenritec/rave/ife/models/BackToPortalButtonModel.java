/*
 * Describes the back-to-portal button from server data and picks its label by language, falling
 * back to labelDefault.
 */
package com.zenritec.rave.ife.models;

import android.text.TextUtils;

import java.util.Map;

/**
 * The back-to-portal menu row and the URL it opens. translations maps an API language code to the
 * label.
 */
public class BackToPortalButtonModel {
    public String url;
    public String background;
    public String icon;
    public String textColor;
    public String labelDefault;
    public Map<String, String> translations;

    /**
     * True when there is a URL to open.
     */
    public boolean shouldShowLinkButton() {
        // A null or empty url hides the button.
        return !TextUtils.isEmpty(url);
    }

    /**
     * The label for lang, or labelDefault without a translation.
     */
    public String getTranslationForLang(String lang) {
        // An empty translation counts as missing. For example, translations {"deu": ""} with lang
        // "deu" gives labelDefault.
        if (translations != null && !TextUtils.isEmpty(translations.get(lang))) {
            return translations.get(lang);
        }
        return labelDefault;
    }
}
