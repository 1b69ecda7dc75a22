/*
 * Maps every language code the JVM knows, in both two- and three-letter form, to its Locale. The
 * table is built once, in a lazily created singleton.
 */
package com.zenritec.rave.ife.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Locales for the language codes media tracks carry (ISO 639-2, or ISO 639-1).
 */
public class LanguageUtils {

    private static LanguageUtils instance;

    private final Map<String, Locale> locales = new HashMap<>();

    private LanguageUtils() {
        for (String language : Locale.getISOLanguages()) {
            Locale locale = new Locale(language);
            locales.put(language, locale);
            // Both forms point to the same Locale, so "de" and "deu" give the same result.
            locales.put(locale.getISO3Language(), locale);
        }
    }

    /**
     * Synchronized so that two threads never build the table twice.
     */
    public static synchronized LanguageUtils getInstance() {
        if (instance == null) {
            instance = new LanguageUtils();
        }
        return instance;
    }

    /**
     * Null for an unknown code.
     */
    public Locale getLocale(String languageCode) {
        // The code is lower-cased first, so "DEU" finds "deu".
        return languageCode == null ? null : locales.get(languageCode.toLowerCase(Locale.ROOT));
    }

    /**
     * The language's own name, capitalised, e.g. "Deutsch".
     */
    public static String getDisplayName(Locale locale) {
        String name = locale.getDisplayLanguage(locale);
        // An empty name is returned as it is, since substring(0, 1) would throw on it.
        return name.isEmpty() ? name : name.substring(0, 1).toUpperCase(locale) + name.substring(1);
    }
}
