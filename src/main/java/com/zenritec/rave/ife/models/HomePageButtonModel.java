package com.zenritec.rave.ife.models;

import android.text.TextUtils;

import java.util.Map;

/**
 * The home page's link button. translations maps an API language code to the label.
 */
public class HomePageButtonModel {
    public String url;
    public String background;
    public String textColor;
    public String labelDefault;
    public Map<String, String> translations;

    /**
     * True when there is a URL to open.
     */
    public static boolean shouldShowLinkButton(HomePageButtonModel model) {
        return model != null && !TextUtils.isEmpty(model.url);
    }

    /**
     * The label for lang, or labelDefault without a translation.
     */
    public String getTranslationForLang(String lang) {
        if (translations != null && !TextUtils.isEmpty(translations.get(lang))) {
            return translations.get(lang);
        }
        return labelDefault;
    }
}
