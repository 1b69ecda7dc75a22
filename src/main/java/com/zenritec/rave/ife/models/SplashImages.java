package com.zenritec.rave.ife.models;

import com.zenritec.rave.ife.application.AppCore;

import java.util.Map;

/**
 * splash/splash.json of the branding folder: the advertisement image and its countdown in
 * seconds. Image names are relative to the branding folder's splash/ directory; translatedImages
 * maps an API language code to the image in that language.
 */
public class SplashImages {
    public int duration;
    public String image;
    public Map<String, String> translatedImages;
    public boolean counterEnabled;
    public String counterColor;
    public String backgroundColor;

    /**
     * URL of the image for lang, or of the default image.
     */
    public String getImage(String lang) {
        String name = image;
        if (translatedImages != null && translatedImages.get(lang) != null) {
            name = translatedImages.get(lang);
        }
        return AppCore.getInstance().configuration.getBrandingFolderUrl() + "splash/" + name;
    }
}
