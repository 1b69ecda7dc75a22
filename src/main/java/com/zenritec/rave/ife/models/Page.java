package com.zenritec.rave.ife.models;

import com.zenritec.rave.ife.application.AppCore;

import java.io.File;
import java.util.Map;

/**
 * One home slider page. Image paths are relative to the theme directory; translatedImages maps an
 * API language code to the page's image in that language.
 */
public class Page {
    public String image;
    public Map<String, String> translatedImages;

    /**
     * The image for lang, or the default image. Null without an image.
     */
    public File getImage(String lang) {
        String path = image;
        if (translatedImages != null && translatedImages.get(lang) != null) {
            path = translatedImages.get(lang);
        }
        return path == null ? null : new File(AppCore.getInstance().getThemeDirectory() + path);
    }
}
