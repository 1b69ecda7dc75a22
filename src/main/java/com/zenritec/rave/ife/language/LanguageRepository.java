/*
 * Holds a fixed set of languages keyed by their three-letter code; their GUI code and title can be
 * replaced at run time with values the server sends. findByIso3 matches the constant name exactly,
 * and add uses it to copy the server's values onto a known constant.
 */
package com.zenritec.rave.ife.language;

import com.zenritec.rave.ife.models.Language;

/**
 * Languages the app knows without a server. name() is the ISO 639-2 code used as the API
 * language; guiLanguage and title are what AppCore uses for the default language.
 */
public enum LanguageRepository {
    eng("eng", "English"),
    deu("deu", "Deutsch"),
    fra("fra", "Français"),
    spa("spa", "Español"),
    ita("ita", "Italiano"),
    rus("rus", "Русский"),
    zho("zho", "中文");

    /**
     * These fields are mutable and shared by the whole process, since each enum constant is a
     * single instance; add overwrites them.
     */
    public String guiLanguage;
    public String title;

    LanguageRepository(String guiLanguage, String title) {
        this.guiLanguage = guiLanguage;
        this.title = title;
    }

    /**
     * The known language with this code, or null.
     */
    public static LanguageRepository findByIso3(String iso3) {
        for (LanguageRepository language : values()) {
            // Matching is case-sensitive, so "ENG" or a null code matches nothing and the method
            // returns null.
            if (language.name().equals(iso3)) {
                return language;
            }
        }
        return null;
    }

    /**
     * Registers a language the server offers: a known language takes over the server's GUI code
     * and title. Unknown languages are not added.
     */
    public static void add(Language language) {
        LanguageRepository known = findByIso3(language.apiLanguage);
        if (known != null) {
            known.guiLanguage = language.guiLanguage;
            known.title = language.title;
        }
    }
}
