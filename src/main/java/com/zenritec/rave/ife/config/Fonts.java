package com.zenritec.rave.ife.config;

/**
 * Font file names in the assets.
 */
public class Fonts {
    /**
     * The regular font BrandingConfig sets as ServerUrls.regularFontName.
     */
    public static final String REGULAR_FONT_NAME = "NimbusSanNov-SemBol.otf";
}
